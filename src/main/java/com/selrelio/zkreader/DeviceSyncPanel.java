/*
 * Turns the user list held by the repository into a stack of cards inside a LinearLayout.
 * buildContent first maps each device user record to a CardAudit.CardRecord through toRows. It
 * then adds the alert, conflict and stopped-user cards only when CardAudit returns entries for
 * them, followed by the fixed action cards. Most buttons only forward to methods on the controller
 * passed in as repository or to MainActivity. The fingerprint duplicate scan runs through
 * activity.runJob and shares scanStatus, scanRunning, scanStopped and duplicates with the card
 * built by createDuplicatesCard, which shows that state as it stood when the card was built.
 */
package com.selrelio.zkreader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.BiometricException;
import unnamed.NotificationHelper;

/**
 * One panel instance keeps the scan state across rebuilds, because each call to buildContent
 * creates fresh views but reads these fields.
 */
public final class DeviceSyncPanel
{
    public final MainActivity activity;
    public final CardActionController repository;
    /**
     * Text shown under the duplicates card; written by startScan, by the scan job as it progresses
     * and by the error callback.
     */
    public String scanStatus = "";
    /**
     * True from startScan until either job callback runs; decides whether the scan button starts a
     * scan or asks it to stop.
     */
    public boolean scanRunning = false;
    /**
     * Volatile because the UI thread sets it while the device job reads it between scan steps.
     */
    public volatile boolean scanStopped = false;
    /**
     * Conflicts from the last completed scan; null means no result yet (never scanned, scanning,
     * or stopped), while an empty list means the scan found none.
     */
    public List duplicates;

    public DeviceSyncPanel(MainActivity activity, CardActionController repository)
    {
        this.activity = activity;
        this.repository = repository;
    }

    public void buildContent(LinearLayout content)
    {
        // With no users nothing is added at all, not even the action cards.
        List users = repository.getUsers();
        if (users == null || users.isEmpty())
        {
            return;
        }

        // The same rows feed every audit call and the roster comparison, so they are built once
        // here.
        List rows = toRows(users);
        List alerts = CardAudit.cardAlerts(rows);
        if (!alerts.isEmpty())
        {
            content.addView(createNeedsActionCard(alerts));
        }
        List dup = CardAudit.duplicateAlerts(rows);
        if (!dup.isEmpty())
        {
            content.addView(createConflictCard(dup));
            // The notification body lists at most the first three conflict descriptions, one per
            // line.
            StringBuilder sample = new StringBuilder();
            for (int i = 0; i < dup.size() && i < 3; i++)
            {
                if (sample.length() > 0)
                {
                    sample.append("\n");
                }
                sample.append(((CardAudit.Alert) dup.get(i)).describe());
            }
            // The fourth argument carries the current conflict count, for example "conflicts-4",
            // and the long argument is 12 × 60 × 60 × 1000 = 43,200,000 ms, twelve hours.
            NotificationHelper.postNotification(activity, "conflict", 9101,
                    "conflicts-" + dup.size(), 12L * 60L * 60L * 1000L,
                    "تعارض في قايمة الموظفين", dup.size() + " تعارض:\n" + sample);
        }
        List stopped = CardAudit.stoppedCards(rows);
        if (!stopped.isEmpty())
        {
            content.addView(createStoppedCard(stopped));
        }
        // Once the user list is non-empty these action cards are added every time, in this fixed
        // order.
        content.addView(createQuickAddCard());
        content.addView(createImportCard());
        content.addView(createBulkEditCard());
        content.addView(createBackupCard());
        content.addView(createRosterCompareCard(rows));
        content.addView(createDuplicatesCard(rows));
    }

