/*
 * Receives the date chosen in the dialog opened by MonitorScreen.showDatePicker and writes it into
 * the shared Calendar. It then opens a 24-hour time dialog preset to that Calendar's hour and
 * minute, passing itself on to ScheduleTimePicker.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

/** Second step of the schedule flow: after a date, pick the time. */
public class ScheduleDatePicker implements DatePickerDialog.OnDateSetListener {
    public final MonitorScreen screen;
    public final Calendar calendar;

    public ScheduleDatePicker(MonitorScreen screen, Calendar calendar) {
        this.screen = screen;
        this.calendar = calendar;
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        // set(year, month, day) leaves hour and minute untouched, so the time dialog starts at the
        // earlier default. month is zero-based in both DatePicker and Calendar.
        calendar.set(year, month, day);
        new TimePickerDialog(screen.activity, new ScheduleTimePicker(this),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }
}
