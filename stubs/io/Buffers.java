// Stand-in for androidx.core's TypefaceCompatUtil.mmap: maps a content file into memory, or null.
package io;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class Buffers {
    private Buffers() {
    }

    /**
     * Unlike androidx's TypefaceCompatUtil.mmap, takes no CancellationSignal, so the open cannot
     * be cancelled.
     */
    public static MappedByteBuffer mapFile(Context context, Uri uri) {
        try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (fd == null) return null;
            try (FileInputStream input = new FileInputStream(fd.getFileDescriptor())) {
                FileChannel channel = input.getChannel();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            }
        } catch (IOException error) {
            return null;
        }
    }
}
