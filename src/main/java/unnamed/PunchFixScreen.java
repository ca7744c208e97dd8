/*
 * Builds a settings card that reads the schema version, row counts and key readiness from the
 * punch history database, and offers a one-time copy of the source punches table into its
 * encrypted table. attachCard creates the views and a PunchFixScreen that holds them. loadStatus
 * then reads a PunchState on a background thread and posts the text and the button state back to
 * the UI thread. Pressing the button reloads the state and shows a confirmation dialog only when
 * canFix is true. runFix passes the work to PunchDbRepair on another thread, then reloads
 * PunchState so the card shows the counts after the attempt.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrelio.zkreader.MainActivity;
import com.selrelio.zkreader.PunchHistoryDb;
import com.selrelio.zkreader.R;
import com.selrelio.zkreader.SecureKeys;

/*
 * Settings card that reports the state of the saved punches table and its
 * encrypted copy, and lets the user run the copy when it is needed and a key
 * is available.
 */
public final class PunchFixScreen {

    /**
     * The views are passed in by attachCard; the background threads in loadStatus and runFix
     * change them only through runOnUiThread.
     */
    public final MainActivity activity;
    public final TextView mutedText;
    public final TextView warnText;
    public final Button fixButton;
    public final TextView footerText;

    public PunchFixScreen(MainActivity activity, TextView mutedText, TextView warnText,
                          Button fixButton, TextView footerText) {
        this.activity = activity;
        this.mutedText = mutedText;
        this.warnText = warnText;
        this.fixButton = fixButton;
        this.footerText = footerText;
    }

