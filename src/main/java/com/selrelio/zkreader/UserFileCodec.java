/*
 * Moves saved user rows to and from text and compares two lists of them. toCsv and toJson write
 * lists of UserDatabase.UserRow. importText sends text that starts with '{' to importJson and
 * everything else to importCsv. compareUsers matches a saved list against an imported one by code
 * and returns readable notes. codeOf is the identity rule shared by export and comparison: it
 * falls back to the uid when userId is empty, and both importers fill an empty userId the same
 * way. csvEscape and splitCsvLine share one quoting convention, so a name with commas or quotes
 * reads back as one cell.
 */
package com.selrelio.zkreader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.JsonParser;

/**
 * Exports saved users as CSV or JSON (code, name, uid, card, privilege,
 * on-device flag and, in CSV, first/last seen), imports them back, and
 * compares a saved list with an imported one.
 */
public abstract class UserFileCodec
{
    public static class ImportResult
    {
        public String format = "";          // "csv" | "json"
        /**
         * users holds UserDatabase.UserRow. Unlike RowParser, errors holds plain message strings.
         */
        public List users = new ArrayList();
        public List errors = new ArrayList();
        /**
         * Gives the user count, then a format label, and adds the skipped-line count only when
         * there were errors.
         */
        public String summary() {
            return users.size() + " شخص · " + (
                "csv".equals(format) ? "CSV" :
                "json".equals(format) ? "JSON" : "غير معروف")
                + (errors.isEmpty() ? "" : " · " + errors.size() + " سطر متخطى");
        }
    }

    // ---------- Export ----------

