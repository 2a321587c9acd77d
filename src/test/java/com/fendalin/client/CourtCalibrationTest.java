/*
 * Exercises court calibration through a session's media channel. With no court model on disk,
 * start fails, frames are refused, and stop and clear still run. pastTheModelCheck puts a small
 * model into the activity's calibration by reflection. Frames that frame() builds are then
 * segmented, painted into a BMP sent as an event, and saved as region JSON that parseCourtRegions
 * reads back. frame() turns RGB quarters into YUV_420_888 planes through yuv(), and bmpPixel reads
 * the painted image for assertColour.
 */
package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: court calibration through the media channel, and what runs below its pinned-model check. */
@RunWith(RobolectricTestRunner.class)
public class CourtCalibrationTest {
    private static final String MEDIA = "yu_jian/media";
    private static final String EVENTS = "yu_jian/court_calibration";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void channelStopsAtThePinnedModelAndClearsAlways() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        // Without court.bin installed, start fails with COURT_FAILED and a message naming that
        // file.
        YuJianStart.Reply start = app.call(MEDIA, "startCourtCalibration", Map.of("camera", "back"));
        assertEquals("COURT_FAILED", start.errorCode);
        assertEquals("本地模型缺失或损坏：court.bin", start.errorMessage);
        // While no calibration runs, a submitted frame is not taken; the reply is false, not an
        // error.
        assertEquals(false, app.call(MEDIA, "submitCourtFrame", frame(new int[] {128, 128, 128})).value);
        // Stopping with save after a failed start reports an interruption and keeps any earlier
        // saved result; stopping without save gives no error.
        assertEquals("矫正已中断，保留上次保存结果", app.call(MEDIA, "stopCourtCalibration", Map.of("save", true)).errorMessage);
        assertNull(app.call(MEDIA, "stopCourtCalibration", Map.of("save", false)).errorCode);
        // clearCourtCalibration deletes latest.json, and it succeeds again when there is nothing
        // left to delete.
        File saved = new File(app.activity.getFilesDir(), "court_calibration/latest.json");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), "{}".getBytes());
        assertNull(app.call(MEDIA, "clearCourtCalibration", null).errorCode);
        assertFalse(saved.exists());
        assertNull(app.call(MEDIA, "clearCourtCalibration", null).errorCode);

        // With the rally model written and phone realtime running, calibration is refused as BUSY;
        // the realtime session is then stopped with discard.
        TestMedia.rallyModel(new LocalModelManager(app.activity).file("rally", "best.onnx"));
        assertEquals(true, app.call(MEDIA, "startPhoneRealtime", Map.of()).value);
        assertEquals("BUSY", app.call(MEDIA, "startCourtCalibration", Map.of()).errorCode);
        app.call(MEDIA, "stopPhoneRealtime", Map.of("discard", true));
    }

    /**
     * The activity's calibration as its start leaves it once the pinned-model check has passed: the
     * start runs for real up to the check (config, palette colours), then the model it would load is
     * a stand-in court model whose 1x1 convolution picks the frame's colours: red top_lef, green
     * top_rig, blue bot_lef, white bot_rig, magenta net_region, anything else background.
     */
    private YuJianStart.Session pastTheModelCheck(YuJianStart.Session app) throws Exception {
        // A COURT_FAILED result is expected here; the test keeps only what start set up before the
        // check failed.
        assertEquals("COURT_FAILED", app.call(MEDIA, "startCourtCalibration", Map.of("camera", "back")).errorCode);
        File dir = folder.newFolder();
        Files.write(new File(dir, "court.param").toPath(), "stand-in".getBytes());
        float[] weights = {0, 0, 0, 0.5f, 1, -1, -1, 0, -1, 1, -1, 0, -1, -1, 1, 0, 1, 1, 1, -2, 1, -1, 1, -1};
        // The buffer has 4 bytes per float and little-endian order, so court.bin holds the 24
        // float32 values in the order given.
        ByteBuffer bin = ByteBuffer.allocate(weights.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float weight : weights) bin.putFloat(weight);
        Files.write(new File(dir, "court.bin").toPath(), bin.array());
        // courtCalibration is private in MainActivity and is read by reflection; set() reaches
        // YuJianCourtCalibration's model and enabled fields the same way.
        Field field = MainActivity.class.getDeclaredField("courtCalibration");
        field.setAccessible(true);
        Object calibration = field.get(app.activity);
        set(calibration, "model", new CourtNcnnModel(dir.getPath(), 256, 144, 221184, 2, false));
        set(calibration, "enabled", true);
        // Returns the same session, so a test can call this again to set calibration up anew after
        // a failure has ended it.
        return app;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // The field is looked up on YuJianCourtCalibration itself, so target must be an instance
        // of that class.
        Field field = YuJianCourtCalibration.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** RGB to the camera's Y, U, V (BT.601, full range). */
    private static int[] yuv(int[] rgb) {
        // For grey 128,128,128, y is 128 and both differences are 0, giving 128,128,128. For pure
        // red, y is 76.245: Y is 76, U is 128 − 76.245/1.772 ≈ 85, and V is 128 + 178.755/1.402 =
        // 255.5, which rounds to 256 and is clamped to 255.
        double y = 0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2];
        return new int[] {(int) Math.round(y), clamp(128 + (rgb[2] - y) / 1.772), clamp(128 + (rgb[0] - y) / 1.402)};
    }

    private static int clamp(double value) {
        // Rounds, then clamps into 0..255, so values such as red's V still fit in a byte.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * A 128x72 camera frame as YUV_420_888 planes (padded rows, U and V interleaved with pixel
     * stride 2): the four court quarters in the colours given (one colour for all when one is
     * given), a magenta net across rows 32-39.
     */
    private static Map<String, Object> frame(int[]... quarters) {
        // Each row is padded by 8 bytes to a stride of 136, so readers must step by rowStride
        // rather than by width.
        int width = 128, height = 72, stride = width + 8;
        byte[] luma = new byte[stride * height];
        // The chroma buffer has 36 rows of 136 bytes, with U at even byte offsets and V in the
        // byte right after.
        byte[] chroma = new byte[stride * height / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // With one colour, the whole frame takes it. Otherwise rows 32 to 39 are the net.
                // Elsewhere the quarter index is 0 above row 36 or 2 below it, plus 1 when x ≥ 64,
                // so (100, 10) takes quarters[1].
                int[] rgb = quarters.length == 1 ? quarters[0]
                    : y >= 32 && y < 40 ? new int[] {255, 0, 255} : quarters[(y < 36 ? 0 : 2) + (x < 64 ? 0 : 1)];
                int[] c = yuv(rgb);
                luma[y * stride + x] = (byte) c[0];
                // Chroma is taken from the top-left pixel of each 2x2 block and stored at chroma
                // row y/2, column x.
                if (x % 2 == 0 && y % 2 == 0) {
                    chroma[y / 2 * stride + x] = (byte) c[1];
                    chroma[y / 2 * stride + x + 1] = (byte) c[2];
                }
            }
        }
        Map<String, Object> frame = new HashMap<>();
        frame.put("width", width);
        frame.put("height", height);
        frame.put("rotation", 0);
        // The U plane is the chroma buffer without its last byte, and the V plane starts one byte
        // in. Both views therefore cover the same interleaved bytes, each one byte shorter than
        // the buffer.
        frame.put("planes", List.of(
            Map.of("bytes", luma, "rowStride", stride, "pixelStride", 1),
            Map.of("bytes", Arrays.copyOfRange(chroma, 0, chroma.length - 1), "rowStride", stride, "pixelStride", 2),
            Map.of("bytes", Arrays.copyOfRange(chroma, 1, chroma.length), "rowStride", stride, "pixelStride", 2)));
        return frame;
    }

    /**
     * Quarter colours in frame() order: red top-left, green top-right, blue bottom-left, white
     * bottom-right.
     */
    private static final int[][] COURT = {{255, 0, 0}, {0, 255, 0}, {0, 0, 255}, {255, 255, 255}};

    /** The upright RGB of a 24-bit bottom-up BMP at (x, y). */
    private static int[] bmpPixel(byte[] bmp, int x, int y) {
        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        // Width and height come from header offsets 18 and 22. Each row takes 3 bytes per pixel,
        // rounded up to a multiple of 4, so a width of 130 gives 390, padded to 392.
        int width = header.getInt(18), height = header.getInt(22), row = (width * 3 + 3) & ~3;
        // Pixel data starts after the 54-byte header and is stored bottom-up, so upright row y is
        // stored row height−1−y. Bytes are in B, G, R order, which the return flips to R, G, B.
        int at = 54 + (height - 1 - y) * row + x * 3;
        return new int[] {bmp[at + 2] & 0xFF, bmp[at + 1] & 0xFF, bmp[at] & 0xFF};
    }

    private static void assertColour(int[] expected, int[] actual) {
        // Each channel may differ by up to 6, to absorb the YUV round trip and the halving in the
        // overlay.
        for (int i = 0; i < 3; i++) assertEquals(Arrays.toString(actual), expected[i], actual[i], 6);
    }

    @Test
    public void framePackedToNv21IsSegmentedPaintedSavedAndParsed() throws Exception {
        YuJianStart.Session app = pastTheModelCheck(new YuJianStart.Session());
        // The frame is accepted right away, but painting finishes later, so the test idles before
        // reading events.
        assertEquals(true, app.call(MEDIA, "submitCourtFrame", frame(COURT)).value);
        app.idle(50);
        // reduce keeps the last court_calibration event; its third element is the payload map.
        Map<?, ?> shown = (Map<?, ?>) app.events.stream().filter(e -> e[0].equals(EVENTS)).reduce((a, b) -> b).get()[2];
        assertEquals(true, shown.get("complete"));
        byte[] image = (byte[]) shown.get("image");
        // Each class is painted half over the frame in its palette colour; the net in its fixed pink.
        assertColour(new int[] {(255 + 0xE5) / 2, 0x39 / 2, 0x35 / 2}, bmpPixel(image, 10, 10));
        assertColour(new int[] {0x1E / 2, (255 + 0x88) / 2, 0xE5 / 2}, bmpPixel(image, 100, 10));
        assertColour(new int[] {0x43 / 2, 0xA0 / 2, (255 + 0x47) / 2}, bmpPixel(image, 10, 60));
        assertColour(new int[] {(255 + 0xFD) / 2, (255 + 0xD8) / 2, (255 + 0x35) / 2}, bmpPixel(image, 100, 60));
        // (64, 35) lies in the magenta net rows, so R stays 255, G is 0x3C/2 = 30 and B is
        // (255+180)/2 = 217.
        assertColour(new int[] {255, 0x3C / 2, (255 + 0xB4) / 2}, bmpPixel(image, 64, 35));

        // Stopping with save returns the path of the saved JSON, which parseCourtRegions must
        // accept.
        String path = (String) app.call(MEDIA, "stopCourtCalibration", Map.of("save", true)).value;
        CourtRegions regions = TaskCourtKt.parseCourtRegions(new JSONObject(new String(Files.readAllBytes(new File(path).toPath()))));
        assertNotNull(regions);
        // Bounds for each polygon are x min, x max, y min, y max in normalised units, in the order
        // top_lef, top_rig, bot_lef, bot_rig, with 0.01 of slack.
        double[][] quarter = {{0, 0.5, 0, 0.5}, {0.5, 1, 0, 0.5}, {0, 0.5, 0.5, 1}, {0.5, 1, 0.5, 1}};
        for (int i = 0; i < 4; i++) {
            for (CourtPoint point : regions.getPolygons().get(i)) {
                assertTrue(i + ": " + point, point.getX() >= quarter[i][0] - 0.01 && point.getX() <= quarter[i][1] + 0.01);
                assertTrue(i + ": " + point, point.getY() >= quarter[i][2] - 0.01 && point.getY() <= quarter[i][3] + 0.01);
            }
        }
    }

    @Test
    public void incompleteCourtIsNotSavedAndABadFrameEndsTheCalibration() throws Exception {
        YuJianStart.Session app = pastTheModelCheck(new YuJianStart.Session());
        // A grey frame holds no court class. It is accepted, but saving is then refused and the
        // earlier result is kept.
        assertEquals(true, app.call(MEDIA, "submitCourtFrame", frame(new int[] {128, 128, 128})).value);
        assertEquals("未识别完整场地，保留上次保存结果", app.call(MEDIA, "stopCourtCalibration", Map.of("save", true)).errorMessage);

        // The refused stop ended calibration, so the model and enabled flag are set again before
        // the next frame.
        pastTheModelCheck(app);
        Map<String, Object> shortPlane = frame(COURT);
        List<?> planes = (List<?>) shortPlane.get("planes");
        Map<?, ?> v = (Map<?, ?>) planes.get(2);
        // The V plane is cut to 35 rows of 136 bytes, short of the 36 chroma rows a 72-row frame
        // needs, so submitCourtFrame answers COURT_FAILED.
        shortPlane.put("planes", List.of(planes.get(0), planes.get(1),
            Map.of("bytes", Arrays.copyOf((byte[]) v.get("bytes"), 136 * 35), "rowStride", 136, "pixelStride", 2)));
        assertEquals("COURT_FAILED", app.call(MEDIA, "submitCourtFrame", shortPlane).errorCode);
        app.idle(50);
        // The failure is also sent as an error event on the calibration channel; after it, frames
        // are refused and stop reports an interruption.
        assertTrue(app.events.stream().anyMatch(e -> e[0].equals(EVENTS) && e[1].equals("error")));
        assertEquals(false, app.call(MEDIA, "submitCourtFrame", frame(COURT)).value);
        assertEquals("矫正已中断，保留上次保存结果", app.call(MEDIA, "stopCourtCalibration", Map.of("save", true)).errorMessage);
    }
}
