/*
 * Runs a confirm-first probe of device command 3001 and reports whether stored users or attendance
 * changed around it. The code adds a card to the settings container, and its button opens a
 * confirmation. Confirming chains three device jobs in order: runBackup, then sendCmd3001, then
 * compareAfterTest. Each job's execute step stores what it read in instance fields, which its
 * success callback and the later steps read, so the steps only work in that order. The
 * before-snapshot sets are filled only by the backup step, and the probe is sent only after both
 * CSV saves return a non-empty path. Every progress message and verdict goes to one status
 * TextView, and the comparison is appended under the probe verdict.
 */
package com.selrelio.zkreader;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.BiometricException;

/**
 * تشخيص سلوك الأمر 3001 (CMD_SET_DATA) — أداة للمهندس فقط، مش شغل يومي.
 *
 * Saves a full user and attendance backup on the phone, sends command 3001
 * with zero data bytes to see what the device replies, then reads users and
 * attendance again and compares them with the backup. If the backup cannot be
 * saved, the command is never sent. The button for this section is hidden.
 */
public final class DiagnosticSection {

    /**
     * Every step goes through this activity: finding views, converting dp, showing the
     * confirmation, running device jobs, saving CSV files and supplying resources.
     */
    private final MainActivity activity;

    /**
     * Stays null until addSection finds the settings container; while it is null, showResult does
     * nothing.
     */
    private TextView statusView;

    /**
     * Filled by the backup job's execute step and read by its success callback to build the CSV
     * files and the before-snapshot.
     */
    private List<DeviceSession.UserRecord> users;
    private List<DeviceSession.AttendanceRecord> punches;
    /**
     * Set by the probe job; if it is still null, the success callback treats the reply as -1.
     */
    private DeviceSession.ZkPacket cmdResponse;
    /**
     * Filled by the comparison job's execute step and turned into sets in its success callback.
     */
    private List<DeviceSession.UserRecord> usersAfter;
    private List<DeviceSession.AttendanceRecord> punchesAfter;

