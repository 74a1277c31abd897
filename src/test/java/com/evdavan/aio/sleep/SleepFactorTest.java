/*
 * Drives the sleep tab's factor grid and the full FactorDialogActivity under Robolectric, and
 * checks what FactorDbHelper stores. setUp resets the app state before each test. Every test then
 * calls openDialog, which opens the dialog from the sixth tile of the grid. Tiles are located
 * through item, which idles the main looper first so the RecyclerView has bound its holders.
 * Selection is read back from the database with selected, and custom factors are looked up by name
 * with customFactor. The VIP preference decides whether the dialog's add tile opens a naming
 * dialog or starts an activity whose class name contains Vip.
 */
package com.evdavan.aio.sleep;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evdavan.aio.SleepFragment;
import com.evdavan.aio.SleepTestSupport;
import com.evdavan.aio.factor.FactorDbHelper;
import com.garsatix.snore.insomnia.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The factors of a night: the quick grid on the sleep tab and the full FactorDialogActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepFactorTest {

    private Application app;
    /**
     * Set by openDialog to the sleep tab activity, so a test can still reach the tab's grid after
     * the dialog is built; null until openDialog runs.
     */
    private FragmentActivity host;

    @Before
    public void setUp() {
        app = SleepTestSupport.reset();
        // The two-step guide has been seen already.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_factor_mask_showed", false).apply();
    }

    /**
     * Idles the main looper before the lookup so pending adapter updates and layout run;
     * findViewHolderForAdapterPosition returns null for a position not yet laid out, and this line
     * would then throw.
     */
    private static View item(RecyclerView grid, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads the first entry that querySelectedSounds returns and checks that it contains the
     * group's number written as a string.
     */
    private boolean selected(int group) {
        return FactorDbHelper.getInstance(app).querySelectedSounds().get(0).contains(String.valueOf(group));
    }

    /**
     * Starts the sleep tab, clicks the tile at adapter position 5, takes the intent that click
     * started for FactorDialogActivity, and builds that activity through setup so its views exist.
     */
    private FactorDialogActivity openDialog() {
        host = SleepTestSupport.startSleepTab();
        item(host.findViewById(R.id.recycler_view), 5).performClick();
        Intent intent = SleepTestSupport.nextStarted(host, FactorDialogActivity.class);
        assertNotNull(intent);
        return Robolectric.buildActivity(FactorDialogActivity.class, intent).setup().get();
    }

    /**
     * Scans every factor FactorDbHelper returns for an exact name match and returns null when none
     * matches; the tests use this to tell whether a factor was added or deleted.
     */
    private SleepFragment.FactorItem customFactor(String name) {
        for (SleepFragment.FactorItem item : FactorDbHelper.getInstance(app).queryAllFactors()) {
            if (name.equals(item.name)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void togglingAFactorOnTheGridOrInTheDialogSavesIt() {
        FactorDialogActivity dialog = openDialog();
        RecyclerView grid = host.findViewById(R.id.recycler_view);
        List<SleepFragment.FactorItem> quick = FactorDialogActivity.getQuickFactors(app);

        // Position 0 on the tab's grid is the first quick factor, so its group must now be
        // selected.
        item(grid, 0).performClick();
        assertTrue(selected(quick.get(0).group));

        // In the dialog the add tile comes first; the grid on the tab follows the change.
        RecyclerView all = dialog.findViewById(R.id.recycler_view);
        // Dialog position 2 corresponds to quick.get(1), the factor shown at position 1 on the
        // tab's grid.
        item(all, 2).performClick();
        assertTrue(selected(quick.get(1).group));
        // Called only for its looper idle, so the tab's grid rebinds before the holder at position
        // 1 is read.
        item(grid, 1);
        assertTrue(grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image).isSelected());
    }

    @Test
    public void aVipAddsAndDeletesAFactorOfTheirOwn() {
        // VIP is switched on before the dialog opens, so the add tile shows the naming dialog
        // instead of the offer.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_int_is_vip", 1).apply();
        FactorDialogActivity dialog = openDialog();
        RecyclerView all = dialog.findViewById(R.id.recycler_view);

        // Position 0 is the add tile; the latest dialog is the one that tile opens, and its OK
        // button saves the typed name.
        item(all, 0).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.factor_edit)).setText("Late coffee");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertNotNull(customFactor("Late coffee"));

        // A long press offers the close icon over the tile.
        item(all, 1).performLongClick();
        // The content view of the latest popup window is the close icon; clicking it deletes the
        // factor at position 1, the slot where the new custom factor appears.
        shadowOf(app).getLatestPopupWindow().getContentView().performClick();
        assertNull(customFactor("Late coffee"));
    }

    @Test
    public void withoutVipAddingAFactorLeadsToTheOffer() {
        FactorDialogActivity dialog = openDialog();

        // Without the VIP preference, the add tile starts an activity instead of the naming
        // dialog; the test checks it only as far as its class name containing Vip.
        item(dialog.findViewById(R.id.recycler_view), 0).performClick();

        Intent offer = shadowOf(dialog).getNextStartedActivity();
        assertNotNull(offer);
        assertTrue(offer.getComponent().getClassName().contains("Vip"));
    }
}
