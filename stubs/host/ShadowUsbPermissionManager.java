// Host stand-in: the system's USB permission dialog behind android.hardware.usb.UsbManager
// requestPermission (Robolectric's UsbManager shadow leaves the request unanswered). A device that
// already has permission is answered at once; otherwise the request waits for the user's answer
// (answer), which grants or refuses the permission and sends the app's PendingIntent with the
// device and the result as fill-in extras, as the system does (an immutable PendingIntent takes no
// fill-in, so it arrives without them). Everything else stays with
// Robolectric's UsbManager shadow.
package host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(UsbManager.class)
public class ShadowUsbPermissionManager extends ShadowUsbManager {
    /** Device name -> the PendingIntent of its unanswered permission request. */
    private static final Map<String, PendingIntent> requests = new ConcurrentHashMap<>();

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent intent) {
        if (hasPermission(device)) {
            send(intent, device, true);
        } else {
            requests.put(device.getDeviceName(), intent);
        }
    }

    /** The user answers the permission dialog for device; false when no request was waiting. */
    public boolean answer(UsbDevice device, boolean granted) {
        PendingIntent intent = requests.remove(device.getDeviceName());
        if (intent == null) return false;
        if (granted) grantPermission(device);
        send(intent, device, granted);
        return true;
    }

    private static void send(PendingIntent intent, UsbDevice device, boolean granted) {
        try {
            intent.send(RuntimeEnvironment.getApplication(), 0, intent.isImmutable() ? null : new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        } catch (PendingIntent.CanceledException cancelled) {
            // The app no longer waits for the answer.
        }
    }

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        requests.clear();
    }
}