    /**
     * Builds one audit row per non-null user, pairing device fields with finger counts from the
     * repository's map and stop flags read from StoppedUsers.
     */
    public final List toRows(List users)
    {
        // Keyed by the numeric uid rather than the string userId; each value is the list of that
        // user's fingers.
        Map byUserId = repository.getUserMap();
        Map stoppedMap = new HashMap();
        // A read failure is only logged, leaving stoppedMap empty so every row ends up with
        // stopped false.
        try
        {
            List stopped = StoppedUsers.readStoppedUsers(activity);
            for (int i = 0; i < stopped.size(); i++)
            {
                StoppedUsers.StoppedUser s = (StoppedUsers.StoppedUser) stopped.get(i);
                // Keyed by the userId string; a later entry with the same userId replaces the
                // earlier one.
                stoppedMap.put(s.userId, s);
            }
        }
        catch (Exception ex)
        {
            System.out.println("stopped list not readable: " + ex);
        }
        List rows = new ArrayList();
        for (int i = 0; i < users.size(); i++)
        {
            DeviceSession.UserRecord user = (DeviceSession.UserRecord) users.get(i);
            if (user == null)
            {
                continue;
            }
            CardAudit.CardRecord row = new CardAudit.CardRecord();
            // Null text fields become empty strings so later comparisons on the rows do not meet
            // nulls.
            row.id = user.userId == null ? "" : user.userId;
            row.name = user.name == null ? "" : user.name;
            // Card number 0 counts as no card and becomes "", so a user with card 12345 gets
            // "12345" and one with 0 gets "".
            row.cardNumber = user.cardNumber != 0 ? String.valueOf(user.cardNumber) : "";
            row.privilege = user.privilege;
            // -1 marks an unknown finger count when the repository returns no map; with a map, a
            // user absent from it gets 0.
            row.fingerCount = -1;
            if (byUserId != null)
            {
                List fingers = (List) byUserId.get(Integer.valueOf(user.uid));
                row.fingerCount = fingers == null ? 0 : fingers.size();
            }
            row.stopped = stoppedMap.containsKey(row.id);
            rows.add(row);
        }
        return rows;
    }

    public final TextView createSectionTitle(String text)
    {
        TextView title = new TextView(activity);
        title.setText(text);
        title.setTextSize(15.0f);
        // Style 1 is Typeface.BOLD.
        title.setTypeface(null, 1);
        title.setTextColor(activity.getResources().getColor(R.color.text_primary));
        title.setPadding(0, 0, 0, activity.dp(4));
        return title;
    }

