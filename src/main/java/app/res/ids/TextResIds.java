/*
 * Holds one string resource id as a compile-time inlined constant.
 */
package app.res.ids;

/**
 * 字符串资源常量
 */
public final class TextResIds {

    public static final int textTitle = 2131820740;

}
