// Stand-in for the Flutter camera plugin's pigeon VoidResult: the reply to a call that returns
// nothing.
package camera;

public interface VoidResult {
    void success();

    void error(Throwable error);
}
