package com.garsatix.snore.common.utils;

import android.app.Application;

/**
 * Holds the Application, set once by App.onCreate, for code that has no context of its own.
 */
public class AppUtils {
    private static Application app;

    public static void init(Application application) {
        app = application;
    }

    public static Application getApp() {
        return app;
    }
}
