/*
 * Loads two native libraries when the class is first used and exposes the native methods they
 * implement. The config file path is built as client.conf inside the app cache directory.
 */
package huu.phong.streamvpn.vpn;

import android.content.Context;

public class Utils {

    static {
        System.loadLibrary("openvpn");
        System.loadLibrary("util");
    }

    public static final String CONFIG_FILE = "client.conf";

    public static String getConfigPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/" + CONFIG_FILE;
    }

    /**
     * VPNStatus passes itself here to receive byte counts through its NetworkListener methods.
     */
    public static native void register(NetworkListener listener);

    public static native void unregister();

    public static native int start(String fileName);

    public static native void stop();

    public static native int closeStream(int id);

    public static native String[] getRoutes();

    public static native String getCpu();

    public static native void release();
}
