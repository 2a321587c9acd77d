/*
 * Keeps one process-wide model holder: acquire stores a new Lease in a static slot or throws
 * IllegalStateException naming the current owner, and closing that Lease empties the slot. Both
 * methods synchronize on INSTANCE, which guards the shared slot.
 */
package com.fendalin.client;

import java.io.Closeable;

/** 进程级模型预留，同一时刻只允许一个持有者 */
public final class YuJianModelLease {

    private static Lease active;

    public static final YuJianModelLease INSTANCE = new YuJianModelLease();

    private YuJianModelLease() {}

    private synchronized void release(Lease lease) {
        // Identity check: closing a stale lease, or the same lease twice, leaves a newer holder in
        // place.
        if (active == lease) {
            active = null;
        }
    }

    public synchronized Lease acquire(String owner) {
        if (active != null) {
            throw new IllegalStateException("模型占用中（" + (active != null ? active.getOwner() : null) + "），请先停止并等待资源释放");
        }
        active = new Lease(owner);
        return active;
    }

    public static final class Lease implements Closeable {

        private final String owner;

        public Lease(String owner) {
            this.owner = owner;
        }

        @Override
        public void close() {
            YuJianModelLease.INSTANCE.release(this);
        }

        public String getOwner() {
            return owner;
        }
    }
}
