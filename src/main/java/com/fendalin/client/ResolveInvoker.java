/*
 * One-argument function whose kind, fixed at construction, selects a behavior over a single stored
 * target: updating montage metrics, posting realtime status, describing audio or USB devices,
 * opening an asset file descriptor from a URI, delegating to a factory or function, rendering
 * collection elements, or unlocking a job. The asset case turns a URI string into a path, resolves
 * it through the auth config's resolver and opens it from the app assets, rethrowing IOException
 * unwrapped.
 */
package com.fendalin.client;

import android.content.res.AssetFileDescriptor;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import app.wxauth.AuthEnvironment;

import config.AuthConfig;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import jobs.CancellableJob;

import paths.PathResolver;

public final class ResolveInvoker implements Function1 {
    public final int kind;
    public final Object target;

    public ResolveInvoker(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The continuation is ignored; kind 8 falls to the default branch, which unlocks the job when
     * invoked.
     */
    public ResolveInvoker(CancellableJob job, Continuation continuation) {
        this(job, 8);
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return YuJianMontage.updateTrackingMetrics((YuJianMontage) this.target, (Map) obj);
            case 1:
                return YuJianPhoneRealtime.postStatusUpdate((YuJianPhoneRealtime) this.target, (String) obj);
            case 2:
                return YuJianUvcAudioRecorder.describeDevice((YuJianUvcAudioRecorder) this.target, (AudioDeviceInfo) obj);
            case 3:
                return YuJianUvcCameraView.describeDevice((YuJianUvcCameraView) this.target, (UsbDevice) obj);
            case 4:
                final AuthEnvironment authEnvironment = (AuthEnvironment) this.target;
                final AuthConfig authConfig = authEnvironment.config;
                final Uri uri = Uri.parse((String) obj);
                // A non-blank package query parameter redirects the lookup into that package's
                // assets, so img/a.png?package=foo resolves packages/foo/img/a.png on a slash
                // separator.
                final String queryParameter = uri.getQueryParameter("package");
                String pathString;
                String resolve;
                if (queryParameter != null && !StringsKt.isBlank(queryParameter)) {
                    pathString = uri.getPath();
                    // getPath returns null for a URI with no path; substituting an empty string
                    // keeps the text null out of the concatenated path.
                    if (pathString == null) {
                        pathString = "";
                    }
                    // Assets of another package live under packages/<name>/
                    resolve = ((PathResolver) authConfig.resolver).resolve("packages" + File.separator + queryParameter + File.separator + pathString);
                } else {
                    pathString = uri.getPath();
                    if (pathString == null) {
                        pathString = "";
                    }
                    // Without a package the bare path is resolved as is.
                    resolve = ((PathResolver) authConfig.resolver).resolve(pathString);
                }
                AssetFileDescriptor openFd;
                try {
                    // openFd works only on assets stored uncompressed; a missing or compressed
                    // asset raises IOException.
                    openFd = authEnvironment.context.getAssets().openFd(resolve);
                } catch (IOException e) {
                    // Rethrown unchecked because invoke cannot declare checked exceptions, so the
                    // original IOException still reaches the caller.
                    throw ResolveInvoker.<RuntimeException>rethrowUnchecked(e);
                }
                return openFd;
            case 5:
                // Kind 5 runs a wrapped ObjectFactory, producing one of its objects on each call.
                return ((ObjectFactory) this.target).invoke();
            case 6:
                return ((Function1<Integer, Object>) this.target).invoke((Integer) obj);
            case 7:
                // Kind 7 renders one element and substitutes a marker when the collection contains
                // itself, which keeps toString from recursing forever.
                return obj == (AbstractCollection) this.target ? "(this Collection)" : String.valueOf(obj);
            default:
                final CancellableJob job = (CancellableJob) this.target;
                // Unlocks with a null owner and returns Unit.
                job.unlock(null);
                return Unit.INSTANCE;
        }
    }

    // Rethrows a checked exception as is, without declaring or wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The erased cast is unchecked, so the exception leaves with its original type; the
        // declared RuntimeException return type exists only so callers can write throw before the
        // call.
        throw (T) thrown;
    }
}
