// Host stand-in: a phone's surface-input H.264 encoder (MediaCodec.createInputSurface and
// signalEndOfInputStream), which Robolectric's MediaCodec shadow lacks; byte-buffer codecs keep
// Robolectric's behaviour. Frames reach the input surface through render(), as the camera's buffer
// queue would put them there. At end of input Debian's ffmpeg (libx264, no B-frames, a key frame
// every i-frame-interval) encodes them, and the output is handed on as a phone encoder does: the
// output format with csd-0/csd-1 (SPS, PPS), one access unit per frame at the frame's time, then an
// empty end-of-stream buffer. Listed in src/test/resources/robolectric.properties.
package host;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(MediaCodec.class)
public class ShadowSurfaceMediaCodec extends ShadowMediaCodec {
    private static final Map<Surface, ShadowSurfaceMediaCodec> INPUTS = new ConcurrentHashMap<>();

    private Surface input;
    private MediaFormat inputFormat;
    private File raw;
    private OutputStream rawOut;
    private final List<Long> timesUs = new ArrayList<>();
    private final BlockingQueue<Object[]> output = new LinkedBlockingQueue<>(); // {format} or {bytes, ptsUs, flags}
    private final Map<Integer, ByteBuffer> dequeued = new ConcurrentHashMap<>();
    private MediaFormat outputFormat;
    // Output indices lie past Robolectric's own buffer slots, which MediaCodec would otherwise resize.
    private int nextIndex = 1000;

    /**
     * What the camera does for each frame sent to a surface: the frame (I420: Y, then U, then V,
     * without padding, at the encoder's size) is queued to the encoder owning that surface with its
     * timestamp. A surface owned by no encoder (or one past end of input) drops it, as a released
     * buffer queue does.
     */
    public static void render(Surface surface, byte[] i420, long timestampNs) throws IOException {
        ShadowSurfaceMediaCodec codec = INPUTS.get(surface);
        if (codec != null) codec.queueFrame(i420, timestampNs);
    }

    private synchronized void queueFrame(byte[] i420, long timestampNs) throws IOException {
        if (rawOut == null) return;
        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        if (i420.length != width * height * 3 / 2) {
            throw new IllegalArgumentException("frame is not " + width + "x" + height + " I420");
        }
        rawOut.write(i420);
        timesUs.add(timestampNs / 1000);
    }

    @Implementation
    protected Surface createInputSurface() throws IOException {
        if (input != null) throw new IllegalStateException("input surface already created");
        inputFormat = getInputFormat();
        raw = File.createTempFile("host_encoder_", ".yuv");
        rawOut = new BufferedOutputStream(new FileOutputStream(raw));
        input = new Surface();
        INPUTS.put(input, this);
        return input;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        if (input == null) throw new IllegalStateException("signalEndOfInputStream needs an input surface");
        try {
            synchronized (this) {
                if (rawOut == null) return;
                rawOut.close();
                rawOut = null;
            }
            INPUTS.remove(input);
            if (!timesUs.isEmpty()) encode();
        } catch (IOException e) {
            throw new IllegalStateException("host encoder failed: " + e.getMessage(), e);
        } finally {
            raw.delete();
            output.add(new Object[] {new byte[0], timesUs.isEmpty() ? 0L : timesUs.get(timesUs.size() - 1), MediaCodec.BUFFER_FLAG_END_OF_STREAM});
        }
    }

    /** Releasing the codec lets go of its input surface and the frames not yet encoded. */
    @Implementation
    protected void native_release() throws IOException {
        if (input == null) return;
        INPUTS.remove(input);
        synchronized (this) {
            if (rawOut != null) rawOut.close();
            rawOut = null;
        }
        raw.delete();
    }

