// Host stand-in: android.media.MediaMetadataRetriever on a real video file (Robolectric's own
// shadow only answers what a test registered). Metadata comes from ffprobe, frames from ffmpeg
// (see VideoFile). Installed with @Config(shadows = ShadowFileMediaMetadataRetriever.class).
package host;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class ShadowFileMediaMetadataRetriever {
    private VideoFile file;

    @Implementation
    protected void __constructor__() {}

    @Implementation
    protected void setDataSource(String path) {
        try {
            file = VideoFile.open(path);
        } catch (IOException e) {
            throw new IllegalArgumentException("setDataSource failed: " + e.getMessage(), e);
        }
    }

    @Implementation
    protected void setDataSource(String path, Map<String, String> headers) {
        setDataSource(path);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        if (uri == null) throw new IllegalArgumentException("null uri");
        try {
            setDataSource(VideoFile.pathOf(context, uri));
        } catch (IOException e) {
            throw new IllegalArgumentException("setDataSource failed: " + e.getMessage(), e);
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        if (file == null) throw new IllegalStateException("No data source");
        VideoFile.Stream video = file.video();
        boolean hasAudio = false;
        for (VideoFile.Stream stream : file.streams) hasAudio |= stream.type.equals("audio");
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return Long.toString(file.durationUs() / 1000);
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return video != null ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                return hasAudio ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS:
                return Integer.toString(file.streams.size());
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                return video != null ? "video/mp4" : "audio/mp4";
            case MediaMetadataRetriever.METADATA_KEY_BITRATE:
                return file.format.has("bit_rate") ? file.format.optString("bit_rate") : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video != null ? Integer.toString(video.width) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video != null ? Integer.toString(video.height) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return video != null ? Integer.toString(video.rotation) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT:
                return video != null ? Long.toString(video.frameCount) : null;
            case MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE: {
                // Only files that carry a capture rate tag answer this, as on a phone.
                org.json.JSONObject tags = file.format.optJSONObject("tags");
                return tags != null && tags.has("com.android.capture.fps") ? tags.optString("com.android.capture.fps") : null;
            }
            default:
                return null;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        return frame(timeUs, option, 0, 0);
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs) {
        return frame(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 0, 0);
    }

    @Implementation
    protected Bitmap getFrameAtTime() {
        return frame(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 0, 0);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        if (dstWidth <= 0 || dstHeight <= 0) throw new IllegalArgumentException("Invalid size");
        return frame(timeUs, option, dstWidth, dstHeight);
    }

    @Implementation
    protected Bitmap getFrameAtIndex(int frameIndex) {
        if (file == null) throw new IllegalStateException("No data source");
        long[] pts = file.framePts();
        if (frameIndex < 0 || frameIndex >= pts.length) throw new IllegalArgumentException("Invalid frame index " + frameIndex);
        return frame(pts[frameIndex], MediaMetadataRetriever.OPTION_CLOSEST, 0, 0);
    }

    @Implementation
    protected void release() {
        file = null;
    }

    @Implementation
    protected void close() {
        release();
    }

    private Bitmap frame(long timeUs, int option, int width, int height) {
        if (file == null) throw new IllegalStateException("No data source");
        if (file.video() == null) return null;
        try {
            // A negative time means "any representative frame": the first one.
            return file.frameAt(Math.max(0, timeUs), option == MediaMetadataRetriever.OPTION_CLOSEST, width, height);
        } catch (IOException e) {
            return null;
        }
    }
}
