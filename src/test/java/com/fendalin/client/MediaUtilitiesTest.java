package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11: thumbnails, upload preparation, gallery saves and rally video actions. */
@RunWith(RobolectricTestRunner.class)
public class MediaUtilitiesTest {
    private static final String MEDIA = "yu_jian/media";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void thumbnailIsAJpegOfTheFrameAtMost480Wide() throws Exception {
        // The clip is one red second, then one blue second, so a thumbnail at 1.5 s comes from the
        // blue part; the decoded JPEG is expected at 320x180.
        File video = TestMedia.video(new File(folder.getRoot(), "wide.mp4"), "red:1", "blue:1");
        YuJianStart.Session app = new YuJianStart.Session();
        byte[] jpeg = (byte[]) app.call(MEDIA, "videoThumbnail", Map.of("source", video.getPath(), "timeUs", 1_500_000)).value;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(320, bitmap.getWidth());
        assertEquals(180, bitmap.getHeight());
        // An empty source fails with THUMBNAIL_FAILED.
        assertEquals("THUMBNAIL_FAILED", app.call(MEDIA, "videoThumbnail", Map.of("source", "")).errorCode);
    }

    @Test
    public void uploadsAreCopiedOnlyFromContentAndReleasedOnlyFromTheCache() throws Exception {
        File video = TestMedia.video(new File(folder.getRoot(), "clip.mp4"), "gray:1");
        YuJianStart.Session app = new YuJianStart.Session();
        Map<?, ?> plain = (Map<?, ?>) app.call(MEDIA, "prepareMediaUpload", Map.of("source", video.getPath())).value;
        // A plain file path is passed back unchanged and marked as not temporary.
        assertEquals(Map.of("path", video.getPath(), "temporary", false), plain);
        String saved = (String) app.call(MEDIA, "saveVideoToGallery",
            Map.of("sourcePath", video.getPath(), "displayName", "clip.mp4")).value;
        assertTrue(saved, saved.startsWith("content://media/"));
        // A content URI is copied into the cache's analysis_cloud_upload folder and marked
        // temporary, and the copy keeps the source's length.
        Map<?, ?> copied = (Map<?, ?>) app.call(MEDIA, "prepareMediaUpload", Map.of("source", saved)).value;
        File copy = new File((String) copied.get("path"));
        assertEquals(true, copied.get("temporary"));
        assertEquals(video.length(), copy.length());
        assertEquals(new File(app.activity.getCacheDir(), "analysis_cloud_upload").getCanonicalFile(), copy.getParentFile().getCanonicalFile());
        // Releasing a path outside that folder leaves the file in place; releasing the copy
        // deletes it.
        app.call(MEDIA, "releasePreparedUpload", Map.of("path", video.getPath()));
        assertTrue(video.isFile());
        app.call(MEDIA, "releasePreparedUpload", Map.of("path", copy.getPath()));
        assertFalse(copy.exists());
    }

    @Test
    public void rallyVideoActionsSaveShareAndRefuse() throws Exception {
        File video = TestMedia.video(new File(folder.getRoot(), "rally.mp4"), "gray:1");
        YuJianStart.Session app = new YuJianStart.Session();
        String uri = (String) app.call(MEDIA, "saveVideoToGallery",
            Map.of("sourcePath", video.getPath(), "displayName", "rally.mp4")).value;
        Map<String, Object> args = new HashMap<>(Map.of("uri", uri, "action", "save"));
        // Saving a video that is already a gallery URI is not repeated; the reply is a message,
        // not a new URI.
        assertTrue(((String) app.call(MEDIA, "rallyVideoAction", args).value).contains("无需重复保存"));
        args.put("action", "share");
        assertEquals(null, app.call(MEDIA, "rallyVideoAction", args).errorCode);
        // A successful share starts a chooser intent, which the test reads from the shadow
        // activity.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        args.put("action", "wechat");
        // The third action fails with SHARE_VIDEO_FAILED in this environment, while an unknown
        // action such as print gives VIDEO_UNAVAILABLE.
        assertEquals("SHARE_VIDEO_FAILED", app.call(MEDIA, "rallyVideoAction", args).errorCode);
        args.put("action", "print");
        assertEquals("VIDEO_UNAVAILABLE", app.call(MEDIA, "rallyVideoAction", args).errorCode);
        args.put("action", "save");
        args.put("uri", "file://" + video.getPath());
        assertEquals("VIDEO_UNAVAILABLE", app.call(MEDIA, "rallyVideoAction", args).errorCode);
    }
}
