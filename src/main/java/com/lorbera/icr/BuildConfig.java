package com.lorbera.icr;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
