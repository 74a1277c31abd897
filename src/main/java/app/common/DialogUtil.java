/*
 * Shows MaterialDialog dialogs from string resource ids or from plain strings. Every variant
 * funnels into showDialog, which adds only the parts that are given. The resource-id variants turn
 * an id of -1 into null first. Colour arguments use -1 for the library default, except the
 * background, which falls back to secondary_bg.
 */
package app.common;

import android.app.Activity;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garsatix.snore.insomnia.R;

public class DialogUtil {
    public static void showDefaultDialog(Activity act, int title, int message,
                                         int commitBtnText, int backBtnText,
                                         MaterialDialog.ButtonCallback callback) {
        // Gray positive and blue negative button text, the default background, and the dialog
        // cancels on an outside touch.
        showDialogWithResIdsNoExtra(act, title, message, commitBtnText,
                backBtnText, R.color.primary_gray_color,
                R.color.primary_blue_color, true, callback, null);
    }

    /**
     * Despite the parameter names, titleColor colours the positive button, contentColor the
     * negative button and btnContentColor the background; auto-dismiss is always on.
     */
    public static void showDialogWithResIds(Activity act, int title,
                                            int message, int commitBtnText, int backBtnText,
                                            int titleColor, int contentColor, int btnContentColor,
                                            boolean cancelOutside, MaterialDialog.ButtonCallback callback,
                                            DialogInterface.OnCancelListener onCancelListener) {
        // An id of -1 leaves that text out, so the dialog gets no title, message or button for it.
        showDialog(
                act,
                title == -1 ? null : act.getResources().getString(title),
                message == -1 ? null : act.getResources().getString(message),
                commitBtnText == -1 ? null : act.getResources().getString(commitBtnText),
                backBtnText == -1 ? null : act.getResources().getString(backBtnText),
                titleColor, contentColor, btnContentColor, cancelOutside, true,
                callback, onCancelListener);
    }

    public static void showDialogWithResIdsNoExtra(Activity act, int title,
                                                   int message, int commitBtnText, int backBtnText,
                                                   int titleColor, int contentColor,
                                                   boolean cancelOutside, MaterialDialog.ButtonCallback callback,
                                                   DialogInterface.OnCancelListener onCancelListener) {
        // Passes -1 for the background, so showDialog uses secondary_bg.
        showDialog(
                act,
                title == -1 ? null : act.getResources().getString(title),
                message == -1 ? null : act.getResources().getString(message),
                commitBtnText == -1 ? null : act.getResources().getString(commitBtnText),
                backBtnText == -1 ? null : act.getResources().getString(backBtnText),
                titleColor, contentColor, -1, cancelOutside, true,
                callback, onCancelListener);
    }

    /**
     * Texts are passed through as given, with gray positive and blue negative buttons and no
     * cancel listener; null texts leave those parts out.
     */
    public static void showDialogWithStrings(Activity act, String title,
                                             String message, String commitBtnText, String backBtnText,
                                             boolean cancelOutside, boolean autoDismiss,
                                             MaterialDialog.ButtonCallback callback) {
        showDialog(act, title, message, commitBtnText, backBtnText,
                R.color.primary_gray_color, R.color.primary_blue_color,
                -1, cancelOutside, autoDismiss, callback, null);
    }

	public static void showDialog(Activity act, String title, String message,
								   String commitBtnText, String backBtnText, int titleColor,
								   int contentColor, int btnContentColor, boolean cancelOutside,
								   boolean autoDismiss, MaterialDialog.ButtonCallback callback,
								   DialogInterface.OnCancelListener onCancelListener) {
		// Any Throwable while building or showing the dialog is only printed, so callers get no
		// signal that nothing appeared.
		try {
			MaterialDialog.Builder builder = new MaterialDialog.Builder(act);
			if (title != null) {
				builder.title(title);
			}
			if (message != null) {
				builder.content(message);
			}
			if (commitBtnText != null) {
				builder.positiveText(commitBtnText);
			}
			if (backBtnText != null) {
				builder.negativeText(backBtnText);
			}
			if (titleColor != -1) {
				builder.positiveColorRes(titleColor);
			}
			if (contentColor != -1) {
				builder.negativeColorRes(contentColor);
			}
			if (btnContentColor != -1) {
				// btnContentColor is a colour resource id, and here it sets the dialog background
				// rather than a button colour.
				builder.backgroundColor(act.getResources().getColor(btnContentColor));
			} else {
				builder.backgroundColor(act.getResources().getColor(R.color.secondary_bg));
			}
            // Title and content text colours are fixed here and ignore the colour arguments.
            builder.titleColor(act.getResources().getColor(R.color.white_transparent_80));
            builder.contentColor(act.getResources().getColor(R.color.primary_gray_color));
			builder.cancelListener(onCancelListener);
			builder.cancelable(cancelOutside);
			// With autoDismiss false, the dialog stays open after a button press until the
			// callback closes it.
			builder.autoDismiss(autoDismiss);
			builder.callback(callback);

			MaterialDialog dialog = builder.build();
			dialog.show();

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
