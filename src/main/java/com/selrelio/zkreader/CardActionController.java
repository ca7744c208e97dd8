/*
 * The users part of the devices tab: reads the terminal's users and their fingers, lists them
 * (filtered by the search text), and carries out what DeviceSyncPanel's cards ask for: the add
 * form, the import preview, the bulk privilege change, a saved copy of the list, the people the
 * phone remembers but the terminal no longer holds, and copying or moving a finger between two
 * users. Every terminal write goes through MainActivity.runJob and is followed by a fresh read.
 */
package com.selrelio.zkreader;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.BiometricException;

public class CardActionController {
    /**
     * Request code that openImportPicker hands to startActivityForResult; the picked file's result
     * comes back tagged with this same number.
     */
    public static final int REQUEST_IMPORT = 7301;

    public final MainActivity activity;
    /**
     * May stay null; refresh then redraws only the list and leaves the card area empty.
     */
    public DeviceSyncPanel panel;
    /**
     * Empty until the first successful read, so findItemByKey returns null and fillAddForm starts
     * at uid 1 before then; only read's onSuccess replaces it, so a failed read keeps the previous
     * list.
     */
    private List<DeviceSession.UserRecord> users = new ArrayList<DeviceSession.UserRecord>();
    /**
     * Null both before the first read and when the template table could not be read; showList
     * prints "؟" instead of a finger count in that case.
     */
    private Map<Integer, List<Integer>> fingers;
    private final LinearLayout section;
    private final TextView infoView;
    private final EditText searchInput;
    private final LinearLayout listHolder;
    private final LinearLayout panelHolder;

