// Stand-in for the Flutter camera plugin's pigeon CameraEventApi: the messenger and the channel
// suffix its events are sent on.
package camera;

import io.flutter.plugin.common.BinaryMessenger;

public class EventApi {
    public final BinaryMessenger messenger;
    public final String channelSuffix;

    public EventApi(BinaryMessenger messenger, String channelSuffix) {
        this.messenger = messenger;
        this.channelSuffix = channelSuffix;
    }
}
