/*
 * Drives the rally statistics feature from a saved analysis to a parsed PDF, so that sort order,
 * paging and summary cells can be checked. Statistics are loaded over the media channel and
 * exported by save and by share. pdfText is the shared parser: it checks the cross-reference
 * offsets, then collects each page's hex text runs. rallyColumn picks the rally-number column from
 * one page's cells. export calls RallyStatisticsPdf directly on hand-built statistics and reads
 * the single report it leaves in the cache.
 */
package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** J7: rally statistics and their PDF report, through the media channel and by their rules. */
@RunWith(RobolectricTestRunner.class)
public class RallyStatisticsTest {
    private static final String MEDIA = "yu_jian/media";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The text shown on each page of a PDF, after checking that its cross-reference table holds. */
    static List<List<String>> pdfText(byte[] pdf) {
        // ISO-8859-1 maps each byte to exactly one char, so string offsets equal the byte offsets
        // held by startxref and the xref entries.
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-1.") && text.trim().endsWith("%%EOF"));
        Matcher startxref = Pattern.compile("startxref\\s+(\\d+)").matcher(text);
        assertTrue(startxref.find());
        int xref = Integer.parseInt(startxref.group(1));
        assertTrue(text.startsWith("xref", xref));
        // Only in-use entries end in ' n'; entry 0 of a PDF xref table is the free entry, so the
        // k-th match must point at 'k 0 obj'.
        Matcher entry = Pattern.compile("(\\d{10}) 00000 n").matcher(text.substring(xref));
        for (int object = 1; entry.find(); object++) {
            assertTrue(text.startsWith(object + " 0 obj", Integer.parseInt(entry.group(1))));
        }
        List<List<String>> pages = new ArrayList<>();
        // The trailing space keeps '/Type /Pages' from splitting the text; piece 0 holds
        // everything before the first page and is skipped.
        String[] pageObjects = text.split("/Type /Page ");
        for (int p = 1; p < pageObjects.length; p++) {
            int contents = Integer.parseInt(pageObjects[p].replaceAll("(?s).*?/Contents (\\d+) 0 R.*", "$1"));
            // The leading newline anchors the header, so object 3 is not found inside '13 0 obj'.
            String stream = text.substring(text.indexOf("\n" + contents + " 0 obj"));
            stream = stream.substring(stream.indexOf("stream\n"), stream.indexOf("endstream"));
            List<String> strings = new ArrayList<>();
            // Each group of four uppercase hex digits is one UTF-16 unit, so '00320020' decodes to
            // '2' plus a space, which the trim drops.
            Matcher hex = Pattern.compile("<([0-9A-F]+)> Tj").matcher(stream);
            while (hex.find()) {
                StringBuilder decoded = new StringBuilder();
                for (int i = 0; i < hex.group(1).length(); i += 4) decoded.append((char) Integer.parseInt(hex.group(1).substring(i, i + 4), 16));
                strings.add(decoded.toString().replace('\u3000', ' ').trim());
            }
            pages.add(strings);
        }
        return pages;
    }

    private static byte[] read(android.content.Context context, Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void statisticsLoadAndExportAsPdf() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        String jsonUri = RallyMontageTest.savedAnalysis(app.activity, new File(folder.getRoot(), "match.mp4"));
        JSONObject statistics = new JSONObject((String) app.call(MEDIA, "loadRallyStatistics", Map.of("jsonUri", jsonUri)).value);
        JSONArray rows = statistics.getJSONArray("rows");
        assertEquals(2, rows.length());
        assertEquals(2.5, rows.getJSONObject(1).getDouble("durationSec"), 1e-9);
        assertEquals(4.5, statistics.getJSONObject("summary").getDouble("effectiveDurationSec"), 1e-9);
        assertTrue(statistics.getJSONObject("summary").isNull("totalStrokeCount"));
        // Rally 2 is served from the near left court: the near player won rally 1, score 0 : 1.
        assertTrue(rows.getJSONObject(0).getBoolean("scoreConfirmed"));
        assertEquals(1, statistics.getJSONObject("summary").getInt("finalBottomScore"));

        // Saving answers with a message whose second line is the URI of the stored PDF, hence the
        // split on newline.
        String saved = (String) app.call(MEDIA, "rallyStatisticsPdf",
            Map.of("jsonUri", jsonUri, "action", "save", "sortKey", "duration", "descending", true)).value;
        assertTrue(saved, saved.startsWith("统计表已保存到文档"));
        List<String> page = pdfText(read(app.activity, Uri.parse(saved.split("\n")[1]))).get(0);
        assertTrue(page.toString(), page.contains("回合统计表"));
        // Descending by duration, rally 2's number and time cells must come before rally 1's.
        assertTrue(page.toString(), page.indexOf("2") < page.indexOf("1") && page.indexOf("00:03") < page.indexOf("00:02"));
        assertTrue(page.toString(), page.contains("汇总（2）") && page.contains("0 : 1"));

        // Sharing answers null at once and starts the chooser later, so the looper is idled before
        // looking for it.
        assertNull(app.call(MEDIA, "rallyStatisticsPdf",
            Map.of("jsonUri", jsonUri, "action", "share", "sortKey", "rally", "descending", false)).value);
        app.idle(50);
        Intent chooser = Shadows.shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fendalin.client.fileprovider", shared.getAuthority());
        page = pdfText(read(app.activity, shared)).get(0);
        assertTrue(page.toString(), page.indexOf("1") < page.indexOf("2"));

        // An unknown action such as print fails with its own code, and a JSON URI that does not
        // resolve fails the load.
        YuJianStart.Reply unknown = app.call(MEDIA, "rallyStatisticsPdf", Map.of("jsonUri", jsonUri, "action", "print"));
        assertEquals("STATISTICS_PDF_FAILED", unknown.errorCode);
        assertEquals("LOAD_STATISTICS_FAILED", app.call(MEDIA, "loadRallyStatistics", Map.of("jsonUri", jsonUri + ".gone")).errorCode);
    }

