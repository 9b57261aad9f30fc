// Stand-in for the task success listener of Google's task API, so push registration compiles and
// runs without Google Play services.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