    public final LinearLayout createCard(int background)
    {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(16));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each card spans the width and fits its
        // content, with 16 dp above it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = activity.dp(16);
        card.setLayoutParams(params);
        return card;
    }

    /**
     * Two-line row: the name with the id, then line2 in the given color resource; tapping it
     * passes the captured userId to repository.editUserById.
     */
    public final View createPersonRow(final String userId, String name, String line2, int color)
    {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, activity.dp(6), 0, activity.dp(6));
        TextView nameView = new TextView(activity);
        // A null or empty name shows just the id; otherwise the name, a middle dot, then the id.
        nameView.setText((name == null || name.length() == 0) ? userId : (name + " · " + userId));
        nameView.setTextSize(13.0f);
        nameView.setTextColor(activity.getResources().getColor(R.color.text_primary));
        row.addView(nameView);
        TextView info = new TextView(activity);
        info.setText(line2);
        info.setTextSize(12.0f);
        info.setTextColor(activity.getResources().getColor(color));
        row.addView(info);
        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                repository.editUserById(userId);
            }
        });
        return row;
    }

    public final View createNeedsActionCard(List alerts)
    {
        LinearLayout card = createCard(R.drawable.bg_row);
        // Counts per alert type; an alert whose type matches none of these four strings is still
        // listed below but is counted in none.
        int noFinger = 0;
        int oneFinger = 0;
        int noCard = 0;
        int stopped = 0;
        for (int i = 0; i < alerts.size(); i++)
        {
            CardAudit.Alert alert = (CardAudit.Alert) alerts.get(i);
            if ("no-finger".equals(alert.type))
            {
                noFinger++;
            }
            if ("one-finger".equals(alert.type))
            {
                oneFinger++;
            }
            if ("no-card".equals(alert.type))
            {
                noCard++;
            }
            if ("stopped".equals(alert.type))
            {
                stopped++;
            }
        }
        card.addView(createSectionTitle("محتاج إجراء"));
        TextView summary = new TextView(activity);
        StringBuilder line = new StringBuilder();
        // Only non-zero counts are shown, joined by " · ", so 2 no-finger and 1 no-card alerts
        // give two parts; with no matching types the summary is blank.
        if (noFinger > 0)
        {
            line.append("بلا بصمة: ").append(noFinger);
        }
        if (oneFinger > 0)
        {
            line.append(line.length() > 0 ? " · " : "").append("بصمة واحدة: ").append(oneFinger);
        }
        if (noCard > 0)
        {
            line.append(line.length() > 0 ? " · " : "").append("بلا كارت: ").append(noCard);
        }
        if (stopped > 0)
        {
            line.append(line.length() > 0 ? " · " : "").append("موقوف: ").append(stopped);
        }
        summary.setText(line.toString());
        summary.setTextSize(12.0f);
        summary.setTextColor(activity.getResources().getColor(R.color.warn));
        card.addView(summary);
        // Lists at most eight alerts; on the ninth it adds one line with the remainder and stops,
        // e.g. 11 alerts give 8 rows and a count of 3.
        int shown = 0;
        for (int i = 0; i < alerts.size(); i++)
        {
            if (shown >= 8)
            {
                TextView more = new TextView(activity);
                more.setText("و" + (alerts.size() - 8) + " غيرهم");
                more.setTextSize(12.0f);
                more.setTextColor(activity.getResources().getColor(R.color.text_muted));
                card.addView(more);
                break;
            }
            CardAudit.Alert alert = (CardAudit.Alert) alerts.get(i);
            // Stopped alerts use the error color, every other type the warning color.
            int color = "stopped".equals(alert.type) ? R.color.err : R.color.warn;
            card.addView(createPersonRow(alert.userId, alert.name, alert.describe(), color));
            shown++;
        }
        return card;
    }

    public final View createConflictCard(List alerts)
    {
        LinearLayout card = createCard(R.drawable.bg_row);
        card.addView(createSectionTitle("تعارض"));
        int shown = 0;
        // Unlike the needs-action card, conflicts past the eighth are dropped without a remainder
        // line.
        for (int i = 0; i < alerts.size(); i++)
        {
            if (shown >= 8)
            {
                break;
            }
            CardAudit.Alert alert = (CardAudit.Alert) alerts.get(i);
            card.addView(createPersonRow(alert.userId, alert.name, alert.describe(), R.color.err));
            shown++;
        }
        return card;
    }

    public final View createStoppedCard(List stopped)
    {
        LinearLayout card = createCard(R.drawable.bg_row);
        // The title counts all stopped records, while the rows below stop at eight.
        card.addView(createSectionTitle("الموقوفين (" + stopped.size() + ")"));
        int shown = 0;
        for (int i = 0; i < stopped.size(); i++)
        {
            if (shown >= 8)
            {
                break;
            }
            // Declared final inside the loop so each click listener captures its own record.
            final CardAudit.CardRecord record = (CardAudit.CardRecord) stopped.get(i);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, activity.dp(4), 0, activity.dp(4));
            TextView label = new TextView(activity);
            label.setText(record.displayName() + " · " + record.id);
            label.setTextSize(13.0f);
            label.setTextColor(activity.getResources().getColor(R.color.text_primary));
            // Zero width with weight 1 lets the label take whatever space is left after the fixed
            // 96 by 38 dp button.
            label.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
            row.addView(label);
            Button restore = new Button(activity);
            restore.setText("رجّعه");
            restore.setTextSize(12.0f);
            restore.setAllCaps(false);
            restore.setTextColor(activity.getResources().getColor(R.color.ok));
            restore.setBackgroundResource(R.drawable.bg_button_soft);
            restore.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(96), activity.dp(38)));
            restore.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The button only passes this record's userId to repository.setSearchText.
                    repository.setSearchText(record.id);
                }
            });
            row.addView(restore);
            card.addView(row);
            shown++;
        }
        return card;
    }

    public final View createQuickAddCard()
    {
        LinearLayout card = createCard(R.drawable.bg_card);
        card.addView(createSectionTitle("إضافة سريعة"));
        TextView note = new TextView(activity);
        note.setText("كود واسم بس. البصمة والكارت والرمز يتكمّلوا بعدين من كارت الموظف.");
        note.setTextSize(12.0f);
        note.setTextColor(activity.getResources().getColor(R.color.text_muted));
        card.addView(note);
        final EditText codeInput = Ui.textInput(activity, "كود الموظف", false);
        // Input type 2 is InputType.TYPE_CLASS_NUMBER, which brings up a numeric keyboard; the
        // click handler still checks the text itself.
        codeInput.setInputType(2);
        final EditText nameInput = Ui.textInput(activity, "الاسم", false);
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(-1, activity.dp(44));
        codeParams.topMargin = activity.dp(8);
        codeInput.setLayoutParams(codeParams);
        nameInput.setLayoutParams(new LinearLayout.LayoutParams(-1, activity.dp(44)));
        card.addView(codeInput);
        card.addView(nameInput);
        final TextView error = new TextView(activity);
        error.setTextSize(12.0f);
        error.setTextColor(activity.getResources().getColor(R.color.err));
        card.addView(error);
        View addButton = Ui.primaryButton(activity, "أضف الموظف");
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String code = codeInput.getText().toString().trim();
                String name = nameInput.getText().toString().trim();
                // After trimming, the code must be non-empty and only ASCII digits; checks stop at
                // the first failure and report it in the error view.
                if (code.length() == 0 || !code.matches("[0-9]+"))
                {
                    error.setText("الكود لازم يكون أرقام");
                    return;
                }
                if (name.length() == 0)
                {
                    error.setText("اكتب الاسم");
                    return;
                }
                // Clearing the error before handing off keeps an earlier message from staying
                // after a valid entry.
                error.setText("");
                // Passes the code and name to the controller's add form; this card writes nothing
                // itself.
                repository.fillAddForm(code, name);
            }
        });
        card.addView(addButton);
        return card;
    }

    public final View createImportCard()
    {
        LinearLayout card = createCard(R.drawable.bg_card);
        card.addView(createSectionTitle("إضافة مجموعة من ملف"));
        TextView note = new TextView(activity);
        note.setText("ملف فيه: الكود، الاسم، الصلاحية، الكارت (CSV أو Excel محوّل لـCSV). هتشوف معاينة وسطور متخطاة قبل أي كتابة على المكنة.");
        note.setTextSize(12.0f);
        note.setTextColor(activity.getResources().getColor(R.color.text_muted));
        card.addView(note);
        View pickButton = Ui.secondaryButton(activity, "اختار الملف واعرض المعاينة");
        pickButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                repository.openImportPicker();
            }
        });
        card.addView(pickButton);
        return card;
    }

    public final View createBulkEditCard()
    {
        LinearLayout card = createCard(R.drawable.bg_card);
        card.addView(createSectionTitle("تعديل جماعي"));
        TextView note = new TextView(activity);
        note.setText("اكتب أكواد الموظفين بينهم فاصلة، واختار الصلاحية. هتشوف معاينة «قبل ← بعد» وتأكد قبل أي كتابة، والسجل القديم بيتحفظ الأول.");
        note.setTextSize(12.0f);
        note.setTextColor(activity.getResources().getColor(R.color.text_muted));
        card.addView(note);
        final EditText codesInput = Ui.textInput(activity, "الأكواد: 90001, 90002", false);
        LinearLayout.LayoutParams codesParams = new LinearLayout.LayoutParams(-1, activity.dp(44));
        codesParams.topMargin = activity.dp(8);
        codesInput.setLayoutParams(codesParams);
        card.addView(codesInput);
        final TextView error = new TextView(activity);
        error.setTextSize(12.0f);
        error.setTextColor(activity.getResources().getColor(R.color.err));
        card.addView(error);
        ViewGroup roleRow = Ui.buttonRow(activity, 8);
        final Button adminButton = Ui.secondaryButton(activity, "اخليهم مدير");
        final Button userButton = Ui.secondaryButton(activity, "اخليهم عادي");
        roleRow.addView(adminButton);
        roleRow.addView(userButton);
        card.addView(roleRow);
        // One listener serves both buttons and tells them apart by comparing the clicked view with
        // adminButton.
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Device privilege: 6 = admin, 0 = normal user
                final int permission = view == adminButton ? 6 : 0;
                // Unlike quick add, codes are not checked for digits here; any non-empty token is
                // passed on.
                final List userIds = DeviceSyncPanel.parseCodes(codesInput.getText().toString());
                if (userIds.isEmpty())
                {
                    error.setText("اكتب كود واحد على الأقل");
                    return;
                }
                error.setText("");
                // The report is built before the dialog, and setPermissionForUsers is reached only
                // through the Runnable handed to activity.confirm.
                String report = repository.buildUserReport(userIds, permission);
                activity.confirm("معاينة التعديل الجماعي", report + "\nهيتحفظ السجل القديم قبل الكتابة.\nمتأكد؟",
                        "غيّر الصلاحية", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        repository.setPermissionForUsers(userIds, permission);
                    }
                });
            }
        };
        adminButton.setOnClickListener(listener);
        userButton.setOnClickListener(listener);
        return card;
    }

    /**
     * Splits on runs of commas, Arabic commas and whitespace, drops empty pieces and keeps only
     * the first occurrence of each code in input order, so " 90001, 90002،90001" gives [90001,
     * 90002]; null gives an empty list.
     */
    public static List parseCodes(String raw)
    {
        List codes = new ArrayList();
        if (raw == null)
        {
            return codes;
        }
        // A leading separator makes split return an empty first element, which the length check
        // below drops.
        String[] parts = raw.split("[,،\\s]+");
        for (int i = 0; i < parts.length; i++)
        {
            String code = parts[i].trim();
            if (code.length() > 0 && !codes.contains(code))
            {
                codes.add(code);
            }
        }
        return codes;
    }

    public final View createBackupCard()
    {
        LinearLayout card = createCard(R.drawable.bg_card);
        card.addView(createSectionTitle("نسخة احتياطية"));
        TextView note = new TextView(activity);
        note.setText("نسخة من قايمة الموظفين بملف CSV تقدر تحتفظ بيه. الاسترجاع من نسخة في الإعدادات (مكان واحد، مفيش زرار مكرر).");
        note.setTextSize(12.0f);
        note.setTextColor(activity.getResources().getColor(R.color.text_muted));
        card.addView(note);
        // Both buttons on this card only call repository methods; nothing here reads or writes a
        // file.
        View saveButton = Ui.primaryButton(activity, "اعمل نسخة من القايمة");
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                repository.cancelEnroll();
            }
        });
        card.addView(saveButton);
        View peopleButton = Ui.secondaryButton(activity, "افتح الاسترجاع");
        peopleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                repository.showUsersSection();
            }
        });
        card.addView(peopleButton);
        return card;
    }

    public final View createRosterCompareCard(List rosterUsers)
    {
        LinearLayout card = createCard(R.drawable.bg_row);
        card.addView(createSectionTitle("مقارنة المكنة بقايمة التطبيق"));
        // Each saved row's first field becomes the user id and its optional second field the name;
        // the other record fields keep their defaults.
        List appRows = new ArrayList();
        try
        {
            List rows = PeopleStore.listNameRows(activity);
            for (int i = 0; i < rows.size(); i++)
            {
                String[] row = (String[]) rows.get(i);
                // Null or empty rows are skipped rather than turned into blank records.
                if (row == null || row.length == 0)
                {
                    continue;
                }
                CardAudit.CardRecord record = new CardAudit.CardRecord();
                record.id = row[0] == null ? "" : row[0];
                record.name = row.length > 1 && row[1] != null ? row[1] : "";
                appRows.add(record);
            }
        }
        catch (Exception ex)
        {
            // A read failure is only logged, so the card falls through to the empty-roster message
            // below.
            System.out.println("app roster not readable: " + ex);
        }
        // With no saved rows the card says so and returns before any comparison.
        if (appRows.isEmpty())
        {
            TextView none = new TextView(activity);
            none.setText("مفيش قايمة محفوظة في التطبيق لسه، فمفيش مقارنة تتعمل.");
            none.setTextSize(12.0f);
            none.setTextColor(activity.getResources().getColor(R.color.text_muted));
            card.addView(none);
            return card;
        }
        // Both lists compare the app rows with the device rows from toRows; the first is counted
        // and labelled as app-only, the second as device-only.
        List onlyApp = CardAudit.excludeCards(appRows, rosterUsers);
        List onlyDevice = CardAudit.newCards(appRows, rosterUsers);
        TextView summary = new TextView(activity);
        summary.setText("في التطبيق ومش على المكنة: " + onlyApp.size() + " · على المكنة ومش في التطبيق: " + onlyDevice.size());
        summary.setTextSize(12.0f);
        summary.setTextColor(activity.getResources().getColor(R.color.warn));
        card.addView(summary);
        // Each list shows at most five rows, while the summary above counts all of them.
        int shownApp = 0;
        for (int i = 0; i < onlyApp.size() && shownApp < 5; i++)
        {
            CardAudit.CardRecord record = (CardAudit.CardRecord) onlyApp.get(i);
            card.addView(createPersonRow(record.id, record.name, "في التطبيق ومش على المكنة", R.color.warn));
            shownApp++;
        }
        int shownDevice = 0;
        for (int i = 0; i < onlyDevice.size() && shownDevice < 5; i++)
        {
            CardAudit.CardRecord record = (CardAudit.CardRecord) onlyDevice.get(i);
            card.addView(createPersonRow(record.id, record.name, "على المكنة ومش في قايمة التطبيق", R.color.warn));
            shownDevice++;
        }
        return card;
    }

    public final View createDuplicatesCard(List rows)
    {
        LinearLayout card = createCard(R.drawable.bg_row);
        card.addView(createSectionTitle("البصمات المكررة"));
        TextView note = new TextView(activity);
        note.setText("بصمة واحدة مسجلة لشخصين مختلفين. الفحص بيقرا جدول البصمات من المكنة (قراءة بس، مفيش أي كتابة) وبيشتغل لما تدوس بس.");
        note.setTextSize(12.0f);
        note.setTextColor(activity.getResources().getColor(R.color.text_muted));
        card.addView(note);
        final TextView status = new TextView(activity);
        // The scan state is read once, as of this build; later changes show only when the card is
        // built again.
        status.setText(scanStatus);
        status.setTextSize(12.0f);
        status.setTextColor(activity.getResources().getColor(R.color.text_primary));
        card.addView(status);
        final Button scanButton = new Button(activity);
        scanButton.setText(scanRunning ? "إيقاف الفحص" : "افحص البصمات المكررة");
        scanButton.setTextSize(13.0f);
        scanButton.setAllCaps(false);
        scanButton.setTextColor(activity.getResources().getColor(R.color.accent));
        scanButton.setBackgroundResource(R.drawable.bg_button_soft);
        LinearLayout.LayoutParams scanParams = new LinearLayout.LayoutParams(-1, activity.dp(42));
        scanParams.topMargin = activity.dp(6);
        scanButton.setLayoutParams(scanParams);
        scanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // While a scan runs, a click only raises scanStopped and the job notices it at its
                // next check; the flag is cleared when the next scan starts.
                if (scanRunning)
                {
                    scanStopped = true;
                    status.setText("بيتوقف…");
                    return;
                }
                startScan(status, scanButton);
            }
        });
        card.addView(scanButton);
        if (duplicates != null && !duplicates.isEmpty())
        {
            for (int i = 0; i < duplicates.size(); i++)
            {
                FingerprintTemplates.TemplateConflict conflict = (FingerprintTemplates.TemplateConflict) duplicates.get(i);
                TextView row = new TextView(activity);
                // An empty name falls back to the numeric user id alone; otherwise the row shows
                // the name with the id in parentheses.
                String first = conflict.firstName.length() == 0 ? String.valueOf(conflict.firstUserId) : conflict.firstName + " (" + conflict.firstUserId + ")";
                String second = conflict.secondName.length() == 0 ? String.valueOf(conflict.secondUserId) : conflict.secondName + " (" + conflict.secondUserId + ")";
                row.setText(first + " ↔ " + second + " · بصمة رقم " + conflict.firstFingerId + "/" + conflict.secondFingerId + " · " + conflict.dataLength + " بايت");
                row.setTextSize(12.0f);
                row.setTextColor(activity.getResources().getColor(R.color.err));
                row.setPadding(0, activity.dp(3), 0, activity.dp(3));
                card.addView(row);
            }
        }
        else if (duplicates != null)
        {
            // Reached only when a completed scan left an empty list; a null list shows neither
            // results nor this message.
            TextView clean = new TextView(activity);
            clean.setText("مفيش بصمة مكررة بين شخصين مختلفين.");
            clean.setTextSize(12.0f);
            clean.setTextColor(activity.getResources().getColor(R.color.ok));
            card.addView(clean);
        }
        return card;
    }

    public final void startScan(final TextView status, final Button scanButton)
    {
        // Resets the shared state before the job starts, so an earlier result stays hidden until
        // this scan publishes its own.
        scanRunning = true;
        scanStopped = false;
        duplicates = null;
        scanStatus = "بيقرا جدول البصمات من المكنة…";
        status.setText(scanStatus);
        scanButton.setText("إيقاف الفحص");
        // The uid-to-name lookup is built before the job is handed to runJob, from the
        // repository's current users, using userId when the name is null or empty; the job then
        // only reads it.
        final Map names = new HashMap();
        List users = repository.getUsers();
        for (int i = 0; i < users.size(); i++)
        {
            DeviceSession.UserRecord user = (DeviceSession.UserRecord) users.get(i);
            if (user == null)
            {
                continue;
            }
            names.put(Integer.valueOf(user.uid), user.name == null || user.name.length() == 0 ? user.userId : user.name);
        }
        final long startedAt = System.currentTimeMillis();
        activity.runJob(new MainActivity.DeviceJob()
        {
            @Override
            public void execute(DeviceSession device) throws BiometricException
            {
                // Connects with MainActivity.COMM_KEY, then reads the whole template table in a
                // single call.
                device.ensureConnected(MainActivity.COMM_KEY);
                byte[] blob = device.getTemplateBlob();
                // The stop flag is checked only between steps, so a stop requested during the read
                // takes effect after it returns, and this early return leaves duplicates null.
                if (scanStopped)
                {
                    scanStatus = "الفحص اتوقف. مفيش أي كتابة على المكنة.";
                    return;
                }
                List templates = FingerprintTemplates.parseTemplates(blob);
                scanStatus = "قريت " + templates.size() + " بصمة · بيقارن…";
                List conflicts = FingerprintTemplates.findConflicts(templates);
                FingerprintTemplates.fillConflictNames(conflicts, names);
                if (scanStopped)
                {
                    scanStatus = "الفحص اتوقف. مفيش أي كتابة على المكنة.";
                    return;
                }
                // Conflicts are published only after the second stop check, so a stopped scan
                // never exposes partial results.
                duplicates = conflicts;
                // Integer division truncates, e.g. 2,750 ms elapsed gives 2 seconds.
                long seconds = (System.currentTimeMillis() - startedAt) / 1000L;
                scanStatus = conflicts.isEmpty()
                        ? "خلص في " + seconds + " ثانية · " + templates.size() + " بصمة · مفيش تكرار بين شخصين."
                        : "خلص في " + seconds + " ثانية · " + templates.size() + " بصمة · " + conflicts.size() + " تكرار.";
            }
        }, new MainActivity.JobCallback()
        {
            @Override
            public void onSuccess()
            {
                // Both callbacks clear scanRunning and call repository.refresh; only the error
                // path overwrites scanStatus, with the exception message.
                scanRunning = false;
                repository.refresh();
            }

            @Override
            public void onError(BiometricException error)
            {
                scanRunning = false;
                scanStatus = "الفحص ماحصلش: " + error.getMessage();
                repository.refresh();
            }
        });
    }
}
