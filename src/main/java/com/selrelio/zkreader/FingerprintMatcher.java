/*
 * Compares saved fingerprint templates without showing them: identical data held by two people,
 * templates of two people that agree on most bytes, people with one template only, and the gaps
 * between a user list and the saved templates. A template counts only when it is valid and has
 * data.
 */
package com.selrelio.zkreader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FingerprintMatcher {
    /** Two templates: uid (group) and finger (index) on each side, data length and percent alike. */
    public static class Pair {
        public int leftGroup, leftIndex, rightGroup, rightIndex, length, score;
    }

    public static boolean isUsable(FingerprintTemplates.Template t) {
        return t != null && t.valid && t.data != null && t.data.length > 0;
    }

    /** Percent of byte positions that agree, over the longer template. */
    private static int similarity(byte[] a, byte[] b) {
        int same = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) if (a[i] == b[i]) same++;
        return same * 100 / Math.max(a.length, b.length);
    }

    private static List<Pair> pairs(List<FingerprintTemplates.Template> records, boolean exact, int minScore) {
        List<Pair> out = new ArrayList<Pair>();
        for (int i = 0; i < records.size(); i++) {
            FingerprintTemplates.Template a = records.get(i);
            if (!isUsable(a)) continue;
            for (int j = i + 1; j < records.size(); j++) {
                FingerprintTemplates.Template b = records.get(j);
                if (!isUsable(b) || a.userId == b.userId) continue;
                boolean same = Arrays.equals(a.data, b.data);
                int score = same ? 100 : similarity(a.data, b.data);
                if (exact ? !same : (same || score < minScore)) continue;
                Pair p = new Pair();
                p.leftGroup = a.userId;
                p.leftIndex = a.fingerId;
                p.rightGroup = b.userId;
                p.rightIndex = b.fingerId;
                p.length = b.data.length;
                p.score = score;
                out.add(p);
            }
        }
        return out;
    }

    public static List<Pair> findDuplicates(List<FingerprintTemplates.Template> records) {
        return pairs(records, true, 100);
    }

    /** Pairs of two people alike in at least minScore percent of bytes, identical ones left out. */
    public static List<Pair> findSimilarPairs(List<FingerprintTemplates.Template> records, int minScore) {
        return pairs(records, false, minScore);
    }

    private static Map<Integer, Integer> countByUser(List<FingerprintTemplates.Template> records) {
        Map<Integer, Integer> counts = new LinkedHashMap<Integer, Integer>();
        for (FingerprintTemplates.Template t : records) {
            if (isUsable(t)) counts.put(t.userId, counts.containsKey(t.userId) ? counts.get(t.userId) + 1 : 1);
        }
        return counts;
    }

    /** Listed uids with no usable saved template, in list order. */
    public static List<Integer> missingGroups(List<Integer> userIds, List<FingerprintTemplates.Template> records) {
        Map<Integer, Integer> counts = countByUser(records);
        Set<Integer> out = new LinkedHashSet<Integer>();
        for (Integer uid : userIds) if (!counts.containsKey(uid)) out.add(uid);
        return new ArrayList<Integer>(out);
    }

    /** Usable templates whose uid is not in the list. */
    public static List<FingerprintTemplates.Template> excludeGroups(List<FingerprintTemplates.Template> records, List<Integer> userIds) {
        List<FingerprintTemplates.Template> out = new ArrayList<FingerprintTemplates.Template>();
        for (FingerprintTemplates.Template t : records) if (isUsable(t) && !userIds.contains(t.userId)) out.add(t);
        return out;
    }

    public static List<Integer> singletonGroups(List<FingerprintTemplates.Template> records) {
        List<Integer> out = new ArrayList<Integer>();
        for (Map.Entry<Integer, Integer> e : countByUser(records).entrySet()) if (e.getValue() == 1) out.add(e.getKey());
        return out;
    }
}
