package com.google.android.gms.internal.ads;

/**
 * Stand-in for the Mobile Ads SDK's obfuscated factory interface (the SDK is not served here): a
 * provider whose b() builds the value.
 */
public interface df4 extends tf4 {}
