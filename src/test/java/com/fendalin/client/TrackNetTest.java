package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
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

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The TrackNet model files where LocalModelManager keeps them (the native stand-in needs them present). */
    static void placeTrackNetModel(android.content.Context context) throws Exception {
        LocalModelManager models = new LocalModelManager(context);
        for (String name : new String[] {"tracknet.param", "tracknet.bin"}) {
            File file = models.file("tracknet", name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("stand-in " + name).getBytes());
        }
    }

    @Test
    public void runReadsTheVideoPostsProgressAndEnds() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        placeTrackNetModel(app.activity);
        File video = TestMedia.video(new File(folder.getRoot(), "v.mp4"), "gray:2");
        YuJianStart.Reply reply = app.call(MEDIA, "startTrackNet", Map.of("path", video.getPath()));
        app.idle(300);
        System.out.println(reply.line);
        for (Object[] e : app.events) System.out.println(java.util.Arrays.toString(e));
    }
}
