/*
 * Lets Android media APIs read an in-memory byte array through MediaDataSource. Reads copy
 * straight out of the stored array. close has nothing to release.
 */
package app.imagedecode;

import android.media.MediaDataSource;

public final class ByteArrayMediaSource extends MediaDataSource {
    public final byte[] data;

    public ByteArrayMediaSource(byte[] data) {
        this.data = data;
    }

    @Override
    public void close() {
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
        // A position at or past the end signals end of data with -1.
        if (position >= data.length) {
            return -1;
        }
        // A read that runs past the end is clipped. With 10 bytes, position 8 and size 5, it
        // copies 2 bytes and returns 2.
        if (position + size > data.length) {
            size = (int) (data.length - position);
        }
        System.arraycopy(data, (int) position, buffer, offset, size);
        return size;
    }

    @Override
    public long getSize() {
        return data.length;
    }
}
