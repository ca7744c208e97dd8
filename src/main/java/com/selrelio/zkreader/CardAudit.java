/*
 * Runs checks over lists of device user records. cardAlerts gives per-user alerts and
 * duplicateAlerts finds shared card numbers or user codes. excludeCards and newCards compare lists
 * by cardKey through indexByKey. Each Alert carries a type string that describe maps to Arabic
 * text. Null lists give empty results and null entries are skipped.
 */
package com.selrelio.zkreader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Checks on device users: missing fingers or cards, stopped users, duplicates and list differences. */
public abstract class CardAudit {

  public static class CardRecord {
    public String id = "";
    public String name = "";
    public String cardNumber = "";
    public int privilege = 0;
    public int group = 1;
    public int fingerCount = 0;
    public boolean stopped = false;
    public boolean active = true;

    /**
     * Falls back to id only when name is null or empty, so a name of only spaces is returned as it
     * is.
     */
    public String displayName() {
      return name == null || name.length() == 0 ? id : name;
    }
  }

  public static class Alert {
    public String type = "";
    public String userId = "";
    public String name = "";
    public String detail = "";

    /**
     * Unknown types return detail alone; the two duplicate types append detail to their text.
     */
    public String describe() {
      if ("no-finger".equals(type)) return "بلا بصمة";
      if ("one-finger".equals(type)) return "بصمة واحدة بس (خطر لو الصباع اتجرح)";
      if ("no-card".equals(type)) return "بلا كارت";
      if ("stopped".equals(type)) return "موقوف";
      if ("card-dup".equals(type)) return "نفس رقم الكارت على أكتر من موظف: " + detail;
      if ("id-dup".equals(type)) return "نفس كود الموظف متكرر: " + detail;
      return detail;
    }
  }

  /**
   * A null record leaves the user code and name empty, and a null value becomes "".
   */
  public static Alert newAlert(String type, CardRecord record, String value) {
    Alert out = new Alert();
    out.type = type;
    out.userId = record == null ? "" : record.id;
    out.name = record == null ? "" : record.displayName();
    out.detail = value == null ? "" : value;
    return out;
  }

  /**
   * One record can give up to three alerts: one finger alert (none at all, or exactly one),
   * no-card when the number is null, empty or "0", and stopped. Two or more fingers give no finger
   * alert.
   */
  public static List cardAlerts(List cards) {
    List out = new ArrayList();
    if (cards == null) return out;
    for (int i = 0; i < cards.size(); i++) {
      CardRecord card = (CardRecord) cards.get(i);
      if (card == null) continue;
      if (card.fingerCount <= 0) {
        out.add(newAlert("no-finger", card, ""));
      } else if (card.fingerCount == 1) {
        out.add(newAlert("one-finger", card, ""));
      }
      if (card.cardNumber == null || card.cardNumber.length() == 0 || "0".equals(card.cardNumber)) {
        out.add(newAlert("no-card", card, ""));
      }
      if (card.stopped) {
        out.add(newAlert("stopped", card, ""));
      }
    }
    return out;
  }

  /**
   * Buckets records by trimmed card number, skipping empty and "0", and by trimmed id. It then
   * emits one alert for each value held by two or more records, tagged with the first record's
   * code and naming all of them. Ids A and B that both have card 55 give one card-dup alert with
   * detail "55 · A's name / B's name". Every card-dup alert comes before every id-dup alert, and
   * order within each kind follows HashMap iteration.
   */
  public static List duplicateAlerts(List cards) {
    List out = new ArrayList();
    if (cards == null) return out;
    Map byCard = new HashMap();
    Map byIdentifier = new HashMap();
    for (int i = 0; i < cards.size(); i++) {
      CardRecord card = (CardRecord) cards.get(i);
      if (card == null) continue;

      // The number is trimmed here, while cardAlerts compares it untrimmed.
      String cardNumber = card.cardNumber == null ? "" : card.cardNumber.trim();
      if (cardNumber.length() > 0 && !"0".equals(cardNumber)) {
        List same = (List) byCard.get(cardNumber);
        if (same == null) {
          same = new ArrayList();
          byCard.put(cardNumber, same);
        }
        same.add(card);
      }

      String identifier = card.id == null ? "" : card.id.trim();
      if (identifier.length() > 0) {
        List same = (List) byIdentifier.get(identifier);
        if (same == null) {
          same = new ArrayList();
          byIdentifier.put(identifier, same);
        }
        same.add(card);
      }
    }
    Iterator it = byCard.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      List same = (List) entry.getValue();
      if (same.size() <= 1) continue;
      CardRecord card = (CardRecord) same.get(0);
      out.add(newAlert("card-dup", card, (String) entry.getKey() + " · " + joinNames(same)));
    }
    it = byIdentifier.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      List same = (List) entry.getValue();
      if (same.size() <= 1) continue;
      CardRecord card = (CardRecord) same.get(0);
      out.add(newAlert("id-dup", card, (String) entry.getKey() + " · " + joinNames(same)));
    }
    return out;
  }

  /**
   * Joins displayName values with " / " in list order.
   */
  public static String joinNames(List cards) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < cards.size(); i++) {
      if (b.length() > 0) b.append(" / ");
      CardRecord card = (CardRecord) cards.get(i);
      b.append(card.displayName());
    }
    return b.toString();
  }

  /**
   * Keeps the cards whose cardKey does not appear in exclude, in their original order; a null
   * exclude list removes nothing.
   */
  public static List excludeCards(List cards, List exclude) {
    Map excluded = indexByKey(exclude);
    List out = new ArrayList();
    if (cards == null) return out;
    for (int i = 0; i < cards.size(); i++) {
      CardRecord card = (CardRecord) cards.get(i);
      if (card == null) continue;
      if (!excluded.containsKey(cardKey(card))) out.add(card);
    }
    return out;
  }

  /**
   * Returns the scanned records whose key is absent from existing, in scan order; a null existing
   * list lets every scanned record through.
   */
  public static List newCards(List existing, List scanned) {
    Map existingByKey = indexByKey(existing);
    List out = new ArrayList();
    if (scanned == null) return out;
    for (int i = 0; i < scanned.size(); i++) {
      CardRecord card = (CardRecord) scanned.get(i);
      if (card == null) continue;
      if (!existingByKey.containsKey(cardKey(card))) out.add(card);
    }
    return out;
  }

  /**
   * A later record with the same key overwrites an earlier one; the callers here only test whether
   * a key is present.
   */
  public static Map indexByKey(List cards) {
    Map out = new HashMap();
    if (cards == null) return out;
    for (int i = 0; i < cards.size(); i++) {
      CardRecord card = (CardRecord) cards.get(i);
      if (card != null) out.put(cardKey(card), card);
    }
    return out;
  }

  /**
   * The key is the trimmed id, or the trimmed name when the id is blank; all records with neither
   * share one key and so match each other.
   */
  public static String cardKey(CardRecord card) {
    String k = card.id == null ? "" : card.id.trim();
    if (k.length() > 0) return k;
    return card.name == null ? "" : card.name.trim();
  }

  /**
   * Returns the stopped records in list order.
   */
  public static List stoppedCards(List cards) {
    List out = new ArrayList();
    if (cards == null) return out;
    for (int i = 0; i < cards.size(); i++) {
      CardRecord card = (CardRecord) cards.get(i);
      if (card != null && card.stopped) out.add(card);
    }
    return out;
  }
}
