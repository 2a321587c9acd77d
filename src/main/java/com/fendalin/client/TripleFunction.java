package com.fendalin.client;

import kotlin.Unit;

import kotlin.jvm.functions.Function3;

import jobs.CancellableJob;
import jobs.Continuation;
import jobs.JobHandler;

public final class TripleFunction implements Function3 {
    public final int kind;
    public final Object target;

    public TripleFunction(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        int i = this.kind;
        if (i == 0) {
            return YuJianPhoneRealtime.notifyInference((YuJianPhoneRealtime) target, (Integer) obj, (String) obj2, (Double) obj3);
        }
        if (i == 1) {
            return YuJianUvcCameraView.postRealtimeEvent((YuJianUvcCameraView) target, (Integer) obj, (Double) obj3, (String) obj2);
        }
        if (i != 2) {
            if (i != 3) {
                final JobHandler jobHandler = (JobHandler) target;
                jobHandler.release();
                return Unit.INSTANCE;
            }
            final CancellableJob job = (CancellableJob) target;
            CancellableJob.OWNER.set(job, null);
            job.unlock(null);
            return Unit.INSTANCE;
        }
        final ResolveInvoker invoker = (ResolveInvoker) target;
        invoker.invoke((Throwable) obj);
        return Unit.INSTANCE;
    }

    public TripleFunction(CancellableJob job, Continuation continuation) {
        this(job, 3);
    }
}
