/*
 * Static helpers for dialog styling, covering theme lookups, color math and soft keyboard control.
 * Each theme lookup reads one attribute through a TypedArray, recycles it in finally, and falls
 * back to a caller's value. c() turns one int into a two-entry state list, and b() and j() send
 * value types 28 through 31 through it. g() hides and v() shows the keyboard for a dialog's input
 * field.
 */
package com.afollestad.materialdialogs.p;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

public class a_2 {
    /**
     * Scales only the alpha channel. For example, alpha 255 with f 0.4 gives alpha 102, and red,
     * green and blue are unchanged.
     */
    public static int a(int i, float f) {
        return Color.argb(Math.round(Color.alpha(i) * f), Color.red(i), Color.green(i), Color.blue(i));
    }

    public static ColorStateList b(Context context, int i) {
        TypedValue typedValue = new TypedValue();
        context.getResources().getValue(i, typedValue, true);
        if (typedValue.type < 28 || typedValue.type > 31) {
            // Other value types load the resource as a ColorStateList, through Resources up to API
            // 22 and through Context from API 23 on.
            return Build.VERSION.SDK_INT <= 22 ? context.getResources().getColorStateList(i) : context.getColorStateList(i);
        }
        // For types 28 through 31, the raw data int is handed to c().
        return c(context, typedValue.data);
    }

    public static ColorStateList c(Context context, int i) {
        // The theme attribute is read even when i is nonzero. An input of 0 is replaced by it, and
        // a missing attribute yields 0.
        int m = m(context, 16842806);
        if (i == 0) {
            i = m;
        }
        // The first state set holds one negated state, and the empty set matches everything else.
        // Views without that state get i at 40% alpha, and all others get i.
        return new ColorStateList(new int[][]{new int[]{-16842910}, new int[0]}, new int[]{a(i, 0.4f), i});
    }

    public static int d(Context context, int i) {
        return ContextCompat.getColor(context, i);
    }

    public static int e(Context context) {
        return a(h(m(context, 16842806)) ? -16777216 : -1, 0.3f);
    }

    /**
     * Maps gravity to 0, 1 or 2 so it can serve as the getInt default in s(), which maps those
     * values back the same way.
     */
    private static int f(GravityEnum gravity) {
        switch (gravity) {
            case CENTER:
                return 1;
            case END:
                return 2;
            default:
                return 0;
        }
    }

    public static void g(DialogInterface dialogInterface, MaterialDialog.Builder builder) {
        // dialogInterface must be a MaterialDialog, or this cast throws ClassCastException.
        MaterialDialog materialDialog = (MaterialDialog) dialogInterface;
        // Without getInputEditText() there is no input to hide the keyboard for.
        if (materialDialog.getInputEditText() == null) {
            return;
        }
        // Uses the focused view's window token, falling back to getView(). If neither exists, nothing is
        // hidden.
        InputMethodManager inputMethodManager = (InputMethodManager) builder.getContext().getSystemService("input_method");
        if (inputMethodManager != null) {
            View currentFocus = materialDialog.getCurrentFocus();
            IBinder iBinder = null;
            if (currentFocus != null) {
                iBinder = currentFocus.getWindowToken();
            } else if (materialDialog.getView() != null) {
                iBinder = materialDialog.getView().getWindowToken();
            }
            if (iBinder != null) {
                inputMethodManager.hideSoftInputFromWindow(iBinder, 0);
            }
        }
    }

    public static boolean h(int i) {
        // Returns true for darker colors by taking one minus the weighted luminance. For example,
        // pure red gives 1 - 0.299 = 0.701, which is true, and white gives 0, which is false.
        return 1.0d - ((Color.red(i) * 0.299d + Color.green(i) * 0.587d + Color.blue(i) * 0.114d) / 255.0d) >= 0.5d;
    }

    public static <T> boolean i(T item, T[] items) {
        if (items == null || items.length == 0) {
            return false;
        }
        for (T element : items) {
            // equals is called on each array entry, so a null entry throws NullPointerException,
            // while a null item never matches.
            if (element.equals(item)) {
                return true;
            }
        }
        return false;
    }

    public static ColorStateList j(Context context, int i, ColorStateList colorStateList) {
        TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(new int[]{i});
        try {
            TypedValue peekValue = obtainStyledAttributes.peekValue(0);
            if (peekValue == null) {
                // A missing attribute returns the caller's fallback unchanged.
                return colorStateList;
            }
            // Types 28 through 31 become a state list through c(), the same way as in b().
            if (peekValue.type >= 28) {
                if (peekValue.type <= 31) {
                    return c(context, peekValue.data);
                }
            }
            ColorStateList result = obtainStyledAttributes.getColorStateList(0);
            if (result != null) {
                return result;
            }
            return colorStateList;
        } finally {
            obtainStyledAttributes.recycle();
        }
    }

    public static boolean k(Context context, int i) {
        return l(context, i, false);
    }

    public static boolean l(Context context, int i, boolean z) {
        TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(new int[]{i});
        try {
            // z is returned when the attribute is absent, and k() passes false.
            return obtainStyledAttributes.getBoolean(0, z);
        } finally {
            obtainStyledAttributes.recycle();
        }
    }

    public static int m(Context context, int i) {
        return n(context, i, 0);
    }

    public static int n(Context context, int i, int fallback) {
        TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(new int[]{i});
        try {
            return obtainStyledAttributes.getColor(0, fallback);
        } finally {
            obtainStyledAttributes.recycle();
        }
    }

    public static int o(Context context, int i) {
        return p(context, i, -1);
    }

    private static int p(Context context, int i, int fallback) {
        TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(new int[]{i});
        try {
            return obtainStyledAttributes.getDimensionPixelSize(0, fallback);
        } finally {
            obtainStyledAttributes.recycle();
        }
    }

    public static Drawable q(Context context, int i) {
        return r(context, i, null);
    }

    private static Drawable r(Context context, int i, Drawable drawable) {
        TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(new int[]{i});
        try {
            Drawable result = obtainStyledAttributes.getDrawable(0);
            // A null drawable falls back to the given default, which q() passes as null.
            return result == null ? drawable : result;
        } finally {
            obtainStyledAttributes.recycle();
        }
    }

    public static GravityEnum s(Context context, int i, GravityEnum defaultGravity) {
        TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(new int[]{i});
        try {
            int value = obtainStyledAttributes.getInt(0, f(defaultGravity));
            // 1 maps to CENTER, 2 to END and any other value to START.
            return value != 1 ? value != 2 ? GravityEnum.START : GravityEnum.END : GravityEnum.CENTER;
        } finally {
            obtainStyledAttributes.recycle();
        }
    }

    public static String t(Context context, int i) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(i, typedValue, true);
        // Only the string field is cast, so an attribute that holds no string, or one that does
        // not resolve, gives null.
        return (String) typedValue.string;
    }

    public static void u(View view, Drawable drawable) {
        // Below API 16 the older setter is used, and from API 16 on setBackground is used.
        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    public static void v(DialogInterface dialogInterface, final MaterialDialog.Builder builder) {
        final MaterialDialog materialDialog = (MaterialDialog) dialogInterface;
        if (materialDialog.getInputEditText() == null) {
            return;
        }
        // post runs the focus request and showSoftInput later from the view's message queue, not
        // during this call.
        materialDialog.getInputEditText().post(new Runnable() {
            @Override
            public void run() {
                materialDialog.getInputEditText().requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) builder.getContext().getSystemService("input_method");
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(materialDialog.getInputEditText(), 1);
                }
            }
        });
    }
}
