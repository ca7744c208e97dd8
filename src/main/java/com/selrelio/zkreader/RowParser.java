/*
 * Turns pasted text into person rows. parse splits the text into lines and skips blank lines, '#'
 * lines and header rows. It splits each remaining line with splitFields, then checks the code, the
 * optional number and the card. Every bad line becomes a ParseError through addError and parsing
 * carries on, so one ParseResult holds both the good rows and the rejected lines.
 */
package com.selrelio.zkreader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses text with one person per line, fields separated by comma,
 * semicolon or tab, quotes respected. The first field is the code, the
 * second is the full name, the optional third is a number, the optional
 * fourth is the card number (digits only). Lines starting with '#' are
 * skipped. A header line is recognised by its first field being
 * "code"/"id"/"user_id"/"الكود"/"كود".
 */
public abstract class RowParser
{
    public static class ParsedRow
    {
        public String code = "";
        public String name = "";
        public int uid = 0;
        public String card = "";
        /**
         * 1-based position in the input text, counting blank and skipped lines, so it points back
         * to the original line.
         */
        public int lineNumber = 0;
    }

    public static class ParseError
    {
        public int line;
        public String rawLine = "";
        public String message = "";
        public String describe() { return "سطر " + line + ": " + message; }
    }

    public static class ParseResult
    {
        /**
         * Untyped lists: rows holds ParsedRow and errors holds ParseError.
         */
        public List rows = new ArrayList();
        public List errors = new ArrayList();
    }

    /** Parse text into rows and errors. Never throws. */
    public static ParseResult parse(String text)
    {
        ParseResult out = new ParseResult();
        if (text == null) return out;
        // Splits only on "\n"; a trailing "\r" from CRLF text is removed by the trim on the next
        // line.
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++)
        {
            int number = i + 1;
            String line = lines[i] == null ? "" : lines[i].trim();
            if (line.length() == 0) continue;
            if (line.charAt(0) == '#') continue;     // comment

            String[] fields = splitFields(line);
            // The header check runs before the field-count check, so a lone "code" line is skipped
            // silently instead of reported.
            if (isHeaderRow(fields)) continue;

            if (fields.length < 2)
            {
                addError(out, number, line, "محتاج على الأقل كود واسم");
                continue;
            }
            String code = fields[0].trim();
            String name = fields[1].trim();
            if (code.length() == 0)
            {
                addError(out, number, line, "الكود فاضي");
                continue;
            }
            ParsedRow row = new ParsedRow();
            row.lineNumber = number;
            row.code = code;
            row.name = name;
            // parseIntOrReport returns -1 after recording an error, and the next line drops the
            // row. For example, "A1,Sara,x" gives one error and no row, while "A1,Sara" gives uid
            // 0.
            row.uid = fields.length > 2 ? parseIntOrReport(fields[2].trim(), out, number, line, "الصلاحية") : 0;
            if (row.uid < 0) continue;
            row.card = fields.length > 3 ? fields[3].trim() : "";
            // The card stays a string and may be empty; "12a" is rejected but "0012" is kept as
            // written.
            if (row.card.length() > 0 && !row.card.matches("[0-9]+"))
            {
                addError(out, number, line, "رقم الكارت مش أرقام: " + row.card);
                continue;
            }
            out.rows.add(row);
        }
        return out;
    }

    public static int parseIntOrReport(String text, ParseResult out, int number, String line, String label)
    {
        // An empty field counts as 0, the same as an absent third field.
        if (text.length() == 0) return 0;
        try
        {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            addError(out, number, line, label + " مش رقم: " + text);
            return -1;
        }
    }

    public static void addError(ParseResult out, int number, String line, String message)
    {
        ParseError err = new ParseError();
        err.line = number;
        err.rawLine = line;
        err.message = message;
        out.errors.add(err);
    }

    public static boolean isHeaderRow(String[] fields)
    {
        if (fields.length == 0) return false;
        String first = fields[0].trim().toLowerCase(Locale.US);
        // The Arabic labels are compared against the trimmed original text, not the lower-cased
        // copy.
        return "code".equals(first) || "id".equals(first) || "user_id".equals(first)
            || "الكود".equals(fields[0].trim()) || "كود".equals(fields[0].trim());
    }

    /** Split on a separator, keeping quoted sections together. */
    public static String[] splitFields(String line)
    {
        char separator = ',';
        // The separator is chosen once per line and a comma always wins. A semicolon is used only
        // when there is no comma, and a tab only when there is neither. For example, "a;b,c"
        // splits into "a;b" and "c".
        if (line.indexOf(';') >= 0 && line.indexOf(',') < 0) separator = ';';
        else if (line.indexOf('\t') >= 0 && line.indexOf(',') < 0) separator = '\t';
        List fields = new ArrayList();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            if (quoted)
            {
                // Inside quotes, a doubled quote becomes one literal quote. Quote characters
                // themselves are never copied, and a quote in mid-field starts quoting.
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"')
                {
                    current.append('"');
                    i++;
                }
                else if (c == '"') quoted = false;
                else current.append(c);
            }
            else if (c == '"') quoted = true;
            else if (c == separator)
            {
                fields.add(current.toString());
                current.setLength(0);
            }
            else current.append(c);
        }
        // The last field is always added, so "a," yields "a" and "". An unclosed quote makes the
        // rest of the line one field.
        fields.add(current.toString());
        return (String[])fields.toArray(new String[0]);
    }
}
