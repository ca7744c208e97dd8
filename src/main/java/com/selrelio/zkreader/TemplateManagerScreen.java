/*
 * Manages fingerprint templates for the active terminal. Reads them from the terminal into
 * phone-side databases, writes saved ones back, deletes them on either side, and reports
 * duplicates, gaps and single-finger users. The constructor wires each button to one action. Each
 * terminal action runs a DeviceJob through activity.runJob, which gets a DeviceSession, and a
 * JobCallback that reports the outcome. The job and its callback share results through final
 * one-element arrays, filled in the job and read in the callback. Every saved-record query is
 * keyed by currentDeviceId(). Most actions end with refreshRows, which rebuilds the list from the
 * database.
 */
package com.selrelio.zkreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.BiometricException;
import unnamed.CommKeyStore;
import unnamed.FingerprintMessages;
import unnamed.TemplateStore;

// Fingerprint template screen: reads templates from the terminal into the phone's store,
// writes saved templates back, and reports on the saved set for the current terminal.
public class TemplateManagerScreen {

  /**
   * Host activity. It supplies view lookup, colours, dp conversion, runJob, confirm dialogs, error
   * description and the current terminal IP.
   */
  public final MainActivity activity;

  /**
   * View references looked up once in the constructor. Any of them may be null when the layout
   * lacks the id. Status views go through setStatus, which ignores null, and the list and label
   * checks guard listLayout and connLabel directly.
   */
  public final TextView connLabel;
  public final TextView connStateView;
  public final TextView stateView;
  public final TextView summaryView;
  public final LinearLayout listLayout;
  public final Button detectButton;
  public final Button loadButton;
  public final Button sendButton;
  public final Button dupButton;
  public final Button compareButton;
  public final Button oneButton;

