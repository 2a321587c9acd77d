// Host stand-in: android.media.MediaExtractor on a real video file (Robolectric's own shadow only
// plays back tracks a test registered). Tracks, formats (with the codec configuration as csd-0 /
// csd-1), sample times, flags and sample bytes come from the file through ffprobe (see VideoFile);
// H.264 samples are handed out with start codes, as the phone's extractor does. Samples of the
// selected tracks come out in time order. Installed with
// @Config(shadows = ShadowFileMediaExtractor.class).
package host;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

@Implements(MediaExtractor.class)
public class ShadowFileMediaExtractor {
    private VideoFile file;
    private RandomAccessFile data;
    /** Selected track -> index of its next packet. */
    private final TreeMap<Integer, Integer> cursors = new TreeMap<>();

    @Implementation
    protected void __constructor__() {}

    @Implementation
    protected void setDataSource(String path) throws IOException {
        file = VideoFile.open(path);
        data = new RandomAccessFile(path, "r");
    }

    @Implementation
    protected void setDataSource(String path, Map<String, String> headers) throws IOException {
        // The headers are dropped, whereas the real extractor sends them when the path is an http
        // or https URL.
        setDataSource(path);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        setDataSource(VideoFile.pathOf(context, uri));
    }

    @Implementation
    protected int getTrackCount() {
        return file == null ? 0 : file.streams.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        VideoFile.Stream stream = stream(index);
        MediaFormat format;
        if (stream.type.equals("video")) {
            format = MediaFormat.createVideoFormat(mime(stream), stream.width, stream.height);
            if (stream.frameRate > 0) format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) Math.round(stream.frameRate));
            if (stream.rotation != 0) format.setInteger(MediaFormat.KEY_ROTATION, stream.rotation);
        } else {
            format = MediaFormat.createAudioFormat(mime(stream), stream.sampleRate, stream.channels);
        }
        if (stream.durationUs >= 0) format.setLong(MediaFormat.KEY_DURATION, stream.durationUs);
        int largest = 0;
        for (VideoFile.Packet packet : stream.packets) largest = Math.max(largest, packet.size);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, largest + 1024);
        byte[][] csd = csd(stream);
        for (int i = 0; i < csd.length; i++) format.setByteBuffer("csd-" + i, ByteBuffer.wrap(csd[i]));
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        stream(index);
        cursors.putIfAbsent(index, 0);
    }

    @Implementation
    protected void unselectTrack(int index) {
        cursors.remove(index);
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (Map.Entry<Integer, Integer> entry : cursors.entrySet()) {
            VideoFile.Stream stream = file.streams.get(entry.getKey());
            int best = -1;
            long bestDistance = Long.MAX_VALUE;
            for (int i = 0; i < stream.packets.size(); i++) {
                VideoFile.Packet packet = stream.packets.get(i);
                if (!packet.key) continue;
                long distance;
                if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC) distance = packet.ptsUs <= timeUs ? timeUs - packet.ptsUs : Long.MAX_VALUE;
                else if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) distance = packet.ptsUs >= timeUs ? packet.ptsUs - timeUs : Long.MAX_VALUE;
                else distance = Math.abs(packet.ptsUs - timeUs);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }
            }
            // Before the first sync sample the track starts at its beginning; past the last at its end.
            if (best < 0) best = mode == MediaExtractor.SEEK_TO_NEXT_SYNC ? stream.packets.size() : 0;
            entry.setValue(best);
        }
    }

    @Implementation
    protected int getSampleTrackIndex() {
        int track = -1;
        long time = Long.MAX_VALUE;
        for (Map.Entry<Integer, Integer> entry : cursors.entrySet()) {
            VideoFile.Stream stream = file.streams.get(entry.getKey());
            if (entry.getValue() >= stream.packets.size()) continue;
            long pts = stream.packets.get(entry.getValue()).ptsUs;
            if (pts < time) {
                time = pts;
                track = entry.getKey();
            }
        }
        return track;
    }

    @Implementation
    protected long getSampleTime() {
        VideoFile.Packet packet = current();
        return packet == null ? -1 : packet.ptsUs;
    }

    @Implementation
    protected int getSampleFlags() {
        VideoFile.Packet packet = current();
        return packet == null ? -1 : packet.key ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected long getSampleSize() {
        VideoFile.Packet packet = current();
        return packet == null ? -1 : sample(getSampleTrackIndex(), packet).length;
    }

    @Implementation
    protected boolean advance() {
        int track = getSampleTrackIndex();
        if (track < 0) return false;
        cursors.put(track, cursors.get(track) + 1);
        return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        VideoFile.Packet packet = current();
        if (packet == null) return -1;
        byte[] bytes = sample(getSampleTrackIndex(), packet);
        if (buffer.capacity() - offset < bytes.length) throw new IllegalArgumentException("buffer too small");
        buffer.clear();
        buffer.position(offset);
        buffer.put(bytes);
        buffer.position(offset);
        buffer.limit(offset + bytes.length);
        return bytes.length;
    }

    @Implementation
    protected void release() {
        try {
            if (data != null) data.close();
        } catch (IOException ignored) {
            // Nothing is left to release.
        }
        data = null;
        file = null;
        cursors.clear();
    }

    private VideoFile.Stream stream(int index) {
        if (file == null) throw new IllegalStateException("No data source");
        if (index < 0 || index >= file.streams.size()) throw new IllegalArgumentException("No track " + index);
        return file.streams.get(index);
    }

    private VideoFile.Packet current() {
        int track = getSampleTrackIndex();
        return track < 0 ? null : file.streams.get(track).packets.get(cursors.get(track));
    }

    private byte[] sample(int track, VideoFile.Packet packet) {
        byte[] bytes = new byte[packet.size];
        try {
            data.seek(packet.pos);
            data.readFully(bytes);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read sample at " + packet.pos, e);
        }
        VideoFile.Stream stream = file.streams.get(track);
        // Only H.264 stored with an avcC record is rewritten to start codes, so HEVC samples stay
        // length-prefixed here, whereas the phone's extractor hands those out with start codes
        // too.
        int lengthSize = avcLengthSize(stream);
        if (lengthSize == 0) return bytes;
        // Length-prefixed NAL units become start-code units.
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length + 16);
        int at = 0;
        while (at + lengthSize <= bytes.length) {
            int length = 0;
            for (int i = 0; i < lengthSize; i++) length = length << 8 | (bytes[at + i] & 0xFF);
            at += lengthSize;
            if (length <= 0 || at + length > bytes.length) break;
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(1);
            out.write(bytes, at, length);
            at += length;
        }
        return out.toByteArray();
    }

    /** NAL length size of an H.264 stream stored with an avcC record, else 0. */
    private static int avcLengthSize(VideoFile.Stream stream) {
        if (!stream.codec.equals("h264") || stream.extradata.length < 7 || stream.extradata[0] != 1) return 0;
        return (stream.extradata[4] & 3) + 1;
    }

    /** csd-0 / csd-1: SPS and PPS with start codes for H.264, else the stream's codec configuration. */
    private static byte[][] csd(VideoFile.Stream stream) {
        byte[] extra = stream.extradata;
        if (extra.length == 0) return new byte[0][];
        // An HEVC stream's hvcC record goes out whole as csd-0 here, whereas the phone's extractor
        // gives csd-0 as the VPS, SPS and PPS with start codes.
        if (avcLengthSize(stream) == 0) return new byte[][] {extra};
        ByteArrayOutputStream sps = new ByteArrayOutputStream();
        ByteArrayOutputStream pps = new ByteArrayOutputStream();
        int at = 5;
        int count = extra[at++] & 0x1F;
        for (int i = 0; i < count; i++) at = copyUnit(extra, at, sps);
        count = extra[at++] & 0xFF;
        for (int i = 0; i < count; i++) at = copyUnit(extra, at, pps);
        return new byte[][] {sps.toByteArray(), pps.toByteArray()};
    }

    private static int copyUnit(byte[] extra, int at, ByteArrayOutputStream out) {
        int length = (extra[at] & 0xFF) << 8 | (extra[at + 1] & 0xFF);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(extra, at + 2, length);
        return at + 2 + length;
    }

    private static String mime(VideoFile.Stream stream) {
        switch (stream.codec) {
            case "h264": return MediaFormat.MIMETYPE_VIDEO_AVC;
            case "hevc": return MediaFormat.MIMETYPE_VIDEO_HEVC;
            case "mpeg4": return MediaFormat.MIMETYPE_VIDEO_MPEG4;
            case "vp8": return MediaFormat.MIMETYPE_VIDEO_VP8;
            case "vp9": return MediaFormat.MIMETYPE_VIDEO_VP9;
            case "av1": return MediaFormat.MIMETYPE_VIDEO_AV1;
            case "aac": return MediaFormat.MIMETYPE_AUDIO_AAC;
            case "mp3": return MediaFormat.MIMETYPE_AUDIO_MPEG;
            case "opus": return MediaFormat.MIMETYPE_AUDIO_OPUS;
            default: return stream.type + "/" + stream.codec;
        }
    }
}
