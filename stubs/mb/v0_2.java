// Stand-in for kotlinx.coroutines.JobSupport under an obfuscated name: a job whose parent handle
// (an mb.i_2) is read through the field updater b.
package mb;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class v0_2 implements n0 {
    public static final AtomicReferenceFieldUpdater<v0_2, Object> b =
            AtomicReferenceFieldUpdater.newUpdater(v0_2.class, Object.class, "parentHandle");

    private volatile Object parentHandle;
}
