// Stand-in for media3 transformer's AssetLoader.Factory: builds the loader of one sequence item.
package export;

import android.os.Looper;

public interface LoaderFactory {
    AssetLoader create(SequenceItem item, Looper looper, SequenceLoader listener, Object options);
}
