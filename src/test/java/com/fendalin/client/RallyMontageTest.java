/*
 * Tests the montage and tracking calls of the media channel: createRallyMontage,
 * rallyMontageProgress, cancelRallyMontage, trackAllRallies and loadRallyStatistics. Each test
 * first installs the TrackNet model through TestMedia. It then saves an analysis with
 * savedAnalysis and passes the returned jsonUri to the calls. send starts a call and await
 * collects its reply, which lets a test query progress, start a competing job or cancel while a
 * run is pending; call waits for the reply at once.
 */
package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6: the rally montage and the tracking of every rally through the media channel. */
@RunWith(RobolectricTestRunner.class)
public class RallyMontageTest {
    private static final String MEDIA = "yu_jian/media";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A 10 s, 25 fps video (white during the rallies at 1-3 s and 5-7.5 s, gray between), analysed
     * and saved through the store as the analyzer does; returns the record's jsonUri.
     */
    static String savedAnalysis(android.content.Context context, File video) throws Exception {
        // Spans of 1 + 2 + 2 + 2.5 + 2.5 s make 10 s, so the white spans fall at 1-3 s and 5-7.5
        // s.
        TestMedia.video(video, "gray:1", "white:2", "gray:2", "white:2.5", "gray:2.5");
        // The two rallies match the white spans and are numbered 1 and 2 in the calls that follow.
        JSONArray rallies = new JSONArray()
            .put(new JSONObject().put("startSec", 1.0).put("endSec", 3.0).put("region", "top_lef"))
            .put(new JSONObject().put("startSec", 5.0).put("endSec", 7.5).put("region", "bot_lef"));
        JSONObject result = new JSONObject().put("videoPath", video.getPath()).put("durationSec", 10.0).put("videoFps", 25.0);
        // Both callbacks do nothing. Afterwards result holds a "storage" object, from which the
        // jsonUri is read.
        new YuJianResultStore(context).persist(video.getPath(), result, rallies, 10.0, 1L, null, false,
            (done, total) -> kotlin.Unit.INSTANCE, () -> kotlin.Unit.INSTANCE);
        return result.getJSONObject("storage").getString("jsonUri");
    }

