/*
 * Plans how a batch of punches read from a terminal joins the stored ones. A punch is known by its
 * key, built from user, date, time and punch kind. An incoming punch whose key is not stored is
 * added (once, even if the batch repeats it); one that is stored is updated when its uid, status,
 * source or a non-empty name differ, keeping the stored first-seen time and name, and otherwise
 * counted as unchanged.
 */
package com.selrelio.zkreader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class RecordMerger {
    public static class SyncRecord {
        public String key;
        public String userId;
        public int uid;
        public String name;
        public String date;
        public String time;
        public int punch;
        public int status;
        public String source;
        public long firstSeen;
        public long lastSeen;
        public String device;
    }

    public static class MergeResult {
        public final List<SyncRecord> added = new ArrayList<SyncRecord>();
        public final List<SyncRecord> updated = new ArrayList<SyncRecord>();
        public int unchanged;
    }

    public static String makeKey(String userId, String date, String time, int punch) {
        return userId + "|" + date + "|" + time + "|" + punch;
    }

    public static MergeResult merge(List<SyncRecord> existing, List<SyncRecord> incoming) {
        MergeResult result = new MergeResult();
        Map<String, SyncRecord> stored = new HashMap<String, SyncRecord>();
        for (SyncRecord r : existing) stored.put(r.key, r);
        Set<String> seen = new HashSet<String>();
        for (SyncRecord r : incoming) {
            if (!seen.add(r.key)) continue;
            SyncRecord old = stored.get(r.key);
            if (old == null) {
                result.added.add(r);
                continue;
            }
            boolean nameChanged = r.name != null && r.name.length() > 0 && !r.name.equals(old.name);
            if (nameChanged || r.uid != old.uid || r.status != old.status
                    || !String.valueOf(r.source).equals(String.valueOf(old.source))) {
                if (!nameChanged) r.name = old.name;
                r.firstSeen = old.firstSeen;
                result.updated.add(r);
            } else {
                result.unchanged++;
            }
        }
        return result;
    }
}
