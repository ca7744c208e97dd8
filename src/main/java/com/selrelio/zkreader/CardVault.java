/*
 * Keeps one line per user code in a pipe-separated file, one file per device, under the app's
 * files directory. readVault parses the file leniently and skips comments, blank lines and bad
 * lines. writeVault rewrites the whole file, with the given record replacing any line that has the
 * same user code. The file-touching methods are static synchronized and so share the class lock,
 * which keeps writeVault's read-then-rewrite from interleaving with other vault calls in the
 * process. describeStatus turns a device card number plus a stored record into a status text.
 */
package com.selrelio.zkreader;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Phone-side vault of users' card numbers, stored as a pipe-separated file. */
public abstract class CardVault {
  /**
   * The name includes the device cache key, so each device gets its own vault file.
   */
  public static File cardsFile(Context ctx) {
    return new File(ctx.getFilesDir(), "cards_" + DeviceStorage.cacheKey(ctx) + ".csv");
  }

  /**
   * Returns an empty list when the file is missing or cannot be read. The "when|uid|..." header
   * line fails the Long parse of its first field and is dropped by the per-line catch, so only
   * data lines survive.
   */
  public static synchronized List readVault(Context ctx) {
    List out = new ArrayList();
    File file = cardsFile(ctx);
    if (!file.exists()) {
      return out;
    }
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.length() == 0 || line.charAt(0) == '#') {
          continue;
        }
        try {
          // Limit -1 keeps trailing empty fields, so a line ending in "|" still yields five parts.
          String[] p = line.split("\\|", -1);
          if (p.length < 5) {
            System.out.println("skipped short line in " + cardsFile(ctx) + ": " + line);
            continue;
          }
          VaultRecord r = new VaultRecord();
          r.timestamp = Long.parseLong(p[0]);
          r.uid = Integer.parseInt(p[1]);
          r.userId = p[2];
          // A malformed card number becomes 0 and the line is kept, whereas a bad timestamp or uid
          // drops the line.
          r.card = parseSafeLong(p[3]);
          // Only the exact text "1" marks a record as held.
          r.held = "1".equals(p[4]);
          out.add(r);
        } catch (Exception oneErr) {
          System.out.println("skipped line in " + cardsFile(ctx) + ": "
              + oneErr.getClass().getSimpleName() + ": " + oneErr.getMessage());
        }
      }
    } catch (Exception e) {
      System.out.println("could not read card vault file " + cardsFile(ctx) + ": "
          + e.getClass().getSimpleName() + ": " + e.getMessage());
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception ignored) {}
      }
    }
    return out;
  }

  /**
   * Reads the file again on each call and returns the first record whose code equals userId
   * exactly (case-sensitive), or null.
   */
  public static synchronized VaultRecord findRecord(Context ctx, String userId) {
    List records = readVault(ctx);
    for (int i = 0; i < records.size(); i++) {
      VaultRecord r = (VaultRecord) records.get(i);
      if (r.userId.equals(userId)) {
        return r;
      }
    }
    return null;
  }

  /**
   * Output is the two header lines, then every stored record with a different user code, then the
   * new record last. Saving an existing code therefore moves it to the end. An IOException from
   * the write propagates after the stream is closed.
   */
  public static synchronized void writeVault(Context ctx, VaultRecord record)
      throws IOException {
    StringBuilder out = new StringBuilder();
    out.append("# EXAMPLE ACCESS card vault - app side only\n");
    out.append("when|uid|user_id|card|held\n");
    List records = readVault(ctx);
    for (int i = 0; i < records.size(); i++) {
      VaultRecord r = (VaultRecord) records.get(i);
      if (!r.userId.equals(record.userId)) {
        out.append(formatLine(r));
      }
    }
    out.append(formatLine(record));
    // The stream opens in truncating mode only after readVault has returned; opening it earlier
    // would empty the records being copied.
    FileOutputStream stream = new FileOutputStream(cardsFile(ctx), false);
    try {
      stream.write(out.toString().getBytes("UTF-8"));
      stream.flush();
    } finally {
      stream.close();
    }
  }

  /**
   * Field order matches what readVault parses: timestamp, uid, sanitized user code, card, and held
   * as 1 or 0, ending with a newline.
   */
  public static String formatLine(VaultRecord r) {
    StringBuilder line = new StringBuilder();
    line.append(r.timestamp).append("|").append(r.uid).append("|").append(sanitize(r.userId)).append("|");
    line.append(r.card).append("|").append(r.held ? "1" : "0").append("\n");
    return line.toString();
  }

  public static long parseSafeLong(String value) {
    try {
      return Long.parseLong(value.trim());
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Turns pipes into slashes and newlines into spaces so a code cannot add fields or lines; null
   * becomes "".
   */
  public static String sanitize(String cell) {
    if (cell == null) return "";
    return cell.replace('|', '/').replace('\n', ' ').trim();
  }

  /**
   * Checks run in priority order: a held record, then a nonzero device card, then a nonzero stored
   * card, then none. For example, card 0 with a stored, unheld 1234 gives the off-device text
   * showing 1234.
   */
  public static String describeStatus(long card, VaultRecord record) {
    if (record != null && record.held) {
      return "الكارت: موقوف · الرقم " + record.card + " محفوظ في التطبيق";
    }
    if (card != 0) {
      return "الكارت: شغال · " + card;
    }
    if (record != null && record.card != 0) {
      return "الكارت: مش على المكنة · آخر رقم محفوظ " + record.card;
    }
    return "الكارت: مفيش كارت على المكنة ولا محفوظ";
  }

  public static class VaultRecord {
    public long timestamp;
    public int uid;
    public String userId = "";
    public long card;
    public boolean held;
  }
}
