// Stand-in for AUSBC's CameraUVC (obfuscated m8.b_2): a UVC camera on a machine without one.
// Opened for a permitted USB device, it streams an NV21 test pattern of the requested size at
// 30 fps from a background thread to the preview callbacks, and records the frames it delivers
// between capture start and stop to "<path>.mp4" with Debian's ffmpeg. State and capture
// callbacks arrive on the main thread, as the library posts them.
package m8;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.usb.UsbControlBlock;

import com.jiangdg.ausbc.camera.bean.CameraRequest;
import com.jiangdg.ausbc.camera.bean.PreviewSize;
import com.jiangdg.uvc.UVCCamera;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import kotlin.Triple;

public final class b_2 extends k8.d_2 implements Handler.Callback {
    private static final String TAG = "CameraUVC";
    private static final int FPS = 30;
    /** The sizes the device offers, as a common 1080p UVC camera lists them. */
    private static final int[][] SIZES = {{640, 480}, {1280, 720}, {1920, 1080}};

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Control block of the device's opened USB connection. */
    public UsbControlBlock q;
    public l8.b_2 j;
    public final CopyOnWriteArrayList<l8.g_2> s = new CopyOnWriteArrayList<>();
    /** The preview view. */
    public Object i;
    public CameraRequest m;
    public HandlerThread e;

    private Thread frameThread;
    private int width;
    private int height;
    private final Object recordLock = new Object();
    private volatile Process recorder;
    private OutputStream recorderInput;
    private File recordFile;
    private l8.c_2 captureCallback;

    public b_2(Context context, UsbDevice device) {
        super(device);
        this.context = context;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 1:
                open();
                return true;
            case 2:
                close();
                return true;
            case 4:
                Triple<?, ?, ?> capture = (Triple<?, ?, ?>) message.obj;
                startCapture((String) capture.getFirst(), (l8.c_2) capture.getThird());
                return true;
            case 5:
                stopCapture(null);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void c() {
        Handler handler = n;
        if (handler != null) handler.obtainMessage(2).sendToTarget();
    }

    @Override
    public List<PreviewSize> d() {
        // Every device gets the same three sizes here, whereas AUSBC's CameraUVC reads the
        // supported list from the opened UVC device.
        List<PreviewSize> sizes = new ArrayList<>();
        for (int[] size : SIZES) sizes.add(new PreviewSize(size[0], size[1]));
        return sizes;
    }

    @Override
    public boolean i() {
        return recorder != null;
    }

    private void open() {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (q == null || !manager.hasPermission(b)) {
            postState(l8.a_2.ERROR, "no permission for " + b.getDeviceName());
            return;
        }
        // A size the device does not offer falls back to its first one.
        width = SIZES[0][0];
        height = SIZES[0][1];
        for (int[] size : SIZES) {
            if (size[0] == m.getPreviewWidth() && size[1] == m.getPreviewHeight()) {
                width = size[0];
                height = size[1];
            }
        }
        if (UVCCamera.i) Log.d(TAG, "open " + b.getDeviceName() + " " + width + "x" + height);
        o = true;
        frameThread = new Thread(this::stream, "uvc-frames");
        frameThread.start();
        postState(l8.a_2.OPENED, null);
    }

    private void close() {
        o = false;
        if (frameThread != null) {
            try {
                frameThread.join();
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }
        stopCapture(null);
        postState(l8.a_2.CLOSED, null);
        if (e != null) e.quitSafely();
    }

    private void stream() {
        long period = 1_000_000_000L / FPS;
        long due = System.nanoTime();
        for (int index = 0; o; index++) {
            byte[] frame = pattern(index);
            for (l8.g_2 callback : s) callback.onPreviewData(frame, width, height, l8.f_2.NV21);
            record(frame);
            due += period;
            long wait = due - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait);
            else due = System.nanoTime();
        }
    }

    /** One NV21 frame: a grey diagonal ramp moving 4 pixels a frame, with neutral chroma. */
    private byte[] pattern(int index) {
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) frame[y * width + x] = (byte) (x + y + index * 4);
        }
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    private void startCapture(String path, l8.c_2 callback) {
        synchronized (recordLock) {
            if (recorder != null) return;
            if (!o) {
                mainHandler.post(() -> callback.onError("camera is not open"));
                return;
            }
            File output = new File(path + ".mp4");
            try {
                recorder = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-loglevel", "error",
                        "-f", "rawvideo", "-pix_fmt", "nv21", "-video_size", width + "x" + height,
                        "-framerate", String.valueOf(FPS), "-i", "-",
                        "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", output.getPath())
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.INHERIT)
                        .start();
            } catch (IOException error) {
                mainHandler.post(() -> callback.onError(error.getMessage()));
                return;
            }
            recorderInput = recorder.getOutputStream();
            recordFile = output;
            captureCallback = callback;
        }
        mainHandler.post(callback::onBegin);
    }

    private void record(byte[] frame) {
        synchronized (recordLock) {
            if (recorderInput == null) return;
            try {
                recorderInput.write(frame);
                return;
            } catch (IOException error) {
                Log.e(TAG, "recorder write failed", error);
            }
        }
        stopCapture("ffmpeg stopped taking frames");
    }

    /** Ends the running capture: completes the file, or reports failure (or ffmpeg's) as error. */
    private void stopCapture(String failure) {
        Process process;
        OutputStream input;
        File output;
        l8.c_2 callback;
        synchronized (recordLock) {
            process = recorder;
            input = recorderInput;
            output = recordFile;
            callback = captureCallback;
            recorder = null;
            recorderInput = null;
        }
        if (process == null) return;
        String error = failure;
        try {
            input.close();
            int code = process.waitFor();
            if (error == null && (code != 0 || !output.isFile())) error = "ffmpeg exited with " + code;
        } catch (IOException | InterruptedException exception) {
            if (error == null) error = exception.toString();
        }
        String message = error;
        mainHandler.post(() -> {
            if (message == null) callback.onComplete(output.getPath());
            else callback.onError(message);
        });
    }

    private void postState(l8.a_2 state, String message) {
        mainHandler.post(() -> {
            if (j != null) j.onCameraState(this, state, message);
        });
    }
}