    public static String toCsv(List users)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("الكود,الاسم,uid,الكارت,الصلاحية,على المكنة,أول ظهور,آخر ظهور");
        sb.append('\n');
        if (users != null)
        {
            for (Iterator it = users.iterator(); it.hasNext();)
            {
                UserDatabase.UserRow u = (UserDatabase.UserRow)it.next();
                if (u == null) continue;
                sb.append(csvEscape(codeOf(u))).append(',');
                sb.append(csvEscape(u.name)).append(',');
                // Only code and name go through csvEscape; the numeric columns are written
                // unquoted.
                sb.append(u.uid).append(',');
                sb.append(u.card).append(',');
                sb.append(u.privilege).append(',');
                sb.append(u.onDevice ? 1 : 0).append(',');
                // The first/last seen columns exist only in CSV; JSON export leaves them out, so a
                // JSON import leaves them at the row's defaults.
                sb.append(u.firstSeen).append(',');
                sb.append(u.lastSeen).append('\n');
            }
        }
        return sb.toString();
    }

    public static String toJson(List users)
    {
        StringBuilder sb = new StringBuilder();
        // Wraps the rows in an object with kind and version; importJson reads only the "rows"
        // array.
        sb.append("{\"kind\":\"").append("zkreader-users").append("\",\"version\":1,\"rows\":[");
        boolean first = true;
        if (users != null)
        {
            for (Iterator it = users.iterator(); it.hasNext();)
            {
                UserDatabase.UserRow u = (UserDatabase.UserRow)it.next();
                if (u == null) continue;
                // The flag puts a comma between objects only, even when null entries are skipped.
                if (!first) sb.append(',');
                first = false;
                sb.append("{\"userId\":\"").append(jsonEscape(codeOf(u))).append('"');
                sb.append(",\"name\":\"").append(jsonEscape(u.name)).append('"');
                sb.append(",\"uid\":").append(u.uid);
                // Numeric values are written bare, without quotes.
                sb.append(",\"card\":").append(u.card);
                sb.append(",\"privilege\":").append(u.privilege);
                sb.append(",\"onDevice\":").append(u.onDevice ? "true" : "false");
                sb.append('}');
            }
        }
        sb.append("]}");
        return sb.toString();
    }

    // ---------- Import ----------

    public static ImportResult importText(String text)
    {
        ImportResult out = new ImportResult();
        if (text == null) return out;
        String trimmed = text.trim();
        if (trimmed.length() == 0) return out;
        // Only a leading '{' selects JSON; any other text, a JSON array included, goes to the CSV
        // reader.
        if (trimmed.charAt(0) == '{') return importJson(trimmed);
        return importCsv(trimmed);
    }

    public static ImportResult importJson(String text)
    {
        ImportResult out = new ImportResult();
        out.format = "json";
        Object root;
        try
        {
            // Catching Throwable turns any parser failure into a single error entry instead of an
            // exception.
            root = JsonParser.parse(text);
        }
        catch (Throwable t)
        {
            out.errors.add("الملف مش JSON مقروء: " + t.getMessage());
            return out;
        }
        // A missing or non-list "rows" gives one error and no users.
        List rows = JsonParser.asList(JsonParser.navigate(root, "rows"));
        if (rows == null)
        {
            out.errors.add("مفيش قايمة rows في الملف");
            return out;
        }
        for (int i = 0; i < rows.size(); i++)
        {
            Object raw = rows.get(i);
            UserDatabase.UserRow u = new UserDatabase.UserRow();
            u.userId = JsonParser.getString(raw, "userId");
            u.name = JsonParser.getString(raw, "name");
            u.uid = (int)JsonParser.getLong(raw, "uid");
            u.card = (int)JsonParser.getLong(raw, "card");
            u.privilege = (int)JsonParser.getLong(raw, "privilege");
            // onDevice is true unless the value reads as "false", so a missing key counts as
            // on-device.
            u.onDevice = !"false".equals(JsonParser.getString(raw, "onDevice"));
            // A row needs either a code or a positive uid. For example, an empty code with uid 7
            // is kept with userId "7", while an empty code with uid 0 is reported.
            if (u.userId.length() == 0 && u.uid <= 0)
            {
                out.errors.add("سطر " + (i + 1) + ": مفيش كود ولا uid");
                continue;
            }
            if (u.userId.length() == 0) u.userId = String.valueOf(u.uid);
            out.users.add(u);
        }
        return out;
    }

    public static ImportResult importCsv(String text)
    {
        ImportResult out = new ImportResult();
        out.format = "csv";
        // importText has already trimmed the text, and each line is trimmed again, which also
        // removes a CRLF "\r".
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++)
        {
            int number = i + 1;
            String line = lines[i].trim();
            if (line.length() == 0) continue;
            List fields = splitCsvLine(line);
            // Header line: the first cell of line 1 contains "الكود".
            if (fields.isEmpty()) continue;
            if (number == 1 && ((String)fields.get(0)).indexOf("الكود") >= 0) continue;
            if (fields.size() < 2)
            {
                out.errors.add("سطر " + number + ": مفيهوش كود ولا اسم");
                continue;
            }
            UserDatabase.UserRow u = new UserDatabase.UserRow();
            u.userId = ((String)fields.get(0)).trim();
            u.name = ((String)fields.get(1)).trim();
            // Unlike RowParser, unreadable numbers quietly become 0 here and are never reported as
            // errors.
            u.uid = fields.size() > 2 ? (int)parseLongOr((String)fields.get(2), 0) : 0;
            u.card = fields.size() > 3 ? (int)parseLongOr((String)fields.get(3), 0) : 0;
            u.privilege = fields.size() > 4 ? (int)parseLongOr((String)fields.get(4), 0) : 0;
            // The row is off-device only when column 6 parses to exactly 0. A missing or
            // unreadable cell falls back to 1 and means on-device, so "0" gives false and "x"
            // gives true.
            u.onDevice = !(fields.size() > 5 && parseLongOr((String)fields.get(5), 1) == 0);
            u.firstSeen = fields.size() > 6 ? parseLongOr((String)fields.get(6), 0) : 0;
            u.lastSeen = fields.size() > 7 ? parseLongOr((String)fields.get(7), 0) : 0;
            if (u.userId.length() == 0 && u.uid <= 0)
            {
                out.errors.add("سطر " + number + ": مفيش كود ولا uid");
                continue;
            }
            if (u.userId.length() == 0) u.userId = String.valueOf(u.uid);
            out.users.add(u);
        }
        return out;
    }

    // ---------- Compare ----------

    /**
     * Returns a list of human-readable change notes. Inputs: the saved
     * local list, and the imported list (in that order). Identity is the
     * USER ID first (same code = same person), regardless of name change.
     */
    public static List compareUsers(List saved, List imported)
    {
        List notes = new ArrayList();
        // Both lists are keyed with codeOf. For duplicate codes the later row wins, as indexByCode
        // explains.
        Map savedByCode = indexByCode(saved);
        Map incomingByCode = indexByCode(imported);

        // When both lists are empty, a single note is returned and no counts are added.
        if (savedByCode.isEmpty() && incomingByCode.isEmpty())
        {
            notes.add("مفيش قايمة محفوظة ولا ملف يتقارن.");
            return notes;
        }

        List added = new ArrayList();      // present in file but not in saved.
        // Added entries follow the imported file's order because the index is a LinkedHashMap.
        for (Iterator it = incomingByCode.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry)it.next();
            if (!savedByCode.containsKey(e.getKey()))
                added.add(((UserDatabase.UserRow)e.getValue()).getLabel());
        }

        List missing = new ArrayList();    // present in saved, absent from file.
        List renamed = new ArrayList();    // code matches, name differs.
        List cardChanged = new ArrayList();
        for (Iterator it = savedByCode.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry)it.next();
            UserDatabase.UserRow b = (UserDatabase.UserRow)incomingByCode.get(e.getKey());
            if (b == null)
            {
                missing.add(((UserDatabase.UserRow)e.getValue()).getLabel());
                continue;
            }
            // Names are compared trimmed, with null treated as "", so differences only in outer
            // spaces are not reported. An empty name is shown as "-".
            String oldName = ((UserDatabase.UserRow)e.getValue()).name == null ? "" :
                ((UserDatabase.UserRow)e.getValue()).name.trim();
            String newName = b.name == null ? "" : b.name.trim();
            if (!oldName.equals(newName))
            {
                renamed.add(e.getKey() + ": «" +
                    (oldName.length() == 0 ? "-" : oldName) + "» ← «" +
                    (newName.length() == 0 ? "-" : newName) + "»");
            }
            // Cards are compared as ints, so no card and card 0 look the same.
            if (((UserDatabase.UserRow)e.getValue()).card != b.card)
                cardChanged.add(e.getKey() + ": " + ((UserDatabase.UserRow)e.getValue()).card +
                    " ← " + b.card);
        }

        // Each of the four groups gets a count line followed by at most eight items. The "all
        // match" note is added only when every group is empty.
        notes.add("في الملف ومش عندك: " + added.size());
        appendLimited(notes, added);
        notes.add("عندك ومش في الملف: " + missing.size());
        appendLimited(notes, missing);
        notes.add("الاسم اتغير: " + renamed.size());
        appendLimited(notes, renamed);
        notes.add("الكارت اتغير: " + cardChanged.size());
        appendLimited(notes, cardChanged);
        if (added.isEmpty() && missing.isEmpty() && renamed.isEmpty() && cardChanged.isEmpty())
            notes.add("الملف والمحفوظ متطابقين في الأكواد والأسماء والكروت.");
        return notes;
    }

    public static void appendLimited(List notes, List items)
    {
        int shown = 0;
        // Shows at most 8 entries. For example, 11 items give 8 bullets plus a line counting the
        // remaining 3.
        for (int i = 0; i < items.size() && shown < 8; i++, shown++)
            notes.add("• " + (String)items.get(i));
        if (items.size() > 8)
            notes.add("… و" + (items.size() - 8) + " غيرهم");
    }

    public static Map indexByCode(List users)
    {
        Map map = new LinkedHashMap();
        if (users == null) return map;
        for (Iterator it = users.iterator(); it.hasNext();)
        {
            UserDatabase.UserRow u = (UserDatabase.UserRow)it.next();
            if (u == null) continue;
            // A duplicate code replaces the stored row but keeps the position of its first
            // appearance.
            map.put(codeOf(u), u);
        }
        return map;
    }

    public static String codeOf(UserDatabase.UserRow u)
    {
        return u.userId != null && u.userId.length() > 0
            ? u.userId.trim() : String.valueOf(u.uid);
    }

    // ---------- CSV cell handling ----------

    public static String csvEscape(String cell)
    {
        if (cell == null) return "";
        // Quotes a cell only when it has a comma or a quote, doubling inner quotes. For example,
        // Ali "Jr" becomes "Ali ""Jr""".
        if (cell.indexOf(',') < 0 && cell.indexOf('"') < 0) return cell;
        return "\"" + cell.replace("\"", "\"\"") + "\"";
    }

    public static List splitCsvLine(String line)
    {
        List out = new ArrayList();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            if (quoted)
            {
                // The same quote rules as RowParser.splitFields, but the separator is always a
                // comma.
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"')
                {
                    cell.append('"');
                    i++;
                }
                else if (c == '"') quoted = false;
                else cell.append(c);
            }
            else
            {
                if (c == '"') quoted = true;
                else if (c == ',') { out.add(cell.toString()); cell.setLength(0); }
                else cell.append(c);
            }
        }
        // The last cell is always added, so a trailing comma yields an empty final cell.
        out.add(cell.toString());
        return out;
    }

    public static long parseLongOr(String text, long fallback)
    {
        if (text == null) return fallback;
        text = text.trim();
        if (text.length() == 0) return fallback;
        // Any parse failure returns the fallback, so "12.5" or an out-of-range value gives the
        // fallback.
        try { return Long.parseLong(text); } catch (Exception e) { return fallback; }
    }

    public static String jsonEscape(String text)
    {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Escapes only quotes, backslashes, "\n" and "\r"; every other character, including
            // non-ASCII, is copied as it is.
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else sb.append(c);
        }
        return sb.toString();
    }
}