    @Test
    public void montageOfTheSelectedRallyIsSavedAsAVideo() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        TestMedia.trackNetModel(new LocalModelManager(app.activity));
        String jsonUri = savedAnalysis(app.activity, new File(folder.getRoot(), "match.mp4"));
        // selectedRallies counts from 1, so 2 selects the 5-7.5 s rally.
        YuJianStart.Reply pending = app.send(MEDIA, "createRallyMontage", Map.of("jsonUri", jsonUri, "selectedRallies", List.of(2)));
        // Progress is read while the montage is still pending; it must carry both a stage and a
        // percent.
        Map<?, ?> progress = (Map<?, ?>) app.call(MEDIA, "rallyMontageProgress", null).value;
        assertTrue(progress.toString(), progress.containsKey("stage") && progress.containsKey("percent"));
        YuJianStart.Reply reply = app.await(pending);
        assertNull(reply.errorMessage, reply.errorCode);
        JSONObject result = new JSONObject((String) reply.value);
        // Clips and statistics rows cover both rallies, while strokes cover only the one selected.
        assertEquals(2, result.getJSONArray("clips").length());
        assertEquals(2, result.getJSONObject("statistics").getJSONArray("rows").length());
        assertEquals(1, result.getJSONArray("strokes").length());
        JSONObject montage = result.getJSONObject("montage");
        assertEquals(1, montage.getInt("rallyCount"));
        // Rally 2 runs from the end of rally 1 (3 s) to its own end plus 1.5 s (9 s).
        assertEquals(6.0, montage.getDouble("durationSec"), 1e-9);
        MediaMetadataRetriever video = new MediaMetadataRetriever();
        video.setDataSource(app.activity, Uri.parse(montage.getString("uri")));
        long durationMs = Long.parseLong(video.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        // The encoded file's duration must be within 200 ms of 6 s.
        assertTrue("duration " + durationMs, Math.abs(durationMs - 6000) < 200);
        // 0-2 s of the montage is the pause before the rally (gray), 3 s is inside it (white).
        Bitmap pause = video.getFrameAtTime(1_000_000L);
        Bitmap rally = video.getFrameAtTime(3_000_000L);
        // A red channel below 200 means gray, and above 200 means white.
        assertTrue(Color.red(pause.getPixel(5, 5)) < 200);
        assertTrue(Color.red(rally.getPixel(5, 5)) > 200);
        // The jsonUri is a file URI. The stored record is updated with the montage's uri.
        JSONObject stored = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(java.net.URI.create(jsonUri)).toPath())));
        assertEquals(montage.getString("uri"), stored.getJSONObject("montage").getString("uri"));
    }

    @Test
    public void trackingAllRalliesAnswersStrokesAndStatisticsOnly() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        TestMedia.trackNetModel(new LocalModelManager(app.activity));
        String jsonUri = savedAnalysis(app.activity, new File(folder.getRoot(), "match.mp4"));
        YuJianStart.Reply reply = app.call(MEDIA, "trackAllRallies", Map.of("jsonUri", jsonUri));
        assertNull(reply.errorMessage, reply.errorCode);
        JSONObject result = new JSONObject((String) reply.value);
        // Keys are sorted before comparing, so JSON key order does not matter. A tracking-only run
        // has no montage key.
        assertEquals(List.of("clips", "statistics", "strokes"), sortedKeys(result));
        JSONArray strokes = result.getJSONArray("strokes");
        assertEquals(2, strokes.length());
        // Each rally's bounds in frames at 25 fps: 1 s to 3 s is 25-75, and 5 s to 7.5 s is
        // 125-187.5.
        double[][] rallyFrames = {{25, 75}, {125, 187.5}};
        for (int i = 0; i < 2; i++) {
            JSONObject entry = strokes.getJSONObject(i);
            // rallyIndex counts from 1, hence rally - 1 below.
            int rally = entry.getInt("rallyIndex");
            JSONArray frames = entry.getJSONArray("strokeFrames");
            assertEquals(frames.length(), entry.getInt("strokeCount"));
            for (int f = 0; f < frames.length(); f++) {
                assertTrue(entry.toString(), frames.getInt(f) >= rallyFrames[rally - 1][0] && frames.getInt(f) <= rallyFrames[rally - 1][1]);
            }
        }
        JSONObject summary = result.getJSONObject("statistics").getJSONObject("summary");
        // Both rallies have known stroke counts after tracking all of them.
        assertEquals(2, summary.getInt("knownStrokeRallyCount"));
        // The statistics are stored with the record.
        JSONObject loaded = new JSONObject((String) app.call(MEDIA, "loadRallyStatistics", Map.of("jsonUri", jsonUri)).value);
        assertEquals(summary.toString(), loaded.getJSONObject("summary").toString());
    }

    @Test
    public void emptyBusyCancelledAndInvalidRuns() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        TestMedia.trackNetModel(new LocalModelManager(app.activity));
        File video = new File(folder.getRoot(), "match.mp4");
        String jsonUri = savedAnalysis(app.activity, video);
        // An empty selection is refused with NO_HIGHLIGHTS rather than MONTAGE_FAILED.
        assertEquals("NO_HIGHLIGHTS", app.call(MEDIA, "createRallyMontage", Map.of("jsonUri", jsonUri, "selectedRallies", List.of())).errorCode);
        YuJianStart.Reply first = app.send(MEDIA, "createRallyMontage", Map.of("jsonUri", jsonUri, "selectedRallies", List.of(1)));
        // While the montage runs, a tracking run is refused with BUSY, so the two jobs share one
        // guard.
        assertEquals("BUSY", app.call(MEDIA, "trackAllRallies", Map.of("jsonUri", jsonUri)).errorCode);
        // Cancelling answers at once. The pending montage then fails with a message containing
        // "已取消".
        assertNull(app.call(MEDIA, "cancelRallyMontage", null).errorCode);
        YuJianStart.Reply cancelled = app.await(first);
        assertEquals("MONTAGE_FAILED", cancelled.errorCode);
        assertTrue(cancelled.errorMessage, cancelled.errorMessage.contains("已取消"));
        // Only two rallies exist, so 3 is out of range and the message asks for a valid highlight
        // rally.
        YuJianStart.Reply outOfRange = app.call(MEDIA, "createRallyMontage", Map.of("jsonUri", jsonUri, "selectedRallies", List.of(3)));
        assertEquals("MONTAGE_FAILED", outOfRange.errorCode);
        assertTrue(outOfRange.errorMessage, outOfRange.errorMessage.contains("请先选择有效的精彩回合"));
        // With the source video deleted, tracking fails and says the original video was moved or
        // deleted.
        assertTrue(video.delete());
        YuJianStart.Reply missing = app.call(MEDIA, "trackAllRallies", Map.of("jsonUri", jsonUri));
        assertEquals("TRACKING_FAILED", missing.errorCode);
        assertTrue(missing.errorMessage, missing.errorMessage.contains("原始视频已移动或删除"));
    }

    /**
     * Copies the keys out of the iterator and sorts them for comparison against a fixed list.
     */
    private static List<String> sortedKeys(JSONObject object) {
        List<String> keys = new java.util.ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        java.util.Collections.sort(keys);
        return keys;
    }
}
