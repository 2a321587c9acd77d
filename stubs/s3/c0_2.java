// Stand-in for media3 EditedMediaItemSequence (obfuscated s3.c0_2).
package s3;

import java.util.List;

public final class c0_2 {
    public final List<Object> editedMediaItems;

    public c0_2(l7.d_2 builder) {
        this.editedMediaItems = builder.b.build();
    }
}
