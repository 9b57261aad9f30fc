// Stand-in for the task of Google's task API, so push registration compiles and runs without
// Google Play services. A stand-in task is created already successful with its result; each
// success listener is posted to the main looper, where the real API delivers it.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) { this.result = result; }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }
}
