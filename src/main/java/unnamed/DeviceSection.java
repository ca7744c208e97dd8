/*
 * Builds a device-management panel in code inside the activity's sectionDevices layout, and keeps
 * it in step with a device list fetched in the background. The constructor creates three cards
 * once: this device's status and key, a hidden card for records whose pending flag is set, and a
 * list for all other records. refresh() rewrites the header labels at once, then starts a fetch
 * whose result is posted back to the main thread and rebuilt into rows. Row buttons and dialogs
 * call saveDevice, which writes through DeviceAdmin on a worker thread and forces a fresh load on
 * success. The showBlocked and loading fields shape and gate every load.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrelio.zkreader.ApiClient;
import com.selrelio.zkreader.PunchHistoryDb;
import com.selrelio.zkreader.R;

import unnamed.DeviceAdmin.DeviceRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every method here creates or edits views, and refresh() touches views directly, so callers must
 * use the main thread; only the fetch and the save run on worker threads.
 */
public final class DeviceSection {
    private final Activity activity;
    private final LinearLayout container;
    private TextView statusText;
    private TextView serverText;
    private TextView keyText;
    private LinearLayout approvedSection;
    private TextView approvedHeader;
    private LinearLayout approvedList;
    private TextView pendingHeader;
    private LinearLayout pendingList;
    private Button toggleButton;
    private TextView emptyText;
    /**
     * Read by populateDevices when a fetch result arrives and passed to DeviceAdmin.filterVisible;
     * the toggle button flips it and asks for a reload.
     */
    private boolean showBlocked = false;
    /**
     * Set from the start of loadDevices until its main-thread callback runs; while set, further
     * loadDevices calls return at once, except after a save, which clears it first to force a
     * reload.
     */
    private boolean loading = false;

    public DeviceSection(Activity activity) {
        this.activity = activity;
        LinearLayout section = null;
        // Any Throwable here leaves container null, and then refresh, buildLayout and loadDevices
        // all return early, so the section stays empty instead of failing the activity.
        try { section = activity.findViewById(R.id.sectionDevices); } catch (Throwable ignored) {}
        container = section;
        buildLayout();
    }

    /**
     * Header labels come synchronously from stored prefs; the device lists change only later, when
     * the background fetch posts its result.
     */
    public void refresh() {
        if (container == null) return;
        updateHeaderLabels();
        loadDevices();
    }

