/*
 * Binds the monitor section of the activity's layout to MonitorService: it reads the service's
 * on/off flag, interval, last-poll summary, exact-alarm permission and stored schedules, and
 * writes changes back through the service's static calls. Nearly every action ends in refreshUi,
 * which redraws the views from the service, so the screen keeps no copy of that state beyond the
 * awaitingPermission flag. Adding a schedule is a chain of callbacks: showDatePicker hands a
 * Calendar to ScheduleDatePicker, which passes it to ScheduleTimePicker, which calls back into
 * confirmSchedule.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrelio.zkreader.MainActivity;
import com.selrelio.zkreader.MonitorService;
import com.selrelio.zkreader.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/** Background monitor screen: toggle, polling interval, scheduled unlocks
 *  and the current monitor/alarm state. */
public class MonitorScreen {

    public final MainActivity activity;
    public final Button toggleButton, saveIntervalButton, addScheduleButton;
    public final EditText intervalInput;
    public final TextView stateView, lastPollView, schedStatusView, alarmModeView;
    public final LinearLayout scheduleList;
    /**
     * Set when a start was blocked by the notification permission request. onPermissionResult
     * starts the monitor on a grant only while this is set, so a grant that arrives without a
     * pending toggle just refreshes the screen.
     */
    public boolean awaitingPermission;

