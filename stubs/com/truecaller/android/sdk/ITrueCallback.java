// Stand-in for the Truecaller SDK's ITrueCallback (not served by the registry): the 2.x callbacks.
package com.truecaller.android.sdk;

public interface ITrueCallback {
    void onSuccessProfileShared(TrueProfile trueProfile);

    void onFailureProfileShared(TrueError trueError);

    void onVerificationRequired();
}
