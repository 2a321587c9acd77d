// Stand-in for media3 transformer's SequenceAssetLoader: plays the items of a sequence one after
// another through loaders its factory builds, and passes failures to its error listener.
package export;

import android.graphics.Bitmap;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class SequenceLoader {
    public final ImmutableList<?> items;
    public final LoaderFactory loaderFactory;
    public final Object loaderOptions;
    private final ErrorListener errorListener;
    public final List<Bitmap> queuedBitmaps = new ArrayList<>();
    public AssetLoader currentLoader;
    public int currentIndex;
    public int loopCount;
    public long currentDuration;
    public boolean started;
    public boolean released;
    public boolean currentFinished;

    public SequenceLoader(ImmutableList<?> items, LoaderFactory loaderFactory, Object loaderOptions, ErrorListener errorListener) {
        this.items = items;
        this.loaderFactory = loaderFactory;
        this.loaderOptions = loaderOptions;
        this.errorListener = errorListener;
    }

    /** Marks the current item done. */
    public void finishCurrent() {
        currentFinished = true;
    }

    public void queueBitmap(Bitmap bitmap) {
        queuedBitmaps.add(bitmap);
    }

    public void onError(ExportException error) {
        errorListener.onError(error);
    }
}
