/*
 * Hands out Glide's RequestManager from a Picasso-style with(context), so callers chain load and
 * into as before.
 */
package util.com.squareup.picasso.wrapper;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Picasso's with(context).load(url).into(view) chain, served by Glide.
 */
public class PicassoWrapper {

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}
