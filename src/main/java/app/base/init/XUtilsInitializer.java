/*
 * Initializes the xUtils library with the application and sets its debug flag.
 */
package app.base.init;

import android.app.Application;

import org.xutils.x;

public class XUtilsInitializer {
    public  static void  initXUtils(Application application,boolean isDebug){
        x.Ext.init(application);
        x.Ext.setDebug(isDebug);
    };
}
