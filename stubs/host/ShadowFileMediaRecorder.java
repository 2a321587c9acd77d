// Host stand-in: android.media.MediaRecorder recording the microphone (audio source, no video
// source) to a real file. Robolectric's own shadow writes nothing; on this machine the microphone
// is silent, so stop() has Debian's /usr/bin/ffmpeg write the recorded span (start to stop) of
// silence, AAC-encoded at the set sample rate, channels and bit rate, into the output file
// (MPEG-4, e.g. an .m4a), its first sample at time 0 as the phone's writer puts it. Video recordings stay with Robolectric's shadow.
package host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.util.Locale;

@Implements(MediaRecorder.class)
public class ShadowFileMediaRecorder extends ShadowMediaRecorder {
    private boolean audio;
    private boolean video;
    private long startedNanos;

    @Override
    @Implementation
    protected void setAudioSource(int source) {
        super.setAudioSource(source);
        audio = true;
    }

    @Override
    @Implementation
    protected void setVideoSource(int source) {
        super.setVideoSource(source);
        video = true;
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        startedNanos = System.nanoTime();
    }

    @Override
    @Implementation
    protected void stop() {
        boolean recording = getState() == STATE_RECORDING;
        super.stop();
        if (!recording || !audio || video || getOutputPath() == null) return;
        double seconds = (System.nanoTime() - startedNanos) / 1e9;
        int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 8000;
        int channels = getAudioChannels() > 0 ? getAudioChannels() : 1;
        int bitRate = getAudioEncodingBitRate() > 0 ? getAudioEncodingBitRate() : 64000;
        try {
            Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-loglevel", "error",
                    "-f", "lavfi", "-i", "anullsrc=r=" + rate + ":cl=" + (channels == 1 ? "mono" : "stereo"),
                    "-t", String.format(Locale.US, "%.3f", seconds), "-c:a", "aac", "-b:a", String.valueOf(bitRate),
                    "-use_editlist", "0", "-f", "mp4", getOutputPath())
                    .redirectErrorStream(true).start();
            String output = new String(ffmpeg.getInputStream().readAllBytes());
            if (ffmpeg.waitFor() != 0) throw new IllegalStateException("stop failed: " + output);
        } catch (IOException | InterruptedException error) {
            throw new IllegalStateException("stop failed", error);
        }
    }
}