    /**
     * The views are added to sectionDevices in screen order: read button, status line, search box,
     * user list, then the panel's cards.
     */
    public CardActionController(MainActivity activity) {
        this.activity = activity;
        section = (LinearLayout) activity.findViewById(R.id.sectionDevices);
        Button read = Ui.primaryButton(activity, "قراءة المستخدمين");
        read.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { read(); }
        });
        infoView = new TextView(activity);
        searchInput = Ui.textInput(activity, "دوّر بالكود أو الاسم", false);
        // The filter is applied when the keyboard's editor action fires, not on each keystroke;
        // returning false lets the default handling of that action continue.
        searchInput.setOnEditorActionListener((v, action, event) -> { showList(); return false; });
        listHolder = new LinearLayout(activity);
        listHolder.setOrientation(LinearLayout.VERTICAL);
        panelHolder = new LinearLayout(activity);
        panelHolder.setOrientation(LinearLayout.VERTICAL);
        section.addView(read);
        section.addView(infoView);
        section.addView(searchInput);
        section.addView(listHolder);
        section.addView(panelHolder);
    }

    public List getUsers() {
        return users;
    }

    /** uid → finger indexes read with the users, or null when the template table was unreadable. */
    public Map getUserMap() {
        return fingers;
    }

    /** Reads the users and their fingers from the active terminal, then redraws. */
    public void read() {
        // The job fills these and the callback reads them; the one-slot array is there because an
        // anonymous class can only capture final locals, so the map cannot be assigned to a plain
        // variable.
        final List<DeviceSession.UserRecord> found = new ArrayList<DeviceSession.UserRecord>();
        final Object[] map = new Object[1];
        showColoredText(this, infoView, "بيقرا المستخدمين…", R.color.text_muted);
        activity.runJob(new MainActivity.DeviceJob() {
            public void execute(DeviceSession session) throws BiometricException {
                session.ensureConnected(MainActivity.COMM_KEY);
                // The first value of readUserCounts is passed to readUsers as the number of user
                // records to fetch.
                found.addAll(session.readUsers(session.readUserCounts()[0]));
                // The phone's copy is updated from the users before the templates are read, so it
                // still happens when only the template read fails.
                TaskRunner.syncUsers(activity, found);
                // A template failure is not fatal: the users are still shown, with unknown finger
                // counts.
                try {
                    map[0] = session.readTemplateMap();
                } catch (BiometricException unreadable) {
                    map[0] = null;
                }
            }
        }, new MainActivity.JobCallback() {
            @SuppressWarnings("unchecked")
            public void onSuccess() {
                // Users and fingers are swapped in together only here, so the list and its counts
                // always come from the same read.
                users = found;
                fingers = (Map<Integer, List<Integer>>) map[0];
                showColoredText(CardActionController.this, infoView, users.size() + " مستخدم على المكنة", R.color.ok);
                refresh();
            }

            public void onError(BiometricException e) {
                // describe returns two lines, a headline and a detail, which are shown one under
                // the other.
                String[] lines = activity.describe(e, activity.currentIp());
                showColoredText(CardActionController.this, infoView, lines[0] + "\n" + lines[1], R.color.err);
            }
        });
    }

    /** Redraws the list and the panel's cards from what was last read. */
    public void refresh() {
        showList();
        // The panel's cards are rebuilt from scratch on every refresh instead of being updated in
        // place.
        panelHolder.removeAllViews();
        if (panel != null) panel.buildContent(panelHolder);
    }

    private void showList() {
        listHolder.removeAllViews();
        // Matching is a case-sensitive substring test on the code or display name; for example
        // "12" keeps users 12, 112 and 1203.
        String filter = searchInput.getText().toString().trim();
        for (final DeviceSession.UserRecord user : users) {
            if (filter.length() > 0 && !user.userId.contains(filter) && !user.displayName().contains(filter)) continue;
            // Three cases for the count: no template map gives "؟", a user absent from the map
            // gives 0, otherwise the size of its finger list.
            List<Integer> list = fingers == null ? null : fingers.get(user.uid);
            TextView row = new TextView(activity);
            row.setText(user.displayName() + " (" + user.userId + ") · " + user.privilegeLabel()
                    + " · " + (fingers == null ? "؟" : String.valueOf(list == null ? 0 : list.size())) + " بصمة");
            row.setTextColor(activity.getResources().getColor(R.color.text_primary));
            row.setPadding(0, activity.dp(4), 0, activity.dp(4));
            row.setOnClickListener(new View.OnClickListener() {
                // Only the code is captured, and editUserById looks it up again, so the dialog
                // uses whatever record the list holds when the row is tapped.
                public void onClick(View v) { editUserById(user.userId); }
            });
            listHolder.addView(row);
        }
    }

    /**
     * Redraws at once, because the editor listener would not fire for text set from code.
     */
    public void setSearchText(String text) {
        searchInput.setText(text);
        showList();
    }

    /** The user's actions: copying or moving one of its fingers to a user of the list. */
    public void editUserById(String userId) {
        // Looks the user up by trimmed code in the last list read; a code that is not there
        // reports an error and opens no dialog.
        DeviceSession.UserRecord user = findItemByKey(this, userId);
        if (user == null) {
            showColoredText(this, infoView, "مفيش مستخدم بالكود " + userId + " في القايمة المحمّلة", R.color.err);
            return;
        }
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        // The three fields are read only when the dialog's positive button is pressed, by
        // CopyDialogClickListener, which also receives the user and the move checkbox.
        EditText sourceFinger = activity.dialogField("إصبع المصدر (0-9)", "", form);
        EditText targetUser = activity.dialogField("كود المستخدم الهدف", "", form);
        EditText targetFinger = activity.dialogField("إصبع الهدف (0-9)", "", form);
        CheckBox move = new CheckBox(activity);
        move.setText("نقل (يمسح من المصدر)");
        form.addView(move);
        new AlertDialog.Builder(activity)
                .setTitle(user.displayName() + " (" + user.userId + ")")
                .setView(form)
                .setPositiveButton("كمّل", new CopyDialogClickListener(this, sourceFinger, targetFinger, targetUser, user, move, true))
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /** Adds the person to the terminal under the next free uid. */
    public void fillAddForm(final String code, final String name) {
        // Next uid is one past the highest in the last list read, at least 1: uids 1, 2 and 7 give
        // 8, an empty list gives 1, and gaps such as 3 to 6 are not reused.
        int uid = 1;
        for (DeviceSession.UserRecord user : users) uid = Math.max(uid, user.uid + 1);
        final int newUid = uid;
        runWrite("أضف " + name + " (" + code + ")", new MainActivity.DeviceJob() {
            public void execute(DeviceSession session) throws BiometricException {
                session.ensureConnected(MainActivity.COMM_KEY);
                // Any reply other than 2000 is turned into a BiometricException, so runWrite's
                // onError shows the refusal and no reread happens.
                int reply = session.createUserRecord(newUid, code, name, 0, "", 0, "1");
                if (reply != 2000) throw new BiometricException("cmd_error", "CMD_USER_WRQ", reply, "المكنة رفضت الإضافة");
            }
        });
    }

    public void openImportPicker() {
        // Openable documents of any MIME type, so both CSV and JSON can be picked; the format is
        // left to UserFileCodec.importText.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("*/*");
        activity.startActivityForResult(pick, REQUEST_IMPORT);
    }

    /** Shows how a picked CSV or JSON file differs from the users saved on the phone. */
    public void showImportPreview(Uri uri) {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The whole file is read into memory until read returns 0 or less, then decoded as
            // UTF-8 in one piece.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            UserFileCodec.ImportResult result = UserFileCodec.importText(bytes.toString("UTF-8"));
            // The comparison is against the users saved on the phone for the active device label,
            // not against the list last read from the terminal.
            List notes = UserFileCodec.compareUsers(UserDatabase.getInstance(activity).getUsers(DeviceStorage.deviceLabel(activity)), result.users);
            StringBuilder text = new StringBuilder(result.summary());
            for (Object note : notes) text.append('\n').append(note);
            showColoredText(this, infoView, text.toString(), R.color.text_primary);
        } catch (Exception e) {
            showColoredText(this, infoView, "الملف ماتقراش: " + e.getMessage(), R.color.err);
        }
    }

    /** Before → after of the privilege for each code; codes not on the list say so. */
    public String buildUserReport(List userIds, int permission) {
        StringBuilder report = new StringBuilder();
        // One line per requested code, in the given order, showing the current privilege, then
        // "←", then the new one; codes missing from the loaded list get a note instead.
        for (Object id : userIds) {
            DeviceSession.UserRecord user = findItemByKey(this, (String) id);
            report.append(user == null ? id + ": مش في القايمة المحمّلة"
                    : user.displayName() + " (" + id + "): " + DeviceSession.privilegeName(user.privilege)
                    + " ← " + DeviceSession.privilegeName(permission)).append('\n');
        }
        return report.toString();
    }

    /** Keeps each user's old record in the backup file, then writes the new privilege. */
    public void setPermissionForUsers(final List userIds, final int permission) {
        // The label counts every requested code, including ones skipped below for not being in the
        // list.
        runWrite("صلاحية " + userIds.size() + " مستخدم", new MainActivity.DeviceJob() {
            public void execute(DeviceSession session) throws BiometricException {
                session.ensureConnected(MainActivity.COMM_KEY);
                for (Object id : userIds) {
                    DeviceSession.UserRecord user = findItemByKey(CardActionController.this, (String) id);
                    // Codes missing from the loaded list are skipped silently.
                    if (user == null) continue;
                    // The old record is appended before the write, so it is kept even when that
                    // write throws; an exception stops the loop, leaving earlier users already
                    // changed.
                    unnamed.UserRecordBackup.appendRecord(activity, user.uid, user.displayName(), user.raw);
                    session.setUserPrivilege(user, permission);
                }
            }
        });
    }

    /** Saves the list as read from the terminal as a CSV file. */
    public void cancelEnroll() {
        try {
            // The CSV comes from UserDatabase's users for the active device label and is named
            // with the current time in milliseconds.
            String path = activity.saveCsv("users_" + System.currentTimeMillis() + ".csv",
                    UserFileCodec.toCsv(UserDatabase.getInstance(activity).getUsers(DeviceStorage.deviceLabel(activity))));
            showColoredText(this, infoView, "اتحفظت نسخة من القايمة\n" + path, R.color.ok);
        } catch (Exception e) {
            showColoredText(this, infoView, "النسخة ماتحفظتش: " + e.getMessage(), R.color.err);
        }
    }

    /** The people the phone remembers but the terminal no longer holds. */
    public void showUsersSection() {
        // The people UserDatabase reports as gone for the active device label, listed by name and
        // code.
        List gone = UserDatabase.getInstance(activity).getGoneUsers(DeviceStorage.deviceLabel(activity));
        StringBuilder text = new StringBuilder(gone.size() + " شخص اتشال من المكنة ولسه محفوظ على الموبايل");
        for (Object value : gone) {
            UserDatabase.UserRow row = (UserDatabase.UserRow) value;
            text.append('\n').append(row.name).append(" (").append(row.userId).append(')');
        }
        showColoredText(this, infoView, text.toString(), R.color.text_primary);
    }

    /**
     * Shared tail of every terminal write: on success it logs the label to the audit log and
     * rereads, so the list reflects the terminal; on failure the list is left as it was.
     */
    private void runWrite(final String what, MainActivity.DeviceJob job) {
        activity.runJob(job, new MainActivity.JobCallback() {
            public void onSuccess() {
                AuditLog.log(activity, "جهاز", "المستخدمين", what);
                read();
            }

            public void onError(BiometricException e) {
                String[] lines = activity.describe(e, activity.currentIp());
                showColoredText(CardActionController.this, infoView, what + " فشلت: " + lines[0] + "\n" + lines[1], R.color.err);
            }
        });
    }

    public static MainActivity getActivity(CardActionController owner) {
        return owner.activity;
    }

    public static TextView getInfoView(CardActionController owner) {
        return owner.infoView;
    }

    /**
     * Sets the text and a color resource together; the owner is needed only for its resources.
     */
    public static void showColoredText(CardActionController owner, TextView view, String text, int color) {
        view.setText(text);
        view.setTextColor(owner.activity.getResources().getColor(color));
    }

    /** The typed number, or -1 when it is not one. */
    public static int parseKeyIndex(String text) {
        // Trims first, so " 3 " gives 3; an empty or non-numeric text gives -1, while a typed "-2"
        // comes back as -2.
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static DeviceSession.UserRecord findItemByKey(CardActionController owner, String userId) {
        // A null code becomes "" and the match is exact after trimming; the first user with that
        // code wins.
        String key = userId == null ? "" : userId.trim();
        for (DeviceSession.UserRecord user : owner.users) if (user.userId.equals(key)) return user;
        return null;
    }

    /**
     * Writes the source finger's template to the target user and finger, checks it by reading the
     * table back, and for a move erases the source finger. autoSave keeps the table read afterwards
     * in the phone's template archive.
     */
    public static void swapItems(final CardActionController owner, final DeviceSession.UserRecord source, final int sourceFinger,
                                 final DeviceSession.UserRecord target, final int targetFinger, final String mode, final boolean autoSave) {
        final String[] summary = {""};
        owner.activity.runJob(new MainActivity.DeviceJob() {
            public void execute(DeviceSession session) throws BiometricException {
                session.ensureConnected(MainActivity.COMM_KEY);
                byte[] data = null;
                // Scans the whole template table; invalid entries are ignored, and if several
                // valid ones match, the last one wins.
                for (Object value : session.readTemplateList()) {
                    FingerprintTemplates.Template t = (FingerprintTemplates.Template) value;
                    if (t.userId == source.uid && t.fingerId == sourceFinger && t.valid) data = t.data;
                }
                // A missing source fails before anything is written, so the target stays
                // untouched.
                if (data == null) throw new BiometricException("cmd_error", "CMD_DB_RRQ", -1, "إصبع المصدر مش متسجّل على المكنة");
                session.writeUserTemplate(MainActivity.COMM_KEY, target.uid, targetFinger, data, false);
                List after = session.readTemplateList();
                // The table read back is checked for the target finger with the expected byte
                // length; an empty warning means the copy matched.
                String warning = TransferMessages.describeTemplateMismatch(after, target.uid, targetFinger, data.length);
                // The source is erased only for a move whose copy was verified, so a failed copy
                // never loses the original finger.
                if (warning.length() == 0 && TransferMessages.isMove(mode)) {
                    session.deleteUserTemplate(MainActivity.COMM_KEY, source.uid, sourceFinger);
                    // Read again after the delete to confirm the source finger is really gone;
                    // otherwise the warning says it is still there.
                    after = session.readTemplateList();
                    if (!TransferMessages.isTemplateAbsent(after, source.uid, sourceFinger)) warning = "القالب لسه عند المصدر";
                }
                if (autoSave) {
                    // The archive is fed the table as last read, after the copy and any delete,
                    // with two empty uid maps.
                    TemplateDatabase.getInstance(owner.activity).syncDevice(DeviceStorage.deviceLabel(owner.activity), after,
                            new java.util.HashMap<Integer, String>(), new java.util.HashMap<Integer, String>());
                }
                summary[0] = TransferMessages.buildTransferSummary(source.userId, source.displayName(), sourceFinger,
                        target.userId, target.displayName(), targetFinger, mode, data.length, warning);
            }
        }, new MainActivity.JobCallback() {
            public void onSuccess() {
                // The color is chosen by whether the summary contains "النتيجة:", not by the
                // warning variable itself.
                showColoredText(owner, owner.infoView, summary[0], summary[0].contains("النتيجة:") ? R.color.warn : R.color.ok);
                AuditLog.log(owner.activity, "جهاز", "نقل بصمة", summary[0].replace('\n', ' '));
                // Reread so the finger counts in the list show the transfer.
                owner.read();
            }

            public void onError(BiometricException e) {
                String[] lines = owner.activity.describe(e, owner.activity.currentIp());
                showColoredText(owner, owner.infoView, lines[0] + "\n" + lines[1], R.color.err);
            }
        });
    }
}