    private void encode() throws IOException {
        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        int fps = inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE) ? inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
        int gop = Math.max(1, fps * (inputFormat.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL) ? inputFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) : 1));
        List<String> command = new ArrayList<>(List.of(VideoFile.FFMPEG, "-v", "error", "-nostdin",
                "-f", "rawvideo", "-pix_fmt", "yuv420p", "-s", width + "x" + height, "-r", String.valueOf(fps), "-i", raw.getPath(),
                "-c:v", "libx264", "-preset", "ultrafast", "-bf", "0", "-g", String.valueOf(gop), "-x264-params", "aud=1"));
        if (inputFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
            command.addAll(List.of("-b:v", String.valueOf(inputFormat.getInteger(MediaFormat.KEY_BIT_RATE))));
        }
        command.addAll(List.of("-f", "h264", "-"));
        List<List<byte[]>> units = accessUnits(VideoFile.runBytes(command));
        if (units.size() != timesUs.size()) {
            throw new IOException("encoded " + units.size() + " frames of " + timesUs.size());
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        for (int i = 0; i < units.size(); i++) {
            ByteArrayOutputStream sample = new ByteArrayOutputStream();
            int flags = 0;
            for (byte[] unit : units.get(i)) {
                int type = unit[0] & 0x1F;
                if (type == 7 && !format.containsKey("csd-0")) format.setByteBuffer("csd-0", ByteBuffer.wrap(startCoded(unit)));
                else if (type == 8 && !format.containsKey("csd-1")) format.setByteBuffer("csd-1", ByteBuffer.wrap(startCoded(unit)));
                if (type == 7 || type == 8 || type == 9) continue;
                if (type == 5) flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                sample.write(startCoded(unit));
            }
            if (i == 0) output.add(new Object[] {format});
            output.add(new Object[] {sample.toByteArray(), timesUs.get(i), flags});
        }
    }

    /** The stream's NAL units grouped into access units, each starting at an access unit delimiter. */
    private static List<List<byte[]>> accessUnits(byte[] stream) {
        List<List<byte[]>> units = new ArrayList<>();
        int start = -1;
        for (int i = 0; i <= stream.length; i++) {
            boolean code = i + 2 < stream.length && stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1;
            if (!code && i < stream.length) continue;
            if (start >= 0) {
                int end = i;
                // The zero byte of a 4-byte start code belongs to no unit.
                while (end > start && stream[end - 1] == 0) end--;
                if (end > start) {
                    byte[] unit = Arrays.copyOfRange(stream, start, end);
                    if ((unit[0] & 0x1F) == 9 || units.isEmpty()) units.add(new ArrayList<>());
                    units.get(units.size() - 1).add(unit);
                }
            }
            start = i + 3;
            i += 2;
        }
        return units;
    }

    private static byte[] startCoded(byte[] unit) {
        byte[] out = new byte[unit.length + 4];
        out[3] = 1;
        System.arraycopy(unit, 0, out, 4, unit.length);
        return out;
    }

    @Implementation
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (input == null) return super.native_dequeueOutputBuffer(info, timeoutUs);
        try {
            Object[] next = timeoutUs < 0 ? output.take() : output.poll(timeoutUs, TimeUnit.MICROSECONDS);
            if (next == null) return MediaCodec.INFO_TRY_AGAIN_LATER;
            if (next[0] instanceof MediaFormat) {
                outputFormat = (MediaFormat) next[0];
                return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
            }
            byte[] data = (byte[]) next[0];
            int index = nextIndex++;
            dequeued.put(index, ByteBuffer.wrap(data));
            info.set(0, data.length, (Long) next[1], (Integer) next[2]);
            return index;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
    }

    @Implementation
    protected ByteBuffer getBuffer(boolean input, int index) {
        if (this.input == null || input) return super.getBuffer(input, index);
        ByteBuffer buffer = dequeued.get(index);
        return buffer == null ? null : buffer.duplicate();
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        if (input == null) {
            super.releaseOutputBuffer(index, render);
        } else if (dequeued.remove(index) == null) {
            throw new IllegalStateException("output buffer " + index + " is not dequeued");
        }
    }

    @Implementation
    protected MediaFormat getOutputFormat() {
        if (input == null) return super.getOutputFormat();
        if (outputFormat == null) throw new IllegalStateException("no output format yet");
        return outputFormat;
    }

}
