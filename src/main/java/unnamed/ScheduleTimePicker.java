/*
 * Final step of the schedule flow: stores the chosen hour and minute in the Calendar held by
 * ScheduleDatePicker, zeroes the seconds, and hands the Calendar to MonitorScreen.confirmSchedule.
 */
package unnamed;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

public class ScheduleTimePicker implements TimePickerDialog.OnTimeSetListener {
    public final ScheduleDatePicker datePicker;

    public ScheduleTimePicker(ScheduleDatePicker datePicker) {
        this.datePicker = datePicker;
    }

    public void onTimeSet(TimePicker view, int hour, int minute) {
        // HOUR_OF_DAY takes the 0–23 value from the 24-hour dialog directly, e.g. 13 for 1 PM,
        // with no AM_PM field involved.
        datePicker.calendar.set(Calendar.HOUR_OF_DAY, hour);
        datePicker.calendar.set(Calendar.MINUTE, minute);
        datePicker.calendar.set(Calendar.SECOND, 0);
        datePicker.screen.confirmSchedule(datePicker.calendar);
    }
}
