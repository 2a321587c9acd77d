/*
 * Drives a USB video camera through the uvc_camera platform view and the media channel. Devices
 * are attached and detached with host.UsbVideoDevice, or plugged in by hand through
 * ShadowUsbManager plus the attach broadcast. Creating the view starts the camera; the tests idle
 * the looper long enough for it to open, record and analyse before asking for resolution,
 * finishing or device info. The tests cover recording with microphone and live analysis, an
 * unsupported size, hot-plugging, permission answers and how devices are counted.
 */
package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Parcelable;

import host.ShadowUsbPermissionManager;
import host.UsbVideoDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** J9: the stand-in USB video camera through the uvc_camera platform view and the media channel. */
@RunWith(RobolectricTestRunner.class)
public class UvcCameraTest {
    private static final String MEDIA = "yu_jian/media";
    private static final String VIEW = "yu_jian/uvc_camera";

    @Test
    public void usbCameraRecordsWithMicrophoneAndLiveAnalysisAndIsFinalised() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        TestMedia.rallyModel(new LocalModelManager(app.activity).file("rally", "best.onnx"));
        // With no camera attached, finishing fails with NO_UVC.
        assertEquals("NO_UVC", app.call(MEDIA, "finishUvcRecording", null).errorCode);
        UsbVideoDevice.attach(app.activity);
        Map<?, ?> info = (Map<?, ?>) app.call(MEDIA, "getUsbCameraInfo", null).value;
        assertEquals(1, info.get("uvcCount"));
        assertEquals(1, info.get("uvcPermissionCount"));
        app.engine.getPlatformViewsController().createView(VIEW, 1, Map.of("width", 640, "height", 480));
        // Five seconds of idling let the view open the camera and record with live analysis.
        app.idle(5000);
        assertEquals(Map.of("requestedWidth", 640, "requestedHeight", 480, "width", 640, "height", 480),
            app.call(MEDIA, "getActiveUvcResolution", null).value);
        // While recording, the preview cannot be closed.
        assertEquals("BUSY", app.call(MEDIA, "closeUvcPreview", null).errorCode);

