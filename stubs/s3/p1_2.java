// Stand-in for media3 Transformer (obfuscated s3.p1_2). A renderer: it writes the output video
// from the composition's clips, each cut from its source between its clipping start and end and
// scaled to the Presentation effect's size, then joined in order. Debian's ffmpeg does the
// decoding, encoding and joining; overlays and GL effects are not drawn. Progress is answered
// through getProgress, and the listeners hear of completion or error on the transformer's looper.
package s3;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Unlike media3's Transformer, which renders through MediaCodec and plays a composition's
 * sequences side by side, this class runs one ffmpeg process per clip and puts every sequence's
 * clips one after another.
 */
public final class p1_2 {
    private static final String FFMPEG = "/usr/bin/ffmpeg";

    /** The application looper: the transformer is used and calls back on it. */
    public final Looper m;
    /** The running export, null when none runs. */
    public Export t;
    /** Editing metrics collector; the stand-in collects none. */
    public EditingMetrics z_2;

    private final Handler handler;
    private final List<o1_2> listeners;
    private final v_2 encoderFactory;

    p1_2(Looper looper, List<o1_2> listeners, v_2 encoderFactory) {
        this.m = looper;
        this.handler = new Handler(looper);
        this.listeners = listeners;
        this.encoderFactory = encoderFactory;
    }

    /** start(composition, path) */
    public void g(o_2 composition, String path) {
        if (Looper.myLooper() != m) {
            throw new IllegalStateException("Transformer is accessed on the wrong thread.");
        }
        if (t != null) {
            throw new IllegalStateException("There is already an export in progress.");
        }
        Export export = new Export(composition, new File(path));
        t = export;
        new Thread(export, "TransformerExport").start();
    }

    /**
     * getProgress(holder): 2 (PROGRESS_STATE_AVAILABLE) with the percentage in the holder while an
     * export runs, 0 (PROGRESS_STATE_NOT_STARTED) otherwise.
     */
    public int d(g1.m_2 holder) {
        Export export = t;
        if (export == null) {
            return 0;
        }
        holder.a = export.percent;
        return 2;
    }

    /** Drops the listener calls a cancelled export still had pending. */
    public void f() {
        handler.removeCallbacksAndMessages(null);
    }

    /** canCollectEditingMetrics() */
    public boolean b() {
        return z_2 != null;
    }

    /** Stand-in for media3 EditingMetricsCollector. */
    public static final class EditingMetrics {
        /** onExportCancelled(progressPercentage), -1 when unknown. */
        public void e(int progressPercentage) {
            Log.i("Transformer", "export cancelled at " + progressPercentage + "%");
        }
    }

    /** Stand-in for media3 TransformerInternal: one export on its own thread. */
    public final class Export implements Runnable {
        private final o_2 composition;
        private final File output;
        volatile int percent;
        private volatile boolean cancelled;
        private volatile Process process;

        Export(o_2 composition, File output) {
            this.composition = composition;
            this.output = output;
        }

        /** cancel() */
        public void a() {
            cancelled = true;
            Process running = process;
            if (running != null) running.destroy();
        }