    /**
     * The activity's content layout must already contain all nine view ids, because each lookup
     * result is used without a null check. The closing refreshUi fills every view from stored
     * state before the user sees it.
     */
    public MonitorScreen(MainActivity activity) {
        this.activity = activity;
        toggleButton = (Button) activity.findViewById(R.id.btnMonitorToggle);
        saveIntervalButton = (Button) activity.findViewById(R.id.btnSaveInterval);
        addScheduleButton = (Button) activity.findViewById(R.id.btnAddSchedule);
        intervalInput = (EditText) activity.findViewById(R.id.intervalField);
        stateView = (TextView) activity.findViewById(R.id.monitorState);
        lastPollView = (TextView) activity.findViewById(R.id.monitorLast);
        schedStatusView = (TextView) activity.findViewById(R.id.schedStatus);
        alarmModeView = (TextView) activity.findViewById(R.id.alarmMode);
        scheduleList = (LinearLayout) activity.findViewById(R.id.schedList);

        toggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { toggleMonitor(); }
        });
        saveIntervalButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { saveInterval(); }
        });
        addScheduleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showDatePicker(); }
        });
        refreshUi();
    }

    /**
     * Affects only the three buttons; the interval field and the cancel buttons in the schedule
     * rows keep their current state.
     */
    public void setControlsEnabled(boolean enabled) {
        toggleButton.setEnabled(enabled);
        saveIntervalButton.setEnabled(enabled);
        addScheduleButton.setEnabled(enabled);
    }

    /**
     * Reads every value from MonitorService on each call, so it can follow any change. It also
     * overwrites the interval field with the stored value, which drops any unsaved text typed
     * there, and it rebuilds the schedule rows.
     */
    public void refreshUi() {
        boolean on = MonitorService.isOn(activity);
        toggleButton.setText(on ? "وقّف المراقبة" : "شغّل المراقبة");
        toggleButton.setBackgroundResource(on ? R.drawable.bg_button_danger : R.drawable.bg_button);
        toggleButton.setTextColor(activity.getResources()
                .getColor(on ? R.color.err : R.color.on_accent));
        stateView.setTextColor(activity.getResources()
                .getColor(on ? R.color.ok : R.color.text_muted));
        stateView.setText(on
                ? "المراقبة شغالة · التطبيق بيبص على الجهاز كل "
                        + MonitorService.intervalMinutes(activity) + " دقيقة"
                : "المراقبة مقفولة · مفيش أي اتصال بالجهاز غير لما تفتح التطبيق");
        intervalInput.setText(String.valueOf(MonitorService.intervalMinutes(activity)));
        lastPollView.setText(MonitorService.lastPollSummary(activity));
        alarmModeView.setTextColor(activity.getResources().getColor(
                MonitorService.exactAlarmsAllowed(activity) ? R.color.ok : R.color.warn));
        alarmModeView.setText(MonitorService.exactAlarmsAllowed(activity)
                ? "المواعيد المجدولة بتتنفذ في وقتها بالظبط (منبه دقيق مسموح)."
                : "المواعيد المجدولة ممكن تتأخر دقايق (منبه دقيق مش مسموح للنظام).");
        refreshScheduleList();
    }

    /**
     * Stopping needs no permission and completes immediately. Starting first needs the
     * notification permission: if ensureNotificationPermission returns false, the pending start is
     * flagged and a warning is shown, and the actual start happens later in onPermissionResult.
     */
    public final void toggleMonitor() {
        if (MonitorService.isOn(activity)) {
            MonitorService.stop(activity);
            activity.appendLog(Collections.singletonList("monitor stopped by tap"));
            refreshUi();
            return;
        }
        if (!activity.ensureNotificationPermission()) {
            awaitingPermission = true;
            stateView.setTextColor(activity.getResources().getColor(R.color.warn));
            stateView.setText("محتاج إذن الإشعارات. وافق على الطلب اللي ظهر، والمراقبة هتبدأ لوحدها.");
            // No refreshUi here, since it would replace this warning with the normal stopped-state
            // text.
            return;
        }
        MonitorService.start(activity);
        activity.appendLog(Collections.singletonList(
                "monitor started · interval " + MonitorService.intervalMinutes(activity) + " min"));
        refreshUi();
    }

    /** Handles the answer to the notification permission request. */
    public void onPermissionResult(boolean granted) {
        // A grant starts the monitor only if toggleMonitor was waiting for it. A denial clears the
        // flag whether or not it was set. A grant with no pending start falls through to refreshUi
        // alone.
        if (awaitingPermission && granted) {
            awaitingPermission = false;
            MonitorService.start(activity);
            activity.appendLog(Collections.singletonList("monitor started after notification permission"));
        } else if (!granted) {
            awaitingPermission = false;
            stateView.setTextColor(activity.getResources().getColor(R.color.warn));
            stateView.setText("الإشعارات مرفوضة. من إعدادات الموبايل: التطبيقات ← ZKTeco K40 ← الإشعارات ← اسمح.");
        }
        refreshUi();
    }

    public final void saveInterval() {
        int minutes;
        // The catch covers an empty field, non-digits and values outside int range, all of which
        // make parseInt throw.
        try {
            minutes = Integer.parseInt(intervalInput.getText().toString().trim());
        } catch (Exception e) {
            showStatus(schedStatusView, "اكتب رقم صحيح للفاصل الزمني", R.color.err);
            return;
        }
        // The accepted range is 1 to 720 minutes (12 hours). For example, "0" and "721" are
        // rejected with an error in the schedule status line, and nothing is stored.
        if (minutes < 1 || minutes > 720) {
            showStatus(schedStatusView, "الفاصل لازم يكون بين 1 و 720 دقيقة", R.color.err);
            return;
        }
        // The new value is saved before any restart. When the monitor is off, only the stored
        // value changes.
        MonitorService.setIntervalMinutes(activity, minutes);
        if (MonitorService.isOn(activity)) {
            // Restart with the new interval.
            MonitorService.stop(activity);
            MonitorService.start(activity);
        }
        activity.appendLog(Collections.singletonList("monitor interval set to " + minutes + " min"));
        refreshUi();
    }

    public final void showDatePicker() {
        // The default offered is now plus five minutes. This Calendar is mutated in place through
        // both pickers, so the time dialog also opens at that default. For example, at 23:57 it
        // rolls over to 00:02 on the next day, and the date dialog opens on that day.
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 5);
        new DatePickerDialog(activity, new ScheduleDatePicker(this, c),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DATE)).show();
    }

    /** Asks for confirmation before adding a one-time scheduled unlock. */
    public final void confirmSchedule(final Calendar cal) {
        // The time is formatted once and reused in the dialog, the log line and the status line.
        // Locale.US keeps its digits from following the device locale.
        final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        final String when = fmt.format(cal.getTime());
        activity.confirm("تأكيد فتح مجدول",
                "هيتبعت أمر فتح الباب مرة واحدة في:\n\n" + when + "\n\n"
                        + "الموبايل لازم يكون على نفس شبكة الجهاز والجهاز شغال. متأكد؟",
                "جدول الفتح", new Runnable() {
            // This Runnable is the action handed to activity.confirm. The entry is stored first
            // and the alarms are armed after it.
            public void run() {
                MonitorService.addSchedule(activity, cal.getTimeInMillis());
                MonitorService.armAlarms(activity);
                activity.appendLog(Collections.singletonList("scheduled unlock added · " + when));
                showStatus(schedStatusView, "اتضاف موعد فتح · " + when, R.color.ok);
                refreshUi();
            }
        });
    }

    /**
     * Rebuilds the list from scratch: old rows are removed first, so repeated calls don't stack
     * duplicates. Each entry is read by position: index 0 is the id used for cancelling, index 1
     * is the due time in epoch milliseconds, and only entries whose index 2 is exactly "0" get a
     * row.
     */
    public final void refreshScheduleList() {
        scheduleList.removeAllViews();
        int pending = 0;
        for (final String[] entry : MonitorService.schedules(activity)) {
            if (!"0".equals(entry[2])) continue;
            pending++;
            // A stored due time that isn't a number throws here and stops the whole rebuild.
            long due = Long.parseLong(entry[1]);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.bg_row);
            int p = activity.dp(9);
            row.setPadding(p, p, p, p);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rp.topMargin = activity.dp(5);
            row.setLayoutParams(rp);

            TextView when = new TextView(activity);
            when.setText("فتح مجدول · " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                    .format(new Date(due)));
            when.setTextColor(activity.getResources().getColor(R.color.text_primary));
            when.setTextSize(13);
            // Width 0 with weight 1 lets the text take all the space left after the cancel
            // button's fixed width.
            when.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(when);

            Button cancel = new Button(activity);
            cancel.setText("إلغاء");
            cancel.setTextSize(11);
            cancel.setAllCaps(false);
            cancel.setTextColor(activity.getResources().getColor(R.color.err));
            cancel.setBackgroundResource(R.drawable.bg_button_danger);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    activity.dp(60), activity.dp(32));
            cp.setMarginStart(activity.dp(6));
            cancel.setLayoutParams(cp);
            // entry is final, so each listener captures its own row's id. The alarm is cancelled
            // before the entry is removed. refreshUi then rebuilds the list, which drops this row.
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MonitorService.cancelAlarm(activity, entry[0]);
                    MonitorService.removeSchedule(activity, entry[0]);
                    activity.appendLog(Collections.singletonList("scheduled unlock cancelled"));
                    showStatus(schedStatusView, "اتلغى الموعد", R.color.text_muted);
                    refreshUi();
                }
            });
            row.addView(cancel);
            scheduleList.addView(row);
        }
        // pending counts only the rows shown, so the placeholder appears when the store is empty
        // or holds no entry marked "0".
        if (pending == 0) {
            TextView none = new TextView(activity);
            none.setText("مفيش مواعيد فتح مجدولة.");
            none.setTextColor(activity.getResources().getColor(R.color.text_muted));
            none.setTextSize(12);
            scheduleList.addView(none);
        }
    }

    /**
     * colorRes is a color resource id, not a color value; getColor resolves it.
     */
    public final void showStatus(TextView view, String message, int colorRes) {
        view.setTextColor(activity.getResources().getColor(colorRes));
        view.setText(message);
    }
}
