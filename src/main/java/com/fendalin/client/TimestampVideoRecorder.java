/*
 * Records video by feeding a surface-input AVC MediaCodec into a MediaMuxer, behind
 * MediaRecorder's getSurface, start, stop and release methods. start launches a thread that drains
 * encoded buffers, shifts their timestamps so the first sample is at zero, and logs each original
 * and shifted pair. stop signals end of input and waits on a latch for that thread, which finishes
 * the file and writes a path.pts.json sidecar. Calls go start, stop, then release; pause and
 * resume always throw.
 */
package com.fendalin.client;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TimestampVideoRecorder extends MediaRecorder {
    private final String path;
    private final MediaCodec codec;
    private final MediaMuxer muxer;
    private final CountDownLatch done;
    private final JSONArray samples;
    private final Surface input;
    private boolean started;
    private boolean released;
    private boolean muxerStarted;
    /**
     * Written by the drain thread and read by stop after the latch opens, so stop sees any error
     * that drain hit.
     */
    private volatile Throwable failure;

    public TimestampVideoRecorder(String path,
                                  int width,
                                  int height,
                                  int fps,
                                  int bitrate,
                                  int rotation) throws IOException {
        this.path = path;
        codec = MediaCodec.createEncoderByType("video/avc");
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Throwable error) {
            codec.release();
            super.release();
            throw error;
        }
        done = new CountDownLatch(1);
        samples = new JSONArray();
        try {
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
            format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger("bitrate", bitrate);
            format.setInteger("frame-rate", fps);
            format.setInteger("i-frame-interval", 1);
            // Without B-frames, output timestamps come out in order, which drain's strictly
            // increasing check depends on.
            if (Build.VERSION.SDK_INT >= 29) format.setInteger("max-bframes", 0);
            // The orientation hint must be set before the muxer starts, which happens later in
            // drain.
            muxer.setOrientationHint(rotation);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface surface = codec.createInputSurface();
            input = surface;
        } catch (Throwable error) {
            codec.release();
            muxer.release();
            super.release();
            throw error;
        }
    }

    @Override
    public Surface getSurface() {
        return input;
    }

    @Override
    public void start() {
        if (started || released) {
            throw new IllegalStateException("Check failed.");
        }
        codec.start();
        started = true;
        new Thread(() -> drainFrom(this), "AppVideoEncoder").start();
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int track = -1;
        long sourceLast = Long.MIN_VALUE;
        long sourceFirst = Long.MIN_VALUE;
        try {
            while (true) {
                // Each poll waits up to 10 ms; a negative index other than
                // INFO_OUTPUT_FORMAT_CHANGED just polls again.
                int index = codec.dequeueOutputBuffer(info, 10000L);
                // The track can only be added once the encoder reports its output format, so a
                // second such report is treated as an error.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (muxerStarted) throw new IllegalStateException("Check failed.");
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                    continue;
                }
                if (index < 0) continue;
                try {
                    // Empty buffers and codec-config buffers are returned without being written as
                    // samples.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        if (!muxerStarted) throw new IllegalStateException("Check failed.");
                        long presentation = info.presentationTimeUs;
                        // Timestamps must strictly increase; e.g. a first sample at 5,000,000 us
                        // is written at 0 and the next at 5,033,333 is written at 33,333, and both
                        // pairs go into samples.
                        if (presentation <= sourceLast) throw new IllegalStateException("编码器时间戳不递增");
                        if (sourceFirst == Long.MIN_VALUE) sourceFirst = presentation;
                        info.presentationTimeUs = presentation - sourceFirst;
                        ByteBuffer buffer = codec.getOutputBuffer(index);
                        if (buffer == null) throw new IllegalStateException("Required value was null.");
                        ((Buffer) buffer).position(info.offset);
                        ((Buffer) buffer).limit(info.offset + info.size);
                        muxer.writeSampleData(track, buffer, info);
                        samples.put(new JSONArray().put(presentation).put(info.presentationTimeUs));
                        sourceLast = presentation;
                    }
                } finally {
                    // Returns the buffer to the codec even when the write throws.
                    codec.releaseOutputBuffer(index, false);
                }
                // End of stream ends the loop after the buffer is returned; only then is the muxer
                // stopped and the sidecar written.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
            if (muxerStarted) muxer.stop();
            File sidecar = new File(path + ".pts.json");
            String json = new JSONObject()
                    .put("formatVersion", 1)
                    .put("clock", "camera2_sensor_encoder_us")
                    .put("samples", samples)
                    .toString();
            try (FileOutputStream out = new FileOutputStream(sidecar)) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable error) {
            // Any failure skips the sidecar and is kept for stop to rethrow; counting down in
            // finally means stop never waits the full timeout for a thread that died.
            failure = error;
        } finally {
            done.countDown();
        }
    }

    @Override
    public void pause() {
        throw new IllegalStateException("严格时间轴录制不支持暂停");
    }

    @Override
    public void resume() {
        throw new IllegalStateException("严格时间轴录制不支持暂停");
    }

    @Override
    public void stop() {
        try {
            // Stopping before start does nothing.
            if (!started) return;
            codec.signalEndOfInputStream();
            // If the final buffer is not drained within 15 seconds, stop throws while drain may
            // still be running.
            if (!done.await(15L, TimeUnit.SECONDS)) {
                throw new IllegalStateException("录像封装超时，保留原始文件");
            }
            Throwable captured = failure;
            if (captured != null) throw new IllegalStateException("录像编码失败", captured);
        } catch (Throwable undeclared) {
            // Checked exceptions such as InterruptedException from await pass through unchanged
            // although stop declares none.
            throw rethrow(undeclared);
        }
    }

    @Override
    public void reset() {
        // Resetting releases everything, so the recorder cannot be reused afterwards.
        release();
    }

    @Override
    public void release() {
        if (released) return;
        released = true;
        try {
            // If drain is still running, stop finishes the file first; codec.stop is only called
            // after a start. Should stop fail, everything is still released.
            if (started && done.getCount() != 0L) stop();
            if (started) codec.stop();
        } finally {
            codec.release();
            input.release();
            muxer.release();
            super.release();
        }
    }

    private static final void drainFrom(TimestampVideoRecorder recorder) {
        recorder.drain();
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
