/*
 * The app's start. It inflates the sections, puts a tab per section above them, creates every
 * screen on them, and runs device jobs one at a time on a worker thread through
 * ConnectAttemptTask, whose ResultPoster hands the outcome back on the main thread.
 */
package com.selrelio.zkreader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.BiometricException;
import unnamed.CommKeyStore;
import unnamed.ExportFile;
import unnamed.TokenGate;
import unnamed.XlsxWriter;

/**
 * Holds the pages, the tab buttons, the log and contact lines, and the busy state shared by every
 * screen. Screens get this activity in their constructors and call its helpers from there.
 * COMM_KEY, shownTab and appVisible are static, so they outlive a recreated activity within the
 * same process.
 */
public class MainActivity extends Activity {
    /** Comm key of the active terminal, read on start. */
    public static int COMM_KEY;
    /** Only the latest attempt's token is current; a timed-out attempt's token is consumed. */
    public static final TokenGate ATTEMPTS = new TokenGate();
    /** Index of the tab on screen: 0 attendance, 1 live, 2 reports, 3 prints, 4 devices, 5 settings. */
    public static int shownTab;
    /**
     * Set true in onResume and false in onPause; static, so code without a reference to the
     * activity can read it.
     */
    public static boolean appVisible;

    /**
     * Runs off the main thread, on the thread that runJob starts, with a session to the active
     * terminal.
     */
    public interface DeviceJob {
        void execute(DeviceSession session) throws BiometricException;
    }

    public interface JobCallback {
        void onSuccess();
        void onError(BiometricException e);
    }

    /** Thrown by saveBytes when the platform asks for a storage permission that is not granted. */
    public static class StoragePermissionException extends RuntimeException {
        public StoragePermissionException() { super("storage permission"); }
    }

    /**
     * Posts to the main looper, so the timeout and busyWatch runnables run on the UI thread and
     * may touch views.
     */
    public final Handler clockHandler = new Handler(Looper.getMainLooper());
    public boolean busy;
    public long busySince;
    public View progress;
    /**
     * Releases the busy state as a fallback. runJob posts it at twice the long request timeout;
     * when it runs, it enables the buttons and hides the progress bar whatever state the job is
     * in.
     */
    public final Runnable busyWatch = new Runnable() {
        public void run() {
            busy = false;
            busySince = 0L;
            setButtonsEnabled(true);
            progress.setVisibility(View.GONE);
        }
    };

    /**
     * Pages and tabs share indices: tab i shows page i.
     */
    private final List<View> pages = new ArrayList<View>();
    private final List<Button> tabs = new ArrayList<Button>();
    private TextView logView;
    private TextView contactView;
    /**
     * Incremented for each runJob and passed to the task as its attempt number, so the first
     * attempt is 1.
     */
    private int attemptCount;
    /**
     * The action to run once storage request 7202 is granted. Only the latest askStorage action is
     * kept.
     */
    private Runnable pendingStorage;
    private AttendanceScreen attendanceScreen;
    private LiveScreen liveScreen;
    private CardActionController usersController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        COMM_KEY = CommKeyStore.getCommKey(this);
        View content = getLayoutInflater().inflate(R.layout.activity_main, null);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabBar = new LinearLayout(this);
        root.addView(tabBar);
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        root.addView(progress);
        contactView = new TextView(this);
        contactView.setTextColor(getResources().getColor(R.color.text_muted));
        root.addView(contactView);
        // A height of 0 with weight 1 lets the sections fill whatever the tab bar, progress bar,
        // contact line and log leave.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        logView = new TextView(this);
        logView.setTextColor(getResources().getColor(R.color.text_soft));
        logView.setMaxLines(6);
        root.addView(logView);
        setContentView(root);

