/*
 * A custom dialog for choosing how reminders are delivered: the popup row (index 0) or the noti
 * row (index 1). The constructor runs initDialog, which inflates the layout, points every
 * clickable view at one shared listener, and pre-selects the loaded choice. The selected state of
 * the two icons holds the current pick. On confirm, the picked index is written to the default
 * preferences under PREF_NOTIFIER, and onKeyListener is told which button was used. show must be
 * called to display the dialog.
 */
package com.evdavan.aio.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsatix.snore.insomnia.R;

public class NotifierChooseDialog {
    private Activity activity;
    public AlertDialog dialog;
    private View dialogView;
    /**
     * This is invoked after dismissal with DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE in
     * place of a key code and with a null KeyEvent. Listeners must compare against those
     * constants.
     */
    public DialogInterface.OnKeyListener onKeyListener;
    private View closeView;
    private View positiveView;
    private View negativeView;
    private View popupContainer;
    private View notiContainer;
    private TextView labels[];
    private ImageView[] icons;
    public static final String PREF_NOTIFIER = "RemindNotifierChooseDialog_notifier";
    /**
     * Clicks on the root view land in the empty first branch and do nothing.
     */
    private View.OnClickListener clickListener = v -> {
        if (v == dialogView) {

        } else if (v == positiveView) {
            // The index is saved before the dialog is dismissed and before the listener runs, so a
            // listener that reads the preference sees the new value.
            saveNotifier(getAppContext(), getSelectedIndex());
            if (dialog != null) {
                dialog.dismiss();
            }
            if (onKeyListener != null) {
                onKeyListener.onKey(dialog, DialogInterface.BUTTON_POSITIVE, null);
            }
        } else if (v == negativeView || v == closeView) {
            if (dialog != null) {
                dialog.dismiss();
            }
            if (onKeyListener != null) {
                onKeyListener.onKey(dialog, DialogInterface.BUTTON_NEGATIVE, null);
            }
        } else if (v == popupContainer) {
            selectIndex(0);
        } else if (v == notiContainer) {
            selectIndex(1);
        }
    };

    public static void saveNotifier(Context appContext, int index) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt(PREF_NOTIFIER, index).apply();
    }

    // The stored choice is ignored; the notification bar is always used
    public static int loadNotifier(Context appContext, int defaultInt) {
        return 1;
    }

    /**
     * Returns the index of the last selected icon, or 0 when none is selected. Because selectIndex
     * selects at most one icon, this is the chosen row.
     */
    private int getSelectedIndex() {
        int index = 0;
        for (int i = 0; i < icons.length; i++) {
            if (icons[i].isSelected()) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Selects only the icon at index and clears the other. An index outside 0..1 clears both
     * icons.
     */
    private void selectIndex(int index) {
        try {
            for (int i = 0; i < icons.length; i++) {
                icons[i].setSelected(i == index);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public NotifierChooseDialog(Activity activity) {
        this.activity = activity;
        initDialog();
    }

    private Context getAppContext() {
        return activity.getApplicationContext();
    }

    public void initDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        dialogBuilder.setCancelable(true);
        // The dialog is created without content; the inflated view is put in place later, by show.
        dialog = dialogBuilder.create();

        dialogView =
                activity.getLayoutInflater().inflate(R.layout.remind_setting_activity_notifier_dialog, null);
        dialogView.setOnClickListener(clickListener);

        closeView = dialogView.findViewById(R.id.close_image);
        closeView.setOnClickListener(clickListener);

        positiveView = dialogView.findViewById(R.id.positive_container);
        positiveView.setOnClickListener(clickListener);

        negativeView = dialogView.findViewById(R.id.negative_container);
        negativeView.setOnClickListener(clickListener);

        popupContainer = dialogView.findViewById(R.id.popup_container);
        popupContainer.setOnClickListener(clickListener);

        notiContainer = dialogView.findViewById(R.id.noti_container);
        notiContainer.setOnClickListener(clickListener);

        labels = new TextView[2];
        labels[0] = (TextView) dialogView.findViewById(R.id.popup_text);
        labels[1] = (TextView) dialogView.findViewById(R.id.noti_text);
        String names[] = getAppContext().getResources().getStringArray(R.array.remind_setting_activity_notifier);
        labels[0].setText(names[0]);
        labels[1].setText(names[1]);

        icons = new ImageView[2];
        icons[0] = (ImageView) dialogView.findViewById(R.id.popup_image);
        icons[1] = (ImageView) dialogView.findViewById(R.id.noti_image);

        // loadNotifier returns 1 no matter what is stored, so icons[1] starts out selected every
        // time the dialog opens.
        int index = loadNotifier(getAppContext(), 1);
        selectIndex(index);
    }

    public void show() {
        if (dialog != null) {
            // Dismissing first means a repeated call reshows the dialog instead of stacking a
            // second one. The window only exists after show, so the transparent background and
            // dialogView are set afterwards, replacing the layout the AlertDialog puts in place.
            dialog.dismiss();
            dialog.show();
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            dialog.getWindow().setContentView(dialogView);
        }
    }
}
