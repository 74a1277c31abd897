/*
 * Builds Glide request options and loads a drawable resource into an ImageView with rounded
 * corners.
 */
package app.image;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import util.android.view.ScreenUtil;

public class ImageLoader {

    public static RequestOptions createOptions(int placeholderRes, int errorRes) {
        return new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(placeholderRes) // 加载中占位图
                .error(errorRes); // 加载失败占位图
    }

    /**
     * 加载带圆角的图片
     */
    public static void loadRounded(ImageView imageView, int src, int placeholderRes, int radius) {
        // The error resource is passed as 0; only the placeholder comes from the caller.
        RequestOptions options = createOptions(placeholderRes, 0);
        ((RequestBuilder) Glide.with(imageView.getContext())
                .load(src)
                .apply(options)
                .transform(new RoundedCorners(ScreenUtil
                        .dpToPx(imageView.getContext(), radius))))
                .into(imageView);
    }
}
