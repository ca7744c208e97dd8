/*
 * Shows the outcome of a code request on the UI thread. r[0] holds the new code and r[1] an error
 * text; an empty r[1] counts as success, and the code is then shown with instructions and written
 * to the log through AuditLog.
 */
package com.selrelio.zkreader;

/** Shows the requested activation code, or the error, on the UI thread. */
public class CodeResultUpdate implements Runnable {
    public final CodeRequestTask task;
    public final String[] r;

    public CodeResultUpdate(CodeRequestTask task, String[] r) {
        this.task = task;
        this.r = r;
    }

    @Override
    public void run() {
        // re-enable the button that was disabled on press
        task.listener.button.setEnabled(true);
        if (r[1].length() == 0) {
            task.listener.statusView.setTextColor(SecuritySettingsPanel.getActivity(task.listener.panel).getResources().getColor(R.color.ok));
            task.listener.statusView.setText("كود جديد: " + r[0] + "\n"
                    + "اكتبه فى الموبايل التانى (الإعدادات ← تفعيل السحابة بكود).\n"
                    + "الكود بيظهر مرة واحدة بس — لو ضاع اعمل واحد جديد.");
            // Logged only on success, with the code itself as the detail.
            AuditLog.log(SecuritySettingsPanel.getActivity(task.listener.panel), "السحابة",
                    "توليد كود تفعيل", r[0]);
        } else {
            task.listener.statusView.setTextColor(SecuritySettingsPanel.getActivity(task.listener.panel).getResources().getColor(R.color.err));
            task.listener.statusView.setText(r[1]);
        }
    }
}
