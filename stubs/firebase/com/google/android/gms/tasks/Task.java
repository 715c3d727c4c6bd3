/* Stand-in for Google Play services Tasks (used by Firebase): a small replacement, not the real library. */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** A finished operation. Subclasses give the outcome; listeners run later on the main thread. */
public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    /** The result of a successful task. */
    public abstract TResult getResult();

    /** Why the task failed, or null. */
    public abstract Exception getException();

    /** Posts listener.onComplete(this) to the main looper. The activity is not used. */
    public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
