/*
 * Declares a model-backed task that is loaded, run on input images and released, and gates queued
 * work on that lifecycle. callAfterLoad accepts calls only while the counter zza is positive. It
 * then wraps the callable with the caller's token, a fresh internal source and a completion
 * source, and submits it through the shared taskQueue latch, so work is sequenced by that latch
 * rather than run directly.
 */
package com.google.mlkit.common.sdkinternal;

import androidx.compose.runtime.Latch;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.zzw;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MLTask {
    public final AtomicBoolean zzb_2;
    public final AtomicInteger zza;
    /**
     * Shared by every call on one instance; the no-argument constructor gives each task its own
     * Latch(1).
     */
    public final Latch taskQueue;

    public abstract void load() throws MlKitException;

    public abstract void release();

    public abstract Object run(InputImage inputImage) throws MlKitException;

    public MLTask() {
        this(new Latch(1));
    }

    public MLTask(Latch latch) {
        this.zza = new AtomicInteger(0);
        this.zzb_2 = new AtomicBoolean(false);
        this.taskQueue = latch;
    }

    public final zzw callAfterLoad(Executor executor, final Callable callable,
            final com.google.android.gms.tasks.zza cancellationToken) {
        // A call made while zza is zero or negative is rejected outright with
        // IllegalStateException.
        if (this.zza.get() <= 0) {
            throw new IllegalStateException();
        }
        // If the caller's token task has already completed, nothing is queued; a new zzw has zzc
        // called on it and is returned instead.
        if (((zzw) cancellationToken.zza).isComplete()) {
            zzw task = new zzw();
            task.zzc();
            return task;
        }
        final com.google.android.gms.tasks.zza cancellationSource = new com.google.android.gms.tasks.zza(25, (byte) 0);
        // The returned task comes from this completion source, and the completion source is tied
        // to the internal source's zza.
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource(
                (com.google.android.gms.tasks.zza) cancellationSource.zza);
        zzm executorCallback = new zzm(executor, cancellationToken, cancellationSource, taskCompletionSource);
        zzn loadedCall = new zzn(this, cancellationToken, cancellationSource, callable, taskCompletionSource);
        this.taskQueue.submit(loadedCall, executorCallback);
        return taskCompletionSource.zza;
    }
}
