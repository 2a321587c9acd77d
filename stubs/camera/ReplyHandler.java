// Stand-in for the Flutter camera plugin's pigeon reply of a CameraEventApi message: a reply list
// of three items is an error, any other reply success; no handler on the Dart side is a
// channel error. The outcome goes to the caller's VoidResult.
package camera;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

public final class ReplyHandler implements MethodChannel.Result {
    public final VoidResult result;
    public final String channelName;
    public final int kind;

    public ReplyHandler(VoidResult result, String channelName, int kind) {
        this.result = result;
        this.channelName = channelName;
        this.kind = kind;
    }

    @Override
    public void success(Object reply) {
        if (reply instanceof List && ((List<?>) reply).size() > 1) {
            List<?> list = (List<?>) reply;
            result.error(new CameraError((String) list.get(0), (String) list.get(1), list.size() > 2 ? list.get(2) : null));
        } else {
            result.success();
        }
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        result.error(new CameraError(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        result.error(new CameraError("channel-error", "Unable to establish connection on channel: '" + channelName + "'.", ""));
    }
}
