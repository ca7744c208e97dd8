/*
 * Writes export bytes either straight into a folder the user picked once, or through the system
 * create-document picker. saveFile stores the bytes, name and MIME type in static fields because
 * the picker result arrives later in onActivityResult. That method handles request code 7106 by
 * writing to the chosen file and 7107 by storing the picked folder tree URI under "save_folder".
 * If a folder save fails, the setting is cleared and the picker opens instead. Writes run on
 * background threads, and every user message goes through showToast on the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Toast;

import com.selrelio.zkreader.MainActivity;

import java.io.OutputStream;

/**
 * حفظ ملفات التصدير: في المجلد الثابت لو متضبط، وإلا بيسأل المستخدم
 * عن مكان الملف.
 */
public abstract class ExportFile {

    /**
     * البيانات واسم الملف ونوعه اللي مستنيين الحفظ.
     */
    public static byte[] pendingData;
    /**
     * These defaults apply only if launchCreateDocument runs before any saveFile call has set the
     * fields.
     */
    public static String fileName = "export.txt";
    public static String mimeType = "application/octet-stream";

    public static String getFileName() { return fileName; }

    public static String getMimeType() { return mimeType; }

    public static byte[] getPendingData() { return pendingData; }

    /**
     * Returns null on success or an error message, the same convention as createAndWrite.
     */
    public static String saveToNewDocument(final Context ctx, final Uri treeUri,
                                              final String fileName, final String mimeType,
                                              final byte[] data) {
        return createAndWrite(ctx, treeUri, fileName, mimeType, data);
    }

    /**
     * Can be called from the background save threads because showToast posts to the UI thread.
     */
    public static void notifyUser(final MainActivity act, final String msg) {
        showToast(act, msg);
    }

    public static void resetSaveFolder(Context ctx) {
        removeSaveFolder(ctx);
    }

    public static void startFileCreation(final MainActivity act) {
        launchCreateDocument(act);
    }

    public static String writeToUri(final ContentResolver cr, final Uri outUri, final byte[] bytes) {
        return writeStream(cr, outUri, bytes);
    }

