/*
 * Layout resource ids as constants; readers inline the values when compiled.
 */
package app.res.ids;

/**
 * 布局资源常量
 */
public final class LayoutResIds {

    public static final int layoutMain = 2131492930;
    public static final int layoutItem = 2131492962;
    public static final int layoutDialog = 2131492983;


}
