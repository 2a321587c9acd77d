// Stand-in for a no-op reply (made-up name common.Token): the Flutter camera plugin's
// NoOpVoidResult, and the emoji font provider marker whose presence is checked.
package common;

import camera.VoidResult;

public class Token implements VoidResult {
    @Override
    public void success() {
    }

    @Override
    public void error(Throwable error) {
    }
}
