// Stand-in for the Flutter camera plugin's pigeon FlutterError: an error with a code, a message
// and details, handed to a VoidResult.
package camera;

public class CameraError extends RuntimeException {
    public final String code;
    public final Object details;

    public CameraError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
