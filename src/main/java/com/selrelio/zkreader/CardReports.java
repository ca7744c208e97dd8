/*
 * Groups template records by uid, keeping the order in which each uid first appears, then fills
 * every group with one description per record and a one-line summary. The summary uses the first
 * non-blank name, the first non-empty user code and the distinct finger numbers in ascending
 * order. The other methods build the Arabic status texts: one line per record, one line for the
 * whole vault, and short dd/MM HH:mm timestamps. All methods are static, and the only state is the
 * CardGroup objects that groupCards builds and returns.
 */
package com.selrelio.zkreader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Groups stored fingerprint templates by user and builds the status texts shown for them. */
public abstract class CardReports {
  /**
   * A null list gives an empty result, and null records are skipped. A group is appended to the
   * result at the moment its uid first gets a map entry, so the output follows first-appearance
   * order.
   */
  public static List groupCards(List cards) {
    List groups = new ArrayList();
    if (cards == null) {
      return groups;
    }
    // The LinkedHashMap serves only for lookup by uid; the separate groups list carries the order.
    Map byUser = new LinkedHashMap();
    for (TemplateDatabase.TemplateRecord record : (List<TemplateDatabase.TemplateRecord>) cards) {
      if (record == null) {
        continue;
      }
      Integer uid = Integer.valueOf(record.uid);
      CardGroup group = (CardGroup) byUser.get(uid);
      if (group == null) {
        group = new CardGroup();
        group.uid = record.uid;
        byUser.put(uid, group);
        groups.add(group);
      }
      group.records.add(record);
    }
    // This second pass starts only after every record is grouped, so each summary sees all records
    // for its uid.
    for (int i = 0; i < groups.size(); i++) {
      CardGroup group = (CardGroup) groups.get(i);
      // Collects distinct finger numbers; records for fingers 6, 1 and 6 give [1, 6] after the
      // sort.
      List fingers = new ArrayList();
      for (TemplateDatabase.TemplateRecord record
          : (List<TemplateDatabase.TemplateRecord>) group.records) {
        Integer finger = Integer.valueOf(record.finger);
        if (!fingers.contains(finger)) {
          fingers.add(finger);
        }
      }
      Collections.sort(fingers);
      for (TemplateDatabase.TemplateRecord record
          : (List<TemplateDatabase.TemplateRecord>) group.records) {
        group.descriptions.add(describeCard(record));
      }
      // cardCount is the record count rather than the distinct finger count, which lets the
      // summary flag repeated fingers.
      group.summary = buildGroupSummary(firstName(group), firstCode(group), group.records.size(),
          fingers);
    }
    return groups;
  }

  /**
   * A null or blank name falls back to the code-only form, and a null or empty code prints "?".
   * Fingers are joined with a connector word, and a repeat note is added when there are fewer
   * distinct fingers than cards, e.g. fingers [1, 6] with cardCount 3.
   */
  public static String buildGroupSummary(String name, String code, int cardCount,
      List fingers) {
    StringBuilder b = new StringBuilder();
    String cleanName = name == null ? "" : name.trim();
    if (cleanName.length() == 0) {
      b.append("كود ");
    } else {
      b.append(cleanName).append(" · كود ");
    }
    b.append(code == null || code.length() == 0 ? "?" : code);
    b.append(" · بصمات: ").append(cardCount);
    if (fingers != null && !fingers.isEmpty()) {
      b.append(" · إصبع ");
      for (int i = 0; i < fingers.size(); i++) {
        if (i > 0) {
          b.append(" وإصبع ");
        }
        b.append(fingers.get(i));
      }
      if (fingers.size() < cardCount) {
        b.append(" · فيهم متكرر");
      }
    }
    return b.toString();
  }

  /**
   * A null record gives a fixed text. Otherwise the finger and byte size always appear, followed
   * by optional parts: the off-device flag, the invalid flag, the first 8 hash characters when the
   * hash has at least 8, and the saved time when savedAt is positive.
   */
  public static String describeCard(TemplateDatabase.TemplateRecord record) {
    if (record == null) {
      return "قالب مش مقروء";
    }
    StringBuilder b = new StringBuilder();
    b.append("إصبع ").append(record.finger).append(" · ").append(record.size).append(" بايت");
    if (!record.onDevice) {
      b.append(" · مش على المكنة");
    }
    if (!record.valid) {
      b.append(" · غير صالح");
    }
    if (record.hash != null && record.hash.length() >= 8) {
      b.append(" · بصمة ").append(record.hash.substring(0, 8));
    }
    if (record.capturedAt > 0) {
      b.append(" · محفوظ ").append(formatTime(record.capturedAt));
    }
    return b.toString();
  }

  /**
   * With zero or negative records, a fixed prompt is returned whatever the other arguments are.
   * missing = records - selected and appears only when positive, so 10 records with 7 selected
   * show 3. Duplicates and the load time appear only when positive.
   */
  public static String describeVault(int records, int users, int selected, int duplicates,
      long loadedAt) {
    if (records <= 0) {
      return "مفيش قوالب محفوظة على الموبايل لسه — دوس «تحميل البصمات».";
    }
    StringBuilder b = new StringBuilder();
    b.append("محفوظ عندك: ").append(records).append(" قالب");
    b.append(" · ").append(users).append(" مستخدم");
    b.append(" · على المكنة: ").append(selected);
    int missing = records - selected;
    if (missing > 0) {
      b.append(" · ").append(missing).append(" مش على المكنة");
    }
    if (duplicates > 0) {
      b.append(" · تحذير: ").append(duplicates).append(" قالب متكرر");
    }
    if (loadedAt > 0) {
      b.append(" · آخر تحميل ").append(formatTime(loadedAt));
    }
    return b.toString();
  }

  /**
   * A new formatter is made on every call, so no SimpleDateFormat instance is shared between
   * callers. Locale.US keeps the digits ASCII, and the default time zone applies.
   */
  public static String formatTime(long millis) {
    return new SimpleDateFormat("dd/MM HH:mm", Locale.US).format(new Date(millis));
  }

  /**
   * Returns the first trimmed non-blank name in record order, or "" when there is none.
   */
  public static String firstName(CardGroup group) {
    for (TemplateDatabase.TemplateRecord record
        : (List<TemplateDatabase.TemplateRecord>) group.records) {
      if (record.userName != null && record.userName.trim().length() > 0) {
        return record.userName.trim();
      }
    }
    return "";
  }

  /**
   * Uses the first non-empty userId in record order and otherwise the uid as text, so the summary
   * never gets a null code.
   */
  public static String firstCode(CardGroup group) {
    for (TemplateDatabase.TemplateRecord record
        : (List<TemplateDatabase.TemplateRecord>) group.records) {
      if (record.userId != null && record.userId.length() > 0) {
        return record.userId;
      }
    }
    return String.valueOf(group.uid);
  }

  /**
   * After groupCards runs, descriptions is parallel to records: the entry at index i describes the
   * record at index i.
   */
  public static class CardGroup {
    public int uid;
    public String summary = "";
    public final List records = new ArrayList();
    public final List descriptions = new ArrayList();
  }
}
