/*
 * Runs TrackNet over short generated videos through the media channel and reads the progress
 * events it emits. The Session records every event as [channel, kind, payload]. progress keeps the
 * payloads on the TrackNet channel, and last takes the final one. The tests cover a full run, a
 * busy second start with cancel, and failures from a missing model or video.
 */
package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: the TrackNet run over a real video through the media channel. */
@RunWith(RobolectricTestRunner.class)
public class TrackNetTest {
    private static final String MEDIA = "yu_jian/media";
    private static final String PROGRESS = "yu_jian/tracknet_progress";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static List<Map<?, ?>> progress(YuJianStart.Session app) {
        // Only 'event' entries on the progress channel count; each payload is a map.
        return app.events.stream().filter(e -> e[0].equals(PROGRESS) && e[1].equals("event"))
            .map(e -> (Map<?, ?>) e[2]).collect(Collectors.toList());
    }

    private static Map<?, ?> last(List<Map<?, ?>> events) {
        // Throws when no progress event has arrived yet.
        return events.get(events.size() - 1);
    }

    @Test
    public void runReadsEveryFrameAndReportsProgress() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        TestMedia.trackNetModel(new LocalModelManager(app.activity));
        File video = TestMedia.video(new File(folder.getRoot(), "v.mp4"), "gray:2");
        YuJianStart.Reply reply = app.call(MEDIA, "startTrackNet", Map.of("path", video.getPath()));
        assertNull(reply.errorMessage, reply.errorCode);
        app.idle(50);
        List<Map<?, ?>> events = progress(app);
        assertEquals(true, events.get(0).get("running"));
        assertTrue(events.stream().anyMatch(e -> e.get("stage").toString().startsWith("追球测速中")));
        Map<?, ?> end = last(events);
        assertEquals(end.toString(), "测速完成", end.get("stage"));
        assertEquals(false, end.get("running"));
        assertEquals(1.0, end.get("progress"));
        // Two seconds at the 25 fps TestMedia writes is 50 frames, and all of them are read.
        assertEquals(50L, end.get("frames"));
        assertEquals(50L, end.get("total"));
        assertEquals(7L, end.get("windows"));
    }

    @Test
    public void secondStartIsBusyAndCancelEndsTheRun() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        TestMedia.trackNetModel(new LocalModelManager(app.activity));
        File video = TestMedia.video(new File(folder.getRoot(), "v.mp4"), "gray:4");
        // send does not wait for the reply, so the run is still active when the second start
        // arrives.
        YuJianStart.Reply first = app.send(MEDIA, "startTrackNet", Map.of("path", video.getPath()));
        assertEquals("BUSY", app.call(MEDIA, "startTrackNet", Map.of("path", video.getPath())).errorCode);
        // Waits up to 1000 idles of 10 ms for three progress events, so the cancel lands mid-run.
        for (int wait = 0; wait < 1000 && progress(app).size() < 3; wait++) app.idle(10);
        assertNull(app.call(MEDIA, "cancelTrackNet", null).errorCode);
        // A cancelled run still answers without an error code.
        assertNull(app.await(first).errorCode);
        app.idle(50);
        Map<?, ?> end = last(progress(app));
        assertEquals(end.toString(), "已停止", end.get("stage"));
        assertEquals(false, end.get("running"));
        assertTrue(end.toString(), (Double) end.get("progress") < 1.0);
        // The next run starts once the cancelled one has answered.
        assertNull(app.call(MEDIA, "startTrackNet", Map.of("path", video.getPath())).errorCode);
    }

    @Test
    public void missingVideoOrModelFailsTheRun() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        File video = TestMedia.video(new File(folder.getRoot(), "v.mp4"), "gray:1");
        YuJianStart.Reply noModel = app.call(MEDIA, "startTrackNet", Map.of("path", video.getPath()));
        assertEquals("TRACKNET_FAILED", noModel.errorCode);
        // Without model files, the error names tracknet.param.
        assertTrue(noModel.errorMessage, noModel.errorMessage.contains("tracknet.param"));
        TestMedia.trackNetModel(new LocalModelManager(app.activity));
        YuJianStart.Reply noVideo = app.call(MEDIA, "startTrackNet", Map.of("path", video.getPath() + ".gone"));
        assertEquals("TRACKNET_FAILED", noVideo.errorCode);
        assertEquals("视频文件不存在", noVideo.errorMessage);
        // The failure is also posted as a final progress event carrying the same message.
        app.idle(50);
        Map<?, ?> end = last(progress(app));
        assertEquals("追球失败", end.get("stage"));
        assertEquals("视频文件不存在", end.get("error"));
    }
}
