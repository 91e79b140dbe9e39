// Stand-in for the Truecaller SDK's TrueSdkScope (not served by the registry): holds the callback
// that TrueSDK answers; the consent and footer options have nothing to show.
package com.truecaller.android.sdk;

import android.content.Context;

public class TrueSdkScope {

    final ITrueCallback callback;

    private TrueSdkScope(ITrueCallback callback) {
        this.callback = callback;
    }

    public static class Builder {
        private final ITrueCallback callback;

        public Builder(Context context, ITrueCallback callback) {
            this.callback = callback;
        }

        public Builder consentMode(int consentMode) {
            return this;
        }

        public Builder consentTitleOption(int consentTitleOption) {
            return this;
        }

        public Builder footerType(int footerType) {
            return this;
        }

        public TrueSdkScope build() {
            return new TrueSdkScope(callback);
        }
    }
}
