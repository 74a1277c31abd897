package app.image;

import android.widget.ImageView;

import com.bumptech.glide.b_2;
import com.bumptech.glide.h_2;
import com.bumptech.glide.load.engine.j_2;
import com.bumptech.glide.load.resource.bitmap.x;
import com.bumptech.glide.o.f_2;
import util.android.view.ScreenUtil;

public class ImageLoader {

    public static f_2 createOptions(int placeholderRes, int errorRes) {
        return new f_2()
                .e(j_2.c)
                .Y(placeholderRes) // 加载中占位图
                .i(errorRes); // 加载失败占位图
    }

    /**
     * 加载带圆角的图片
     */
    public static void loadRounded(ImageView imageView, int src, int placeholderRes, int radius) {
        // radius is in dp and is converted with the view's context. For example, 8 dp at density 2
        // gives 16 px, assuming the usual dp × density rule.
        f_2 options = createOptions(placeholderRes, 0);
        ((h_2) b_2.t(imageView.getContext())
                .p(src)
                .a(options)
                .i0(new x(ScreenUtil
                        .dpToPx(imageView.getContext(), radius))))
                .y0(imageView);
    }
}