        YuJianStart.Reply finished = app.call(MEDIA, "finishUvcRecording", null);
        assertNull(finished.line.toString(), finished.errorCode);
        JSONObject result = new JSONObject((String) finished.value);
        assertTrue(result.getBoolean("success"));
        assertEquals("USB 录制", result.getString("source"));
        JSONObject live = result.getJSONObject("realtimeResult");
        // Live inference ran during the recording.
        assertTrue(live.toString(), live.getInt("inferences") > 0);
        assertTrue(result.toString(), result.getDouble("durationSec") > 2.5);
        List<String> tracks = new ArrayList<>();
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(result.getString("videoPath"));
        for (int i = 0; i < extractor.getTrackCount(); i++) tracks.add(extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME));
        extractor.release();
        // The file has the camera's H.264 track first and the microphone's AAC track second.
        assertEquals(List.of("video/avc", "audio/mp4a-latm"), tracks);
        JSONArray records = new JSONArray((String) app.call(MEDIA, "listAnalysisRecords", null).value);
        assertEquals(result.getString("id"), records.getJSONObject(0).getString("id"));
        // Finishing also posts an event on the live_finalize channel.
        assertTrue(app.events.stream().anyMatch(e -> e[0].equals("yu_jian/live_finalize")));
    }

    @Test
    public void sizeTheCameraLacksIsFatalAndThePreviewCanClose() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        TestMedia.rallyModel(new LocalModelManager(app.activity).file("rally", "best.onnx"));
        UsbVideoDevice.attach(app.activity);
        app.engine.getPlatformViewsController().createView(VIEW, 1, Map.of("width", 800, "height", 600));
        app.idle(1500);
        Map<?, ?> resolution = (Map<?, ?>) app.call(MEDIA, "getActiveUvcResolution", null).value;
        // An 800×600 request fails to open, and the error names that size.
        assertTrue(String.valueOf(resolution.get("error")).contains("800×600"));
        // With nothing recording, closing succeeds.
        assertNull(app.call(MEDIA, "closeUvcPreview", null).errorCode);
        YuJianStart.Reply finished = app.call(MEDIA, "finishUvcRecording", null);
        assertEquals("UVC_FINISH_FAILED", finished.errorCode);
        assertTrue(finished.errorMessage.contains("800×600"));
        // The live analysis started on connect was stopped, so the phone can start its own.
        app.idle(1000);
        // Phone realtime analysis starts only when no other live analysis holds it.
        assertEquals(true, app.call(MEDIA, "startPhoneRealtime", Map.of()).value);
        app.call(MEDIA, "stopPhoneRealtime", Map.of("discard", true));
    }

    @Test
    public void monitorOpensOnlyAPluggedInCameraAndItsUnplugEndsTheRecording() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        TestMedia.rallyModel(new LocalModelManager(app.activity).file("rally", "best.onnx"));
        TestMedia.trackNetModel(new LocalModelManager(app.activity));
        app.engine.getPlatformViewsController().createView(VIEW, 1, Map.of("width", 640, "height", 480));
        app.idle(500);
        // Interface class 8 is USB mass storage, so this device is not a camera and the view must
        // not open it.
        plugIn(app.activity, device("/dev/bus/usb/001/003", 0, 0, 8), true);
        app.idle(1500);
        assertFalse(((Map<?, ?>) app.call(MEDIA, "getActiveUvcResolution", null).value).containsKey("width"));
        // Attaching a real video device opens it at the requested width.
        UsbDevice camera = UsbVideoDevice.attach(app.activity);
        app.idle(1500);
        assertEquals(640, ((Map<?, ?>) app.call(MEDIA, "getActiveUvcResolution", null).value).get("width"));
        UsbVideoDevice.detach(app.activity, camera);
        app.idle(1500);
        // Unplugging the camera ends the recording, so finishing fails.
        assertEquals("UVC_FINISH_FAILED", app.call(MEDIA, "finishUvcRecording", null).errorCode);
        // uvcFactory and its activeView are private, so reflection reaches the view's audio
        // recorder; its recorder field must be null after the unplug.
        Object view = ReflectionHelpers.getField(ReflectionHelpers.getField(app.activity, "uvcFactory"), "activeView");
        assertNull("the phone microphone is stopped", ReflectionHelpers.getField(ReflectionHelpers.getField(view, "audioRecorder"), "recorder"));
        // The failed recording's live tracking is let go, so the next recording tracks the ball again.
        app.idle(1000);
        assertEquals(true, app.call(MEDIA, "startPhoneRealtime", Map.of()).value);
        // Stopping phone realtime answers a path to its JSON result, in which trackingError must
        // be null.
        JSONObject next = new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Path.of((String) app.call(MEDIA, "stopPhoneRealtime", Map.of()).value))));
        assertTrue(next.toString(), next.isNull("trackingError"));
        // closePending is on the LiveTrackNet companion, so it acts at class level rather than on
        // this Session.
        LiveTrackNet.Companion.closePending();
    }

    @Test
    public void cameraPluggedInWithoutPermissionOpensOnceTheUserAllowsIt() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        // The camera is attached without permission, so the view cannot open it yet.
        UsbDevice camera = UsbVideoDevice.attach(app.activity, false);
        app.engine.getPlatformViewsController().createView(VIEW, 1, Map.of("width", 640, "height", 480));
        app.idle(1000);
        assertFalse(((Map<?, ?>) app.call(MEDIA, "getActiveUvcResolution", null).value).containsKey("width"));
        UsbManager manager = (UsbManager) app.activity.getSystemService(Context.USB_SERVICE);
        ShadowUsbPermissionManager dialog = Shadow.extract(manager);
        // A refusal reaches the view with its device; plugging the camera in again asks anew.
        assertTrue(dialog.answer(camera, false));
        app.idle(500);
        assertTrue(ShadowLog.getLogsForTag("YuJianUvc").stream().anyMatch(log -> log.msg.equals("UVC 权限被取消")));
        UsbVideoDevice.detach(app.activity, camera);
        // After a re-plug a new permission request is pending, and allowing it lets the view open
        // the camera.
        camera = UsbVideoDevice.attach(app.activity, false);
        app.idle(500);
        assertTrue(dialog.answer(camera, true));
        app.idle(2500);
        assertEquals(640, ((Map<?, ?>) app.call(MEDIA, "getActiveUvcResolution", null).value).get("width"));
    }

    @Test
    public void cameraInfoCountsVideoClassOnDeviceOrInterfaceAndPermissionOnlyForCameras() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        // Device class 14 is the USB video class: a class-14 device with no interfaces, a
        // permitted mass-storage device and a permitted camera give 3 devices and 2 cameras. Only
        // 1 of those cameras has permission.
        plugIn(app.activity, device("/dev/bus/usb/001/004", 14, 0), false);
        plugIn(app.activity, device("/dev/bus/usb/001/005", 0, 0, 8), true);
        plugIn(app.activity, UsbVideoDevice.create(), true);
        Map<?, ?> info = (Map<?, ?>) app.call(MEDIA, "getUsbCameraInfo", null).value;
        assertEquals(3, info.get("deviceCount"));
        assertEquals(2, info.get("uvcCount"));
        assertEquals(1, info.get("uvcPermissionCount"));
        for (Object entry : (List<?>) info.get("devices")) {
            Map<?, ?> device = (Map<?, ?>) entry;
            // Every device except the mass-storage one is reported as a camera.
            assertEquals(device.toString(), !device.get("deviceName").equals("/dev/bus/usb/001/005"), device.get("isUvcCamera"));
        }
    }

    /** Plugs a device in, as the system would, and sends the attach broadcast. */
    private static void plugIn(Context context, UsbDevice device, boolean permitted) {
        // Registers the device, with or without permission, with the shadow USB manager.
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(device, permitted);
        // The attach broadcast carries the device as EXTRA_DEVICE, the way the view and monitor
        // receive it.
        context.sendBroadcast(new android.content.Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** A USB device of the given class with one interface per given interface class. */
    private static UsbDevice device(String name, int deviceClass, int subclass, int... interfaceClasses) {
        // One configuration holds all interfaces; each interface gets its index as id and the
        // given class.
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0x80, 250);
        Parcelable[] interfaces = new Parcelable[interfaceClasses.length];
        for (int i = 0; i < interfaces.length; i++) interfaces[i] = new UsbInterface(i, 0, "i", interfaceClasses[i], 6, 80);
        configuration.setInterfaces(interfaces);
        // UsbDevice's constructor is hidden, so reflection calls it; the product id is the name's
        // hash masked to 16 bits, giving each name a fixed id.
        return ReflectionHelpers.callConstructor(UsbDevice.class,
            ClassParameter.from(String.class, name), ClassParameter.from(int.class, 0x1234),
            ClassParameter.from(int.class, name.hashCode() & 0xffff), ClassParameter.from(int.class, deviceClass),
            ClassParameter.from(int.class, subclass), ClassParameter.from(int.class, 0),
            ClassParameter.from(String.class, "m"), ClassParameter.from(String.class, "p"), ClassParameter.from(String.class, "1.00"),
            ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] {configuration}),
            ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                // Every device reports serial '0'.
                @Override public String getSerial(String packageName) { return "0"; }
            }),
            ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
            ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
            ClassParameter.from(boolean.class, false));
    }
}
