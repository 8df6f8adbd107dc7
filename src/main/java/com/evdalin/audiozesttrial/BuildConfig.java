package com.evdalin.audiozesttrial;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