    private void buildLayout() {
        // Building only into an empty container fixes the child order as status card at 0,
        // approval card at 1, list card at 2, which the reordering in populateDevices relies on.
        // If children already exist, the view fields stay null and the null checks in
        // updateHeaderLabels and populateDevices skip all work.
        if (container == null || container.getChildCount() > 0) return;

        // Used as the top padding of the button row; for example, at density 2.0 the 12dp gap
        // becomes 24 pixels.
        int gap = toPx(12);

        LinearLayout licenseCard = createCard();
        licenseCard.addView(createHintText("الجهاز ده"));

        statusText = new TextView(activity);
        statusText.setTextColor(getColor2(R.color.text_primary));
        statusText.setTextSize(13f);
        statusText.setPadding(0, toPx(4), 0, 0);
        licenseCard.addView(statusText);

        keyText = new TextView(activity);
        keyText.setTextColor(getColor2(R.color.text_muted));
        keyText.setTextSize(11f);
        keyText.setTypeface(Typeface.MONOSPACE);
        keyText.setPadding(0, toPx(2), 0, 0);
        licenseCard.addView(keyText);

        serverText = new TextView(activity);
        serverText.setTextColor(getColor2(R.color.text_soft));
        serverText.setTextSize(11f);
        serverText.setPadding(0, toPx(6), 0, 0);
        licenseCard.addView(serverText);

        LinearLayout deviceButtons = new LinearLayout(activity);
        deviceButtons.setOrientation(LinearLayout.HORIZONTAL);
        deviceButtons.setGravity(Gravity.CENTER_VERTICAL);
        deviceButtons.setPadding(0, gap, 0, 0);

        Button addButton = createButton("إضافة جهاز", R.drawable.bg_btn_primary, R.color.on_accent, true);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { showAddDeviceDialog(); }
        });
        deviceButtons.addView(addButton, createWeightedParams(1f));

        Button copyKeyButton = createButton("نسخ مفتاح الجهاز", R.drawable.bg_btn_secondary, R.color.accent, false);
        LinearLayout.LayoutParams copyKeyParams = createWeightedParams(1f);
        copyKeyParams.leftMargin = toPx(8);
        copyKeyButton.setOnClickListener(new View.OnClickListener() {
            // Copies the full key from DevicePrefs, while keyText shows only the preview form.
            public void onClick(View view) { copy(DevicePrefs.getDeviceKey(activity), "اتنسخ مفتاح الجهاز ده"); }
        });
        deviceButtons.addView(copyKeyButton, copyKeyParams);
        licenseCard.addView(deviceButtons);

        Button checkButton = createButton("تحقق من الاتصال", R.drawable.bg_btn_quiet, R.color.text_soft, false);
        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPx(42));
        checkParams.topMargin = toPx(8);
        checkButton.setLayoutParams(checkParams);
        checkButton.setOnClickListener(new View.OnClickListener() {
            // The button stays disabled with busy text until ApiClient runs the callback, which
            // blocks repeated checks; the callback then restores the button and refreshes labels
            // and lists.
            public void onClick(View view) {
                checkButton.setText("بيسأل…");
                checkButton.setEnabled(false);
                ApiClient.checkConnection(activity, new Runnable() {
                    public void run() { checkButton.setEnabled(true); checkButton.setText("تحقق من الاتصال"); refresh(); }
                });
            }
        });
        licenseCard.addView(checkButton);
        container.addView(licenseCard);

        approvedSection = createCard();
        approvedHeader = createHintText("مستني موافقة");
        approvedSection.addView(approvedHeader);
        approvedList = new LinearLayout(activity);
        approvedList.setOrientation(LinearLayout.VERTICAL);
        approvedSection.addView(approvedList);
        // Starts hidden; populateDevices shows it only when at least one visible record has its
        // pending flag set.
        approvedSection.setVisibility(View.GONE);
        container.addView(approvedSection);

        LinearLayout devicesCard = createCard();
        pendingHeader = createHintText("الأجهزة على القائمة");
        devicesCard.addView(pendingHeader);

        toggleButton = createButton("أظهر المشالة", R.drawable.bg_btn_quiet, R.color.text_soft, false);
        LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPx(42));
        toggleParams.topMargin = toPx(6);
        toggleButton.setLayoutParams(toggleParams);
        // Hidden until populateDevices learns there are removed records or showBlocked is already
        // on.
        toggleButton.setVisibility(View.GONE);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            // If a load is already running, loadDevices returns at once, but the running load
            // still reads the new showBlocked value when its result arrives, so the click still
            // takes effect.
            public void onClick(View view) { showBlocked = !showBlocked; loadDevices(); }
        });
        devicesCard.addView(toggleButton);

        emptyText = new TextView(activity);
        emptyText.setTextColor(getColor2(R.color.text_muted));
        emptyText.setTextSize(12f);
        emptyText.setPadding(0, toPx(6), 0, 0);
        // Placeholder text shown until the first populateDevices call replaces or hides it.
        emptyText.setText("بقرا قائمة الأجهزة…");
        devicesCard.addView(emptyText);

        // Receives every visible record whose pending flag is false; records with the flag set go
        // to approvedList instead.
        pendingList = new LinearLayout(activity);
        pendingList.setOrientation(LinearLayout.VERTICAL);
        devicesCard.addView(pendingList);
        container.addView(devicesCard);
    }

    private void updateHeaderLabels() {
        if (statusText == null) return;
        // The status text turns to the warn colour when StatusMapper reports the state as pending
        // or disabled, and gains an admin suffix when DevicePrefs marks this device as admin.
        String state = DevicePrefs.getState(activity);
        String admin = DevicePrefs.isAdmin(activity) ? " · أدمن" : "";
        statusText.setText(StatusMapper.statusLabel(state) + admin);
        statusText.setTextColor(getColor2(StatusMapper.isPendingOrDisabled(state) ? R.color.warn : R.color.text_primary));
        if (keyText != null) keyText.setText("مفتاح الجهاز: " + DevicePrefs.getDeviceKeyPreview(activity));
        if (serverText != null) {
            String status = ApiClient.getServerStatus(activity);
            // An empty server status falls back to a fixed message, and the encryption status from
            // PunchHistoryDb is always added as a second line.
            serverText.setText((status.length() > 0 ? status : "لسه ماكلّمناش السيرفر") + "\n" + PunchHistoryDb.getEncryptionStatus(activity));
            serverText.setTextColor(getColor2(StatusMapper.isPendingOrDisabled(state) ? R.color.warn : R.color.text_soft));
        }
    }

    private void loadDevices() {
        if (container == null || loading) return;
        loading = true;
        // The handler is tied to the main looper, so the posted callback touches views on the UI
        // thread whichever thread called loadDevices.
        final Handler h = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                // DeviceAdmin.fetchDevices runs on the worker thread named zk-devices so the UI
                // thread is not held while it runs.
                final List<DeviceRecord> fetch = DeviceAdmin.fetchDevices(activity);
                // The flag is cleared before repopulating, and the header labels are read again
                // after the fetch as well as before it.
                h.post(new Runnable() { public void run() { loading = false; updateHeaderLabels(); populateDevices(fetch); } });
            }
        }, "zk-devices").start();
    }

    private void populateDevices(List<DeviceRecord> fetchedDevices) {
        if (approvedList == null || pendingList == null) return;
        // Both lists are emptied on each call, so rows are rebuilt from scratch from the latest
        // fetch and no stale row survives.
        approvedList.removeAllViews();
        pendingList.removeAllViews();
        // The removed count comes from the full fetched list rather than the filtered one, so the
        // toggle can show how many are hidden.
        List<DeviceRecord> visible = DeviceAdmin.filterVisible(fetchedDevices, showBlocked);
        int removed = DeviceAdmin.countRemoved(fetchedDevices);
        int approved = 0;
        int waiting = 0;

        // Each visible record lands in exactly one list; for example, 2 records with pending set
        // and 5 without give headers ending in "· 2" and "· 5".
        for (final DeviceRecord record : visible) {
            if (record.pending) { approvedList.addView(createApprovedRow(record)); approved++; }
            else { pendingList.addView(createPendingRow(record)); waiting++; }
        }

        approvedSection.setVisibility(approved > 0 ? View.VISIBLE : View.GONE);
        approvedHeader.setText(approved > 0 ? "مستني موافقة · " + approved : "مستني موافقة");
        // Move the approval card right below this device's card
        if (approved > 0) { container.removeView(approvedSection); container.addView(approvedSection, 1); }
        pendingHeader.setText(waiting > 0 ? "الأجهزة على القائمة · " + waiting : "الأجهزة على القائمة");

        if (toggleButton != null) {
            // The toggle hides only when nothing is removed and removed records are not being
            // shown; for example, removed = 3 with showBlocked off shows it with the count 3, and
            // showBlocked on shows the hide label whatever the count.
            if (removed <= 0 && !showBlocked) toggleButton.setVisibility(View.GONE);
            else {
                toggleButton.setVisibility(View.VISIBLE);
                toggleButton.setText(showBlocked ? "اخفي المشالة" : "أظهر المشالة · " + removed);
            }
        }

        // The empty message is picked in order: a fetch error from DeviceAdmin.lastError first,
        // then the case where records exist but all are filtered out, then a true empty list,
        // whose wording depends on whether this device is admin.
        if (visible.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            String err = DeviceAdmin.lastError;
            if (err.length() > 0) emptyText.setText(err + ".\nاضغط «تحديث القائمة» تاني.");
            else if (!fetchedDevices.isEmpty()) emptyText.setText("كل الأجهزة اللي على القائمة اتشالت.\nاضغط «أظهر المشالة» لو عايز تشوفها.");
            else emptyText.setText(DevicePrefs.isAdmin(activity) ? "مفيش أجهزة على القائمة.\nأي جهاز جديد يفتح التطبيق هيظهر فوق لوحده مكتوب عليه «مستني موافقة»." : "مفيش أجهزة، أو الجهاز ده مش أدمن.\nالأجهزة بتتدار من جهاز الأدمن.");
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a row for a record with the pending flag set: name, a warning badge, details, and two
     * buttons that send different flag pairs to saveDevice.
     */
    private View createApprovedRow(final DeviceRecord record) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.bg_row);
        int pad = toPx(10);
        row.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = toPx(8);
        row.setLayoutParams(lp);

        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(createDeviceNameView(record), createWeightedParams(1f));
        head.addView(createBadge("مستني موافقة", R.color.warn, R.drawable.bg_warn_banner));
        row.addView(head);
        row.addView(createDetailsView(record));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        buttons.setPadding(0, toPx(10), 0, 0);

        Button approve = createButton("اسمح", R.drawable.bg_btn_primary, R.color.on_accent, true);
        // Approve sends pending true and admin false at once, with no confirmation step.
        approve.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { saveDevice(record.keyHash, record.name, true, false); } });
        buttons.addView(approve, createWeightedParams(1f));

        Button reject = createButton("ارفض", R.drawable.bg_button_danger, R.color.err, false);
        LinearLayout.LayoutParams rejectParams = createWeightedParams(1f);
        rejectParams.leftMargin = toPx(8);
        reject.setOnClickListener(new View.OnClickListener() {
            // Reject goes through a confirmation dialog and then sends pending false and admin
            // true, the same pair that the menu's remove action sends.
            public void onClick(View view) { showConfirmDialog("ترفض الجهاز؟", "الجهاز ده مش هيقدر يستخدم التطبيق، وهيفضل مقفول عليه.", "ارفض", new Runnable() { public void run() { saveDevice(record.keyHash, record.name, false, true); } }); }
        });
        buttons.addView(reject, rejectParams);
        row.addView(buttons);
        return row;
    }

    /**
     * Builds a row for a record without the pending flag: an admin badge when record.admin is set,
     * an active or stopped badge, details, a start/stop button and a menu button.
     */
    private View createPendingRow(final DeviceRecord record) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.bg_row);
        int pad = toPx(10);
        row.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = toPx(8);
        row.setLayoutParams(lp);

        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(createDeviceNameView(record), createWeightedParams(1f));
        if (record.admin) head.addView(createBadge("أدمن", R.color.accent, R.drawable.bg_button_soft));
        if (record.active) head.addView(createBadge("شغال", R.color.ok, R.drawable.bg_ok_banner));
        else head.addView(createBadge("موقوف", R.color.err, R.drawable.bg_error));
        row.addView(head);
        row.addView(createDetailsView(record));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        buttons.setPadding(0, toPx(10), 0, 0);

        final boolean willStop = record.active;
        // willStop picks the label, background and text colour, and the bold primary style applies
        // only to the start variant.
        final Button toggle = createButton(willStop ? "إيقاف" : "تشغيل", willStop ? R.drawable.bg_button_danger : R.drawable.bg_btn_primary, willStop ? R.color.err : R.color.on_accent, !willStop);
        toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Stopping needs confirmation and sends false, false; starting is immediate and
                // sends true, false, the same pair as approve.
                if (record.active) showConfirmDialog("توقف الجهاز؟", "الجهاز ده مش هيرفع ولا هيقرا من نسخة السحابة من أول اتصال بالنت.", "إيقاف", new Runnable() { public void run() { saveDevice(record.keyHash, record.name, false, false); } });
                else saveDevice(record.keyHash, record.name, true, false);
            }
        });
        buttons.addView(toggle, createWeightedParams(1f));

        Button more = createButton("⋯", R.drawable.bg_btn_secondary, R.color.accent, true);
        // Fixed 52 by 42 dp params replace the wrap-width params that createButton set, keeping
        // the menu button narrow beside the weighted toggle.
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(toPx(52), toPx(42));
        moreParams.leftMargin = toPx(8);
        more.setLayoutParams(moreParams);
        more.setTextSize(18f);
        more.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { showDeviceMenu(record); } });
        buttons.addView(more);
        row.addView(buttons);
        return row;
    }

    /**
     * Menu items map by index: 0 opens the rename dialog, 1 copies the full key hash, and any
     * other index asks to confirm removal.
     */
    private void showDeviceMenu(final DeviceRecord record) {
        String[] items = new String[] { "إعادة تسمية", "نسخ بصمة المفتاح", "إزالة من القائمة" };
        // A null or empty name falls back to the record's abbreviated key hash as the title.
        new AlertDialog.Builder(activity, R.style.AppDialog)
                .setTitle(record.name == null || record.name.length() == 0 ? record.abbreviatedKeyHash() : record.name)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) { showRenameDialog(record); }
                        else if (which == 1) { copy(record.keyHash, "اتنسخت بصمة المفتاح"); }
                        else { showConfirmDialog("تزيل الجهاز؟", "الجهاز هيخرج من القائمة ومايقدرش يوصل للسحابة.\nالسطور اللي رفعها بتفضل في السحابة زي ما هي، مفيش حذف.", "إزالة", new Runnable() { public void run() { saveDevice(record.keyHash, record.name, false, true); } }); }
                    }
                }).setNegativeButton("إلغاء", null).show();
    }

    /**
     * Collects a 64-character key and an optional name; only the key is checked before saving.
     */
    private void showAddDeviceDialog() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = toPx(16);
        layout.setPadding(pad, pad, pad, pad);

        final EditText keyInput = new EditText(activity);
        keyInput.setHint("مفتاح الجهاز (64 حرف)");
        keyInput.setInputType(InputType.TYPE_CLASS_TEXT);
        keyInput.setTextColor(getColor2(R.color.text_primary));

        final EditText nameInput = new EditText(activity);
        nameInput.setHint("اسم الجهاز (مثال: موبايل أحمد)");
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nameInput.setTextColor(getColor2(R.color.text_primary));

        TextView hint = new TextView(activity);
        hint.setText("المفتاح بيظهر على الجهاز التاني في تاب «الأجهزة» أو على شاشة القفل. اللي بيتبعت للسحابة بصمته بس.");
        hint.setTextColor(getColor2(R.color.text_muted));
        hint.setTextSize(11f);
        hint.setPadding(0, toPx(8), 0, 0);

        layout.addView(keyInput);
        layout.addView(nameInput);
        layout.addView(hint);
        new AlertDialog.Builder(activity, R.style.AppDialog)
                .setTitle("إضافة جهاز")
                .setView(layout)
                .setPositiveButton("إضافة", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming and lowercasing with Locale.US make the length check and later
                        // normalisation independent of pasted spaces, case and the device locale;
                        // a 65-character entry is refused with a toast. The dialog closes anyway,
                        // so the user must reopen it and retype.
                        String raw = keyInput.getText().toString().trim().toLowerCase(Locale.US);
                        if (raw.length() != 64) { Toast.makeText(activity, "المفتاح لازم يكون 64 حرف", Toast.LENGTH_LONG).show(); return; }
                        // The trimmed name may be empty; the record is saved with pending true and
                        // admin false, like an approval.
                        saveDevice(DeviceAdmin.normalizeKeyHash(raw), nameInput.getText().toString().trim(), true, false);
                    }
                }).setNegativeButton("إلغاء", null).show();
    }

    /**
     * A null name is sent as an empty string. An empty error string counts as success: loading is
     * cleared and a reload starts even if an older load is still in flight. On failure only the
     * error toast shows and the lists stay as they were.
     */
    private void saveDevice(final String keyHash, final String name, final boolean pending, final boolean admin) {
        new Thread(new Runnable() {
            public void run() {
                final String error = DeviceAdmin.saveDevice(activity, keyHash, name == null ? "" : name, pending, admin);
                activity.runOnUiThread(new Runnable() {
                    public void run() { Toast.makeText(activity, error.length() == 0 ? "اتحفظ" : error, Toast.LENGTH_LONG).show(); if (error.length() == 0) { loading = false; loadDevices(); } }
                });
            }
        }, "zk-devices-save").start();
    }

    /**
     * The action runs only from the positive button; the negative button has a null listener and
     * just closes the dialog.
     */
    private void showConfirmDialog(String title, String message, String confirmText, final Runnable action) {
        new AlertDialog.Builder(activity, R.style.AppDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { action.run(); } })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /**
     * Without a clipboard service it returns silently, with no toast.
     */
    private void copy(String text, String msg) {
        ClipboardManager c = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (c == null) return;
        c.setPrimaryClip(ClipData.newPlainText("EXAMPLE KEYGUARD", text));
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The rename dialog is prefilled with the current name and saves the trimmed text, passing
     * record.active as the third argument and false as the fourth.
     */
    private void showRenameDialog(final DeviceRecord record) {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(record.name);
        input.setHint("اسم الجهاز");
        input.setTextColor(getColor2(R.color.text_primary));
        new AlertDialog.Builder(activity, R.style.AppDialog)
                .setTitle("اسم الجهاز")
                .setView(input)
                .setPositiveButton("حفظ", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { saveDevice(record.keyHash, input.getText().toString().trim(), record.active, false); } })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /**
     * Every card is full width with 16dp padding and a 12dp top margin, which spaces the three
     * cards evenly.
     */
    private LinearLayout createCard() {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        int pad = toPx(16);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = toPx(12);
        card.setLayoutParams(lp);
        return card;
    }

    private TextView createHintText(String text) {
        TextView t = new TextView(activity);
        t.setText(text);
        t.setTextColor(getColor2(R.color.text_muted));
        t.setTextSize(13f);
        return t;
    }

    /**
     * A null or empty name shows a generic fallback label instead of a blank line.
     */
    private TextView createDeviceNameView(DeviceRecord r) {
        TextView t = new TextView(activity);
        String name = r.name == null || r.name.length() == 0 ? "جهاز" : r.name;
        t.setText(name);
        t.setTextColor(getColor2(R.color.text_primary));
        t.setTextSize(14f);
        t.setTypeface(null, Typeface.BOLD);
        return t;
    }

    /**
     * Times are epoch milliseconds formatted as MM-dd HH:mm in the default time zone; when
     * createdAt is 0 or less, the text starts straight with the " · " separator before the
     * last-contact part.
     */
    private TextView createDetailsView(DeviceRecord r) {
        SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
        StringBuilder text = new StringBuilder();
        if (r.createdAt > 0) text.append("اتضاف ").append(fmt.format(new Date(r.createdAt)));
        text.append(r.lastSeen > 0 ? " · آخر تواصل " + fmt.format(new Date(r.lastSeen)) : " · لسه ماجاش تواصل")
                .append("\nمفتاح ").append(r.abbreviatedKeyHash());
        TextView t = new TextView(activity);
        t.setText(text.toString());
        t.setTextColor(getColor2(R.color.text_muted));
        t.setTextSize(11f);
        t.setPadding(0, toPx(3), 0, 0);
        return t;
    }

    /**
     * Badges wrap their content and carry a 6dp left margin, so several badges in one head row
     * stay apart.
     */
    private TextView createBadge(String text, int colorRes, int backgroundRes) {
        TextView t = new TextView(activity);
        t.setText(text);
        t.setTextColor(getColor2(colorRes));
        t.setTextSize(10f);
        t.setTypeface(null, Typeface.BOLD);
        t.setBackgroundResource(backgroundRes);
        t.setPadding(toPx(8), toPx(3), toPx(8), toPx(3));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = toPx(6);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Both minimum widths are set to zero so weighted or narrow buttons can shrink below the
     * platform default; every button is 42dp high and bold only when primary is true.
     */
    private Button createButton(String text, int bgRes, int textRes, boolean primary) {
        Button b = new Button(activity);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(getColor2(textRes));
        b.setTextSize(13f);
        b.setBackgroundResource(bgRes);
        if (primary) b.setTypeface(null, Typeface.BOLD);
        b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, toPx(42)));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(toPx(6), 0, toPx(6), 0);
        return b;
    }

    /**
     * Zero width with a weight lets siblings share the row by weight; two weight-1 buttons split
     * the space left after margins into equal halves.
     */
    private LinearLayout.LayoutParams createWeightedParams(float weight) {
        return new LinearLayout.LayoutParams(0, toPx(42), weight);
    }

    private int getColor2(int id) { return activity.getResources().getColor(id); }
    /**
     * The fraction is cut off, not rounded; for example, 42dp at density 2.75 is 115.5, which
     * becomes 115 pixels.
     */
    private int toPx(int dp) { return (int) (dp * activity.getResources().getDisplayMetrics().density); }
}
