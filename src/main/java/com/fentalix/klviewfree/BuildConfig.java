package com.fentalix.klviewfree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
