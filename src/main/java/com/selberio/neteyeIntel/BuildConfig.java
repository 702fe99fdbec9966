package com.selberio.neteyeIntel;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