        // The sections' container is found as the parent of sectionHome. Each child becomes a page
        // with a tab labelled by its content description, so the layout's child order fixes the
        // indices that shownTab and showTab use.
        ViewGroup sections = (ViewGroup) findViewById(R.id.sectionHome).getParent();
        for (int i = 0; i < sections.getChildCount(); i++) {
            final int index = i;
            View page = sections.getChildAt(i);
            pages.add(page);
            Button tab = new Button(this);
            tab.setText(page.getContentDescription());
            tab.setBackgroundResource(R.drawable.bg_tab);
            tab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { showTab(index); }
            });
            tabs.add(tab);
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        // Screens are built after the pages and tabs exist. Only the attendance screen, the live
        // screen and the users controller are kept in fields; setButtonsEnabled and
        // refreshAttendance need the attendance screen.
        attendanceScreen = new AttendanceScreen(this);
        liveScreen = new LiveScreen(this);
        new ReportsPanel(this);
        new TemplateManagerScreen(this);
        new AuditScreen(this);
        usersController = new CardActionController(this);
        // The sync panel takes the controller and is then stored on it, which links the two both
        // ways.
        usersController.panel = new DeviceSyncPanel(this, usersController);
        new DeviceControl(this);
        new unnamed.DeviceSection(this);
        DiscoveryPanel.attach(this);
        DiagnosticSection.attachTo(this);
        new unnamed.MonitorScreen(this);
        unnamed.PunchFixScreen.attachCard(this);
        new SecuritySettingsPanel(this);
        // shownTab is static, so a recreated activity reopens the last tab; on a fresh start it is
        // 0.
        showTab(shownTab);
        // The launching intent is handled here, and later intents arrive through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /** Notifications put the path of a saved report or backup; it opens in the file viewer. */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String path = intent.getStringExtra("report_file");
        // A report path wins over a backup path when both extras are present.
        if (path == null) path = intent.getStringExtra("backup_file");
        if (path == null) return;
        File file = new File(path);
        if (!file.exists()) {
            toast("الملف مش موجود: " + path);
            return;
        }
        appendLog(java.util.Collections.singletonList("file from notification · " + path));
        try {
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(Uri.fromFile(file), path.endsWith(".csv") ? "text/csv" : "*/*");
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(view, file.getName()));
        } catch (RuntimeException e) {
            toast(path);
        }
    }

    /**
     * Shows the page at index, hides the rest and marks the matching tab as selected. An index
     * outside the pages hides them all.
     */
    void showTab(int index) {
        shownTab = index;
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
            tabs.get(i).setSelected(i == index);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        appVisible = true;
    }

    @Override
    protected void onPause() {
        appVisible = false;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The import picker result reaches the users controller only when it succeeded and carries
        // data. Other request codes go to ExportFile first, and reach the default handling only
        // when it returns false.
        if (requestCode == CardActionController.REQUEST_IMPORT) {
            if (resultCode == RESULT_OK && data != null) usersController.showImportPreview(data.getData());
        } else if (!ExportFile.onActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setButtonsEnabled(boolean enabled) {
        // Only the tabs and the attendance screen's buttons are toggled. The null check covers
        // calls made before attendanceScreen exists.
        for (Button tab : tabs) tab.setEnabled(enabled);
        if (attendanceScreen != null) attendanceScreen.setButtonsEnabled(enabled);
    }

    /**
     * New lines go above the existing text, each followed by a newline, and the whole is trimmed.
     * For example, existing text b plus new lines [a] gives a then b. The view shows at most six
     * lines, while the text itself keeps growing.
     */
    public void appendLog(List lines) {
        StringBuilder sb = new StringBuilder();
        for (Object line : lines) sb.append(line).append('\n');
        sb.append(logView.getText());
        logView.setText(sb.toString().trim());
    }

    /** Shows when the terminal last answered. */
    public void markContact() {
        // Locale.US keeps the digits Western whatever the device language is.
        contactView.setText("آخر اتصال بالمكنة · " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
    }

    public int dp(int value) {
        // Multiplies by the screen density and rounds, so 8 at density 2.75 gives 22 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public String currentIp() {
        // Reads the active device on each call, so a device switch takes effect on the next job.
        return DeviceStorage.activeDevice(this).host;
    }

    public int currentPort() {
        return DeviceStorage.activeDevice(this).port;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Runs the job against a session on the active terminal. A newer job makes any earlier one
     * stale; a job that outlives its timeout is marked consumed, and ResultPoster tells the user.
     */
    public void runJob(DeviceJob job, JobCallback callback) {
        // The token is issued first, so it identifies this job; the timeout runnable consumes only
        // this id.
        final long attemptId = ATTEMPTS.issue();
        Runnable timeout = new Runnable() {
            public void run() { ATTEMPTS.tryConsume(attemptId); }
        };
        // The busy flag, disabled buttons and visible progress bar stay until busyWatch runs or
        // other code resets them; runJob itself does not clear them.
        busy = true;
        busySince = System.currentTimeMillis();
        setButtonsEnabled(false);
        progress.setVisibility(View.VISIBLE);
        // There are two delays: the request timeout read with false consumes the token, and twice
        // the one read with true releases the busy state.
        clockHandler.postDelayed(timeout, unnamed.RequestTimeouts.getRequestTimeout(false));
        clockHandler.postDelayed(busyWatch, 2L * unnamed.RequestTimeouts.getRequestTimeout(true));
        // The task gets the host read at this moment, the incremented attempt number, the start
        // time, the timeout runnable and the attempt id.
        new Thread(new ConnectAttemptTask(this, false, currentIp(), job, ++attemptCount,
                System.currentTimeMillis(), timeout, attemptId, callback)).start();
    }

    public void confirm(String title, String message, String okLabel, Runnable onOk) {
        confirm(title, message, okLabel, onOk, null);
    }

    public void confirm(String title, String message, String okLabel, final Runnable onOk, View extra) {
        // The negative button has no listener, so Cancel only closes the dialog. onOk must be
        // non-null, because the positive click runs it.
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.AppDialog)
                .setTitle(title).setMessage(message)
                .setPositiveButton(okLabel, (d, w) -> onOk.run())
                .setNegativeButton("إلغاء", null);
        if (extra != null) b.setView(extra);
        b.show();
    }

    /** A headline and a hint for a failed job, from the exception's code. */
    public String[] describe(BiometricException e, String ip) {
        // A null code becomes empty so the switch does not throw; an empty code falls to the
        // default case.
        String code = e.code == null ? "" : e.code;
        String title;
        String hint;
        switch (code) {
            case BiometricException.TCP_FAILED:
            case BiometricException.TCP_TIMEOUT:
                title = "مش قادر أوصل للمكنة " + ip;
                hint = "اتأكد إن المكنة شغالة وعلى نفس الشبكة والعنوان والمنفذ صح";
                break;
            case BiometricException.NO_REPLY:
            case BiometricException.BAD_FRAME:
                title = "المكنة " + ip + " مش بترد صح";
                hint = "جرّب تاني بعد شوية، أو اتأكد من نوع المكنة";
                break;
            case BiometricException.AUTH_REQUIRED:
                title = "المكنة " + ip + " طالبة مفتاح اتصال";
                hint = "اكتب مفتاح الاتصال (Comm Key) الصح في الإعدادات";
                break;
            default:
                title = "حصل خطأ مع المكنة " + ip;
                // Joins the code, reason and message with middle dots and leaves out the null
                // parts. For example, code X, a null reason and message m give X · m.
                hint = code + (e.reason == null ? "" : " · " + e.reason)
                        + (e.getMessage() == null ? "" : " · " + e.getMessage());
        }
        return new String[]{title, hint};
    }

    public String saveCsv(String name, String text) throws IOException {
        // The byte-order mark lets spreadsheet programs read the Arabic text as UTF-8.
        return saveBytes(name, "text/csv", ("\uFEFF" + text).getBytes(StandardCharsets.UTF_8));
    }

    public String saveXlsx(String name, String sheet, String[] headers, List<String[]> rows) throws IOException {
        return saveBytes(name, XlsxWriter.MIME, XlsxWriter.build(sheet, headers, rows));
    }

    public String saveXlsxBook(String name, String[] sheetNames, String[][] headers, List<List<String[]>> sheets) throws IOException {
        return saveBytes(name, XlsxWriter.MIME, XlsxWriter.build(sheetNames, headers, sheets));
    }

    /** Writes to the app's Downloads folder and returns the file's path. */
    public String saveBytes(String name, String mime, byte[] data) throws IOException {
        // Before API 29, writing here needs WRITE_EXTERNAL_STORAGE. Without it the unchecked
        // StoragePermissionException is thrown; a caller that catches it can pass a retry to
        // askStorage.
        if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new StoragePermissionException();
        }
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when external storage is unavailable, and the exports
        // folder in internal storage is used instead.
        if (dir == null) dir = new File(getFilesDir(), "exports");
        dir.mkdirs();
        // A file with the same name is replaced.
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file.getAbsolutePath();
    }

    /** Saves the bytes and returns a Uri that a share intent can carry. */
    public Uri shareFile(String name, byte[] data) throws IOException {
        // Writes into the cache's shared folder and replaces any file with the same name.
        File dir = new File(getCacheDir(), "shared");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return Uri.fromFile(file);
    }

    /** An input with a hint, added to the container when one is given. */
    public EditText dialogField(String hint, String value, LinearLayout container) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setText(value);
        field.setBackgroundResource(R.drawable.bg_input);
        if (container != null) container.addView(field);
        return field;
    }

    /** True when notifications may be posted; otherwise asks for the permission. */
    public boolean ensureNotificationPermission() {
        // Below API 33 no runtime permission is needed. Otherwise request 7201 is made and false
        // is returned. onRequestPermissionsResult does nothing for 7201, so the caller's action is
        // not retried automatically.
        if (Build.VERSION.SDK_INT < 33) return true;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return true;
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7201);
        return false;
    }

    public void askStorage(Runnable onGranted) {
        // A second call before the answer comes replaces the earlier action.
        pendingStorage = onGranted;
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7202);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The pending action runs only when request 7202 is granted, and it is cleared before
        // running so it cannot run twice. A denial leaves it in place until the next askStorage
        // replaces it.
        if (requestCode == 7202 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED
                && pendingStorage != null) {
            Runnable r = pendingStorage;
            pendingStorage = null;
            r.run();
        }
    }

    public void refreshAttendance() {
        attendanceScreen.loadFromDevice();
    }

    /** A new read of the attendance, as after the terminal came back. */
    public void startRead() {
        // Same as refreshAttendance.
        refreshAttendance();
    }

    public void onLiveStatus(String state, String line) {
        // Tab 1 is the live tab; while it is shown, the status is not written to the contact line.
        if (shownTab != 1) contactView.setText(state + " · " + line);
    }

    public void onLivePunch(Object entry) {
        // Punches are toasted only while the live tab is not shown.
        if (shownTab != 1) toast(String.valueOf(entry));
    }

    public void afterUnlock() {
        markContact();
    }

    public void afterDeviceLinked() {
        // The comm key is read again, since the newly linked terminal may use a different one.
        COMM_KEY = CommKeyStore.getCommKey(this);
        refreshAttendance();
    }

    public void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
