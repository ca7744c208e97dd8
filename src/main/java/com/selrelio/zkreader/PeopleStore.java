/*
 * Keeps a per-device table of people in the "zkreader" shared preferences, one
 * id|name|department|note|extraNote|badge line per person. Every change loads the whole table into
 * a map, edits it and writes it all back through savePeople. importNames sets name and department
 * from device user records, while updatePerson sets note, extraNote and badge, so each leaves the
 * other's fields as stored. resolveName and listNameRows read the same table for display.
 */
package com.selrelio.zkreader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-device list of people, kept in the app's preferences as one
 * pipe-separated line per person.
 */
public abstract class PeopleStore {

    public static class Person {
        public String id = "";
        public String name = "";
        public String department = "";
        public String note = "";
        public String extraNote = "";
        public String badge = "";

        /**
         * cleanField turns '|' into '/' and newlines into spaces, so each person stays on one line
         * with exactly six fields when loadPeople splits it.
         */
        public String toLine() {
            return cleanField(id) + "|" + cleanField(name) + "|" + cleanField(department)
                    + "|" + cleanField(note) + "|" + cleanField(extraNote) + "|" + cleanField(badge);
        }

        /**
         * Joins note and extraNote with " · ", dropping either when empty; both empty gives "".
         */
        public String displayLabel() {
            StringBuilder sb = new StringBuilder();
            if (note.length() > 0) sb.append(note);
            if (extraNote.length() > 0) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append(extraNote);
            }
            return sb.toString();
        }
    }

    public static String cleanField(String s) {
        return sanitize(s);
    }

    public static String sanitize(String s) {
        if (s == null) return "";
        return s.replace('|', '/').replace('\n', ' ').trim();
    }

    /**
     * Built from DeviceStorage.cacheKey, so each device's list sits under its own key in the same
     * preferences file.
     */
    public static String peopleKey(Context context) {
        return "people:" + DeviceStorage.cacheKey(context);
    }

    public static Map loadPeople(Context context) {
        Map people = new LinkedHashMap();
        SharedPreferences prefs = context.getSharedPreferences("zkreader", Context.MODE_PRIVATE);
        String raw = prefs.getString(peopleKey(context), "");
        // An empty stored value splits into one blank line, which is skipped, giving an empty map.
        for (String line : raw.split("\n")) {
            if (line.trim().length() == 0) continue;
            // id|name|department|note|extraNote|badge
            String[] parts = line.split("\\|", -1);
            // Limit -1 keeps trailing empty fields; lines with fewer than two fields are dropped,
            // and missing later fields default to empty.
            if (parts.length < 2) continue;
            Person person = new Person();
            person.id = parts[0];
            person.name = parts[1];
            person.department = parts.length > 2 ? parts[2] : "";
            person.note = parts.length > 3 ? parts[3] : "";
            person.extraNote = parts.length > 4 ? parts[4] : "";
            person.badge = parts.length > 5 ? parts[5] : "";
            // Rows with an empty id are dropped; a repeated id replaces the earlier person but
            // keeps its first position in the LinkedHashMap.
            if (person.id.length() > 0) people.put(person.id, person);
        }
        return people;
    }

    public static void savePeople(Context context, Map people) {
        StringBuilder sb = new StringBuilder();
        for (Object o : people.values()) {
            Person person = (Person) o;
            // No trailing newline is written, and an empty map stores "". apply() updates the
            // preferences in memory at once and writes to disk in the background.
            if (sb.length() > 0) sb.append('\n');
            sb.append(person.toLine());
        }
        SharedPreferences prefs = context.getSharedPreferences("zkreader", Context.MODE_PRIVATE);
        prefs.edit().putString(peopleKey(context), sb.toString()).apply();
    }

    /**
     * For an unknown id, a new Person holding only the id is returned, and nothing is saved.
     */
    public static Person getPerson(Context context, String id) {
        Person person = (Person) loadPeople(context).get(id);
        if (person == null) {
            person = new Person();
            person.id = id;
        }
        return person;
    }

    public static void updatePerson(Context context, String id, String note, String extraNote, String badge) {
        Map people = loadPeople(context);
        Person person = (Person) people.get(id);
        if (person == null) {
            person = new Person();
            person.id = id;
        }
        // Only these three fields change; an existing person's name and department are kept, and
        // null inputs become empty.
        person.note = note == null ? "" : note.trim();
        person.extraNote = extraNote == null ? "" : extraNote.trim();
        person.badge = badge == null ? "" : badge.trim();
        people.put(id, person);
        savePeople(context, people);
    }

    /** Merges the names and labels read from the device's users into the stored people. */
    public static void importNames(Context context, List users) {
        if (users == null) return;
        Map people = loadPeople(context);
        for (Object o : users) {
            DeviceSession.UserRecord user = (DeviceSession.UserRecord) o;
            // Elements must be DeviceSession.UserRecord or null; records without a user id are skipped.
            if (user == null || user.userId == null || user.userId.length() == 0) continue;
            Person person = (Person) people.get(user.userId);
            if (person == null) {
                person = new Person();
                person.id = user.userId;
            }
            // Each import overwrites the stored name and department, while note, extraNote and
            // badge survive.
            person.name = user.name == null ? "" : user.name.trim();
            person.department = user.privilegeLabel();
            people.put(user.userId, person);
        }
        savePeople(context, people);
    }

    public static List listNameRows(Context context) {
        List rows = new ArrayList();
        for (Object o : loadPeople(context).values()) {
            Person person = (Person) o;
            rows.add(new String[]{person.id, person.name});
        }
        return rows;
    }

    /**
     * Picks the stored name if non-empty, else the device name if non-empty, else the user id, and
     * "" when that id is null.
     */
    public static String resolveName(Context context, String userId, String deviceName) {
        Person person = (Person) loadPeople(context).get(userId);
        if (person != null && person.name != null && person.name.length() > 0) {
            return person.name;
        }
        if (deviceName != null && deviceName.length() > 0) return deviceName;
        return userId == null ? "" : userId;
    }
}
