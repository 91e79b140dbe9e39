// Stand-in for the Truecaller SDK's TrueProfile (not served by the registry): the shared profile
// fields the callers read. The stand-in SDK never shares one.
package com.truecaller.android.sdk;

public class TrueProfile {
    public String phoneNumber;
    public String payload;
    public String signature;
}
