// Host stand-in helper: what a phone's media framework reads from a video file (streams, codec
// configuration, packets with their times, flags and file positions, decoded frames), read for
// real with Debian's /usr/bin/ffprobe and /usr/bin/ffmpeg. Used by the MediaExtractor,
// MediaMetadataRetriever and MediaMuxer shadows of this package.
package host;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

/**
 * Probing runs ffprobe twice. The first run reads the format and stream JSON, keeps only the audio
 * and video streams, and parses each stream's hex-dumped extradata back into bytes. The second run
 * lists every packet; each packet's pts, or its dts when pts is absent, is turned into
 * microseconds with the stream's time base, and a packet with neither is dropped. open keeps the
 * four most recently used probes, keyed by absolute path, size and modification time, so a
 * rewritten file is probed again. frameAt has ffmpeg write one PPM frame to a pipe and builds an
 * opaque ARGB bitmap from its RGB bytes. Every external command throws IOException on a nonzero
 * exit, and its standard error is discarded.
 */
final class VideoFile {
    static final String FFPROBE = "/usr/bin/ffprobe";
    static final String FFMPEG = "/usr/bin/ffmpeg";

    /** One audio or video stream of the file. */
    static final class Stream {
        int index;
        String type;
        String codec;
        long tbNum;
        long tbDen;
        int width;
        int height;
        int rotation;
        double frameRate;
        int sampleRate;
        int channels;
        long durationUs = -1;
        long frameCount = -1;
        byte[] extradata = new byte[0];
        final List<Packet> packets = new ArrayList<>();

        long toUs(long ticks) {
            // As the phone's extractor does: ticks * 1e6 / timescale, rounded down.
            return Math.floorDiv(ticks * 1_000_000L * tbNum, tbDen);
        }
    }

    /** One demuxed packet: presentation time, key flag and where its bytes lie in the file. */
    static final class Packet {
        long ptsUs;
        boolean key;
        long pos;
        int size;
    }

    final String path;
    final JSONObject format;
    final List<Stream> streams = new ArrayList<>();

