/*
 * Calls the court and rally rule code directly, without the channels. It covers
 * ServeRegionPalette's colours and dimming by charge, and parseCourtRegions' normalisation and
 * whole-document rejection. It also covers TaskCourt.prepare's cache, fallback and cancel, and the
 * native processor that turns per-anchor logits into serve events, rally-end events and rallies.
 * court() builds a 320x180 court JSON whose regions are its quarters in pixels, and sha256
 * rebuilds the cache key TaskCourt is expected to use.
 */
package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules J8 and J10 rest on: the serve-region palette, court region parsing and cache, the rally rules. */
@RunWith(RobolectricTestRunner.class)
public class LiveRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static final String PALETTE = "{\"top_lef\":\"#E53935\",\"top_rig\":\"#1E88E5\",\"bot_lef\":\"#43A047\",\"bot_rig\":\"#FDD835\"}";

    @Test
    public void paletteGivesOpaqueColoursDimmedByCharge() throws Exception {
        ServeRegionPalette palette = new ServeRegionPalette(new JSONObject(PALETTE));
        // Looking a colour up by name returns the configured RGB with alpha forced to FF.
        assertEquals(0xFFE53935, palette.argb("top_lef"));
        // Regions can also be given as 1 to 4, in the order top_lef, top_rig, bot_lef, bot_rig;
        // charge 40 gives the undimmed colour.
        assertEquals(0xFFFDD835, palette.argb(4, 40));
        // Charge 8 fills 0.22 + 0.39 = 0.61 of each channel, truncated: 0x1E*0.61=18, 0x88*0.61=82, 0xE5*0.61=139.
        assertEquals(0xFF12528B, palette.argb(2, 8));
        // Charge 0 gives 0, fully transparent, rather than a dimmed opaque colour.
        assertEquals(0, palette.argb(3, 0));
        // Indices 0 and 5 throw, and so does the name net_region, which has no palette entry.
        for (int region : new int[] {0, 5}) assertThrows(IllegalArgumentException.class, () -> palette.argb(region, 8));
        assertThrows(IllegalArgumentException.class, () -> palette.argb("net_region"));
        // A five-digit hex colour fails construction with a message naming the bad key; a missing
        // key surfaces as a JSONException.
        IllegalArgumentException bad = assertThrows(IllegalArgumentException.class,
            () -> new ServeRegionPalette(new JSONObject(PALETTE.replace("#1E88E5", "#1E88E"))));
        assertEquals("发球区颜色配置无效: top_rig", bad.getMessage());
        assertThrows(JSONException.class, () -> new ServeRegionPalette(new JSONObject(PALETTE.replace("bot_rig", "bot"))));
    }

    /** A 320x180 court whose four regions are its quarters, with one region replaced when given. */
    private static JSONObject court(String name, String points) throws Exception {
        JSONObject regions = new JSONObject()
            .put("top_lef", new JSONArray("[[0,0],[160,0],[160,90],[0,90]]"))
            .put("top_rig", new JSONArray("[[160,0],[320,0],[320,90],[160,90]]"))
            .put("bot_lef", new JSONArray("[[0,90],[160,90],[160,180],[0,180]]"))
            .put("bot_rig", new JSONArray("[[160,90],[320,90],[320,180],[160,180]]"));
        // Replacing one region lets a test break a single polygon while the other three stay
        // valid.
        if (name != null) regions.put(name, new JSONArray(points));
        return new JSONObject().put("width", 320).put("height", 180).put("regions", regions);
    }

    @Test
    public void courtRegionsAreNormalisedOrRejectedWhole() throws Exception {
        // Pixel points are divided by width and height, so bot_rig's (160, 90) becomes (0.5, 0.5).
        CourtRegions regions = TaskCourtKt.parseCourtRegions(court(null, null));
        assertEquals(List.of(new CourtPoint(0.5, 0.5), new CourtPoint(1.0, 0.5), new CourtPoint(1.0, 1.0), new CourtPoint(0.5, 1.0)),
            regions.getPolygons().get(3));
        // A zero width, or a height that is not a number, rejects the whole document.
        assertNull(TaskCourtKt.parseCourtRegions(court(null, null).put("width", 0)));
        assertNull(TaskCourtKt.parseCourtRegions(court(null, null).put("height", "NaN")));
        // A single point outside the court, at x 330 of 320, makes the whole result null.
        assertNull(TaskCourtKt.parseCourtRegions(court("top_rig", "[[160,0],[330,0],[320,90]]")));
        // A polygon with only two points is rejected.
        assertNull(TaskCourtKt.parseCourtRegions(court("bot_lef", "[[0,90],[160,90]]")));
        // Twice the area of this sliver is 0.0001 of the unit court: degenerate.
        assertNull(TaskCourtKt.parseCourtRegions(court("bot_rig", "[[0,0],[3.2,0],[0,1.8]]")));
        JSONObject missing = court(null, null);
        missing.getJSONObject("regions").remove("top_lef");
        // A missing region also makes the result null.
        assertNull(TaskCourtKt.parseCourtRegions(missing));
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte is written as two lowercase hex digits, giving a 64-character key.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void taskCourtUsesItsCacheFallsBackAndHonoursCancel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The video's path, length and modified time go into the key, so changing the file would
        // miss the cache.
        File video = TestMedia.video(new File(folder.getRoot(), "v.mp4"), "gray:1");
        String config = new String(context.getAssets().open("flutter_assets/assets/court_seg_model/config.json").readAllBytes(), StandardCharsets.UTF_8);
        // The key joins a fixed prefix, the clip id, the video's identity, the 320x180 size and
        // the model config text with "|", then hashes the result.
        String key = sha256("task-court-v1|clip|" + video.getPath() + "|" + video.length() + "|" + video.lastModified() + "|320|180|" + config);
        // The cache file is named by the hash of the clip id alone and stores the full key, so a
        // request with other inputs finds the file but not a matching key.
        File cache = new File(context.getFilesDir(), "task_court_cache/" + sha256("clip") + ".json");
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), new JSONObject().put("key", key).put("geometry", court(null, null)).toString().getBytes());
        // A hit needs no court model; a changed request misses, and without the pinned model that is the grid fallback.
        assertEquals(TaskCourtKt.parseCourtRegions(court(null, null)), TaskCourt.INSTANCE.prepare(context, "clip", video, 0.5, 320, 180, () -> false));
        // 640x360 changes the key; with no court model installed, prepare then returns null.
        assertNull(TaskCourt.INSTANCE.prepare(context, "clip", video, 0.5, 640, 360, () -> false));
        // Cancelled while the segmentation fails: that is a cancel, not a fallback.
        int[] checks = {0};
        // The cancel check returns false twice and true on its third call. prepare then throws
        // InterruptedException, after exactly three checks.
        assertThrows(InterruptedException.class,
            () -> TaskCourt.INSTANCE.prepare(context, "clip", video, 0.5, 640, 360, () -> checks[0]++ >= 2));
        assertEquals(3, checks[0]);
    }

    @Test
    public void logitsBecomeEventsAndRallies() throws Exception {
        File config = folder.newFile("config.json");
        Files.write(config.toPath(), RuntimeEnvironment.getApplication().getAssets()
            .open("flutter_assets/assets/yujian_model/config.json").readAllBytes());
        // Anchors every 0.5 s for 10 s: a top_lef serve at 1-1.5 s, a rally end at 4 s, a bot_rig serve at 6 s.
        int n = 20;
        // Each anchor gets a baseline logit of 3 in column 0 of both arrays. A serve row has 5
        // columns and an end row has 2, and raising a later column above 3 marks an event.
        long[] frames = new long[n];
        double[] seconds = new double[n];
        float[] serve = new float[n * 5];
        float[] end = new float[n * 2];
        for (int i = 0; i < n; i++) {
            seconds[i] = i * 0.5;
            // Frames step by 15 at 30 fps, which matches the 0.5 s spacing of the anchors.
            frames[i] = i * 15;
            serve[i * 5] = 3;
            end[i * 2] = 3;
        }
        // Anchors 2 and 3, at 1.0 s and 1.5 s, raise top_lef; the rally reports serve_time 1.5,
        // the later and stronger of the two.
        serve[2 * 5 + 1] = 5;
        serve[3 * 5 + 1] = 6;
        // Anchor 8 at 4.0 s is the rally end; anchor 12 at 6.0 s is a bot_rig serve with no end
        // after it.
        end[8 * 2 + 1] = 6;
        serve[12 * 5 + 4] = 6;
        JSONObject result = new JSONObject(YuJianRealtimeNative.nativeProcessPredictions(config.getPath(), 30.0, frames, seconds, serve, end, 5, 2, true));
        JSONArray rallies = result.getJSONArray("rallies");
        assertEquals(result.toString(), 2, rallies.length());
        JSONObject first = rallies.getJSONObject(0), second = rallies.getJSONObject(1);
        assertEquals("top_lef", first.getString("region"));
        assertEquals(1.5, first.getDouble("serve_time"), 1e-9);
        assertEquals(4.0, first.getDouble("end_time"), 1e-9);
        assertFalse(first.getBoolean("end_inferred"));
        assertEquals("bot_rig", second.getString("region"));
        // With no end after the second serve, its end is placed at 9.5 s, the last anchor, and
        // flagged end_inferred.
        assertEquals(9.5, second.getDouble("end_time"), 1e-9);
        assertTrue(second.getBoolean("end_inferred"));
        assertEquals(1, result.getJSONArray("rally_end_events").length());
        // With the last argument false, the result has no serve_events.
        assertFalse(new JSONObject(YuJianRealtimeNative.nativeProcessPredictions(config.getPath(), 30.0, frames, seconds, serve, end, 5, 2, false)).has("serve_events"));
        // Passing 4 serve classes for a 5-column array throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
            () -> YuJianRealtimeNative.nativeProcessPredictions(config.getPath(), 30.0, frames, seconds, serve, end, 4, 2, true));
    }
}
