/*
 * Three-argument function that, by kind, forwards realtime inference events to the phone or camera
 * object, or runs a cleanup and returns Unit: passing a throwable to a ResolveInvoker, clearing a
 * job's owner and unlocking it, or releasing a job handler.
 */
package com.fendalin.client;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function3;

import jobs.CancellableJob;
import jobs.JobHandler;

public final class TripleFunction implements Function3 {
    public final int kind;
    public final Object target;

    public TripleFunction(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        if (kind == 0) {
            // Kinds 0 and 1 both receive id, name, value, but the camera routine wants value
            // before name.
            return YuJianPhoneRealtime.notifyInference((YuJianPhoneRealtime) target, (Integer) obj, (String) obj2, (Double) obj3);
        }
        if (kind == 1) {
            return YuJianUvcCameraView.postRealtimeEvent((YuJianUvcCameraView) target, (Integer) obj, (Double) obj3, (String) obj2);
        }
        if (kind != 2) {
            if (kind != 3) {
                final JobHandler jobHandler = (JobHandler) target;
                jobHandler.release();
                return Unit.INSTANCE;
            }
            final CancellableJob job = (CancellableJob) target;
            // Clears the job's owner through the OWNER updater before unlock, which also receives
            // null.
            CancellableJob.OWNER.set(job, null);
            job.unlock(null);
            return Unit.INSTANCE;
        }
        // Kind 2 passes only the first argument, as a Throwable, to the stored invoker and ignores
        // the other two.
        final ResolveInvoker invoker = (ResolveInvoker) target;
        invoker.invoke((Throwable) obj);
        return Unit.INSTANCE;
    }

    /**
     * The continuation is unused; this constructor selects kind 3.
     */
    public TripleFunction(CancellableJob job, Continuation continuation) {
        this(job, 3);
    }
}
