package cn.d.oauth.picker;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
