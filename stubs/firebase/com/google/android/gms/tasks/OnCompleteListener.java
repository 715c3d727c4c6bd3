/* Stand-in for Google Play services Tasks (used by Firebase): a small replacement, not the real library. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
