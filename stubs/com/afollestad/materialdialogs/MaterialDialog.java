// Stand-in for material-dialogs 0.9.x's MaterialDialog, its Builder and ButtonCallback (the served
// 0.9.6.0 needs the old support library, whose resources can't merge here): a plain Dialog showing a
// title, content, progress wheel or custom view and up to three buttons, as the app's calls set them.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A dialog built by a {@link Builder}. A button click tells the callback (onAny, then the button's
 * own method) and dismisses the dialog when autoDismiss is on.
 */
public class MaterialDialog extends Dialog implements View.OnClickListener {
    private static final int POSITIVE = 0;
    private static final int NEGATIVE = 1;
    private static final int NEUTRAL = 2;

    protected final Builder builder;
    private final LinearLayout view;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        Context context = builder.context;
        // The library builds its dialog from its own themed layouts; this stub instead stacks
        // plain framework views in one vertical LinearLayout, so none of the library's view ids or
        // styles are present.
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        if (builder.backgroundColor != null) {
            view.setBackgroundColor(builder.backgroundColor);
        }
        addText(builder.title, builder.titleColor, 20);
        addText(builder.content, builder.contentColor, 16);
        if (builder.progress) {
            ProgressBar bar = new ProgressBar(context);
            bar.setPadding(dp(24), dp(16), dp(24), dp(16));
            view.addView(bar);
        }
        if (builder.customView != null) {
            view.addView(builder.customView);
        }
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(builder.buttonsGravity == GravityEnum.START ? Gravity.START
                : builder.buttonsGravity == GravityEnum.CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.END);
        buttons.setPadding(dp(8), 0, dp(8), dp(8));
        addButton(buttons, builder.neutralText, builder.neutralColor, NEUTRAL);
        addButton(buttons, builder.negativeText, builder.negativeColor, NEGATIVE);
        addButton(buttons, builder.positiveText, builder.positiveColor, POSITIVE);
        if (buttons.getChildCount() > 0) {
            view.addView(buttons, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelable);
        setOnCancelListener(builder.cancelListener);
    }

    private int dp(int value) {
        return Math.round(value * builder.context.getResources().getDisplayMetrics().density);
    }

    private void addText(CharSequence text, Integer color, int sizeSp) {
        if (text == null) {
            return;
        }
        TextView textView = new TextView(builder.context);
        textView.setText(text);
        textView.setTextSize(sizeSp);
        if (color != null) {
            textView.setTextColor(color);
        }
        textView.setPadding(dp(24), dp(20), dp(24), 0);
        view.addView(textView);
    }

    private void addButton(LinearLayout buttons, CharSequence text, Integer color, int which) {
        if (text == null) {
            return;
        }
        // A plain framework borderless Button stands in for the library's own action buttons. The
        // button's kind goes in its tag, which onClick reads back to choose the callback method.
        Button button = new Button(builder.context, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        if (color != null) {
            button.setTextColor(color);
        }
        button.setTag(which);
        button.setOnClickListener(this);
        buttons.addView(button);
    }

    @Override
    public void onClick(View v) {
        int which = (Integer) v.getTag();
        ButtonCallback callback = builder.callback;
        if (callback != null) {
            callback.onAny(this);
            if (which == POSITIVE) {
                callback.onPositive(this);
            } else if (which == NEGATIVE) {
                callback.onNegative(this);
            } else {
                callback.onNeutral(this);
            }
        }
        if (builder.autoDismiss) {
            dismiss();
        }
    }

    /**
     * The dialog's root view.
     */
    public final View getView() {
        return view;
    }

    /**
     * Always null: no caller builds an input dialog.
     */
    public EditText getInputEditText() {
        return null;
    }

    /**
     * Told of button clicks; every method does nothing unless overridden.
     */
    public abstract static class ButtonCallback {
        public void onAny(MaterialDialog dialog) {
        }

        public void onPositive(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
        }

        public void onNeutral(MaterialDialog dialog) {
        }
    }

    /**
     * Collects the dialog's texts, colours, views and listeners; {@link #build()} makes the dialog.
     * Colours left unset keep the theme's.
     */
    public static class Builder {
        protected final Context context;
        CharSequence title;
        CharSequence content;
        CharSequence positiveText;
        CharSequence negativeText;
        CharSequence neutralText;
        Integer titleColor;
        Integer contentColor;
        Integer positiveColor;
        Integer negativeColor;
        Integer neutralColor;
        Integer backgroundColor;
        GravityEnum buttonsGravity = GravityEnum.END;
        View customView;
        boolean progress;
        boolean cancelable = true;
        boolean autoDismiss = true;
        ButtonCallback callback;
        DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public final Context getContext() {
            return context;
        }

        private int color(int colorRes) {
            return ContextCompat.getColor(context, colorRes);
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder titleColor(int color) {
            titleColor = color;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder contentColor(int color) {
            contentColor = color;
            return this;
        }

        public Builder contentColorRes(int colorRes) {
            return contentColor(color(colorRes));
        }

        public Builder positiveText(int positiveRes) {
            return positiveText(context.getText(positiveRes));
        }

        public Builder positiveText(CharSequence message) {
            positiveText = message;
            return this;
        }

        public Builder positiveColorRes(int colorRes) {
            positiveColor = color(colorRes);
            return this;
        }

        public Builder negativeText(CharSequence message) {
            negativeText = message;
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            negativeColor = color(colorRes);
            return this;
        }

        public Builder neutralText(int neutralRes) {
            neutralText = context.getText(neutralRes);
            return this;
        }

        public Builder neutralColorRes(int colorRes) {
            neutralColor = color(colorRes);
            return this;
        }

        public Builder buttonsGravity(GravityEnum gravity) {
            buttonsGravity = gravity;
            return this;
        }

        public Builder backgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder backgroundColorRes(int colorRes) {
            return backgroundColor(color(colorRes));
        }

        /** Every caller passes wrapInScrollView false: the view is shown as it is. */
        public Builder customView(View view, boolean wrapInScrollView) {
            customView = view;
            return this;
        }

        /** Every caller asks for an indeterminate wheel (true, 0), which is what is shown. */
        public Builder progress(boolean indeterminate, int max) {
            progress = true;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder autoDismiss(boolean dismiss) {
            autoDismiss = dismiss;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder cancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
