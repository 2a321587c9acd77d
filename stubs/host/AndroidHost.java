// Host stand-in: installs, for every run of the app under Robolectric (the start and the tests),
// the parts of a phone that Robolectric's shadows leave empty.
package host;

import android.content.Context;

import org.robolectric.Robolectric;

public final class AndroidHost {
    private AndroidHost() {}

    public static void install(Context context) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        BackCamera.install(context);
    }
}
