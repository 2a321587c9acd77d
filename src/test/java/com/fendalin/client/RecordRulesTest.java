/*
 * Checks how records decide that they share a source video, and how deleting a record with its
 * source leaves the file in place until the last record using it goes. It also checks how
 * DeployConfig reads the bundled model config. The first test calls the sharing rule directly on
 * JSON records. The second persists two records of one video and deletes them over the media
 * channel.
 */
package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under J2 and J3: shared sources, deleting a shared source, the deploy config. */
@RunWith(RobolectricTestRunner.class)
public class RecordRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aSourceIsSharedByPathUriOrHashOfAnotherRecord() throws Exception {
        // The path goes through '..' and still matches samePath. The record has no sourceMd5, so
        // sameHash can only match on the 32 hex digits after '1_' in its id, compared regardless
        // of case.
        JSONObject record = new JSONObject().put("id", "1_" + "ab".repeat(16)).put("sourcePath", folder.getRoot() + "/a/../v.mp4");
        JSONObject samePath = new JSONObject().put("id", "2").put("sourcePath", folder.getRoot() + "/v.mp4");
        assertTrue(AnalysisDeletionPolicyKt.analysisSourceShared(record, new JSONArray().put(record).put(samePath)));
        JSONObject sameHash = new JSONObject().put("id", "3").put("sourceMd5", "AB".repeat(16));
        assertTrue(AnalysisDeletionPolicyKt.analysisSourceShared(record, new JSONArray().put(record).put(sameHash)));
        JSONObject blankUris = new JSONObject().put("id", "4").put("sourceUri", "");
        JSONObject withBlankUri = new JSONObject().put("id", "5").put("sourceUri", "");
        // Two empty sourceUri values do not make a shared source.
        assertFalse(AnalysisDeletionPolicyKt.analysisSourceShared(withBlankUri, new JSONArray().put(withBlankUri).put(blankUris)));
        // A copy with the same id and path is not counted, so an entry carrying the record's own
        // id is skipped.
        assertFalse(AnalysisDeletionPolicyKt.analysisSourceShared(record, new JSONArray().put(record).put(new JSONObject(record.toString()))));
    }

    @Test
    public void aSharedSourceSurvivesDeletionUntilItsLastRecord() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        File video = TestMedia.video(new File(folder.getRoot(), "v.mp4"), "gray:1");
        YuJianResultStore store = new YuJianResultStore(app.activity);
        // Two persists of the same file give two index records pointing at one video.
        store.persist(video.getPath(), new JSONObject(), new JSONArray(), 1.0, 1000L, null, false, (a, b) -> kotlin.Unit.INSTANCE, () -> kotlin.Unit.INSTANCE);
        store.persist(video.getPath(), new JSONObject(), new JSONArray(), 1.0, 2000L, null, false, (a, b) -> kotlin.Unit.INSTANCE, () -> kotlin.Unit.INSTANCE);
        JSONArray records = new JSONArray(store.loadIndex());
        String first = records.getJSONObject(0).getString("id");
        String second = records.getJSONObject(1).getString("id");
        Map<?, ?> options = (Map<?, ?>) app.call("yu_jian/media", "analysisDeletionOptions", Map.of("id", first)).value;
        // While another record still uses the video, deleting its source is not offered, and a
        // request to delete it is ignored.
        assertEquals(false, options.get("canDeleteSource"));
        Map<?, ?> deleted = (Map<?, ?>) app.call("yu_jian/media", "deleteAnalysisRecord", Map.of("id", first, "deleteSource", true)).value;
        assertEquals(false, deleted.get("sourceDeleted"));
        assertTrue(video.isFile());
        deleted = (Map<?, ?>) app.call("yu_jian/media", "deleteAnalysisRecord", Map.of("id", second, "deleteSource", true)).value;
        assertEquals(true, deleted.get("sourceDeleted"));
        assertFalse(video.exists());
        // Deleting an id that is already gone fails.
        assertEquals("DELETE_ANALYSIS_FAILED", app.call("yu_jian/media", "deleteAnalysisRecord", Map.of("id", second)).errorCode);
    }

    @Test
    public void deployConfigReadsTheShapeAndClampsTheBatch() throws Exception {
        String assets = new String(RuntimeEnvironment.getApplication().getAssets()
            .open("flutter_assets/assets/yujian_model/config.json").readAllBytes());
        JSONObject json = new JSONObject(assets);
        json.getJSONObject("input").put("shape", new JSONArray("[1,3,8,90,160]"));
        json.getJSONObject("sampling").put("offline_batch_size", 12);
        DeployConfig config = DeployConfig.Companion.fromJson(json);
        assertEquals(160, config.getWidth());
        assertEquals(90, config.getHeight());
        // The shape is read as [.., .., frames, height, width]; a batch of 12 comes back as 8.
        assertEquals(8, config.getOfflineBatchSize());
        assertEquals(1.6, config.getMaxPreSec(), 1e-9);
        json.getJSONObject("sampling").put("offline_batch_size", 0);
        // A batch of 0 is raised to 1.
        assertEquals(1, DeployConfig.Companion.fromJson(json).getOfflineBatchSize());
        json.remove("sampling");
        // The sampling section is required, and without it parsing throws.
        assertThrows(JSONException.class, () -> DeployConfig.Companion.fromJson(json));
    }
}
