// Host stand-in: the phone's back cameras as CameraManager reports them (Robolectric's camera
// service has none until they are added): a wide main camera and an ultra-wide one.
package host;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.SizeF;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

public final class BackCamera {
    private BackCamera() {}

    public static void install(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraManager cameras = Shadow.extract(manager);
        cameras.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 5.4f, 6.4f, 4.8f, 1f, 10f));
        cameras.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 3.0f, 4.0f, 3.0f, 1f, 4f));
        cameras.addCamera("2", characteristics(CameraCharacteristics.LENS_FACING_BACK, 2.2f, 5.6f, 4.2f, 1f, 4f));
    }

    private static CameraCharacteristics characteristics(
        int facing, float focalMm, float sensorW, float sensorH, float zoomMin, float zoomMax) {
        // Only the keys set below are present, so any other key reads as null here, including
        // SCALER_STREAM_CONFIGURATION_MAP, which a real camera always reports.
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(chars);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {focalMm});
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(sensorW, sensorH));
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, zoomMax);
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(zoomMin, zoomMax));
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
            new Range[] {new Range<>(15, 30), new Range<>(30, 30), new Range<>(60, 60)});
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        return chars;
    }
}
