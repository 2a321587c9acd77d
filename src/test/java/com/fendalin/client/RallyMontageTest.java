package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

    /** An analysis of a real 10 s video with rallies at 1-3 s and 5-7.5 s, saved through the store; returns its jsonUri. */
    static String savedAnalysis(android.content.Context context, File video) throws Exception {
        TestMedia.video(video, "gray:1", "white:2", "gray:2", "white:2.5", "gray:2.5");
        JSONArray rallies = new JSONArray()
            .put(new JSONObject().put("startSec", 1.0).put("endSec", 3.0).put("region", "top_lef"))
            .put(new JSONObject().put("startSec", 5.0).put("endSec", 7.5).put("region", "bot_rig"));
        JSONObject result = new JSONObject().put("videoPath", video.getPath()).put("durationSec", 10.0).put("videoFps", 25.0);
        new YuJianResultStore(context).persist(video.getPath(), result, rallies, 10.0, 1L, null, false,
            (a, b) -> kotlin.Unit.INSTANCE, () -> kotlin.Unit.INSTANCE);
        return result.getJSONObject("storage").getString("jsonUri");
    }

    @Test
    public void montageOfSelectedRallies() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        TrackNetTest.placeTrackNetModel(app.activity);
        String jsonUri = savedAnalysis(app.activity, new File(folder.getRoot(), "match.mp4"));
        YuJianStart.Reply r = app.call(MEDIA, "createRallyMontage", Map.of("jsonUri", jsonUri, "selectedRallies", List.of(2, 1)));
        System.out.println("MONTAGE " + r.line);
        YuJianStart.Reply t = app.call(MEDIA, "trackAllRallies", Map.of("jsonUri", jsonUri));
        System.out.println("TRACK " + t.line);
        System.out.println("EMPTY " + app.call(MEDIA, "createRallyMontage", Map.of("jsonUri", jsonUri, "selectedRallies", List.of())).line);
    }
}
