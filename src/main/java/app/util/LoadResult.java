/*
 * Holds the outcome of a load as either a composition or a throwable; each constructor sets one
 * and leaves the other null.
 */
package app.util;

import java.util.Arrays;

public final class LoadResult {
    public final Composition composition;
    public final Throwable exception;

    public LoadResult(Composition composition) {
        this.composition = composition;
        this.exception = null;
    }

    public LoadResult(Throwable exception) {
        this.exception = exception;
        this.composition = null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LoadResult)) {
            return false;
        }
        LoadResult loadResult = (LoadResult) obj;
        Composition composition = this.composition;
        // A matching non-null composition settles equality at once; failing that, both sides need
        // an exception.
        if (composition != null && composition.equals(loadResult.composition)) {
            return true;
        }
        Throwable th = this.exception;
        if (th == null || loadResult.exception == null) {
            return false;
        }
        // Two distinct exception instances count as equal when their toString() texts match, that
        // is, the same type and message.
        return th.toString().equals(loadResult.exception.toString());
    }

    @Override
    public final int hashCode() {
        // The exception counts by its toString(), as in equals.
        return Arrays.hashCode(new Object[]{this.composition, this.exception == null ? null : this.exception.toString()});
    }
}
