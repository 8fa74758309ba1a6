package com.belrira.ganeshidolcount;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
