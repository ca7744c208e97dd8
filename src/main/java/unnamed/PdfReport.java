/*
 * Draws a table report as PDF through Android's PdfDocument: A4 pages with the title, the
 * subtitle, the header row and then the rows, columns laid out right to left by their relative
 * widths, as many pages as the rows need, and the closing notes under the last row.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public abstract class PdfReport {
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final int MARGIN = 30;
    private static final int ROW_HEIGHT = 16;

    public static byte[] create(Context context, String title, String subtitle, String[] headers, int[] widths,
                                List rows, String... notes) throws IOException {
        PdfDocument document = new PdfDocument();
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.BLACK);
        Paint bold = new Paint(text);
        bold.setTypeface(Typeface.DEFAULT_BOLD);
        Paint line = new Paint();
        line.setColor(Color.GRAY);
        int total = 0;
        for (int w : widths) total += w;
        float[] columnRight = new float[widths.length];
        float[] columnWidth = new float[widths.length];
        float right = PAGE_WIDTH - MARGIN;
        for (int i = 0; i < widths.length; i++) {
            columnWidth[i] = (PAGE_WIDTH - 2f * MARGIN) * widths[i] / Math.max(1, total);
            columnRight[i] = right;
            right -= columnWidth[i];
        }
        int pageNumber = 0;
        int index = 0;
        do {
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, ++pageNumber).create());
            Canvas canvas = page.getCanvas();
            float y = MARGIN + 16;
            bold.setTextSize(16);
            drawRight(canvas, title, PAGE_WIDTH - MARGIN, y, PAGE_WIDTH - 2 * MARGIN, bold);
            text.setTextSize(10);
            y += 16;
            drawRight(canvas, subtitle + " · " + pageNumber, PAGE_WIDTH - MARGIN, y, PAGE_WIDTH - 2 * MARGIN, text);
            y += ROW_HEIGHT + 4;
            bold.setTextSize(9);
            text.setTextSize(9);
            for (int i = 0; i < headers.length && i < widths.length; i++) {
                drawRight(canvas, headers[i], columnRight[i] - 2, y, columnWidth[i] - 4, bold);
            }
            canvas.drawLine(MARGIN, y + 4, PAGE_WIDTH - MARGIN, y + 4, line);
            y += ROW_HEIGHT;
            while (index < rows.size() && y < PAGE_HEIGHT - MARGIN - ROW_HEIGHT * (notes.length + 1)) {
                String[] row = (String[]) rows.get(index++);
                for (int i = 0; i < row.length && i < widths.length; i++) {
                    drawRight(canvas, row[i], columnRight[i] - 2, y, columnWidth[i] - 4, text);
                }
                y += ROW_HEIGHT;
            }
            if (index >= rows.size()) {
                for (String note : notes) {
                    y += ROW_HEIGHT;
                    drawRight(canvas, note, PAGE_WIDTH - MARGIN, y, PAGE_WIDTH - 2 * MARGIN, text);
                }
            }
            document.finishPage(page);
        } while (index < rows.size());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            document.writeTo(out);
        } finally {
            document.close();
        }
        return out.toByteArray();
    }

    /** Draws the text ending at x, cut to the width it may take. */
    private static void drawRight(Canvas canvas, String value, float x, float y, float width, Paint paint) {
        String s = value == null ? "" : value;
        int fits = paint.breakText(s, true, Math.max(1f, width), null);
        s = s.substring(0, Math.max(0, fits));
        canvas.drawText(s, x - paint.measureText(s), y, paint);
    }
}
