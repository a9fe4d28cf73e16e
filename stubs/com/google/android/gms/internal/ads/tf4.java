package com.google.android.gms.internal.ads;

/**
 * Stand-in for the Mobile Ads SDK's obfuscated provider interface (the SDK is not served here):
 * b() gives the provided value.
 */
public interface tf4 {

    Object b();
}
