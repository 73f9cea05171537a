/*
 * Sets up the app's shared services once at process start. It starts the API gateway with its
 * signature check, then settings, options, the database and VPN status, and finally installs a
 * default uncaught exception handler. The static instance is published last, so it stays null
 * until all of these have run.
 */
package huu.phong.streamvpn.application;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import huu.phong.streamvpn.api.StreamVPNAPI;
import huu.phong.streamvpn.database.VPNDatabase;
import huu.phong.streamvpn.exception.ExceptionHandler;
import huu.phong.streamvpn.setting.Options;
import huu.phong.streamvpn.setting.Setting;
import huu.phong.streamvpn.vpn.VPNStatus;

public class StreamVPNApplication extends Application {

    public static StreamVPNApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // init API, which checks the application signature
        StreamVPNAPI.init(getApplicationContext());
        // init settings
        Setting.init(this);
        // init option data
        Options.init();
        // init database
        VPNDatabase.init(getApplicationContext());
        // init the VPN status
        VPNStatus.init(getApplicationContext());
        // init the exception handler
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        // The init calls above run before ExceptionHandler is installed, so exceptions they throw
        // go to whatever default handler was set before this method ran.
        instance = this;
        System.out.println("init application");
    }

    public static StreamVPNApplication instance;

}
