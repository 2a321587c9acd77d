// Host stand-in: a USB video (UVC) camera that the Android host (Robolectric) attaches to and
// detaches from UsbManager, as plugging the device into a phone would.
package host;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class UsbVideoDevice {
    public static final String DEVICE_NAME = "/dev/bus/usb/001/002";
    public static final int VENDOR_ID = 0x0c45;
    public static final int PRODUCT_ID = 0x6366;

    private UsbVideoDevice() {}

    /** Builds the device: class 239/2 (miscellaneous, interface association) with a video interface. */
    public static UsbDevice create() {
        UsbConfiguration configuration = new UsbConfiguration(1, "UVC", 0x80, 250);
        configuration.setInterfaces(new Parcelable[] {
            new UsbInterface(0, 0, "Video Control", 14, 1, 0),
            new UsbInterface(1, 0, "Video Streaming", 14, 2, 0),
        });
        return ReflectionHelpers.callConstructor(UsbDevice.class,
            ClassParameter.from(String.class, DEVICE_NAME),
            ClassParameter.from(int.class, VENDOR_ID),
            ClassParameter.from(int.class, PRODUCT_ID),
            ClassParameter.from(int.class, 239),
            ClassParameter.from(int.class, 2),
            ClassParameter.from(int.class, 1),
            ClassParameter.from(String.class, "Stand-in"),
            ClassParameter.from(String.class, "USB Video Camera"),
            ClassParameter.from(String.class, "1.00"),
            ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] {configuration}),
            ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                @Override public String getSerial(String packageName) { return "0001"; }
            }),
            ClassParameter.from(boolean.class, false),
            ClassParameter.from(boolean.class, false),
            ClassParameter.from(boolean.class, false),
            ClassParameter.from(boolean.class, false),
            ClassParameter.from(boolean.class, true));
    }

    /** Plugs the device in, with the user's permission granted, and sends the attach broadcast. */
    public static UsbDevice attach(Context context) {
        return attach(context, true);
    }

    /** Plugs the device in, with or without the user's permission, and sends the attach broadcast. */
    public static UsbDevice attach(Context context, boolean permitted) {
        UsbDevice device = create();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(device, permitted);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            .putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** Unplugs the device and sends the detach broadcast. */
    public static void detach(Context context, UsbDevice device) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(manager)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
            .putExtra(UsbManager.EXTRA_DEVICE, device));
    }
}
