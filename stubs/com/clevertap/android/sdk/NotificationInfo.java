// Stand-in for CleverTap's NotificationInfo (not served by the registry): whether a push came from
// CleverTap.
package com.clevertap.android.sdk;

public final class NotificationInfo {

    public final boolean fromCleverTap;

    NotificationInfo(boolean fromCleverTap) {
        this.fromCleverTap = fromCleverTap;
    }
}
