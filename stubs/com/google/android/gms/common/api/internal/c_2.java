package com.google.android.gms.common.api.internal;

/**
 * Stand-in for an obfuscated Play services class that ApiHandle stores: its real name cannot be
 * told, so the real play-services-base cannot supply it. It is only used as a type.
 */
public class c_2 {}
