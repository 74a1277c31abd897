package app.base;

import android.app.Application;

/**
 * 基础 Application 类
 */
public class BaseApplication extends Application {
}
