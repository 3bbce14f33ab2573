/*
 * Initializes app-wide state when the process starts. It sets up Optimove when required, reads the
 * static name, version and download URL from string resources, installs a logging crash handler,
 * and records a one-time first-launch flag.
 */
package com.belrevan.android.nativeapp;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class NativeApp extends Application
{
    /**
     * These fields are filled in onCreate, so code that reads them before the Application starts
     * sees null.
     */
    public static String applicationName;
    public static String applicationVersion;
    public static String baseUrlDownload;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // isOptimoveSupportRequired returns true, so SDK initialization runs on every start,
        // before the static fields below are assigned.
        if ( OptimoveHelper.isOptimoveSupportRequired())
        {
            OptimoveHelper.init(this);
        }

        applicationName = getString(R.string.app_name);
        applicationVersion = getString(R.string.app_version);
        baseUrlDownload = getString(R.string.baseUrlDownload);

        // Installed after applicationName is set, so the log tag is not null. The crash is then
        // handed on to the system's handler, which reports it and ends the process.
        final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e(applicationName, "Acme application crash", e);
                if (systemHandler != null) {
                    systemHandler.uncaughtException(thread, e);
                }
            }
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to true when absent, so this branch runs only on the first start, and
        // commit writes synchronously.
        if (preferences.getBoolean("firstLaunch", true))
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("firstLaunch", false);
            editor.commit();
        }
    }
}