    /*
     * Adds the card to the settings section; does nothing when the build
     * does not allow it or the section is missing.
     */
    public static void attachCard(final MainActivity activity) {
        // When Capabilities.canExport returns false, no card is built and no PunchFixScreen
        // exists.
        if (!Capabilities.canExport()) return;
        View settingsGroup = activity.findViewById(R.id.sectionSettings);
        // The instanceof test also rejects a null result, so a layout without sectionSettings
        // returns quietly instead of throwing.
        if (!(settingsGroup instanceof LinearLayout)) return;
        LinearLayout group = (LinearLayout) settingsGroup;
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        int pad = activity.dp(12);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLp.topMargin = activity.dp(10);
        card.setLayoutParams(cardLp);
        TextView title = new TextView(activity);
        title.setText("إصلاح سجل الحضور المحفوظ");
        title.setTextColor(activity.getResources().getColor(R.color.text_soft));
        title.setTextSize(14f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(title);
        TextView muted = new TextView(activity);
        muted.setTextColor(activity.getResources().getColor(R.color.text_muted));
        muted.setTextSize(12f);
        muted.setPadding(0, activity.dp(6), 0, 0);
        card.addView(muted);
        TextView warn = new TextView(activity);
        warn.setTextColor(activity.getResources().getColor(R.color.warn));
        warn.setTextSize(11f);
        warn.setPadding(0, activity.dp(4), 0, 0);
        card.addView(warn);
        Button fixButton = new Button(activity);
        fixButton.setText("أصلح الآن");
        fixButton.setTextColor(activity.getResources().getColor(R.color.accent));
        fixButton.setBackgroundResource(R.drawable.bg_button_soft);
        // The button starts disabled so it cannot be pressed before loadStatus has decided canFix.
        fixButton.setEnabled(false);
        LinearLayout.LayoutParams fixLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(46));
        fixLp.topMargin = activity.dp(10);
        fixButton.setLayoutParams(fixLp);
        card.addView(fixButton);
        TextView footer = new TextView(activity);
        footer.setTextColor(activity.getResources().getColor(R.color.text_muted));
        footer.setTextSize(12f);
        footer.setPadding(0, activity.dp(8), 0, 0);
        card.addView(footer);
        // The screen is built before the listener is set because the click handler needs this
        // final reference.
        final PunchFixScreen screen = new PunchFixScreen(activity, muted, warn, fixButton, footer);
        group.addView(card);
        fixButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { screen.showConfirmDialog(); }
        });
        // Status is fetched after the card is added, so the card first appears with empty text and
        // an inactive button until the background read finishes.
        screen.loadStatus();
    }

    /**
     * Reads PunchState off the main thread because it opens the database and runs several queries,
     * then applies the result on the UI thread. The warn line shows PlatformSupport.getTag(), not
     * anything from the state.
     */
    public final void loadStatus() {
        new Thread(new Runnable() {
            @Override public void run() {
                final PunchState state = PunchState.load(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        mutedText.setText(state.describe());
                        warnText.setText(PlatformSupport.getTag());
                        fixButton.setEnabled(state.canFix);
                    }
                });
            }
        }).start();
    }

    /**
     * Reloads PunchState at click time instead of trusting the button, so any change since
     * loadStatus ran is taken into account. When a copy is not possible, the reason goes to the
     * footer and no dialog appears. The dialog message includes originalRows, so the user sees how
     * many rows will be copied.
     */
    public final void showConfirmDialog() {
        PunchState state = PunchState.load(activity);
        if (!state.canFix) {
            footerText.setText(state.describe());
            return;
        }
        new AlertDialog.Builder(activity, R.style.AppDialog)
            .setTitle("إصلاح السجل المحفوظ؟")
            .setMessage("هيتنسخ " + state.originalRows + " سجل من الجدول الأصلي لنسخة مشفّرة جوه التطبيق. "
                + "الأصل ما بيتمسحش ولا بيتغيّر، ومفيش رفع للسحابة ومفيش اتصال بالمكنة.")
            .setPositiveButton("أصلح الآن", new DialogInterface.OnClickListener() {
                // Only the positive button starts runFix; the negative button has no listener and
                // just dismisses the dialog.
                @Override public void onClick(DialogInterface dialog, int which) { runFix(); }
            })
            .setNegativeButton("إلغاء", null)
            .show();
    }

    public final void runFix() {
        // Disabling the button before the worker starts keeps a second tap from starting a
        // parallel copy.
        fixButton.setEnabled(false);
        footerText.setText("بيصلح…");
        new Thread(new Runnable() {
            @Override public void run() {
                String message;
                try {
                    message = PunchDbRepair.repairWithSnapshot(
                            activity,
                            PunchHistoryDb.getInstance(activity),
                            createCallbacks(),
                            new SnapshotKeyStore()
                    );
                } catch (Throwable error) {
                    // Any Throwable, including errors, becomes a message, so the UI callback below
                    // still runs and the button is refreshed.
                    message = "الإصلاح ما اتمش: " + error;
                }
                final String resultMessage = message;
                // State is reloaded after the attempt, so the button comes back only if the tables
                // still need the copy. For example, a failed run that leaves encryptedRows at 0
                // re-enables it.
                final PunchState state = PunchState.load(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The footer keeps the repair result and adds the fresh status line under
                        // it.
                        footerText.setText(resultMessage + "\n" + state.describe());
                        mutedText.setText(state.describe());
                        fixButton.setEnabled(state.canFix);
                    }
                });
            }
        }).start();
    }

    /**
     * Snapshot of the punch tables read in one pass. Fields that were not reached keep their
     * default zero or false.
     */
    public static final class PunchState {
        public int schemaVersion;
        public int originalRows;
        public int encryptedRows;
        public int pendingUpload;
        public boolean hasCloudColumn;
        public boolean keyReady;
        public boolean needsFix;
        public boolean canFix;
        public boolean rowsMatch;

        public static PunchState load(Context context) {
            PunchState state = new PunchState();
            Cursor version = null;
            try {
                SQLiteDatabase database = PunchHistoryDb.getInstance(context).getReadableDatabase();
                version = database.rawQuery("PRAGMA user_version", null);
                state.schemaVersion = version.moveToFirst() ? version.getInt(0) : -1;
                // The cursor is closed and set to null here so the finally block does not close it
                // a second time.
                version.close();
                version = null;
                state.originalRows = countRows(database, "punches", null);
                state.encryptedRows = countRows(database, "punches_enc", null);
                state.hasCloudColumn = hasColumn(database, "punches", "cloud_sent");
                // Counts encrypted rows whose cloud_sent is 0 or NULL. If punches_enc has no such
                // column, the query fails and countRows yields 0.
                state.pendingUpload = countRows(database, "punches_enc", "IFNULL(cloud_sent,0)=0");
                // A key counts as ready only if the cipher is available and a snapshot key is
                // stored.
                state.keyReady = SecureKeys.isAvailable() && SnapshotKeyStore.hasKey();
                // Only a version 4 schema with rows in the source, an empty copy
                // and no cloud column needs the copy.
                state.needsFix = state.schemaVersion == 4
                        && state.originalRows > 0 && state.encryptedRows == 0 && !state.hasCloudColumn;
                state.canFix = state.needsFix && state.keyReady;
                // rowsMatch needs a non-empty copy, so 0 and 0 is not a match. With 120 source
                // rows, 120 encrypted rows match and 119 do not.
                state.rowsMatch = state.encryptedRows > 0 && state.encryptedRows == state.originalRows;
            } catch (Throwable ignored) {
                // On any failure, needsFix and canFix are forced false so the button stays off.
                // Counts read before the failure are kept.
                state.needsFix = false;
                state.canFix = false;
            } finally {
                if (version != null) version.close();
            }
            return state;
        }

        /**
         * Always shows both counts. Match and pending details appear only when the copy has rows,
         * and a key warning appears when a fix is needed but no key is ready. For example, 50
         * source rows, 0 encrypted, needsFix true and keyReady false give the counts plus the key
         * warning.
         */
        public String describe() {
            StringBuilder builder = new StringBuilder();
            builder.append("الأصل: ").append(originalRows).append(" سجل");
            builder.append(" · النسخة المشفّرة: ").append(encryptedRows);
            if (encryptedRows > 0) {
                builder.append(rowsMatch ? " · مطابق" : " · مش مطابق");
                builder.append(" · معلّق للرفع: ").append(pendingUpload);
            }
            if (!needsFix && encryptedRows == 0) {
                builder.append(" · مش محتاج إصلاح");
            }
            if (needsFix && !keyReady) builder.append(" · المفتاح مش متاح: الإصلاح متوقف");
            return builder.toString();
        }

        /**
         * Returns 0 both for an empty table and for any query failure, such as a missing table or
         * column, so callers cannot tell those cases apart.
         */
        public static int countRows(SQLiteDatabase database, String table, String where) {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery("SELECT COUNT(*) FROM " + table
                        + (where == null ? "" : " WHERE " + where), null);
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } catch (Throwable ignored) {
                return 0;
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        public static boolean hasColumn(SQLiteDatabase database, String table, String column) {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null);
                while (cursor.moveToNext()) {
                    if (column.equals(cursor.getString(1))) return true;
                }
                return false;
            } catch (Throwable ignored) {
                return false;
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    /* Codec backed by SecureKeys; availability is checked on each call. */
    public static MigrationRules.Codec createCallbacks() {
        return new MigrationRules.Codec() {
            @Override public boolean isAvailable() { return SecureKeys.isAvailable(); }
            @Override public String encrypt(String plain) { return SecureKeys.encrypt(plain); }
            @Override public String decrypt(String sealed) { return SecureKeys.decrypt(sealed); }
        };
    }
}