    public DiagnosticSection(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a section and adds its card at once; nothing else here holds the instance, only the
     * listeners it registers.
     */
    public static void attachTo(MainActivity activity) {
        new DiagnosticSection(activity).addSection();
    }

    // ==================================================================
    // Build the UI section programmatically.
    // ==================================================================

    public final void addSection() {
        // If the container is missing, no card is built and statusView stays null, so later status
        // updates are ignored.
        LinearLayout container = (LinearLayout) activity.findViewById(R.id.sectionSettings);
        if (container == null) {
            return;
        }

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        // One value in device pixels, from 12 dp, is used for all four sides of the padding.
        int p = activity.dp(12);
        card.setPadding(p, p, p, p);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLp.topMargin = activity.dp(10);
        card.setLayoutParams(cardLp);

        TextView title = new TextView(activity);
        title.setText("تشخيص — للمهندس فقط");
        title.setTextColor(activity.getResources().getColor(R.color.err));
        title.setTextSize(13);
        card.addView(title);

        TextView desc = new TextView(activity);
        desc.setText("سؤال للجهاز: هل يعرف الأمر 3001؟ الترتيب: نسخة كاملة الأول، بعدين الأمر لوحده بـ 0 بايت، بعدين قراءة تانية ومقارنة. مفيش تسجيل حضور بيتكتب ومفيش حذف، ومش بيشتغل لوحده.");
        desc.setTextColor(activity.getResources().getColor(R.color.text_muted));
        desc.setTextSize(11);
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        descLp.topMargin = activity.dp(4);
        desc.setLayoutParams(descLp);
        card.addView(desc);

        Button runBtn = new Button(activity);
        runBtn.setVisibility(View.GONE); // hidden
        runBtn.setText("اختبار الأمر 3001 (CMD_SET_DATA)");
        runBtn.setAllCaps(false);
        runBtn.setTextSize(12);
        runBtn.setTextColor(activity.getResources().getColor(R.color.err));
        runBtn.setBackgroundResource(R.drawable.bg_button_danger);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.dp(40));
        btnLp.topMargin = activity.dp(8);
        runBtn.setLayoutParams(btnLp);
        // A click only opens the confirmation; nothing is sent to the device until the user
        // accepts it.
        runBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog();
            }
        });
        card.addView(runBtn);

        // The same TextView carries every later step's message, so it must exist before any job
        // reports back.
        statusView = new TextView(activity);
        statusView.setText("لسه ما اشتغلش. مفيش أي حاجة اتبعتت للجهاز.");
        statusView.setTextColor(activity.getResources().getColor(R.color.text_muted));
        statusView.setTextSize(11);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        statusLp.topMargin = activity.dp(6);
        statusView.setLayoutParams(statusLp);
        card.addView(statusView);

        container.addView(card);
    }

    /**
     * isError only picks the colour, red for errors and flagged verdicts and green otherwise; the
     * text always replaces what was shown.
     */
    private void showResult(String text, boolean isError) {
        if (statusView == null) {
            return;
        }
        statusView.setTextColor(activity.getResources().getColor(
                isError ? R.color.err : R.color.ok));
        statusView.setText(text);
    }

    // ==================================================================
    // Step 1 — confirm before running.
    // ==================================================================

    private void showConfirmDialog() {
        String body = "ده اختبار للمهندس، مش شغل عادي.\n\n"
                + "1) نسخة كاملة من المستخدمين والحضور تتحفظ على الموبايل الأول، ولو ما اتحفظتش الاختبار بيقف.\n"
                + "2) بعدها يتبعت الأمر 3001 لوحده بـ 0 بايت بيانات: سؤال للجهاز بس، من غير أي صف حضور.\n"
                + "3) بعدها يقرا الحضور والمستخدمين تاني ويقارن بالنسخة ويقول حصل تغيير ولا لأ.\n\n"
                + "كل بايت داخل وخارج هيبان في سجل الاتصال.";
        // The runnable runs only if the user accepts, and it starts the chain with the backup.
        activity.confirm(
                "تشخيص: اختبار الأمر 3001",
                body,
                "ابدأ الاختبار",
                new Runnable() {
                    @Override
                    public void run() {
                        runBackup();
                    }
                });
    }

    // ==================================================================
    // Step 2 — full backup of users and attendance before the probe.
    // ==================================================================

    private void runBackup() {
        showResult("1/3 بعمل نسخة من المستخدمين والحضور…", false);

        activity.runJob(new MainActivity.DeviceJob() {
            @Override
            public void execute(DeviceSession session) throws BiometricException {
                // The counts from the device info tell readUsers and readAttendance how many
                // records to fetch.
                DeviceSession.SyncPayload info = session.fetchDeviceInfo(MainActivity.COMM_KEY);
                users = session.readUsers(info.userCount);
                punches = session.readAttendance(info.recordCount);
            }
        }, new MainActivity.JobCallback() {
            @Override
            public void onSuccess() {
                try {
                    // Locale.US keeps the digits ASCII, and one stamp is shared by both file names
                    // so the users and attendance backups of one run can be paired.
                    String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                            .format(new Date());

                    // Same composite key the comparison step uses.
                    Set<String> usersBeforeIds = new HashSet<>();
                    StringBuilder usersCsv = new StringBuilder();
                    usersCsv.append("user_id,uid,name,privilege,card\n");
                    for (DeviceSession.UserRecord u : users) {
                        usersCsv.append(escapeCsv(u.userId)).append(',')
                                .append(u.uid).append(',')
                                .append(escapeCsv(u.displayName())).append(',')
                                .append(escapeCsv(u.privilegeLabel())).append(',')
                                .append(u.cardNumber).append('\n');
                        // Only userId goes into the snapshot, so two users with the same userId
                        // count once in the before total.
                        usersBeforeIds.add(u.userId);
                    }

                    Set<String> punchesBeforeKeys = new HashSet<>();
                    StringBuilder attCsv = new StringBuilder();
                    attCsv.append("user_id,date,time,weekday,punch,status\n");
                    for (DeviceSession.AttendanceRecord r : punches) {
                        attCsv.append(escapeCsv(r.userId)).append(',')
                                .append(r.date).append(',')
                                .append(r.time).append(',')
                                .append(escapeCsv(r.weekday)).append(',')
                                .append(r.verifyMode).append(',')
                                .append(r.status).append('\n');
                        // A punch key joins userId, hexTime and verifyMode with a pipe, for
                        // example "7|" + hexTime + "|1"; identical punches collapse into one key.
                        punchesBeforeKeys.add(r.userId + "|" + r.hexTime + "|" + r.verifyMode);
                    }

                    // The snapshot is stored before the files are saved, so it is set even when
                    // saving then fails, though the probe is not sent in that case.
                    userIdsBefore = usersBeforeIds;
                    punchKeysBefore = punchesBeforeKeys;

                    String usersPath = activity.saveCsv("diag_backup_users_" + stamp
                            + ".csv", usersCsv.toString());
                    String attPath = activity.saveCsv("diag_backup_attendance_" + stamp
                            + ".csv", attCsv.toString());

                    // A null or empty path from either save counts as failure, and the return
                    // stops the chain before sendCmd3001.
                    if (usersPath == null || usersPath.length() == 0
                            || attPath == null || attPath.length() == 0) {
                        showResult("النسخة ما اتحفظتش، فالاختبار وقف.\n"
                                + "مفيش أي حاجة اتبعتت للجهاز.", true);
                        return;
                    }

                    AuditLog.log(activity, "تشخيص", "نسخة قبل اختبار 3001",
                            users.size() + " مستخدم · " + punches.size()
                                    + " سجل · " + attPath);

                    showResult("1/3 النسخة اتحفظت: " + users.size()
                            + " مستخدم · " + punches.size() + " سجل بصمة.\n"
                            + usersPath + "\n" + attPath, false);

                    // Step 2 of the three-step test, only reached if the dump
                    // above actually succeeded.
                    sendCmd3001();
                } catch (Exception ex) {
                    // Any exception while building or saving the backup also stops the chain
                    // before the probe.
                    showResult("النسخة فشلت: " + ex + "\nالاختبار وقف. مفيش أي حاجة اتبعتت للجهاز.",
                            true);
                }
            }

            @Override
            public void onError(BiometricException ex) {
                // The device read failed, so no backup exists and the probe is never sent.
                showResult("النسخة فشلت قبل الاختبار: " + ex + "\nمفيش أي حاجة اتبعتت للجهاز.",
                        true);
            }
        });
    }

    // ==================================================================
    // Snapshot of the before-dump, kept in memory for the post-test compare.
    // ==================================================================

    private Set<String> userIdsBefore;
    /**
     * Both sets are null until the backup callback runs; compareAfterTest iterates them, so it
     * depends on that step having got that far.
     */
    private Set<String> punchKeysBefore;

    // ==================================================================
    // Step 3 — send command 3001 with no data bytes.
    // ==================================================================

    private void sendCmd3001() {
        showResult("2/3 ببعت الأمر 3001 لوحده (0 بايت بيانات)…", false);

        activity.runJob(new MainActivity.DeviceJob() {
            @Override
            public void execute(DeviceSession session) throws BiometricException {
                // The device info call comes first here as in the other jobs; its returned counts
                // are not needed for the probe.
                session.fetchDeviceInfo(MainActivity.COMM_KEY);
                // Zero data bytes on purpose.
                cmdResponse = session.probeCommand(3001, new byte[0]);
            }
        }, new MainActivity.JobCallback() {
            @Override
            public void onSuccess() {
                // A missing response becomes -1, which matches none of the known replies and falls
                // into the unexpected-reply branch.
                int reply = cmdResponse == null ? -1 : cmdResponse.replyCode;
                // Four uppercase hex digits, padded: a reply of 2000 shows as 0x07D0, while -1
                // shows as 0xFFFFFFFF.
                String replyHex = String.format(Locale.US, "0x%04X", reply);
                String name = DeviceSession.commandName(reply);

                String verdict;
                boolean flagged = false;

                // Replies 65535 or 65533 are reported as the device not knowing 3001 and are not
                // flagged. Replies 2000 or 2001 are reported as it knowing the command and are
                // flagged. Any other value, including -1, is flagged as unexpected.
                if (reply == 65535 || reply == 65533) {
                    verdict = "الجهاز مش عارف الأمر 3001: رد "
                            + name + " (" + replyHex + ").\n"
                            + "يعني الأمر مش موجود في الفيرموير ده. مش هنبعت تاني.";
                } else if (reply == 2000 || reply == 2001) {
                    verdict = "الجهاز عارف الأمر 3001: رد " + name + " (" + replyHex + ").\n"
                            + "ده معناه إن الأمر موجود في الفيرموير، ولسه محتاجين نعرف شكل البيانات اللي بيقبلها. مش هبعت أي صف حضور غير لما تقولي.";
                    flagged = true;
                } else {
                    verdict = "رد غير متوقع على 3001: "
                            + name + " (" + replyHex + "). وقفت.";
                    flagged = true;
                }

                showResult("2/3 " + verdict, flagged);

                // The comparison runs after every probe outcome, so a change caused by the probe
                // is still caught.
                compareAfterTest();
            }

            @Override
            public void onError(BiometricException ex) {
                showResult("2/3 الجهاز ما ردّش على 3001: " + ex
                        + "\nهقارن بالنسخة عشان نتأكد إن مفيش حاجة اتغيرت.", true);

                // The comparison also runs when the probe job fails, to check that the stored data
                // was left untouched.
                compareAfterTest();
            }
        });
    }

    // ==================================================================
    // Step 4 — re-read users and attendance after the probe and compare
    // them against the snapshot taken before it.
    // ==================================================================

    private void compareAfterTest() {
        activity.runJob(new MainActivity.DeviceJob() {
            @Override
            public void execute(DeviceSession session) throws BiometricException {
                DeviceSession.SyncPayload info = session.fetchDeviceInfo(MainActivity.COMM_KEY);
                usersAfter = session.readUsers(info.userCount);
                punchesAfter = session.readAttendance(info.recordCount);
            }
        }, new MainActivity.JobCallback() {
            @Override
            public void onSuccess() {
                // The after-data is keyed exactly as the snapshot was, so the set differences
                // below compare like with like.
                Set<String> usersAfterIds = new HashSet<>();
                for (DeviceSession.UserRecord u : usersAfter) {
                    usersAfterIds.add(u.userId);
                }
                Set<String> punchesAfterKeys = new HashSet<>();
                for (DeviceSession.AttendanceRecord r : punchesAfter) {
                    punchesAfterKeys.add(r.userId + "|" + r.hexTime + "|" + r.verifyMode);
                }

                // Each count is a one-way set difference; with before {1,2,3} and after {2,3,4},
                // one user counts as removed and one as added, even though both totals are 3.
                int usersRemoved = 0;
                for (String id : userIdsBefore) {
                    if (!usersAfterIds.contains(id)) {
                        usersRemoved++;
                    }
                }
                int usersAdded = 0;
                for (String id : usersAfterIds) {
                    if (!userIdsBefore.contains(id)) {
                        usersAdded++;
                    }
                }
                int punchesRemoved = 0;
                for (String key : punchKeysBefore) {
                    if (!punchesAfterKeys.contains(key)) {
                        punchesRemoved++;
                    }
                }
                int punchesAdded = 0;
                for (String key : punchesAfterKeys) {
                    if (!punchKeysBefore.contains(key)) {
                        punchesAdded++;
                    }
                }

                // Any non-zero difference counts as a change; equal totals alone would hide a swap
                // like the one above.
                boolean anyChange = usersRemoved > 0 || usersAdded > 0
                        || punchesRemoved > 0 || punchesAdded > 0;

                // The totals are distinct-key counts, so they can be smaller than the record
                // counts shown in the backup message.
                StringBuilder sb = new StringBuilder();
                sb.append("3/3 المقارنة: المستخدمين قبل ").append(userIdsBefore.size())
                        .append(" / بعد ").append(usersAfterIds.size())
                        .append(" · الحضور قبل ").append(punchKeysBefore.size())
                        .append(" / بعد ").append(punchesAfterKeys.size()).append('\n');
                if (anyChange) {
                    sb.append("في فرق: مستخدمين زادوا ").append(usersAdded)
                            .append(" ونقصوا ").append(usersRemoved)
                            .append(" · سجلات حضور زادت ").append(punchesAdded)
                            .append(" ونقصت ").append(punchesRemoved);
                } else {
                    sb.append("مفيش أي تغيير: مفيش مستخدم زاد أو نقص، ومفيش سجل حضور زاد أو نقص.");
                }

                // The current text still holds the step-2 verdict, so the comparison is appended
                // under it instead of replacing it.
                String previousStatus = statusView.getText().toString();
                showResult(previousStatus + "\n\n" + sb.toString(), anyChange);

                // The audit entry keeps only the change flag and the before-to-after totals, not
                // the individual differences.
                AuditLog.log(activity, "تشخيص", "مقارنة بعد اختبار 3001",
                        (anyChange ? "في تغيير" : "مفيش تغيير")
                                + " · مستخدمين " + userIdsBefore.size() + "->" + usersAfterIds.size()
                                + " · حضور " + punchKeysBefore.size() + "->" + punchesAfterKeys.size());
            }

            @Override
            public void onError(BiometricException ex) {
                // The earlier verdict is kept, and the failed comparison is appended in the error
                // colour.
                showResult(statusView.getText() + "\n\n3/3 المقارنة فشلت: " + ex
                        + "\nالجهاز ما رضيش يقرا بعد الاختبار.", true);
            }
        });
    }

    /**
     * A null value becomes an empty field. A value containing a comma or quote is wrapped in
     * quotes with inner quotes doubled, so a"b,c becomes "a""b,c".
     */
    private static String escapeCsv(String value) {
        if (value == null) {
            return "";
        }
        if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
