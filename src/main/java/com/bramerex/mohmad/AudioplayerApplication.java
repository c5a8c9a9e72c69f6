package com.bramerex.mohmad;

import android.app.Application;
import android.content.Context;

/**
 * Hands the application context to the helpers that have none (NetworkUtils, AudioCacheMap).
 */
public class AudioplayerApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
