// Stand-in for Play services Tasks (com.google.android.gms:play-services-tasks), not the real one.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
