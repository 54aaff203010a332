package com.alvatra.accontrol;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
