package app.util;

import values.FrameData;
import values.ValueProvider;

/**
 * A ValueProvider whose provide call never returns a value.
 */
public final class ThrowingAdapter extends ValueProvider {
    // Always fails with a NullPointerException.
    @Override
    public final Object provide(FrameData frame) {
        throw null;
    }
}
