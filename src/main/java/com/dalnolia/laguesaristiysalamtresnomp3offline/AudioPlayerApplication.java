/*
 * Hands NetworkUtils the application context once, at process start, before any activity or
 * service is created.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.app.Application;

/**
 * The app's start: hands the application context to the helpers that answer without one.
 */
public class AudioPlayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.setContext(this);
    }
}
