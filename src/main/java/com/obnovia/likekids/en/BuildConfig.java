package com.obnovia.likekids.en;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
