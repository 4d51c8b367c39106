package cld.navi.k3618.mainframe;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