        @Override
        public void run() {
            u0_2 result = new u0_2();
            File work = null;
            try {
                work = Files.createTempDirectory(output.getAbsoluteFile().getParentFile().toPath(), "export_").toFile();
                List<c1.h0_2> clips = new ArrayList<>();
                for (c0_2 sequence : composition.sequences) {
                    // Only the media item of each edited item is read, so per-item effects that
                    // media3 would apply change nothing here.
                    for (Object item : sequence.editedMediaItems) clips.add(((b0) item).mediaItem);
                }
                if (clips.isEmpty()) throw new IllegalArgumentException("The composition has no media items.");
                String scale = null;
                // Of the composition-wide effects, only a Presentation's size is used, and a later
                // one replaces an earlier one; media3 applies every effect in the list.
                for (c1.p_2 effect : composition.effects.videoEffects) {
                    if (effect instanceof androidx.media3.effect.o1_2) {
                        androidx.media3.effect.o1_2 presentation = (androidx.media3.effect.o1_2) effect;
                        scale = "scale=" + even(presentation.width) + ":" + even(presentation.height);
                    }
                }
                long totalUs = 0;
                for (c1.h0_2 clip : clips) totalUs += clipDurationUs(clip);
                long doneUs = 0;
                StringBuilder list = new StringBuilder();
                for (int index = 0; index < clips.size(); index++) {
                    c1.h0_2 clip = clips.get(index);
                    File segment = new File(work, "clip_" + index + ".mp4");
                    List<String> command = new ArrayList<>(List.of(FFMPEG, "-nostdin", "-y", "-v", "error",
                            "-ss", seconds(clip.clippingConfiguration.startPositionUs),
                            "-i", new File(clip.localConfiguration.a.getPath()).getAbsolutePath()));
                    if (clip.clippingConfiguration.endPositionUs != Long.MIN_VALUE) {
                        command.addAll(List.of("-t", seconds(clipDurationUs(clip))));
                    }
                    command.addAll(List.of("-map", "0:v:0", "-map", "0:a:0?"));
                    if (scale != null) command.addAll(List.of("-vf", scale));
                    // Video is always libx264 and audio always AAC, and of the encoder settings
                    // only a positive bitrate is passed on; media3 picks encoders from the
                    // requested MIME types and uses every setting.
                    command.addAll(List.of("-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p"));
                    if (encoderFactory != null && encoderFactory.c != null && encoderFactory.c.bitrate > 0) {
                        command.addAll(List.of("-b:v", String.valueOf(encoderFactory.c.bitrate)));
                    }
                    command.addAll(List.of("-c:a", "aac", "-progress", "pipe:1", "-nostats", segment.getAbsolutePath()));
                    result.l += runFfmpeg(command, work, doneUs, totalUs);
                    doneUs += clipDurationUs(clip);
                    list.append("file '").append(segment.getAbsolutePath().replace("'", "'\\''")).append("'\n");
                }
                File listFile = new File(work, "clips.txt");
                try (PrintWriter writer = new PrintWriter(listFile, StandardCharsets.UTF_8)) {
                    writer.print(list);
                }
                runFfmpeg(List.of(FFMPEG, "-nostdin", "-y", "-v", "error", "-f", "concat", "-safe", "0",
                        "-i", listFile.getAbsolutePath(), "-c", "copy", "-movflags", "+faststart",
                        "-progress", "pipe:1", "-nostats", output.getAbsolutePath()), work, 0, 0);
                // media3 reports the name of the encoder it actually used, whereas here the name
                // is fixed.
                result.m = "libx264";
                percent = 100;
                deliver(() -> {
                    for (o1_2 listener : listeners) listener.onCompleted(composition, result);
                });
            } catch (Exception error) {
                deliver(() -> {
                    s0_2 exception = new s0_2(error.getMessage(), error);
                    for (o1_2 listener : listeners) listener.onError(composition, result, exception);
                });
            } finally {
                if (work != null) {
                    File[] files = work.listFiles();
                    if (files != null) for (File file : files) file.delete();
                    work.delete();
                }
            }
        }

        /** Runs ffmpeg, follows its progress output and answers the frames it wrote. */
        private int runFfmpeg(List<String> command, File work, long doneUs, long totalUs)
                throws IOException, InterruptedException {
            if (cancelled) throw new InterruptedException("Export cancelled");
            File log = new File(work, "ffmpeg.log");
            Process started = new ProcessBuilder(command).redirectError(log).start();
            process = started;
            int frames = 0;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    try {
                        if (line.startsWith("frame=")) {
                            frames = Integer.parseInt(line.substring(6).trim());
                        } else if (line.startsWith("out_time_us=") && totalUs > 0) {
                            long us = Long.parseLong(line.substring(12).trim());
                            percent = (int) Math.max(0, Math.min(99, (doneUs + us) * 100 / totalUs));
                        }
                    } catch (NumberFormatException ignored) {
                        // "N/A" before the first frame
                    }
                }
            }
            int exit = started.waitFor();
            process = null;
            if (cancelled) throw new InterruptedException("Export cancelled");
            if (exit != 0) {
                throw new IOException("ffmpeg exited with " + exit + ": "
                        + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim());
            }
            return frames;
        }

        /** Posts a listener call to the application looper unless this export was cancelled. */
        private void deliver(Runnable call) {
            handler.post(() -> {
                if (cancelled || t != this) return;
                t = null;
                call.run();
            });
        }
    }

    private static long clipDurationUs(c1.h0_2 clip) {
        c1.a0_2 clipping = clip.clippingConfiguration;
        return clipping.endPositionUs == Long.MIN_VALUE ? 0 : clipping.endPositionUs - clipping.startPositionUs;
    }

    private static String seconds(long us) {
        return String.format(Locale.US, "%.6f", us / 1_000_000.0);
    }

    /** -1 keeps the aspect ratio; ffmpeg's -2 does that with an even size, as H.264 needs. */
    private static String even(int size) {
        return size < 0 ? "-2" : String.valueOf(size);
    }
}
