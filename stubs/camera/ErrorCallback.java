// Stand-in for the Flutter camera plugin's ErrorCallback: told of a failed camera operation.
package camera;

public interface ErrorCallback {
    void onError(String message);
}
