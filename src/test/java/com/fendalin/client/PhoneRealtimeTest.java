/*
 * Drives live phone analysis through the yu_jian/media channel. The flow is startPhoneRealtime,
 * then frames (from CameraPlugin recording a test video, or hand-built YUV maps sent with
 * submitPhoneFrame), then stopPhoneRealtime, which returns the analysis file path, and finally
 * finalizePhoneRecording, which turns that path and the video into a saved record. Progress
 * arrives as entries in app.events, where index 0 is the channel name and index 2 the payload map.
 * Tracking sessions outlive a single test, so the After method clears the pending ones. Without
 * that, one test's tracking would stay visible to the next.
 */
package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.CameraPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J8: phone live recording through the media channel. The camera plugin's part (recorder from the
 * capture hooks, frames to its surface and image stream) is played by CameraPlugin.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRealtimeTest {
    private static final String MEDIA = "yu_jian/media";
    /**
     * Channel on which the live rally labels and tracking status are sent.
     */
    private static final String EVENTS = "yu_jian/phone_realtime";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Paused tracking sessions are kept app-wide until finalised or discarded. */
    @After
    public void closePendingTracking() {
        LiveTrackNet.Companion.closePending();
    }

    /**
     * Installs the rally model through TestMedia and writes both tracknet files with their own
     * names as bytes. That way the full set of model files exists before starting.
     */
    private static YuJianStart.Session appWithModels() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        LocalModelManager models = new LocalModelManager(app.activity);
        TestMedia.rallyModel(models.file("rally", "best.onnx"));
        for (String name : new String[] {"tracknet.param", "tracknet.bin"}) {
            // Files.write does not create missing directories, so the tracknet folder is made
            // first.
            models.file("tracknet", name).getParentFile().mkdirs();
            Files.write(models.file("tracknet", name).toPath(), name.getBytes());
        }
        return app;
    }

    /**
     * Collects, in arrival order, the "event" value of each phone_realtime payload. Other
     * channels, non-map payloads and payloads without an "event" key are skipped.
     */
    private static List<Object> labels(YuJianStart.Session app) {
        List<Object> labels = new ArrayList<>();
        for (Object[] event : app.events) {
            if (event[0].equals(EVENTS) && event[2] instanceof Map && ((Map<?, ?>) event[2]).get("event") != null) {
                labels.add(((Map<?, ?>) event[2]).get("event"));
            }
        }
        return labels;
    }

    @Test
    public void recordingIsAnalysedFinalisedAndListed() throws Exception {
        YuJianStart.Session app = appWithModels();
        File video = TestMedia.rallyVideo(new File(folder.getRoot(), "camera.mp4"));
        // With no live session running, there is no active resolution.
        assertNull(app.call(MEDIA, "getActivePhoneRecordingResolution", null).value);
        assertEquals(true, app.call(MEDIA, "startPhoneRealtime", Map.of()).value);
        File recording = new File(app.activity.getCacheDir(), "REC_1.mp4");
        // The recorder writes to REC_1.mp4 in the cache directory while replaying the test video;
        // app::idle lets the session's main-thread work run while frames are fed.
        CameraPlugin camera = CameraPlugin.record(app::idle, video, recording.getPath(), 0);
        // While recording, the reported resolution is 320 x 180.
        assertEquals(Map.of("width", 320, "height", 180), app.call(MEDIA, "getActivePhoneRecordingResolution", null).value);
        camera.stop();
        String analysis = (String) app.call(MEDIA, "stopPhoneRealtime", Map.of()).value;
        assertNull(app.call(MEDIA, "getActivePhoneRecordingResolution", null).value);
        // The labels must include the top-left serve and the rally end.
        assertTrue(labels(app).toString(), labels(app).containsAll(List.of("左上发球", "回合结束")));
        // At least one payload carries a trackingStatus beginning with "追球", so ball tracking ran
        // during the live session.
        assertTrue(app.events.stream().anyMatch(e -> e[2] instanceof Map && String.valueOf(((Map<?, ?>) e[2]).get("trackingStatus")).startsWith("追球")));

        // Finalisation pairs the recorded video with the analysis file returned by stop.
        YuJianStart.Reply done = app.call(MEDIA, "finalizePhoneRecording", Map.of("videoPath", recording.getPath(), "analysisPath", analysis));
        JSONObject result = new JSONObject((String) done.value);
        // The replayed video runs about 9 s; the 0.2 s tolerance allows for frame timing.
        assertEquals(9.0, result.getDouble("durationSec"), 0.2);
        assertEquals("capture_clock_mapped", result.getString("timeBase"));
        JSONObject rally = result.getJSONArray("rallies").getJSONObject(0);
        assertEquals(result.toString(), 1, result.getInt("rallyCount"));
        assertEquals("top_lef", rally.getString("region"));
        // Red (serve) is shown at 2-3.5 s and blue (rally end) at 5-6.5 s; live windows fall where frames allow.
        assertTrue(rally.toString(), rally.getDouble("startSec") > 1.5 && rally.getDouble("startSec") < 4);
        assertTrue(rally.toString(), rally.getDouble("endSec") > 4.5 && rally.getDouble("endSec") < 7);
        assertEquals(true, result.getJSONObject("realtimeResult").getJSONObject("liveTrackNet").getBoolean("complete"));
        assertTrue(new File(result.getString("videoPath")).isFile());
        // The finalised video lives at the new videoPath, and the cache recording is gone
        // afterwards.
        assertFalse(recording.exists());
        // The live_finalize channel reports the stage "分析结果已保存" once the result is stored.
        assertTrue(app.events.stream().anyMatch(e -> e[0].equals("yu_jian/live_finalize") && "分析结果已保存".equals(((Map<?, ?>) e[2]).get("stage"))));
        // The record list now holds exactly this one record, keyed by the finalised video's path.
        JSONArray records = new JSONArray((String) app.call(MEDIA, "listAnalysisRecords", null).value);
        assertEquals(1, records.length());
        assertEquals(result.getString("videoPath"), records.getJSONObject(0).getString("sourcePath"));
    }

    /**
     * A camera image as Android's YUV_420_888 often comes: padded Y rows, U and V interleaved with
     * pixel stride 2 (the V plane one byte after U), each chroma buffer one byte short of full.
     */
    private static Map<String, Object> frame(int width, int height, int rotation, double seconds, int y, int u, int v) {
        // Each row gets 8 bytes of padding. For 64 x 36 the stride is 72, luma is 72 * 36 = 2592
        // bytes and the interleaved chroma is half of that, 1296 bytes.
        int stride = width + 8;
        byte[] luma = new byte[stride * height];
        Arrays.fill(luma, (byte) y);
        byte[] chroma = new byte[stride * height / 2];
        // Even indexes hold U and odd ones V, so U and V alternate byte by byte.
        for (int i = 0; i < chroma.length; i++) chroma[i] = (byte) (i % 2 == 0 ? u : v);
        // uPlane drops the last byte and vPlane the first, so vPlane[i] is chroma[i + 1] and both
        // are 1295 bytes long.
        byte[] uPlane = Arrays.copyOfRange(chroma, 0, chroma.length - 1);
        byte[] vPlane = Arrays.copyOfRange(chroma, 1, chroma.length);
        Map<String, Object> frame = new HashMap<>();
        frame.put("width", width);
        frame.put("height", height);
        frame.put("rotation", rotation);
        // seconds is the frame's timestamp, which places the serve and end times in the analysis.
        frame.put("seconds", seconds);
        frame.put("planes", List.of(
            Map.of("bytes", luma, "rowStride", stride, "pixelStride", 1),
            Map.of("bytes", uPlane, "rowStride", stride, "pixelStride", 2),
            Map.of("bytes", vPlane, "rowStride", stride, "pixelStride", 2)));
        return frame;
    }

    @Test
    public void submittedFramesAreAnalysedAndDiscardDropsTheTracking() throws Exception {
        YuJianStart.Session app = appWithModels();
        assertEquals(true, app.call(MEDIA, "startPhoneRealtime", Map.of("motionIntervalSeconds", 15)).value);
        // 10 frames a second: grey, red (a top-left serve for the tiny model), grey, blue (rally end), grey.
        int[][] colours = {{128, 128, 128}, {76, 85, 255}, {128, 128, 128}, {29, 255, 107}, {128, 128, 128}};
        // i / 15 picks the colour, so each colour lasts 15 frames, which is 1.5 s at i / 10.0
        // seconds. Red covers frames 15-29 (1.5-2.9 s) and blue frames 45-59 (4.5-5.9 s).
        for (int i = 0; i < 75; i++) {
            int[] c = colours[i / 15];
            // Rotation 90 is accepted, and each frame submission answers true.
            assertEquals(true, app.call(MEDIA, "submitPhoneFrame", frame(64, 36, 90, i / 10.0, c[0], c[1], c[2])).value);
        }
        // With discard=true, stop still returns the analysis file path.
        String path = (String) app.call(MEDIA, "stopPhoneRealtime", Map.of("discard", true)).value;
        JSONObject analysis = new JSONObject(new String(Files.readAllBytes(new File(path).toPath())));
        JSONObject rally = analysis.getJSONArray("rallies").getJSONObject(0);
        assertEquals(analysis.toString(), "top_lef", rally.getString("region"));
        // Red is shown at 1.5-3 s and blue at 4.5-6 s: swapped chroma would show them the other way round.
        assertTrue(rally.toString(), rally.getDouble("serve_time") >= 1 && rally.getDouble("serve_time") < 3.5);
        assertTrue(rally.toString(), rally.getDouble("end_time") > 3.5 && rally.getDouble("end_time") < 7);
        assertTrue(labels(app).toString(), labels(app).containsAll(List.of("左上发球", "回合结束")));
        assertEquals(true, analysis.getJSONObject("cameraMotion").getBoolean("enabled"));
        // Discarding removed the tracking session, so taking it by the stored sessionId yields
        // null.
        assertNull(LiveTrackNet.Companion.take(analysis.getJSONObject("liveTrackNet").getString("sessionId")));
    }

    @Test
    public void sessionAndFrameErrorsAreAnswered() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        // Submitting a frame before any session has started fails.
        assertEquals("PHONE_REALTIME_FAILED", app.call(MEDIA, "submitPhoneFrame", frame(64, 36, 0, 0, 128, 128, 128)).errorCode);
        YuJianStart.Reply noModel = app.call(MEDIA, "startPhoneRealtime", Map.of());
        // Without the rally model, start is refused with the message that the local rally model is
        // not initialised.
        assertEquals("本地回合模型尚未初始化", noModel.errorMessage);
        // Stopping when nothing runs answers null rather than an error.
        assertNull(app.call(MEDIA, "stopPhoneRealtime", Map.of()).value);
        // Only the rally model is written here, not the tracknet files, and start still succeeds.
        TestMedia.rallyModel(new LocalModelManager(app.activity).file("rally", "best.onnx"));
        assertEquals(true, app.call(MEDIA, "startPhoneRealtime", Map.of()).value);
        // A second start while one is running is refused with the message that live analysis has
        // not finished.
        assertEquals("手机实时分析尚未结束", app.call(MEDIA, "startPhoneRealtime", Map.of()).errorMessage);
        Map<String, Object> odd = frame(64, 36, 0, 0, 128, 128, 128);
        // Odd width 63 with buffers built for 64.
        odd.put("width", 63);
        // Rotation 45 is not a quarter turn.
        Map<String, Object> tilted = frame(64, 36, 45, 0, 128, 128, 128);
        Map<String, Object> tall = frame(64, 36, 0, 0, 128, 128, 128);
        // Height 38, although the planes were built for 36 rows, so they are too short.
        tall.put("height", 38);
        for (Map<String, Object> bad : List.of(odd, tilted, tall)) {
            assertEquals("PHONE_REALTIME_FAILED", app.call(MEDIA, "submitPhoneFrame", bad).errorCode);
        }
        // Rotation 270 is accepted like 90.
        assertEquals(true, app.call(MEDIA, "submitPhoneFrame", frame(64, 36, 270, 0, 128, 128, 128)).value);
        assertTrue(new File((String) app.call(MEDIA, "stopPhoneRealtime", Map.of()).value).isFile());
    }

    @Test
    public void cancelLiveTrackingStopsTheFinalTracking() throws Exception {
        YuJianStart.Session app = appWithModels();
        // A long all-gray video gives finalisation enough work to be cancelled partway through.
        File video = TestMedia.video(new File(folder.getRoot(), "long.mp4"), "gray:40");
        assertEquals(true, app.call(MEDIA, "startPhoneRealtime", Map.of()).value);
        String analysis = (String) app.call(MEDIA, "stopPhoneRealtime", Map.of()).value;
        // send starts the call without waiting; the reply is collected later with await.
        YuJianStart.Reply finishing = app.send(MEDIA, "finalizePhoneRecording", Map.of("videoPath", video.getPath(), "analysisPath", analysis));
        // The wait is capped at 30 s so a missing stage event cannot hang the test.
        long deadline = System.currentTimeMillis() + 30_000;
        // Waits until finalisation reports the stage "分析分段背景", so the cancel lands while the final
        // tracking is running.
        while (app.events.stream().noneMatch(e -> e[0].equals("yu_jian/live_finalize") && "分析分段背景".equals(((Map<?, ?>) e[2]).get("stage")))
                && System.currentTimeMillis() < deadline) {
            // Idles 5 per pass so that the session's queued work and events can arrive.
            app.idle(5);
        }
        assertNull(app.call(MEDIA, "cancelLiveTracking", null).errorCode);
        // The finalisation still returns a result, and its liveTrackNet part records the
        // cancellation.
        JSONObject tracking = new JSONObject((String) app.await(finishing).value).getJSONObject("realtimeResult").getJSONObject("liveTrackNet");
        assertEquals(tracking.toString(), true, tracking.getBoolean("cancelled"));
    }
}
