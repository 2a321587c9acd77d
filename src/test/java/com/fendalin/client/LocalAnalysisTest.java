/*
 * Runs offline rally analysis on a generated match video. Through the media channel it is refused
 * until the model is ready; run directly through YuJianLocalAnalyzer, it finds one top_lef rally
 * and writes a record. That record is then listed, gets highlights written into its JSON, reports
 * deletion options, and is deleted while the source video stays. retainVideoSource is checked too:
 * it copies cache files into files/video_sources and resolves other paths to canonical form.
 */
package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2 and J3: offline analysis of a real video and the analysis records it leaves. */
@RunWith(RobolectricTestRunner.class)
public class LocalAnalysisTest {
    private static final String MEDIA = "yu_jian/media";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void channelWaitsForThePinnedModel() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        File video = TestMedia.rallyVideo(new File(folder.getRoot(), "match.mp4"));
        // Even with the rally model file written, the channel answers MODEL_NOT_READY; with no
        // analysis running, cancel returns false.
        TestMedia.rallyModel(new LocalModelManager(app.activity).file("rally", "best.onnx"));
        assertEquals("MODEL_NOT_READY", app.call(MEDIA, "analyzeLocalVideo", Map.of("videoPath", video.getPath())).errorCode);
        assertEquals(false, app.call(MEDIA, "cancelLocalVideoAnalysis", null).value);
    }

    @Test
    public void analysisFindsTheRallyAndRecordsFollowIt() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        File video = TestMedia.rallyVideo(new File(folder.getRoot(), "match.mp4"));
        TestMedia.rallyModel(new LocalModelManager(app.activity).file("rally", "best.onnx"));
        List<JSONObject> progress = new CopyOnWriteArrayList<>();
        // The analyzer is built directly, not through the channel, with a progress callback that
        // collects each update; as a Kotlin lambda, the callback must return Unit.
        JSONObject result = new JSONObject(new YuJianLocalAnalyzer(app.activity, p -> {
            progress.add(p);
            return kotlin.Unit.INSTANCE;
        }).analyze(video.getPath(), null, "x3d"));
        assertTrue(result.toString(), result.getBoolean("success"));
        JSONArray rallies = result.getJSONArray("rallies");
        assertEquals(result.toString(), 1, rallies.length());
        JSONObject rally = rallies.getJSONObject(0);
        assertEquals("top_lef", rally.getString("region"));
        // The bounds are loose because the times come from model scores on a generated video.
        assertTrue(rally.toString(), rally.getDouble("serve_time") > 1.5 && rally.getDouble("serve_time") < 4);
        assertTrue(rally.toString(), rally.getDouble("end_time") > 4.5 && rally.getDouble("end_time") < 7);
        assertFalse(progress.isEmpty());
        String jsonUri = result.getJSONObject("storage").getString("jsonUri");

        // listAnalysisRecords returns a JSON array as text; its one record points at the JSON file
        // the analysis reported.
        JSONArray records = new JSONArray((String) app.call(MEDIA, "listAnalysisRecords", null).value);
        assertEquals(1, records.length());
        String id = records.getJSONObject(0).getString("id");
        assertEquals(jsonUri, records.getJSONObject(0).getString("jsonUri"));
        // sourceVideoMissing checks the given path: false for the existing video, true for a name
        // that doesn't exist.
        assertEquals(false, app.call(MEDIA, "sourceVideoMissing", Map.of("path", video.getPath())).value);
        assertEquals(true, app.call(MEDIA, "sourceVideoMissing", Map.of("path", video.getPath() + ".gone")).value);
        // Highlights are written into the record's JSON as selectedRallies, which the test reads
        // back through the file URI.
        assertEquals(null, app.call(MEDIA, "setRallyHighlights", Map.of("jsonUri", jsonUri, "selectedRallies", List.of(1))).errorCode);
        JSONObject stored = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(java.net.URI.create(jsonUri)).toPath())));
        assertEquals(1, stored.getJSONArray("selectedRallies").getInt(0));
        Map<?, ?> options = (Map<?, ?>) app.call(MEDIA, "analysisDeletionOptions", Map.of("id", id)).value;
        assertEquals(true, options.get("canDeleteSource"));
        // Deleting with deleteSource false removes the record but keeps the video file, even
        // though canDeleteSource was true.
        Map<?, ?> deleted = (Map<?, ?>) app.call(MEDIA, "deleteAnalysisRecord", Map.of("id", id, "deleteSource", false)).value;
        assertEquals(true, deleted.get("deleted"));
        assertTrue(video.isFile());
        assertEquals(0, new JSONArray((String) app.call(MEDIA, "listAnalysisRecords", null).value).length());
    }

    @Test
    public void retainVideoSourceKeepsCacheFilesAndResolvesOthers() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        File cached = TestMedia.video(new File(app.activity.getCacheDir(), "picked/clip.mp4"), "gray:1");
        String kept = (String) app.call(MEDIA, "retainVideoSource", Map.of("path", cached.getPath())).value;
        // A file under the cache dir is copied into a subfolder of files/video_sources, two levels
        // above the returned file, with the same length.
        assertEquals(new File(app.activity.getFilesDir(), "video_sources").getCanonicalPath(), new File(kept).getParentFile().getParentFile().getCanonicalPath());
        assertEquals(cached.length(), new File(kept).length());
        File outside = TestMedia.video(new File(folder.getRoot(), "outside.mp4"), "gray:1");
        folder.newFolder("a");
        // A path outside the cache that contains ".." is not copied; the reply is its canonical
        // path.
        String indirect = folder.getRoot() + "/a/../outside.mp4";
        assertEquals(outside.getCanonicalPath(), app.call(MEDIA, "retainVideoSource", Map.of("path", indirect)).value);
        // A path that does not exist fails with SOURCE_FAILED.
        assertEquals("SOURCE_FAILED", app.call(MEDIA, "retainVideoSource", Map.of("path", "/missing.mp4")).errorCode);
    }
}
