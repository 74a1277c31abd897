/*
 * Caches typefaces loaded from the assets fonts folder by file name, and the shared map is locked
 * while it is checked and filled.
 */
package com.afollestad.materialdialogs.p;

import android.content.Context;
import android.graphics.Typeface;

import androidx.collection.SimpleArrayMap;

public class c_2 {
    private static final SimpleArrayMap<String, Typeface> a = new SimpleArrayMap<>();

    public static Typeface a(Context context, String str) {
        SimpleArrayMap<String, Typeface> cache = a;
        synchronized (cache) {
            // Only successful loads are cached, so a name that fails retries the asset load on
            // every call and returns null.
            if (!cache.containsKey(str)) {
                try {
                    // For example, str "a.ttf" loads the asset path fonts/a.ttf.
                    Typeface createFromAsset = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s", str));
                    cache.put(str, createFromAsset);
                    return createFromAsset;
                } catch (RuntimeException e) {
                    // font asset could not be loaded
                }
            } else {
                return cache.get(str);
            }
        }
        return null;
    }
}