  /**
   * Binds the views, attaches a click action to each non-null button, then calls refresh so the
   * connection text and saved list are filled as soon as the screen exists.
   */
  public TemplateManagerScreen(MainActivity activity) {
    this.activity = activity;
    connLabel = activity.findViewById(R.id.printsConn);
    connStateView = activity.findViewById(R.id.printsConnState);
    stateView = activity.findViewById(R.id.printsState);
    summaryView = activity.findViewById(R.id.printsSummary);
    listLayout = activity.findViewById(R.id.printsList);
    detectButton = activity.findViewById(R.id.btnPrintsDetect);
    loadButton = activity.findViewById(R.id.btnPrintsLoad);
    sendButton = activity.findViewById(R.id.btnPrintsSend);
    dupButton = activity.findViewById(R.id.btnPrintsDup);
    compareButton = activity.findViewById(R.id.btnPrintsCompare);
    oneButton = activity.findViewById(R.id.btnPrintsOne);
    // Four of the buttons open phone-side reports or the write-back picker. Only detectButton and
    // loadButton talk to the terminal directly.
    if (sendButton != null) sendButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showSavedPicker(); } });
    if (dupButton != null) dupButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showDuplicates(); } });
    if (compareButton != null) compareButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { compareWithPhone(); } });
    if (oneButton != null) oneButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showSingleFingerprint(); } });
    // The send button starts disabled, so showSavedPicker is reachable from it only once it is
    // enabled.
    if (sendButton != null) sendButton.setEnabled(false);
    if (detectButton != null) detectButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { checkDevice(); }
    });
    if (loadButton != null) loadButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { loadFromDevice(); }
    });
    // Called last, after every listener is bound, so the first list build reflects the current
    // database contents.
    refresh();
  }

  /**
   * Connection text first, then the list. The two do not depend on each other, but both read the
   * current device.
   */
  public void refresh() {
    updateConnectionInfo();
    refreshRows();
  }

  /**
   * Every TemplateDatabase and UserDatabase call in this class uses this label as its key.
   * Templates saved under one label are therefore listed only while DeviceStorage reports that
   * same label.
   */
  public final String currentDeviceId() {
    return DeviceStorage.deviceLabel(activity);
  }

  /**
   * Builds a four-line block: host, port, comm key and machine name. With no active device, host,
   * port and name show "-", while the comm key line is still filled from CommKeyStore.
   */
  public final void updateConnectionInfo() {
    DeviceStorage.Device device = DeviceStorage.activeDevice(activity);
    if (connLabel != null) {
      connLabel.setText(
          "IP  " + (device == null ? "-" : device.host)
              + "\nبورت  " + (device == null ? "-" : String.valueOf(device.port))
              + "\nComm Key  " + CommKeyStore.getCommKey(activity)
              + "\nالمكنة  " + (device == null ? "-" : device.name));
    }
  }

  /**
   * Colour is resolved from a resource id on each call. A null view makes the call a no-op, which
   * is what lets callers pass optional views without checks.
   */
  public final void setStatus(TextView view, String text, int colorRes) {
    if (view == null) return;
    view.setTextColor(activity.getResources().getColor(colorRes));
    view.setText(text);
  }

  /**
   * Connectivity probe. The job connects and reads user counts only to prove the terminal answers.
   * The counts are discarded and only the coloured status line changes.
   */
  public final void checkDevice() {
    setStatus(connStateView, "بيتأكد إن المكنة موجودة…", R.color.text_muted);
    activity.runJob(
        new MainActivity.DeviceJob() {
          @Override
          public void execute(DeviceSession session) throws BiometricException {
            session.ensureConnected(MainActivity.COMM_KEY);
            session.readUserCounts();
          }
        },
        new MainActivity.JobCallback() {
          @Override
          public void onSuccess() {
            setStatus(connStateView, "المكنة ردّت · جاهز", R.color.ok);
          }

          @Override
          public void onError(BiometricException error) {
            // The first two entries returned by describe are used as headline and detail, joined
            // on one line here.
            String[] lines = activity.describe(error, activity.currentIp());
            setStatus(connStateView, lines[0] + " · " + lines[1], R.color.err);
          }
        });
  }

  // Reads the user names first and the fingerprints second. A failed name read is logged
  // but does not stop the template read.
  public final void loadFromDevice() {
    setStatus(stateView, "بيقرا قوالب البصمات من المكنة…", R.color.text_muted);
    // The job cannot assign captured locals. Names are therefore collected into this list and the
    // template blob into a one-element array, both read later by the success callback.
    final List<DeviceSession.UserRecord> found = new ArrayList<DeviceSession.UserRecord>();
    final byte[][] blob = new byte[1][];
    activity.runJob(
        new MainActivity.DeviceJob() {
          @Override
          public void execute(DeviceSession session) throws BiometricException {
            session.ensureConnected(MainActivity.COMM_KEY);
            // counts[0] is passed as the number of user records to read.
            int[] counts = session.readUserCounts();
            try {
              found.addAll(session.readUsers(counts[0]));
            } catch (BiometricException e) {
              session.log.add("أسماء المستخدمين مش مقروءة: " + e.getMessage());
            }
            // The blob is read even when the name read failed. The save step then works with
            // whatever users were collected, possibly none.
            blob[0] = session.getTemplateBlob();
          }
        },
        new MainActivity.JobCallback() {
          @Override
          public void onSuccess() {
            final byte[] bytes = blob[0];
            // A null or empty blob ends the load with a warning. Nothing is parsed or synced, so
            // the phone's saved templates stay as they were.
            if (bytes == null || bytes.length == 0) {
              setStatus(stateView,
                  "المكنة ما رجّعتش قوالب — مش معناها إن مفيش بصمات. جرّب تاني، ولو نفس النتيجة قولّي أشوف سجل التشخيص.",
                  R.color.warn);
              return;
            }
            // The collected users are copied into a new list before the save thread captures them.
            final List<DeviceSession.UserRecord> users =
                new ArrayList<DeviceSession.UserRecord>(found);
            setStatus(stateView, "بحفظ على الموبايل…", R.color.text_muted);
            // Saving runs off the UI thread.
            new Thread(new Runnable() {
              public void run() {
                String summary;
                try {
                  // Parsing happens on the worker thread, so a malformed blob lands in the catch
                  // below instead of on the UI thread.
                  List<FingerprintTemplates.Template> parsed =
                      FingerprintTemplates.parseTemplates(bytes);
                  // Both maps are keyed by uid in user order. If a uid repeats, the later user's
                  // values replace the earlier ones. Users without a custom name map to an empty
                  // string.
                  Map<Integer, String> names = new LinkedHashMap<Integer, String>();
                  Map<Integer, String> ids = new LinkedHashMap<Integer, String>();
                  for (DeviceSession.UserRecord user : users) {
                    names.put(user.uid, user.hasCustomName() ? user.name.trim() : "");
                    ids.put(user.uid, user.userId);
                  }
                  // Templates are synced first and users second, both under the same device label.
                  // A failure in either skips the rest and produces the failure summary.
                  TemplateDatabase.SyncResult result =
                      TemplateDatabase.getInstance(activity)
                          .syncDevice(currentDeviceId(), parsed, names, ids);
                  UserDatabase.getInstance(activity)
                      .syncUsers(currentDeviceId(), users, System.currentTimeMillis());
                  // For example, 12 parsed templates give "12" followed by the sync result's own
                  // summary text.
                  summary = parsed.size() + " قالب في المكنة · " + result.getSummary();
                } catch (Throwable error) {
                  summary = "فشل الحفظ على الموبايل: " + error;
                }
                final String message = summary;
                activity.runOnUiThread(new Runnable() {
                  public void run() {
                    // The colour is picked from the message prefix. Only the failure text begins
                    // with that word; the success summary begins with a number.
                    setStatus(stateView, message,
                        message.startsWith("فشل") ? R.color.err : R.color.ok);
                    // Posted to the UI thread because refreshRows removes and adds views.
                    refreshRows();
                  }
                });
              }
            }).start();
          }

          @Override
          public void onError(BiometricException error) {
            String[] lines = activity.describe(error, activity.currentIp());
            setStatus(stateView, lines[0] + "\n" + lines[1], R.color.err);
          }
        });
  }

  /**
   * Rebuilds the list from the database. First it writes a vault summary from the record count,
   * user count, on-terminal count, conflict count and the first stats value. Then it adds a bold
   * header per card group, followed by one row per record.
   */
  public final void refreshRows() {
    if (listLayout == null) return;
    listLayout.removeAllViews();
    String deviceId = currentDeviceId();
    List<TemplateDatabase.TemplateRecord> records =
        TemplateDatabase.getInstance(activity).listTemplates(deviceId);
    long[] stats = TemplateDatabase.getInstance(activity).readStats(deviceId);

    // Counts non-null records flagged as present on the terminal. For example, 5 saved records of
    // which 3 have onDevice set give 3.
    int onDevice = 0;
    for (TemplateDatabase.TemplateRecord record : records) {
      if (record != null && record.onDevice) onDevice++;
    }
    int withUser =
        TemplateDatabase.getInstance(activity).countUsers(deviceId);
    // A null stats array counts as 0 for the last figure passed to describeVault.
    String vault = CardReports.describeVault(
        records.size(), withUser, onDevice, countConflicts(records),
        stats == null ? 0 : stats[0]);
    setStatus(summaryView, vault, R.color.text_muted);

    // With no records only the summary line is shown, because the list was already cleared above.
    if (records.isEmpty()) return;

    // Within a group, card i takes its label from group.descriptions[i] when that index exists. Otherwise
    // CardReports.describeCard builds the label from the record.
    for (CardReports.CardGroup group : (List<CardReports.CardGroup>) CardReports.groupCards(records)) {
      TextView header = new TextView(activity);
      header.setText(group.summary);
      header.setTextColor(activity.getResources().getColor(R.color.text_primary));
      header.setTextSize(14f);
      header.setTypeface(null, android.graphics.Typeface.BOLD);
      header.setPadding(activity.dp(4), activity.dp(10), activity.dp(4), activity.dp(2));
      listLayout.addView(header);
      for (int i = 0; i < group.records.size(); i++) {
        final TemplateDatabase.TemplateRecord record = (TemplateDatabase.TemplateRecord) group.records.get(i);
        String label = i < group.descriptions.size() ? (String) group.descriptions.get(i) : CardReports.describeCard(record);
        // If building the row throws, the row is built once more with the error appended to its
        // label, and the error also goes to the status line.
        try {
          listLayout.addView(buildRow(record, label));
        } catch (Throwable rowError) {
          // A row that cannot be built is still shown, with the error appended to its label.
          listLayout.addView(buildRow(record, label + " · مش قادر يتعرض: " + rowError));
          setStatus(stateView,
              "قالب إصبع " + record.finger + " مش قادر يتعرض: " + rowError,
              R.color.warn);
        }
      }
    }
  }

  /**
   * Builds one vertical row: a label coloured by onDevice, then three buttons. The buttons write
   * back to the terminal, delete from the terminal behind a confirmation, and delete from the
   * phone behind a confirmation.
   */
  public final LinearLayout buildRow(final TemplateDatabase.TemplateRecord record, String label) {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.VERTICAL);
    row.setPadding(activity.dp(4), activity.dp(6), activity.dp(4), activity.dp(6));

    TextView status = new TextView(activity);
    status.setText(label);
    // Templates not on the terminal are shown in the warning colour.
    int color = record.onDevice ? R.color.text_soft : R.color.warn;
    status.setTextColor(activity.getResources().getColor(color));
    status.setTextSize(12f);
    status.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    row.addView(status);

    LinearLayout actions = new LinearLayout(activity);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.CENTER_VERTICAL);
    actions.setPadding(0, activity.dp(4), 0, 0);

    Button write = new Button(activity);
    write.setText("رجّع للمكنة");
    write.setTextSize(11f);
    write.setAllCaps(false);
    write.setBackgroundResource(R.drawable.bg_button_soft);
    write.setTextColor(activity.getResources().getColor(R.color.accent));
    // Weights 1.15, 1.15 and 0.7 sum to 3.0. Each of the first two buttons takes about 38% of the
    // row width and the phone-delete button about 23%.
    write.setLayoutParams(buttonParams(1.15f));
    write.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { writeTemplate(record); }
    });
    actions.addView(write);

    Button deviceDelete = new Button(activity);
    deviceDelete.setText("حذف من المكنة");
    deviceDelete.setTextSize(11f);
    deviceDelete.setAllCaps(false);
    deviceDelete.setTypeface(null, android.graphics.Typeface.BOLD);
    deviceDelete.setBackgroundResource(R.drawable.bg_button_danger);
    deviceDelete.setTextColor(activity.getResources().getColor(R.color.err));
    deviceDelete.setLayoutParams(buttonParams(1.15f));
    deviceDelete.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { confirmDelete(record); }
    });
    actions.addView(deviceDelete);

    Button delete = new Button(activity);
    delete.setText("حذف");
    delete.setTextSize(11f);
    delete.setAllCaps(false);
    delete.setBackgroundResource(R.drawable.bg_button_soft);
    delete.setTextColor(activity.getResources().getColor(R.color.text_muted));
    delete.setLayoutParams(buttonParams(0.7f));
    delete.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { deleteFromPhone(record); }
    });
    actions.addView(delete);

    row.addView(actions);
    return row;
  }

  /**
   * Width 0 with a weight lets LinearLayout share the row by weight. Height is a fixed 40dp and
   * each button gets a 4dp start margin.
   */
  public final LinearLayout.LayoutParams buttonParams(float weight) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(0, activity.dp(40), weight);
    params.setMarginStart(activity.dp(4));
    return params;
  }

  // Asks for confirmation before writing one saved template back to the terminal.
  public final void writeTemplate(final TemplateDatabase.TemplateRecord record) {
    // A record saved without template bytes has nothing to send, so the write stops with a warning
    // before any dialog.
    if (record.bytes == null || record.bytes.length == 0) {
      setStatus(stateView, "القالب ده مش محفوظ ببايتاته، فمفيش حاجة تترجع للمكنة.",
          R.color.warn);
      return;
    }
    final String person = record.userName == null ? "" : record.userName.trim();
    final String code =
        (record.userId == null || record.userId.length() == 0)
            ? String.valueOf(record.uid) : record.userId;

    // A single ScanRecord is built only to render the receipt text shown in the confirmation: uid,
    // user id, name, finger index and byte length.
    ReportBuilder.ScanRecord scan = new ReportBuilder.ScanRecord();
    scan.type = "finger";
    scan.number = record.uid;
    scan.label = record.userId;
    scan.note = person;
    scan.fingerIndex = record.finger;
    scan.templateLength = record.bytes.length;
    List<ReportBuilder.ScanRecord> one = new ArrayList<ReportBuilder.ScanRecord>();
    one.add(scan);
    String receipt = ReportBuilder.reportText(one, activity.currentIp());

    // The endpoint string from TemplateStore is the key for isWritten here and for markWritten
    // after a verified write. When isWritten is false, the receipt is prefixed with the
    // first-write warning.
    String endpoint = TemplateStore.describeEndpoint(activity);
    String warning = receipt;
    if (!TemplateStore.isWritten(activity, endpoint)) {
      // No write has been confirmed on this terminal yet, so the user is warned first.
      warning = "الكتابة على المكنة دي لسه ما اتجربتش.\n\n"
          + "أول مرة لازم تكون على مستخدم تجريبي: التطبيق يكتب، يقرا من المكنة تاني، ويتأكد. "
          + "بعد ما تنجح مرة، الكتابة تبقى متاحة على المكنة دي.\n\n" + receipt;
    }
    // restoreTemplate runs only through the confirm action, so no terminal write happens without
    // the user accepting the dialog.
    activity.confirm(
        "تأكيد الكتابة على المكنة",
        warning,
        "اكتب على المكنة",
        new Runnable() { public void run() { restoreTemplate(record); } });
  }

  /**
   * Writes one template back. If a valid template with the same uid and finger is already on the
   * terminal, it stops without writing. Otherwise it makes up to two write attempts, each accepted
   * only when a re-read of the template list matches.
   */
  public final void restoreTemplate(final TemplateDatabase.TemplateRecord record) {
    setStatus(stateView, "بيرجّع القالب للمكنة…", R.color.text_muted);
    // The message and the written flag are filled in the job and read in the callback to choose
    // colour, database update and audit text.
    final String[] message = {""};
    final boolean[] written = {false};
    activity.runJob(
        new MainActivity.DeviceJob() {
          @Override
          public void execute(DeviceSession session) throws BiometricException {
            session.ensureConnected(MainActivity.COMM_KEY);
            boolean onDevice = false;
            for (FingerprintTemplates.Template template : (List<FingerprintTemplates.Template>) session.readTemplateList()) {
              if (template.userId == record.uid && template.fingerId == record.finger && template.valid) {
                onDevice = true;
                break;
              }
            }
            if (onDevice) {
              message[0] = "موجود أصلاً على المكنة — مفيش أي كتابة فوقه.";
              return;
            }
            String firstError = "";
            boolean verified = false;
            // Up to two attempts, each checked by reading the template list back. The reason
            // from the last failed attempt is reported.
            for (int attempt = 0; attempt < 2 && !verified; attempt++) {
              // The final argument is true on the first attempt only. The retry passes false.
              int code = session.writeUserTemplate(
                  MainActivity.COMM_KEY, record.uid, record.finger, record.bytes, attempt == 0);
              // 2000 is the terminal's success reply.
              if (code != 2000) {
                firstError = DeviceSession.commandName(code) + " (" + code + ")";
                continue;
              }
              // An empty string from describeTemplateMismatch counts as a verified write. Any
              // other text becomes the reported reason.
              String readback = TransferMessages.describeTemplateMismatch(
                  session.readTemplateList(), record.uid, record.finger, record.bytes.length);
              if (readback.length() == 0) {
                verified = true;
              } else {
                firstError = readback;
              }
            }
            if (verified) {
              written[0] = true;
              message[0] = "اتكتب على المكنة والتحقق من القراءة نجح · " + record.bytes.length + " بايت.";
            } else {
              message[0] = "الكتابة ما اتأكدتش: " + firstError + " · مفيش أي تغيير عندك.";
            }
          }
        },
        new MainActivity.JobCallback() {
          @Override
          public void onSuccess() {
            // Only a verified write marks the record on-terminal and records the endpoint with
            // markWritten. "Already present" and unverified outcomes change neither.
            if (written[0]) {
              TemplateDatabase.getInstance(activity)
                  .markOnDevice(currentDeviceId(), record.uid, record.finger);
              TemplateStore.markWritten(
                  activity, TemplateStore.describeEndpoint(activity),
                  "ترجيع قالب إصبع " + record.finger);
            }
            setStatus(stateView, message[0], written[0] ? R.color.ok : R.color.warn);
            // Every outcome that reaches onSuccess is audited with uid/finger and the final
            // message, including the no-write cases.
            AuditLog.log(activity, "جهاز", "بصماتى · رجّع للمكنة",
                record.uid + "/" + record.finger + " · " + message[0]);
            refreshRows();
          }

          @Override
          public void onError(BiometricException error) {
            String[] lines = activity.describe(error, activity.currentIp());
            setStatus(stateView, "الترجيع وقف: " + lines[0] + "\n" + lines[1], R.color.err);
          }
        });
  }

  /**
   * Builds the confirmation text through FingerprintMessages. The code shown falls back to the
   * numeric uid when userId is null or empty.
   */
  public final void confirmDelete(final TemplateDatabase.TemplateRecord record) {
    String person = record.userName == null ? "" : record.userName.trim();
    String code =
        (record.userId == null || record.userId.length() == 0)
            ? String.valueOf(record.uid) : record.userId;
    String body = FingerprintMessages.buildEraseMessage(person, code, record.finger);
    activity.confirm(
        "مسح إصبع من المكنة",
        body,
        "امسح من المكنة",
        new Runnable() { public void run() { deleteFromDevice(record); } });
  }

  /**
   * Deletes one finger from the terminal. It reads the template map first, sends the delete only
   * when the uid/finger is present, then reads the map again. FingerprintMessages turns presence,
   * reply code and still-present into the status message.
   */
  public final void deleteFromDevice(final TemplateDatabase.TemplateRecord record) {
    setStatus(stateView, "بيقرا جدول البصمات من المكنة…", R.color.text_muted);
    final String[] message = {""};
    // Stays -1 when the template was not found, so the audit line shows -1 for a delete that was
    // never sent.
    final int[] code = {-1};
    activity.runJob(
        new MainActivity.DeviceJob() {
          @Override
          public void execute(DeviceSession session) throws BiometricException {
            session.ensureConnected(MainActivity.COMM_KEY);
            Map<Integer, List<Integer>> current = session.readTemplateMap();
            boolean present = FingerprintMessages.containsIdInGroup(current, record.uid, record.finger);
            // Absent on the terminal: no delete command is sent, and the status comes from
            // resolveDeleteStatus(false, -1, false).
            if (!present) {
              message[0] =
                  FingerprintMessages.resolveDeleteStatus(false, -1, false);
              return;
            }
            code[0] = session.deleteUserTemplate(MainActivity.COMM_KEY, record.uid, record.finger);
            boolean stillPresent;
            if (code[0] == 2000) {
              // The reply code alone is not trusted; the table is read again.
              try {
                Map<Integer, List<Integer>> after = session.readTemplateMap();
                stillPresent = FingerprintMessages.containsIdInGroup(after, record.uid, record.finger);
              } catch (BiometricException readError) {
                // If the confirming re-read fails, the template is treated as still present, so
                // the phone record is not marked off-terminal on an unconfirmed delete.
                stillPresent = true;
              }
            } else {
              // Any reply other than success also counts as still present, without a re-read.
              stillPresent = true;
            }
            message[0] =
                FingerprintMessages.resolveDeleteStatus(true, code[0], stillPresent);
          }
        },
        new MainActivity.JobCallback() {
          @Override
          public void onSuccess() {
            String person = record.userName == null ? "" : record.userName.trim();
            String code2 = (record.userId == null || record.userId.length() == 0) ? String.valueOf(record.uid) : record.userId;
            // markOffDevice runs only when isDeleted accepts the resolved message. Otherwise the
            // saved record keeps its on-terminal flag.
            if (FingerprintMessages.isDeleted(message[0])) {
              TemplateDatabase.getInstance(activity)
                  .markOffDevice(currentDeviceId(), record.uid, record.finger);
            }
            String reply = FingerprintMessages.buildDeleteMessage(message[0], person, code2, record.finger, code[0]);
            setStatus(stateView, reply, FingerprintMessages.isDeleted(message[0]) ? R.color.ok : R.color.warn);
            AuditLog.log(activity, "جهاز", "بصماتى · حذف من المكنة",
                code2 + " · إصبع " + record.finger + " · " + message[0]
                    + " · كود المكنة " + code[0]);
            refreshRows();
          }

          @Override
          public void onError(BiometricException error) {
            String[] lines = activity.describe(error, activity.currentIp());
            setStatus(stateView, "المسح وقف: " + lines[0] + "\n" + lines[1], R.color.err);
          }
        });
  }

  // Counts the records whose hash is shared with a different user.
  public final int countConflicts(List<TemplateDatabase.TemplateRecord> records) {
    Map<String, Set<Integer>> owners = new HashMap<String, Set<Integer>>();
    for (TemplateDatabase.TemplateRecord record : records) {
      if (record.hash == null || record.hash.length() == 0) continue;
      Set<Integer> ids = owners.get(record.hash);
      if (ids == null) {
        ids = new HashSet<Integer>();
        owners.put(record.hash, ids);
      }
      ids.add(record.uid);
    }
    int conflicting = 0;
    for (TemplateDatabase.TemplateRecord record : records) {
      // Records with an empty hash get null from the map, because empty hashes were never added,
      // so they are never counted.
      Set<Integer> ids = record.hash == null ? null : owners.get(record.hash);
      if (ids != null && ids.size() > 1) conflicting++;
    }
    return conflicting;
  }

  // Builds matcher templates from the saved records of one device.
  public final List<FingerprintTemplates.Template> recordsOf(String deviceId) {
    List<FingerprintTemplates.Template> out =
        new ArrayList<FingerprintTemplates.Template>();
    for (TemplateDatabase.TemplateRecord row :
        TemplateDatabase.getInstance(activity).listTemplates(deviceId)) {
      FingerprintTemplates.Template t = new FingerprintTemplates.Template();
      t.userId = row.uid;
      t.fingerId = row.finger;
      t.valid = row.valid;
      t.data = row.bytes;
      t.hash = row.hash == null ? "" : row.hash;
      out.add(t);
    }
    return out;
  }

  // Shows a result as rows in the list area, with a button back to the fingerprint list.
  public final void showResultList(String title, List<String> lines) {
    if (listLayout == null) return;
    listLayout.removeAllViews();
    TextView header = new TextView(activity);
    header.setText(title);
    header.setTextColor(activity.getResources().getColor(R.color.text_primary));
    header.setTextSize(15f);
    header.setTypeface(null, android.graphics.Typeface.BOLD);
    header.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(6));
    listLayout.addView(header);
    for (String line : lines) {
      TextView row = new TextView(activity);
      row.setText(line);
      row.setTextColor(activity.getResources().getColor(R.color.text_soft));
      row.setTextSize(12f);
      row.setPadding(activity.dp(4), activity.dp(3), activity.dp(4), activity.dp(3));
      listLayout.addView(row);
    }
    Button back = new Button(activity);
    back.setText("رجوع للقائمة");
    back.setAllCaps(false);
    back.setTextSize(13f);
    back.setBackgroundResource(R.drawable.bg_button_soft);
    back.setTextColor(activity.getResources().getColor(R.color.accent));
    back.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { refreshRows(); }
    });
    listLayout.addView(back);
  }

  /**
   * Scans the device's saved rows and uses the first row with this uid. The code is its userId, or
   * the uid when that is empty, and labelWithSuffix adds the name. Without any row the bare uid is
   * returned, for example "7". Each call queries listTemplates again.
   */
  public final String labelFor(String deviceId, int uid) {
    for (TemplateDatabase.TemplateRecord row : TemplateDatabase.getInstance(activity).listTemplates(deviceId)) {
      if (row.uid == uid) {
        String code = row.userId == null || row.userId.length() == 0 ? String.valueOf(uid) : row.userId;
        return TimeSlots.labelWithSuffix(code, row.userName);
      }
    }
    return String.valueOf(uid);
  }

  // Lets the user pick which saved device's templates to write back to the terminal.
  public final void showSavedPicker() {
    // One dialog entry per saved device, prefixed by whether it is the current device and ending
    // with its saved-record count.
    final List<String> devices = TemplateDatabase.getInstance(activity).listDevices();
    if (devices.isEmpty()) {
      setStatus(stateView,
          "مفيش قوالب محفوظة على الموبايل لسه — دوس «تحميل البصمات» الأول.",
          R.color.warn);
      return;
    }
    String[] items = new String[devices.size()];
    for (int i = 0; i < devices.size(); i++) {
      String deviceId = devices.get(i);
      String prefix = deviceId.equals(currentDeviceId()) ? "المكنة دي · " : "مكنة تانية · ";
      int total = TemplateDatabase.getInstance(activity).countRecords(deviceId);
      items[i] = prefix + deviceId + " · " + total + " قالب";
    }
    new AlertDialog.Builder(activity, R.style.AppDialog)
        .setTitle("منين أرجّع البصمات؟")
        .setItems(items, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // The items were built in list order, so the clicked index selects the same device in
            // the list.
            confirmWrite(devices.get(which));
          }
        })
        .setNegativeButton("إلغاء", null)
        .show();
  }

  /**
   * Shows the target IP, the source device and its record count, and states that present templates
   * are skipped and nothing is erased. When no write has been recorded for the endpoint, the
   * first-write warning is prepended.
   */
  public final void confirmWrite(final String deviceId) {
    int total = TemplateDatabase.getInstance(activity).countRecords(deviceId);
    String endpoint = TemplateStore.describeEndpoint(activity);
    boolean tried = TemplateStore.isWritten(activity, endpoint);
    String warning =
        "هيتكتب على المكنة المتوصلة دلوقتي (" + activity.currentIp() + "):\n\n"
            + "من: " + deviceId + " · " + total + " قالب محفوظ\n\n"
            + "اللي مش موجود على المكنة هيتكتب، واللي موجود أصلاً هيتساب زي ما هو.\n"
            + "بعد كل كتابة، التطبيق بيقرا القالب من المكنة ويتأكد إنه موجود بالحجم الصح.\n"
            + "مفيش أي مسح في العملية دي.";
    if (!tried) {
      warning =
          "الكتابة على المكنة دي لسه ما اتجربتش.\n\n"
              + "أول مرة لازم تكون على مستخدم تجريبي: التطبيق يكتب، يقرا القالب تاني من المكنة، ويتأكد منه. "
              + "بعد ما تنجح مرة، الكتابة تبقى متاحة على المكنة دي.\n\n" + warning;
    }
    activity.confirm(
        "تأكيد الكتابة على المكنة",
        warning,
        "ابدأ الكتابة",
        new Runnable() { public void run() { restoreAll(deviceId); } });
  }

  // Writes every usable saved template that is not already on the terminal. Each gets up to
  // two attempts; a failure is recorded and does not stop the rest.
  public final void restoreAll(final String deviceId) {
    // Counters are one-element arrays filled in the job. before and after start at -1 so the
    // summary can tell when the terminal count was never read.
    setStatus(stateView, "بيقرا المكنة قبل الكتابة…", R.color.text_muted);
    final int[] before = {-1};
    final int[] after = {-1};
    final int[] written = {0};
    final int[] present = {0};
    final int[] failed = {0};
    final StringBuilder details = new StringBuilder();
    activity.runJob(
        new MainActivity.DeviceJob() {
          @Override
          public void execute(DeviceSession session) throws BiometricException {
            // The terminal list is read once here and used for every presence check below. It is
            // not refreshed between writes.
            List<FingerprintTemplates.Template> current = session.readTemplateList();
            before[0] = current.size();
            for (FingerprintTemplates.Template template : recordsOf(deviceId)) {
              // Templates that isUsable rejects are skipped and counted in none of written,
              // present or failed, so the three totals can sum to less than the saved count.
              if (!FingerprintMatcher.isUsable(template)) continue;
              boolean onDevice = false;
              for (FingerprintTemplates.Template existing : current) {
                if (existing.userId == template.userId
                    && existing.fingerId == template.fingerId
                    && existing.valid) {
                  onDevice = true;
                  break;
                }
              }
              if (onDevice) {
                present[0]++;
                continue;
              }
              boolean restored = false;
              String reason = "";
              // Retry once before the fingerprint is reported as failed.
              for (int attempt = 0; attempt < 2 && !restored; attempt++) {
                int code = session.writeUserTemplate(
                    MainActivity.COMM_KEY, template.userId, template.fingerId, template.data,
                    attempt == 0);
                if (code != 2000) {
                  reason = DeviceSession.commandName(code) + " (" + code + ")";
                  continue;
                }
                reason = TransferMessages.describeTemplateMismatch(
                    session.readTemplateList(), template.userId, template.fingerId,
                    template.data.length);
                // A write counts only when the reply is success and the re-read matches. The
                // reason string keeps the last attempt's failure.
                restored = reason.length() == 0;
              }
              if (restored) {
                written[0]++;
              } else {
                failed[0]++;
                details.append("فشل: ").append(template.userId).append("/").append(template.fingerId)
                    .append(" · ").append(reason).append("\n");
              }
            }
            // Re-reads the terminal after all writes so the summary can show the before and after
            // template counts.
            after[0] = session.readTemplateList().size();
          }
        },
        new MainActivity.JobCallback() {
          @Override
          public void onSuccess() {
            // The endpoint is marked written only when at least one template was verified on the
            // terminal.
            if (written[0] > 0) {
              TemplateStore.markWritten(
                  activity, TemplateStore.describeEndpoint(activity),
                  "ترجيع " + written[0] + " قالب");
            }
            StringBuilder msg =
                new StringBuilder()
                    .append("اتكتب: ").append(written[0])
                    .append(" · موجود أصلاً: ").append(present[0])
                    .append(" · فشل: ").append(failed[0])
                    .append("\nقوالب المكنة: قبل ")
                    .append(before[0] < 0 ? "؟" : String.valueOf(before[0]))
                    .append(" · بعد ")
                    .append(after[0] >= 0 ? String.valueOf(after[0]) : "؟");
            if (details.length() > 0) msg.append("\n").append(details);
            // Any failure turns the summary into a warning, even when other templates were
            // written.
            setStatus(stateView, msg.toString(), failed[0] > 0 ? R.color.warn : R.color.ok);
            AuditLog.log(activity, "جهاز", "بصماتى · ترجيع",
                "من " + deviceId + " · اتكتب " + written[0] + " · فشل " + failed[0]);
            refreshRows();
          }

          @Override
          public void onError(BiometricException error) {
            String[] lines = activity.describe(error, activity.currentIp());
            setStatus(stateView, "الترجيع وقف: " + lines[0] + "\n" + lines[1], R.color.err);
          }
        });
  }

  /**
   * Works only on phone-side records for the current device. Exact duplicates and similar pairs
   * are found by FingerprintMatcher, the second call passing 90. Each pair becomes one line naming
   * both people and fingers, and the status gives only counts.
   */
  public final void showDuplicates() {
    String deviceId = currentDeviceId();
    List<FingerprintTemplates.Template> records = recordsOf(deviceId);
    if (records.isEmpty()) {
      setStatus(stateView,
          "مفيش قوالب محفوظة للمكنة دي — دوس «تحميل البصمات» الأول.",
          R.color.warn);
      return;
    }
    List<FingerprintMatcher.Pair> exact = FingerprintMatcher.findDuplicates(records);
    List<FingerprintMatcher.Pair> similar = FingerprintMatcher.findSimilarPairs(records, 90);
    List<String> lines = new ArrayList<String>();
    for (FingerprintMatcher.Pair pair : exact) {
      lines.add("متطابق · " + labelFor(deviceId, pair.leftGroup) + " إصبع " + pair.leftIndex
          + "  =  " + labelFor(deviceId, pair.rightGroup) + " إصبع " + pair.rightIndex
          + " · " + pair.length + " بايت");
    }
    for (FingerprintMatcher.Pair pair : similar) {
      lines.add("قريب " + pair.score + "% · " + labelFor(deviceId, pair.leftGroup) + " إصبع " + pair.leftIndex
          + "  ≈  " + labelFor(deviceId, pair.rightGroup) + " إصبع " + pair.rightIndex
          + " · " + pair.length + " بايت");
    }
    // With no exact or similar pairs, the report still shows one explanatory line instead of an
    // empty list.
    if (lines.isEmpty()) {
      lines.add("مفيش بصمة متكررة أو قريبة بين شخصين في المحفوظ.");
    }
    setStatus(stateView,
        exact.size() + " متطابق · " + similar.size() + " قريب · من " + records.size()
            + " قالب محفوظ. القوالب نفسها مش معروضة، الأرقام بس.",
        R.color.text_muted);
    showResultList("كشف التكرار", lines);
  }

  /**
   * Compares the saved users marked on the terminal with the saved templates. Uids from
   * missingGroups are reported as listed users without a saved template. Templates from
   * excludeGroups are reported as saved templates whose uid is not in that user list.
   */
  public final void compareWithPhone() {
    String deviceId = currentDeviceId();
    List<UserDatabase.UserRow> users =
        UserDatabase.getInstance(activity).getOnDeviceUsers(deviceId);
    List<Integer> userIds = new ArrayList<Integer>();
    for (UserDatabase.UserRow row : users) userIds.add(row.uid);
    List<FingerprintTemplates.Template> records = recordsOf(deviceId);
    List<Integer> missing =
        FingerprintMatcher.missingGroups(userIds, records);
    List<FingerprintTemplates.Template> orphan =
        FingerprintMatcher.excludeGroups(records, userIds);

    List<String> lines = new ArrayList<String>();
    for (int uid : missing) {
      lines.add("في القايمة ومفيهوش بصمة محفوظة · " + labelFor(deviceId, uid));
    }
    for (FingerprintTemplates.Template template : orphan) {
      lines.add("عنده بصمة محفوظة ومش في القايمة · " + labelFor(deviceId, template.userId)
          + " إصبع " + template.fingerId);
    }
    // An empty report reads differently depending on whether any users were saved at all.
    if (lines.isEmpty()) {
      lines.add(users.isEmpty()
          ? "مفيش قايمة مستخدمين محفوظة لسه — افتح تاب «المستخدمين» واقرا المكنة مرة."
          : "القايمة المحفوظة والبصمات المحفوظة متطابقين في الأرقام اللي اتقارنت.");
    }
    // The status turns to a warning colour when no saved users exist, since the comparison then
    // has nothing to check against.
    setStatus(stateView, users.size() + " مستخدم محفوظ على المكنة · " + records.size()
            + " قالب محفوظ عندك",
        users.isEmpty() ? R.color.warn : R.color.text_muted);
    showResultList("مقارنة القايمة المحفوظة بالبصمات", lines);
  }

  // Lists the people who have only one saved fingerprint.
  public final void showSingleFingerprint() {
    String deviceId = currentDeviceId();
    List<FingerprintTemplates.Template> records = recordsOf(deviceId);
    if (records.isEmpty()) {
      setStatus(stateView,
          "مفيش قوالب محفوظة للمكنة دي — دوس «تحميل البصمات» الأول.",
          R.color.warn);
      return;
    }
    List<Integer> single =
        FingerprintMatcher.singletonGroups(records);
    List<String> lines = new ArrayList<String>();
    for (int uid : single) {
      lines.add(labelFor(deviceId, uid) + " · بصمة واحدة");
    }
    if (lines.isEmpty()) {
      lines.add("كل الناس المحفوظة عندها أكتر من بصمة.");
    }
    setStatus(stateView,
        single.size() + " شخص عنده بصمة واحدة من " + records.size()
            + " قالب محفوظ. لو جرح إيده مش هيقدر يبصم.",
        single.isEmpty() ? R.color.ok : R.color.warn);
    showResultList("بصمة واحدة بس", lines);
  }

  /**
   * Only the phone-side record is removed. The name shown falls back from the trimmed name to
   * userId, then to the uid. The audit log records both a removed and a not-removed outcome before
   * the list is rebuilt.
   */
  public final void deleteFromPhone(final TemplateDatabase.TemplateRecord record) {
    String person = record.userName == null || record.userName.trim().length() == 0
        ? (record.userId == null || record.userId.length() == 0 ? String.valueOf(record.uid) : record.userId)
        : record.userName.trim();
    activity.confirm(
        "حذف بصمة محفوظة",
        "هتتشال من الموبايل بس: " + person + " · إصبع " + record.finger
            + ".\nالمكنة مش هتتلمس، والبصمة على المكنة هتفضل زي ما هي.",
        "احذف من الموبايل",
        new Runnable() {
          public void run() {
            boolean removed = TemplateDatabase.getInstance(activity)
                .deleteTemplate(currentDeviceId(), record.uid, record.finger);
            AuditLog.log(activity, "جهاز", "بصماتى",
                (removed ? "اتشال من الموبايل: " : "مقدرتش أشيل: ")
                    + record.uid + "/" + record.finger);
            refreshRows();
          }
        });
  }
}
