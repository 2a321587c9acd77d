// Stand-in for the Flutter camera plugin's Camera (made-up name camera.CameraController), of
// which the code reaches only session.events.sendError: the error event sent to the Dart side
// on the camera's method channel, as the plugin's DartMessenger sends it.
package camera;

import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;

public class CameraController {
    public final Session session;

    public CameraController(MethodChannel channel) {
        this.session = new Session(new Events(channel));
    }

    public static final class Session {
        public final Events events;

        public Session(Events events) {
            this.events = events;
        }
    }

    public static final class Events {
        private final MethodChannel channel;

        public Events(MethodChannel channel) {
            this.channel = channel;
        }

        public void sendError(String description) {
            channel.invokeMethod("error", Collections.singletonMap("description", description), null);
        }
    }
}