    private VideoFile(String path) throws IOException {
        this.path = path;
        try {
            JSONObject probe = new JSONObject(run(FFPROBE, "-v", "error", "-show_format", "-show_streams",
                    "-show_data", "-of", "json", path));
            format = probe.optJSONObject("format") != null ? probe.getJSONObject("format") : new JSONObject();
            JSONArray list = probe.optJSONArray("streams");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                String type = item.optString("codec_type");
                if (!type.equals("video") && !type.equals("audio")) continue;
                Stream stream = new Stream();
                stream.index = item.getInt("index");
                stream.type = type;
                stream.codec = item.optString("codec_name");
                String[] tb = item.optString("time_base", "1/1000000").split("/");
                stream.tbNum = Long.parseLong(tb[0]);
                stream.tbDen = Long.parseLong(tb[1]);
                stream.width = item.optInt("width");
                stream.height = item.optInt("height");
                stream.rotation = rotationOf(item);
                stream.frameRate = ratio(item.optString("avg_frame_rate", "0/0"));
                if (stream.frameRate <= 0) stream.frameRate = ratio(item.optString("r_frame_rate", "0/0"));
                stream.sampleRate = item.optInt("sample_rate");
                stream.channels = item.optInt("channels");
                if (item.has("duration_ts")) stream.durationUs = stream.toUs(item.getLong("duration_ts"));
                else if (item.has("duration")) stream.durationUs = (long) (item.optDouble("duration") * 1e6);
                stream.frameCount = item.optLong("nb_frames", -1);
                stream.extradata = hexDump(item.optString("extradata", ""));
                streams.add(stream);
            }
            readPackets();
        } catch (JSONException e) {
            throw new IOException("ffprobe output unreadable for " + path, e);
        }
    }

    /** The last files probed, keyed by path, size and modification time: probing reads every packet. */
    private static final Map<String, VideoFile> RECENT = new LinkedHashMap<String, VideoFile>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, VideoFile> eldest) {
            return size() > 4;
        }
    };

    /** Probes the file; throws IOException when ffprobe cannot read it (as setDataSource does). */
    static VideoFile open(String path) throws IOException {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) throw new IOException("No such file: " + path);
        String key = file.getAbsolutePath() + "|" + file.length() + "|" + file.lastModified();
        synchronized (RECENT) {
            VideoFile known = RECENT.get(key);
            if (known != null) return known;
        }
        VideoFile probed = new VideoFile(path);
        synchronized (RECENT) {
            RECENT.put(key, probed);
        }
        return probed;
    }

    /** A file path for a file: or content: URI; content without a _data path is copied to a temp file. */
    static String pathOf(Context context, Uri uri) throws IOException {
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(uri, new String[] {"_data"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                String data = cursor.getString(0);
                if (data != null && new File(data).isFile()) return data;
            }
        } catch (RuntimeException ignored) {
            // Providers without a _data column are read through their stream below.
        }
        File copy = File.createTempFile("host_media_", ".mp4");
        copy.deleteOnExit();
        try (InputStream input = resolver.openInputStream(uri); OutputStream output = new FileOutputStream(copy)) {
            if (input == null) throw new IOException("Cannot open " + uri);
            input.transferTo(output);
        }
        return copy.getPath();
    }

    Stream video() {
        for (Stream stream : streams) if (stream.type.equals("video")) return stream;
        return null;
    }

    long durationUs() {
        if (format.has("duration")) return (long) (format.optDouble("duration") * 1e6);
        long longest = 0;
        for (Stream stream : streams) longest = Math.max(longest, stream.durationUs);
        return longest;
    }

    /** Presentation times of the video frames in display order. */
    long[] framePts() {
        Stream video = video();
        if (video == null) return new long[0];
        long[] pts = new long[video.packets.size()];
        for (int i = 0; i < pts.length; i++) pts[i] = video.packets.get(i).ptsUs;
        Arrays.sort(pts);
        return pts;
    }

    /**
     * Decodes the frame shown at timeUs (exact when accurate, else the key frame before it), turned
     * upright as the phone does, optionally scaled to fit within maxWidth x maxHeight.
     */
    Bitmap frameAt(long timeUs, boolean accurate, int maxWidth, int maxHeight) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(FFMPEG, "-v", "error", "-nostdin"));
        if (!accurate) command.add("-noaccurate_seek");
        command.addAll(Arrays.asList("-ss", String.format(Locale.US, "%.6f", Math.max(0, timeUs) / 1e6), "-i", path,
                "-frames:v", "1"));
        if (maxWidth > 0 && maxHeight > 0) {
            command.addAll(Arrays.asList("-vf", "scale=w=" + maxWidth + ":h=" + maxHeight
                    + ":force_original_aspect_ratio=decrease"));
        }
        command.addAll(Arrays.asList("-f", "image2pipe", "-vcodec", "ppm", "-"));
        byte[] ppm = runBytes(command);
        if (ppm.length == 0 && timeUs > 0) {
            // Past the last frame: the phone answers with the last frame.
            return frameAt(Math.max(0, framePtsLast() - 1), true, maxWidth, maxHeight);
        }
        return ppm.length == 0 ? null : decodePpm(ppm);
    }

    private long framePtsLast() {
        long[] pts = framePts();
        return pts.length == 0 ? 0 : pts[pts.length - 1];
    }

    private void readPackets() throws IOException {
        if (streams.isEmpty()) return;
        String out = run(FFPROBE, "-v", "error", "-show_entries", "packet=stream_index,pts,dts,flags,pos,size",
                "-of", "compact=p=0", path);
        for (String line : out.split("\n")) {
            if (line.isEmpty()) continue;
            int streamIndex = -1;
            long pts = Long.MIN_VALUE;
            long dts = Long.MIN_VALUE;
            Packet packet = new Packet();
            for (String field : line.split("\\|")) {
                int eq = field.indexOf('=');
                if (eq < 0) continue;
                String key = field.substring(0, eq);
                String value = field.substring(eq + 1);
                switch (key) {
                    case "stream_index": streamIndex = Integer.parseInt(value); break;
                    case "pts": if (!value.equals("N/A")) pts = Long.parseLong(value); break;
                    case "dts": if (!value.equals("N/A")) dts = Long.parseLong(value); break;
                    case "flags": packet.key = value.startsWith("K"); break;
                    case "pos": packet.pos = value.equals("N/A") ? -1 : Long.parseLong(value); break;
                    case "size": packet.size = Integer.parseInt(value); break;
                    default: break;
                }
            }
            for (Stream stream : streams) {
                if (stream.index != streamIndex) continue;
                long ticks = pts != Long.MIN_VALUE ? pts : dts;
                if (ticks == Long.MIN_VALUE) break;
                packet.ptsUs = stream.toUs(ticks);
                stream.packets.add(packet);
            }
        }
        for (Stream stream : streams) {
            if (stream.frameCount < 0 && stream.type.equals("video")) stream.frameCount = stream.packets.size();
        }
    }

    private static int rotationOf(JSONObject stream) {
        JSONArray sideData = stream.optJSONArray("side_data_list");
        for (int i = 0; sideData != null && i < sideData.length(); i++) {
            JSONObject item = sideData.optJSONObject(i);
            if (item != null && item.has("rotation")) {
                // ffprobe gives the counter-clockwise display rotation; the phone the clockwise one.
                return Math.floorMod(-item.optInt("rotation"), 360);
            }
        }
        JSONObject tags = stream.optJSONObject("tags");
        return tags != null ? Math.floorMod(tags.optInt("rotate", 0), 360) : 0;
    }

    private static double ratio(String value) {
        String[] parts = value.split("/");
        try {
            double num = Double.parseDouble(parts[0]);
            double den = parts.length > 1 ? Double.parseDouble(parts[1]) : 1;
            return den == 0 ? 0 : num / den;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Reads ffprobe's "-show_data" hex dump ("00000000: 0164 000d ...  .d..") back into bytes. */
    private static byte[] hexDump(String dump) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String line : dump.split("\n")) {
            int colon = line.indexOf(": ");
            if (colon < 0) continue;
            String hex = line.substring(colon + 2);
            int text = hex.indexOf("  ");
            if (text >= 0) hex = hex.substring(0, text);
            hex = hex.replace(" ", "");
            for (int i = 0; i + 1 < hex.length(); i += 2) {
                bytes.write(Integer.parseInt(hex.substring(i, i + 2), 16));
            }
        }
        return bytes.toByteArray();
    }

    private static Bitmap decodePpm(byte[] ppm) throws IOException {
        // Binary PPM: "P6" width height maxval, each separated by whitespace, then RGB bytes.
        int[] header = new int[3];
        int position = 2;
        for (int field = 0; field < 3; field++) {
            while (Character.isWhitespace(ppm[position])) position++;
            int value = 0;
            while (!Character.isWhitespace(ppm[position])) value = value * 10 + (ppm[position++] - '0');
            header[field] = value;
        }
        position++;
        int width = header[0];
        int height = header[1];
        if (ppm.length < position + width * height * 3) throw new IOException("Short frame from ffmpeg");
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            int at = position + i * 3;
            colors[i] = 0xFF000000 | (ppm[at] & 0xFF) << 16 | (ppm[at + 1] & 0xFF) << 8 | (ppm[at + 2] & 0xFF);
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    static String run(String... command) throws IOException {
        return new String(runBytes(Arrays.asList(command)), java.nio.charset.StandardCharsets.UTF_8);
    }

    static byte[] runBytes(List<String> command) throws IOException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] out;
        try (InputStream input = process.getInputStream()) {
            out = input.readAllBytes();
        }
        try {
            int code = process.waitFor();
            if (code != 0) throw new IOException(command.get(0) + " failed (" + code + ") for " + command);
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
        return out;
    }
}