    /** The rally numbers of the table rows on one PDF page, in drawn order. */
    private static List<String> rallyColumn(List<String> page) {
        List<String> column = new ArrayList<>();
        // Cells after the last header cell come in rows of four with the rally number first;
        // stepping by four stops at the summary cell or when fewer than four cells remain.
        for (int i = page.indexOf("拍数") + 1; i + 3 < page.size() && !page.get(i).startsWith("汇总"); i += 4) column.add(page.get(i));
        return column;
    }

    /**
     * The share action answers null and leaves the file in cache/shared_reports; exactly one file
     * must be there after each call, even across repeated exports.
     */
    private static List<List<String>> export(JSONObject statistics, String sortKey, boolean descending) throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        assertNull(new RallyStatisticsPdf(context).export(statistics, "m.mp4", sortKey, descending, "share"));
        File[] reports = new File(context.getCacheDir(), "shared_reports").listFiles();
        assertEquals(1, reports.length);
        return pdfText(Files.readAllBytes(reports[0].toPath()));
    }

    @Test
    public void pdfSortsByTheKeyAskedAndPagesLongTables() throws Exception {
        JSONArray rows = new JSONArray();
        // Rallies 2 and 4 tie on 3 s, rallies 1 and 3 tie on 5 strokes, and rally 2 has no stroke
        // count.
        double[] durations = {10, 3, 7, 3};
        Object[] strokes = {5, JSONObject.NULL, 5, 8};
        for (int i = 0; i < 4; i++) {
            rows.put(new JSONObject().put("rallyIndex", i + 1).put("durationSec", durations[i]).put("strokeCount", strokes[i]));
        }
        JSONObject statistics = new JSONObject().put("rows", rows).put("summary", new JSONObject().put("rallyCount", 4).put("effectiveDurationSec", 23));
        // A missing stroke count goes last either way; ties keep rally order.
        assertEquals(List.of("4", "1", "3", "2"), rallyColumn(export(statistics, "strokes", true).get(0)));
        assertEquals(List.of("1", "3", "4", "2"), rallyColumn(export(statistics, "strokes", false).get(0)));
        assertEquals(List.of("2", "4", "3", "1"), rallyColumn(export(statistics, "duration", false).get(0)));
        assertEquals(List.of("4", "3", "2", "1"), rallyColumn(export(statistics, "rally", true).get(0)));

        // The last row has no duration; it is drawn as 00:00.
        for (int i = 4; i < 25; i++) rows.put(new JSONObject().put("rallyIndex", i + 1).put("durationSec", i < 24 ? 1 : null));
        // put returns the same object, so the summary is replaced in place; the 25 rows fill 24 on
        // page one and 1 on page two.
        List<List<String>> pages = export(statistics.put("summary", new JSONObject().put("rallyCount", 25).put("effectiveDurationSec", 44)), "rally", false);
        assertEquals(2, pages.size());
        assertEquals(24, rallyColumn(pages.get(0)).size());
        assertEquals(List.of("25"), rallyColumn(pages.get(1)));
        assertTrue(pages.get(1).toString(), pages.get(1).contains("00:00"));
        assertTrue(pages.get(1).contains("汇总（25）") && pages.get(1).contains("第 2 页"));
    }
}
