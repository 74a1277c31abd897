/*
 * Builds a title bar from a bundled layout that holds a back image, a title, and a right-hand
 * image and text. The three-argument constructor inflates that layout into the bar, keeps its four
 * child views, and applies styled attributes. The getters and setters then give callers direct
 * access to those children. onMeasure forces a fixed height whenever the parent does not give an
 * exact one.
 */
package com.garsatix.snore.insomnia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.garsatix.snore.common.utils.ResUtils;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.ThemeAttrIds;

import util.android.view.ScreenUtil;

public class TitleBar extends ConstraintLayout {
    private TextView titleTv;
    private ImageView leftImg;
    private ImageView rightImg;
    private TextView rightTv;

    public TitleBar(Context context) {
        this(context, null);
    }

    public ImageView getLeftImg() {
        return leftImg;
    }

    public ImageView getRightImg() {
        return rightImg;
    }

    public TextView getRightTv() {
        return rightTv;
    }

    public TextView getTitleTv() {
        return titleTv;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Without an exact height, fall back to the default title bar height
        heightSize = (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED)
                ? ResUtils.getDimensionPixelOffset(getContext(), R.dimen.title_height) : heightSize;
        // Measuring with EXACTLY makes the bar take exactly this height, e.g. under wrap_content
        // it takes the title_height dimension rather than the height of its tallest child.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setRightImgRes(int res) {
        rightImg.setImageResource(res);
    }

    public void setRightText(String text) {
        rightTv.setText(text);
    }

    public void setTitle(String title) {
        titleTv.setText(title);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is inflated into this view itself, so the child lookups below must come after
        // it.
        inflate(context, R.layout.layout_title_bar, this);
        titleTv = findViewById(R.id.title_tv);
        leftImg = findViewById(R.id.back_iv);
        rightImg = findViewById(R.id.right_iv);
        rightTv = findViewById(R.id.right_tv);
        
        // Zero means 'not set' for the image resources and the two text sizes; the checks below
        // skip those values so the layout's own values stay when the attributes are absent.
        TypedArray arr = context.obtainStyledAttributes(attrs, ThemeAttrIds.groupAttrIdsJ);
        String titleStr = arr.getString(6);
        boolean isBold = arr.getBoolean(7, false);
        boolean leftVisible = arr.getBoolean(2, true);
        int leftResId = arr.getResourceId(1, 0);
        int rightResId = arr.getResourceId(3, 0);
        // Defaults are a transparent background, a white title, a visible left image and normal
        // weight.
        int backRes = arr.getResourceId(0, R.color.transparent);
        int titleColor = arr.getColor(8, ResUtils.getColor(context, R.color.white));
        int titleSize = arr.getDimensionPixelSize(9, 0);
        int rightTextSize = arr.getDimensionPixelSize(5, 0);
        String rightText = arr.getString(4);
        arr.recycle();

        // A missing title or right-text attribute yields null, which a TextView shows as empty
        // text.
        setTitle(titleStr);
        setRightText(rightText);
        ScreenUtil.setVisible(leftImg, leftVisible);
        if (isBold) {
            // Bold is faked on the title's paint rather than set through a typeface.
            titleTv.getPaint().setFakeBoldText(true);
        }
        if (leftResId != 0) {
            leftImg.setImageResource(leftResId);
        }
        if (rightResId != 0) {
            rightImg.setImageResource(rightResId);
        }
        if (titleSize != 0) {
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        }
        if (rightTextSize != 0) {
            rightTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightTextSize);
        }

        setBackgroundResource(backRes);
        titleTv.setTextColor(titleColor);
    }
}
