package com.fendalin.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test inputs made on this machine: videos by ffmpeg, the tiny rally model by python3-onnx. */
final class TestMedia {
    private TestMedia() {}

    /** Runs a command and fails with its output when it exits non-zero. */
    static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + "\n" + output);
    }

    /** A 320x180, 25 fps H.264 video of plain colour segments, e.g. "gray:2", "red:1.5". */
    static File video(File target, String... segments) throws Exception {
        target.getParentFile().mkdirs();
        List<String> command = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-y", "-loglevel", "error"));
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            String[] parts = segments[i].split(":");
            command.addAll(Arrays.asList("-f", "lavfi", "-i", "color=c=" + parts[0] + ":s=320x180:r=25:d=" + parts[1]));
            filter.append('[').append(i).append(":v]");
        }
        filter.append("concat=n=").append(segments.length).append(":v=1:a=0[v]");
        command.addAll(Arrays.asList("-filter_complex", filter.toString(), "-map", "[v]",
            "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "25", target.getAbsolutePath()));
        run(command.toArray(new String[0]));
        return target;
    }

    /** The rally video: a serve (red) at 2-3.5 s and a rally end (blue) at 5-6.5 s. */
    static File rallyVideo(File target) throws Exception {
        return video(target, "gray:2", "red:1.5", "gray:1.5", "blue:1.5", "gray:2.5");
    }

    /** TrackNet's model files where LocalModelManager keeps them: the native stand-in only needs them present. */
    static void trackNetModel(LocalModelManager models) throws Exception {
        for (String name : new String[] {"tracknet.param", "tracknet.bin"}) {
            File file = models.file("tracknet", name);
            file.getParentFile().mkdirs();
            java.nio.file.Files.write(file.toPath(), ("stand-in " + name).getBytes());
        }
    }

    /** Writes the tiny rally model where LocalModelManager keeps best.onnx. */
    static File rallyModel(File target) throws Exception {
        target.getParentFile().mkdirs();
        File script = new File("src/test/resources/models/make_rally_model.py");
        run("/usr/bin/python3", script.getAbsolutePath(), target.getAbsolutePath());
        return target;
    }
}
