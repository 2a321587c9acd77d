// Stand-in for AUSBC's device helpers (made-up package support): which USB devices count as
// cameras, which the app's device filter (res/xml/device_filter) admits, and error logging.
package support;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public final class Utils {
    private Utils() {
    }

    public static void logError(Throwable error) {
        Log.e("Utils", String.valueOf(error.getMessage()), error);
    }

    /** A USB video class device (class 14), or a composite (IAD) device with a video interface. */
    public static boolean isKnownDevice(UsbDevice device) {
        if (device.getDeviceClass() == 14) return true;
        if (device.getDeviceClass() != 239 || device.getDeviceSubclass() != 2) return false;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == 14) return true;
        }
        return false;
    }

    /** True when a usb-device entry of res/xml/device_filter matches the device. */
    public static boolean isAllowedDevice(Context context, UsbDevice device) {
        int id = context.getResources().getIdentifier("device_filter", "xml", context.getPackageName());
        if (id == 0) return false;
        try (XmlResourceParser parser = context.getResources().getXml(id)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())
                        && matches(parser, "vendor-id", device.getVendorId())
                        && matches(parser, "product-id", device.getProductId())
                        && matches(parser, "class", device.getDeviceClass())
                        && matches(parser, "subclass", device.getDeviceSubclass())
                        && matches(parser, "protocol", device.getDeviceProtocol())) {
                    return true;
                }
            }
        } catch (Exception error) {
            logError(error);
        }
        return false;
    }

    private static boolean matches(XmlResourceParser parser, String attribute, int value) {
        String wanted = parser.getAttributeValue(null, attribute);
        return wanted == null || Integer.decode(wanted) == value;
    }
}
