// Stand-in for the Flutter camera plugin's pigeon codec of CameraEventApi (the standard codec).
package camera;

import io.flutter.plugin.common.StandardMessageCodec;

public class EventApiCodec extends StandardMessageCodec {
    public static final EventApiCodec INSTANCE = new EventApiCodec();
}
