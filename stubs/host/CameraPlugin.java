// Host stand-in for the Flutter camera plugin's Android half (the phone camera), outside this
// project: it records through the app's capture hooks as the plugin does.
package host;

import android.media.MediaRecorder;

import capture.CaptureHooks;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function6;

/**
 * Plays the Flutter camera plugin's part of a phone recording, as the plugin does through the
 * app's capture hooks: it asks CaptureHooks.recorderFactory for the recorder, starts it, puts each
 * camera frame on the recorder's input surface and hands the same frame to
 * CaptureHooks.frameListener as an image-stream frame (Y, U, V planes), then stops and releases
 * the recorder. The camera's frames are a video file's frames, decoded by ffmpeg.
 */
public final class CameraPlugin {
    /** Sensor clock of the first frame; later frames follow at the video's frame rate. */
    public static final long FIRST_FRAME_NS = 5_000_000_000L;

    public final MediaRecorder recorder;
    public final int width;
    public final int height;

    private CameraPlugin(MediaRecorder recorder, int width, int height) {
        this.recorder = recorder;
        this.width = width;
        this.height = height;
    }

    /** Starts a recording at path, as the plugin's startVideoRecording does while a live session runs. */
    public static CameraPlugin start(String path, int width, int height, int fps, int rotation) {
        Function6<? super String, ? super Integer, ? super Integer, ? super Integer, ? super Integer, ? super Integer, ? extends MediaRecorder> factory = CaptureHooks.recorderFactory;
        if (factory == null) throw new IllegalStateException("no live session: the plugin would record with its own MediaRecorder");
        MediaRecorder recorder = factory.invoke(path, width, height, width * height * 4, fps, rotation);
        recorder.start();
        return new CameraPlugin(recorder, width, height);
    }

    /** One camera frame (I420) at its sensor time: to the recording and to the image stream. */
    public void frame(byte[] i420, long timestampNs) throws Exception {
        ShadowSurfaceMediaCodec.render(recorder.getSurface(), i420, timestampNs);
        Function1<? super HashMap<Object, Object>, kotlin.Unit> listener = CaptureHooks.frameListener;
        if (listener == null) return;
        int luma = width * height;
        List<Object> planes = new ArrayList<>();
        for (int index = 0; index < 3; index++) {
            int from = index == 0 ? 0 : luma + (index - 1) * luma / 4;
            byte[] bytes = java.util.Arrays.copyOfRange(i420, from, from + (index == 0 ? luma : luma / 4));
            planes.add(Map.of("bytes", bytes, "bytesPerRow", index == 0 ? width : width / 2, "bytesPerPixel", 1));
        }
        HashMap<Object, Object> image = new HashMap<>();
        image.put("width", width);
        image.put("height", height);
        image.put("planes", planes);
        image.put("captureTimeUs", timestampNs / 1000);
        listener.invoke(image);
    }

    /** Stops the recording, as the plugin's stopVideoRecording does. */
    public void stop() {
        recorder.stop();
        recorder.release();
    }

    /**
     * Records a whole video through the hooks: the camera delivers its frames in real time while
     * the app's main looper runs.
     */
    public static CameraPlugin record(Idle session, File video, String path, int rotation) throws Exception {
        String[] probe = probe(video);
        int width = Integer.parseInt(probe[0]);
        int height = Integer.parseInt(probe[1]);
        String[] rate = probe[2].split("/");
        double fps = Double.parseDouble(rate[0]) / (rate.length > 1 ? Double.parseDouble(rate[1]) : 1);
        CameraPlugin camera = start(path, width, height, (int) Math.round(fps), rotation);
        Process decoder = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-nostdin", "-i", video.getPath(),
            "-f", "rawvideo", "-pix_fmt", "yuv420p", "-").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] frame = new byte[width * height * 3 / 2];
        long frameNs = Math.round(1e9 / fps);
        try (InputStream frames = decoder.getInputStream()) {
            for (int index = 0; frames.readNBytes(frame, 0, frame.length) == frame.length; index++) {
                camera.frame(frame.clone(), FIRST_FRAME_NS + index * frameNs);
                session.run(frameNs / 1_000_000);
            }
        }
        decoder.waitFor();
        return camera;
    }

    /** Lets the app's main looper run for the given milliseconds while the camera records. */
    public interface Idle {
        void run(long millis) throws Exception;
    }

    /** ffprobe's width, height and frame rate of a video's first video stream. */
    private static String[] probe(File video) throws Exception {
        Process probe = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-select_streams", "v:0",
            "-show_entries", "stream=width,height,r_frame_rate", "-of", "csv=p=0", video.getPath()).start();
        String line = new String(probe.getInputStream().readAllBytes()).trim();
        if (probe.waitFor() != 0 || line.isEmpty()) throw new IllegalArgumentException("not a video: " + video);
        return line.split(",");
    }
}
