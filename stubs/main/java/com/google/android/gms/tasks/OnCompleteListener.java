// Stand-in for com.google.android.gms.tasks.OnCompleteListener of Google Play services (the real
// library needs Google Play services on the device); only the member the app calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
