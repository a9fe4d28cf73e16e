package com.google.android.gms.common.api.internal;

/**
 * Stand-in for an obfuscated Play services class (play-services-base, not served here; its real
 * name cannot be told) that ApiHandle stores. It is only used as a type.
 */
public class c_2 {}
