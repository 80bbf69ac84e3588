// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), not the real one.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
