package com.elsafen.mcube;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