    /**
     * Uses the same "zkreader" preferences file that CommKeyStore reads.
     */
    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("zkreader", Context.MODE_PRIVATE);
    }

    /** الـ tree URI لو المجلد الثابت متضبط، أو null لو لسه. */
    public static Uri getSaveFolder(Context ctx) {
        // An empty default means no folder has been chosen.
        String s = prefs(ctx).getString("save_folder", "");
        if (s == null || s.length() == 0) return null;
        // A value that can't be parsed is treated like no folder, so the caller falls back to the
        // picker.
        try { return Uri.parse(s); } catch (Throwable t) { return null; }
    }

    /** وصف مقروء للمجلد المتضبط، للشاشة. */
    public static String describeSaveFolder(Context ctx) {
        Uri u = getSaveFolder(ctx);
        if (u == null) return "مفيش مجلد ثابت — كل حفظ بيسألك فين";
        // Shows only the last decoded path segment of the tree URI, not the full URI.
        return "مجلد ثابت: " + u.getLastPathSegment();
    }

    public static void removeSaveFolder(Context ctx) {
        prefs(ctx).edit().remove("save_folder").apply();
    }

    public static void saveFile(MainActivity activity, final String fileName, final String mimeType, final byte[] bytes) {
        // Null or empty data stops here, and the previously pending fields are left unchanged.
        if (bytes == null || bytes.length == 0) {
            Toast.makeText(activity, "مفيش حاجة تتحفظ", Toast.LENGTH_SHORT).show();
            return;
        }
        // These statics are what the 7106 result handler writes later; a second saveFile before
        // that result replaces them.
        pendingData = bytes;
        ExportFile.fileName = fileName;
        ExportFile.mimeType = mimeType == null ? "application/octet-stream" : mimeType;

        final Uri folder = getSaveFolder(activity);
        if (folder != null) {
            // يحفظ جوا المجلد الثابت على خيط تاني، من غير ما يفتح أي دايالوج
            new Thread(new Runnable() {
                @Override public void run() {
                    // Runs off the UI thread because creating and writing the document performs
                    // provider I/O.
                    String err = saveToNewDocument(activity, folder, getFileName(), getMimeType(), getPendingData());
                    if (err == null) {
                        notifyUser(activity, "اتحفظ في المجلد الثابت: " + getFileName());
                    } else {
                        // The folder setting is cleared so later saves also ask, and the picker is
                        // started on the UI thread using the name and type stored above.
                        resetSaveFolder(activity);
                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                notifyUser(activity, "المجلد الثابت مش متاح، اختار مكان الملف: " + err);
                                startFileCreation(activity);
                            }
                        });
                    }
                }
            }).start();
            return;
        }
        // مفيش مجلد ثابت لسه: يسأل عن مكان الملف بالاسم المقترح
        launchCreateDocument(activity);
    }

    public static void launchCreateDocument(MainActivity activity) {
        // The picker is filtered by the stored MIME type and pre-filled with the stored file name;
        // its result comes back with code 7106.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        try {
            activity.startActivityForResult(intent, 7106);
        } catch (Throwable t) {
            showToast(activity, "مفيش تطبيق ملفات على الموبايل يحدد المكان: " + t);
        }
    }

    /** يفتح شاشة تحديد المجلد الثابت. */
    public static void launchOpenTree(MainActivity activity) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag lets onActivityResult keep access to the chosen folder after the
        // app restarts.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                 | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                 | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            activity.startActivityForResult(i, 7107);
        } catch (Throwable t) {
            showToast(activity, "مفيش تطبيق ملفات يحدد مجلد: " + t);
        }
    }

    /**
     * يستقبل نتائج نوعي الأنشطة بتاعت الملفات. false = مش بتاعتنا.
     */
    public static boolean onActivityResult(MainActivity activity, int requestCode, int resultCode, Intent data) {
        // The folder-picker result is reported as handled even when the user cancels.
        if (requestCode == 7107) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri tree = data.getData();
                try {
                    // Access must be persisted before the URI is stored; if that fails the setting
                    // is removed so saves use the picker.
                    activity.getContentResolver().takePersistableUriPermission(tree,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    prefs(activity).edit().putString("save_folder", tree.toString()).apply();
                    showToast(activity, "المجلد الثابت اتحفظ — التصدير الجاي هيروح له على طول");
                } catch (Throwable t) {
                    removeSaveFolder(activity);
                    showToast(activity, "مش قادر أحفظ صلاحية المجلد، فهسألك كل مرة: " + t);
                }
            }
            return true;
        }
        // Any request code other than 7106 or 7107 belongs to another feature and returns false.
        if (requestCode != 7106) return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            final Uri outUri = data.getData();
            // The pending data and name are captured now, before the background thread starts, so
            // the success message uses the same byte count that was written.
            final byte[] bytes = pendingData;
            final String name = fileName;
            new Thread(new Runnable() { @Override public void run() {
                String err = writeToUri(activity.getContentResolver(), outUri, bytes);
                notifyUser(activity, err == null
                    ? "اتحفظ: " + name + " · " + bytes.length + " بايت"
                    : "الحفظ فشل: " + err);
            }}).start();
        }
        return true;
    }

    /** يكتب البايتات في ContentResolver.openOutputStream. نص الخطأ أو null لو تمام. */
    public static String writeStream(ContentResolver cr, Uri outUri, byte[] bytes) {
        // "wt" بيفتح الملف للكتابة وبيفضّي محتواه القديم الأول.
        OutputStream os = null;
        try {
            os = cr.openOutputStream(outUri, "wt");
            // A null stream from the resolver is reported as an error instead of failing on write.
            if (os == null) return "التطبيق مش قادر يفتح الملف للكتابة";
            os.write(bytes);
            os.flush();
            return null;
        } catch (Throwable t) {
            // Uses the exception message, or the exception's own text when the message is null.
            return String.valueOf(t.getMessage() != null ? t.getMessage() : t);
        } finally {
            if (os != null) {
                // Close errors are ignored, so they can't replace the result already returned.
                try { os.close(); } catch (Throwable ignored) { /* أفضل مجهود */ }
            }
        }
    }

    /** يعمل مستند داخل المجلد الثابت ويكتب فيه. نص الخطأ أو null لو تمام. */
    public static String createAndWrite(Context ctx, Uri treeUri, String fileName, String mimeType, byte[] bytes) {
        try {
            // createDocument محتاج URI المستند الأب، مش الـ tree URI نفسه
            Uri parent = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri));
            // The provider may return null, which is reported with its own message rather than as
            // an exception.
            Uri doc = DocumentsContract.createDocument(ctx.getContentResolver(), parent, mimeType, fileName);
            if (doc == null) return "المجلد ما قبلش إنشاء ملف جديد";
            return writeStream(ctx.getContentResolver(), doc, bytes);
        } catch (Throwable t) {
            return String.valueOf(t.getMessage() != null ? t.getMessage() : t);
        }
    }

    /** يعرض Toast طويل على خيط الـ UI. */
    public static void showToast(final MainActivity act, final String msg) {
        // Toast must be shown on the UI thread, so this method works from any thread.
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
