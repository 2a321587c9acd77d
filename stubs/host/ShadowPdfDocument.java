// Host stand-in: android.graphics.pdf.PdfDocument, whose natives do nothing under Robolectric (no
// page can be started, writeTo writes nothing). Each page's canvas records the text and rectangles
// drawn on it; writeTo lays them out as a plain, valid PDF 1.4 file: one uncompressed content
// stream per page, text in the standard Chinese font STSong-Light (UniGB-UCS2-H, not embedded)
// with a ToUnicode map so text extractors read it back. Glyph widths are estimated (full-width
// 1 em, others 0.5 em) for centred and right-aligned text. Installed through robolectric.properties.
package host;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<StringBuilder> contents = new ArrayList<>();
    private PdfDocument.Page current;
    private boolean closed;

    /** A canvas that writes what is drawn on it as PDF page content (y measured from the top). */
    static final class RecordingCanvas extends Canvas {
        final StringBuilder content = new StringBuilder();
        final int height;

        RecordingCanvas(int height) {
            this.height = height;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            float width = 0f;
            StringBuilder hex = new StringBuilder();
            for (char c : text.toCharArray()) {
                width += (c >= 0x2E80 ? 1f : 0.5f) * paint.getTextSize();
                hex.append(String.format(Locale.US, "%04X", (int) c));
            }
            if (paint.getTextAlign() == Paint.Align.CENTER) x -= width / 2f;
            if (paint.getTextAlign() == Paint.Align.RIGHT) x -= width;
            content.append(String.format(Locale.US, "BT /F1 %.2f Tf %s rg %.2f %.2f Td <%s> Tj ET\n",
                paint.getTextSize(), rgb(paint.getColor()), x, height - y, hex));
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            boolean stroke = paint.getStyle() == Paint.Style.STROKE;
            content.append(String.format(Locale.US, "%s %s %.2f w %.2f %.2f %.2f %.2f re %s\n",
                rgb(paint.getColor()), stroke ? "RG" : "rg", paint.getStrokeWidth(),
                left, height - bottom, right - left, bottom - top, stroke ? "S" : "f"));
        }

        private static String rgb(int color) {
            return String.format(Locale.US, "%.3f %.3f %.3f",
                Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
        }
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("Current page not finished!");
        RecordingCanvas canvas = new RecordingCanvas(info.getPageHeight());
        current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
            ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (closed) throw new IllegalStateException("document is closed!");
        if (page == null || page != current) throw new IllegalStateException("invalid page");
        infos.add(page.getInfo());
        contents.add(((RecordingCanvas) page.getCanvas()).content);
        current = null;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("Current page not finished!");
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < infos.size(); i++) kids.append(6 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + infos.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H"
            + " /DescendantFonts [4 0 R] /ToUnicode 5 0 R >>");
        objects.add("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light"
            + " /CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> /DW 1000 /W [1 95 500] /FontDescriptor"
            + " << /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880]"
            + " /ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >> >>");
        // Codes are UTF-16 units: the ToUnicode map is the identity over the BMP (less surrogates).
        StringBuilder cmap = new StringBuilder("/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
            + "/CMapName /UCS2-Identity def /CMapType 2 def\n1 begincodespacerange <0000> <FFFF> endcodespacerange\n");
        for (int high = 0, count = 0; high < 256; high++) {
            if (high >= 0xD8 && high <= 0xDF) continue;
            if (count % 100 == 0) cmap.append(count == 0 ? "" : "endbfrange\n").append(Math.min(100, 248 - count)).append(" beginbfrange\n");
            cmap.append(String.format(Locale.US, "<%02X00> <%02XFF> <%02X00>\n", high, high, high));
            count++;
        }
        cmap.append("endbfrange\nendcmap CMapName currentdict /CMap defineresource pop end end");
        objects.add(stream(cmap.toString()));
        for (int i = 0; i < infos.size(); i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + infos.get(i).getPageWidth() + " "
                + infos.get(i).getPageHeight() + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (7 + 2 * i) + " 0 R >>");
            objects.add(stream(contents.get(i).toString()));
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        write(pdf, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        long[] offsets = new long[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = pdf.size();
            write(pdf, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = pdf.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (long offset : offsets) tail.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
            .append(xref).append("\n%%EOF\n");
        write(pdf, tail.toString());
        pdf.writeTo(out);
    }

    private static String stream(String data) {
        return "<< /Length " + data.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + data + "\nendstream";
    }

    private static void write(ByteArrayOutputStream out, String text) {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1), 0, text.length());
    }
}
