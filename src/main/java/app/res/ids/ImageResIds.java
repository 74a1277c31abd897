/*
 * Holds one drawable resource id as a compile-time constant inlined by readers.
 */
package app.res.ids;

/**
 * 图片资源常量
 */
public final class ImageResIds {

    public static final int drawableId = 2131230869;

}
