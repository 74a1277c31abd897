/*
 * Shows a full-screen grid of sleep factors that the user can toggle, add custom entries to, or
 * long-press to delete, and persists each change through FactorDbHelper. setupViews builds the
 * shared models list as the add button, an optional one-time guide item, then the enabled factors,
 * and FactorAdapter binds that same list. Click, long-click and dialog handlers read a row's
 * position from its view tag, change models and notify the adapter. A preference listener adds or
 * strips custom factors when VIP status flips. A two-step overlay guide runs only until the shared
 * preference marks it as shown.
 */
package com.evdavan.aio.sleep;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.FirebaseUtil;
import app.log.LogUtil;
import app.sleep.util.UserCache;
import app.sleep.util.VipNavigator;
import app.ui.ImmersiveBarUtil;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.MainActivity;
import com.evdavan.aio.SleepFragment;
import com.evdavan.aio.factor.FactorDbHelper;
import com.evdavan.aio.vip.BillingManager;
import com.evdavan.aio.vip.VipActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import util.com.binioter.guideview.Component;
import util.com.binioter.guideview.Guide;
import util.com.binioter.guideview.GuideBuilder;

/**
 * Custom factors are the items whose defaultSelected is true, since that is how showAddDialog
 * creates them. The add button is the item with group -1, and code throughout relies on it being
 * at index 0 whenever it is present.
 */
public class FactorDialogActivity extends Activity {
    /**
     * Shared with FactorAdapter, which holds the same list instance, so a change here is visible
     * to the adapter only after a matching notify call.
     */
    private List<SleepFragment.FactorItem> models;

    private FactorAdapter adapter;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private Guide guideView;
    /**
     * Sentinel tile with group -1. Click handlers recognise it by group, and the delete path puts
     * it back at index 0 if it was removed at the 30-item cap.
     */
    private SleepFragment.FactorItem addModel;
    /**
     * Temporary tile that sits at index 1 while the guide runs. The guide callbacks toggle its
     * hidden and recorded flags and remove it when the guide ends.
     */
    private SleepFragment.FactorItem guideModel;
    /**
     * True while the guide still has to run. It is read from preferences in addGuideModel and
     * cleared once the second mask appears.
     */
    private boolean guideShown;
    private boolean selectionMode;
    private SharedPreferences prefs;

    private View closeView;
    private View buttonLayout;

    private Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * VIP users get every stored factor. Everyone else gets only built-in ones, because custom
     * entries (defaultSelected true) are skipped.
     */
    public static List<SleepFragment.FactorItem> getEnabledFactors(Context context) {
        List<SleepFragment.FactorItem> result = new ArrayList<SleepFragment.FactorItem>();
        List<SleepFragment.FactorItem> factors = FactorDbHelper.getInstance(context).queryAllFactors();
        for (int i = 0; i < factors.size(); ++i) {
            if (UserCache.isVip(context)) {
                result.add(factors.get(i));
            } else if (!factors.get(i).defaultSelected) {
                result.add(factors.get(i));
            }
        }
        return result;
    }

    /**
     * 快速开始界面：最多5个非自定义item，最后一个是“更多..”按钮
     */
    public static List<SleepFragment.FactorItem> getQuickFactors(Context context) {
        List<SleepFragment.FactorItem> result = new ArrayList<SleepFragment.FactorItem>();
        List<SleepFragment.FactorItem> factors = FactorDbHelper.getInstance(context).queryAllFactors();
        for (int i = 0; i < factors.size(); ++i) {
            if (!factors.get(i).defaultSelected) {
                if (result.size() > 4) {
                    break;
                }
                result.add(factors.get(i));
            }
        }

        // The trailing entry is identified by group 5 and a "more" icon and label. Callers can
        // only tell it apart by those fields.
        SleepFragment.FactorItem moreItem = new SleepFragment.FactorItem();
        moreItem.group = 5;
        moreItem.iconRes = R.drawable.sleep_fragment_factor_more;
        moreItem.name = context.getString(R.string.sleep_fragment_factor_more);
        result.add(moreItem);

        return result;
    }

    /**
     * The preference defaults to true, so a fresh install shows the guide. showCloseGuide writes
     * false once the second mask appears, and after that this returns without touching models.
     */
    private void addGuideModel() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        guideShown = prefs.getBoolean("key_factor_mask_showed", true);
        if (!guideShown) {
            return;
        }
        guideModel = new SleepFragment.FactorItem();
        guideModel.iconRes = R.drawable.sleep_factor_custom_selector;
        guideModel.name = getAppContext().getResources().getString(R.string.sleep_factor_guide);
        guideModel.selected = true;
        guideModel.defaultSelected = true;
        // Inserted at 0 for now. setupViews later puts the add tile in front of it, which leaves
        // the guide tile at index 1, where showCloseGuide looks for it.
        models.add(0, guideModel);
    }

    private void showAddDialog() {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        // The dialog cannot be dismissed by tapping outside, so only the cancel and OK buttons
        // close it.
        builder.cancelable(false);
        builder.backgroundColor(getResources().getColor(R.color.base_pane_bg));

        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.sleep_fragment_factor_add_dlg_edit, null);
        final EditText text = (EditText) dialogView.findViewById(R.id.factor_edit);
        builder.customView(dialogView, false);

        final MaterialDialog dialog = builder.build();
        dialogView.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                FirebaseUtil.logEvent(getAppContext(), "factor_add_cancel_click");
            }
        });
        dialogView.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name leaves the dialog open and inserts nothing.
                if (TextUtils.isEmpty(text.getText())) {
                    return;
                }
                SleepFragment.FactorItem model = new SleepFragment.FactorItem();
                model.name = text.getText().toString();
                model.selected = false;
                // Marking the new item as defaultSelected is what makes it count as custom. VIP
                // filtering, long-press deletion and the VIP-change listener all key on this flag.
                model.defaultSelected = true;
                model.iconRes = R.drawable.sleep_factor_custom_selector;

                // The id returned by the database becomes the item's group. Deletion later passes
                // that group back to deleteCustomFactor.
                model.group = FactorDbHelper.getInstance(getAppContext()).insertCustomFactor(model.name, 0);
                // At 30 tiles the add tile at index 0 is replaced by the new factor, so the add
                // button disappears once the grid is full. The delete path restores it.
                if (adapter.getItemCount() == 30) {
                    models.remove(0);
                    models.add(0, model);
                    adapter.notifyDataSetChanged();
                } else {
                    // Below the cap, the new factor goes to index 1, just after the add tile, and
                    // the following range is redrawn so their position tags are refreshed.
                    adapter.notifyItemInserted(1);
                    models.add(1, model);
                    adapter.notifyItemRangeChanged(1, adapter.getItemCount());
                }

                dialog.dismiss();

                FirebaseUtil.logEvent(getAppContext(), "factor_add_ok_click");
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1002 is the code passed to startVipForResult from the add tile. On success,
        // redrawing position 0 re-evaluates the add tile's pro badge against the new billing
        // state.
        if ((requestCode == 1002) && (resultCode == RESULT_OK)) {
            try {
                adapter.notifyItemChanged(0);
            } catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.sleep_fragment_factor_dialog_activity);

        ImmersiveBarUtil.init(FactorDialogActivity.this);
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("FactorDialog", "onDestroy");

        // Pairs with the registration in setupViews, so the listener does not outlive the
        // activity. Any visible guide overlay is dismissed here too.
        PreferenceManager.getDefaultSharedPreferences(getAppContext())
                .unregisterOnSharedPreferenceChangeListener(prefsListener);
        if (guideView != null) {
            guideView.dismiss();
            guideView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While a guide overlay is up, back only dismisses it and does not close the screen.
            if (guideView != null) {
                guideView.dismiss();
                return true;
            }

            // In selection mode, back clears every recorded flag, which hides the close icons.
            // count tallies the items that were not recorded. If it equals the list size, nothing
            // was marked and back proceeds normally; otherwise the key is consumed. For example,
            // 10 items with 2 recorded give count 8, so the screen stays open.
            if (selectionMode) {
                int count = 0;
                for (SleepFragment.FactorItem item : models) {
                    if (item.recorded) {
                        item.recorded = false;
                    } else {
                        count++;
                    }
                }
                Log.e("devlog", "onKeyDown: count = " + count);
                Log.e("devlog", "onKeyDown: mModels.size() = " + models.size());

                selectionMode = false;
                adapter.notifyDataSetChanged();

                if (count == models.size()) {
                    return super.onKeyDown(keyCode, event);
                } else {
                    return true;
                }
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    public void setupViews() {
        // Measuring with zero specs (UNSPECIFIED) gives the close popup a measured width before it
        // is ever shown. The long-press handler needs that width to place the popup.
        closeView = this.getLayoutInflater().inflate(R.layout.factor_dialog_item_close_iv, null);
        closeView.measure(0, 0);

        models = getEnabledFactors(getAppContext());
        addGuideModel();
        addModel = new SleepFragment.FactorItem();
        addModel.group = -1;
        addModel.iconRes = R.drawable.factor_custom_add;
        addModel.name = getAppContext().getResources().getString(R.string.sleep_factor_add);
        addModel.pending = true;
        Log.i("FactorDialog", "FCT::init, mModels size = " + models.size());

        // The add tile is inserted only when fewer than 30 items exist, matching the cap used in
        // showAddDialog. It starts hidden (dashed background) while the guide runs, and the first
        // mask's dismissal reveals it.
        if (models.size() < 30) {
            models.add(0, addModel);
            if (guideShown) {
                addModel.hidden = true;
            }
        }

        adapter = new FactorAdapter(models);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new GridLayoutManager(getAppContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        buttonLayout = findViewById(R.id.button_layout);
        buttonLayout.setOnClickListener(buttonClickListener);

        // The call's return value is not used here.
        VipActivity.getVipType(getAppContext(), 0);
        // The listener is registered last, after adapter exists, because the callback dereferences
        // adapter directly.
        PreferenceManager.getDefaultSharedPreferences(getAppContext())
                .registerOnSharedPreferenceChangeListener(prefsListener);
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores taps that arrive while the activity is already finishing.
            if (isFinishing()) {
                return;
            }

            if (v == buttonLayout) {
                FirebaseUtil.logEvent(getAppContext(), "Factors_btnDone");
                finish();
            }
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(
                        SharedPreferences sharedPreferences, String key) {
                    Log.i(BillingManager.TAG, "onSharedPreferenceChanged, key = " + key);
                    // Reacts only to the VIP flag key. Other preference writes, including the
                    // guide flag, pass through untouched.
                    if ("key_int_is_vip".equals(key)) {
                        if (!UserCache.isVip(getAppContext())) {
                            // Losing VIP walks the list from the end, so each removal does not
                            // shift indices still to be visited. Each custom factor is unselected
                            // in the database before it is removed from the grid.
                            for (int i = adapter.getItemCount() - 1; i >= 0; --i) {
                                SleepFragment.FactorItem item = adapter.models.get(i);
                                if (item.defaultSelected) {
                                    item.selected = false;
                                    FactorDbHelper.getInstance(getAppContext()).updateFactorSelected(item);
                                    adapter.models.remove(i);
                                    adapter.notifyItemRemoved(i);
                                }
                            }
                        } else {
                            // Gaining VIP re-reads all factors and inserts each custom one at
                            // index 1, behind the add tile. Later rows therefore end up ahead of
                            // earlier ones.
                            List<SleepFragment.FactorItem> proModels = FactorDbHelper
                                    .getInstance(getAppContext()).queryAllFactors();
                            if (proModels != null) {
                                for (int i = 0; i < proModels.size(); ++i) {
                                    SleepFragment.FactorItem item = proModels.get(i);
                                    if (item.defaultSelected) {
                                        adapter.models.add(1, item);
                                        adapter.notifyItemInserted(1);
                                    }
                                }
                            }
                        }
                        // A full data-set refresh follows the fine-grained notifications, so every
                        // position tag is rebound after the shifts above.
                        adapter.notifyItemChanged(0);
                        adapter.notifyDataSetChanged();
                    }
                }
            };

    /**
     * Binds models into a three-column grid. Each tile's root view carries its position as a tag,
     * which the shared click and long-click listeners use to look up the item.
     */
    protected class FactorAdapter extends RecyclerView.Adapter {
        List<SleepFragment.FactorItem> models = new ArrayList<SleepFragment.FactorItem>();

        FactorAdapter(List<SleepFragment.FactorItem> models) {
            this.models = models;
        }

        protected BaseViewHolder2 createHolder(View v) {
            return new ItemViewHolder(v);
        }

        @Override
        public BaseViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.sleep_fragment_factor_dialog_activity_recycler_item, null);
            return createHolder(v);
        }

        @Override
        public int getItemCount() {
            return models.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            try {
                final SleepFragment.FactorItem recyclerModel = models.get(position);

                // Locks on the item object itself while its flags are read. The whole bind is
                // wrapped so that any exception is printed rather than propagated.
                synchronized (recyclerModel) {
                    LogUtil.logVerbose("FactorDialog", "FCT::onBindViewHolder, recyclerModel id " + recyclerModel.group + ", text " + recyclerModel.name);
                    BaseViewHolder2 baseHolder = (BaseViewHolder2) holder;
                    final View target = baseHolder.rootView;
                    // The tag must be rebound on every bind, because inserts and removals shift
                    // positions. The click handlers trust this tag to index adapter.models.
                    target.setTag(position);
                    target.setOnClickListener(itemClickListener);
                    target.setOnLongClickListener(longClickListener);
                    if (baseHolder instanceof ItemViewHolder) {
                        LogUtil.logVerbose("FactorDialog", "FCT::onBindViewHolder, instanceof");
                        ItemViewHolder holder2 = (ItemViewHolder) baseHolder;
                        holder2.closeImage.setTag(position);

                        SleepFragment.setImageResourceSafely(holder2.iconView, recyclerModel.iconRes);
                        // hidden draws a dashed placeholder background, which is used for the add
                        // tile and the guide tile during the guide.
                        target.setBackground(recyclerModel.hidden ?
                                getAppContext().getResources().getDrawable(R.drawable.sleeping_fragment_goal_click_dash_bg) : null);
                        holder2.iconView.setSelected(recyclerModel.selected);
                        holder2.closeImage.setVisibility(recyclerModel.recorded ? View.VISIBLE : View.GONE);

                        // The pro badge shows only for a pending item (the add tile) when billing
                        // is not available. Every other tile, and the add tile once billing is
                        // available, hides it.
                        holder2.proImage.setVisibility((!recyclerModel.pending ||
                                VipActivity.isBillingAvailable(getAppContext()) ?
                                View.GONE : View.VISIBLE));

                        holder2.labelView.setText(recyclerModel.name);
                        Log.i("FactorDialog", "FCT::onBindViewHolder, recyclerModel.text = " + recyclerModel.name);

                        // The first guide is posted rather than shown inline, so it runs after
                        // layout, when the anchor view has a size and position. Once
                        // showCloseGuide clears guideShown, later binds stop triggering it.
                        if (position == 0 && guideShown) {
                            target.post(new Runnable() {
                                @Override
                                public void run() {
                                    showGuideView(target);
                                }
                            });
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (isFinishing()) {
                return true;
            }

            // Every early exit returns true, which consumes the long press without doing anything.
            if (adapter == null || adapter.models == null) {
                return true;
            }
            if (!(v.getTag() instanceof Integer)) {
                return true;
            }
            final Integer position = (Integer) v.getTag();
            if (position != null && position < adapter.models.size()) {
                final SleepFragment.FactorItem item = adapter.models.get(position);
                // Returning false for the add tile and for built-in factors lets the press fall
                // through to normal click handling. Only custom factors get the delete popup.
                if (item.group == -1) {
                    return false;
                }
                if (!item.defaultSelected) {
                    return false;
                }
                final PopupWindow popup = new PopupWindow(closeView, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // A background drawable is set, and the popup is focusable and outside-touchable,
                // so a tap elsewhere dismisses it.
                popup.setBackgroundDrawable(new ColorDrawable(0));
                popup.setFocusable(true);
                popup.setOutsideTouchable(true);
                popup.update();

                int[] locations = new int[2];
                v.getLocationOnScreen(locations);
                int width = closeView.getMeasuredWidth();
                // Aligns the popup's right edge with the tile's right edge. For example, a tile at
                // screen x 100 and width 200 with a 40-wide close view gives x = 200 - 40 + 100 =
                // 260 at the tile's top y.
                popup.showAtLocation(v, Gravity.TOP | Gravity.START, v.getWidth() - width + locations[0], locations[1]);

                // closeView is one shared view, so each long press replaces its click listener
                // with one bound to the item just pressed.
                closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The item is removed by identity, while the position captured at press
                        // time is only used for the notify calls. The factor is then deleted from
                        // the database by its group id.
                        models.remove(item);
                        adapter.notifyItemRemoved(position);
                        adapter.notifyItemRangeChanged(position, adapter.getItemCount());

                        FactorDbHelper.getInstance(getAppContext()).deleteCustomFactor(item.group);

                        // If index 0 is not the add tile, it was dropped when the grid reached 30,
                        // so deleting a factor puts the add button back.
                        if (models.get(0).group != -1) {
                            models.add(0, addModel);
                            adapter.notifyDataSetChanged();
                        }

                        FirebaseUtil.logEvent(getAppContext(), "Sleep_cusicon_delet");
                        popup.dismiss();
                    }
                });
                FirebaseUtil.logEvent(getAppContext(), "Sleep_cusicon_longpress");
            }

            return true;
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isFinishing()) {
                return;
            }

            if (adapter == null || adapter.models == null) {
                return;
            }
            if (!(v.getTag() instanceof Integer)) {
                return;
            }
            Integer position = (Integer) v.getTag();
            if (position != null && position < adapter.models.size()) {
                SleepFragment.FactorItem item = adapter.models.get(position);
                // The add tile opens the naming dialog when billing is available. Otherwise it
                // launches the VIP screen with request code 1002, unless
                // MainActivity.isVipDialogNeeded returns true, in which case nothing is opened.
                if (item.group == -1) {
                    FirebaseUtil.logEvent(getAppContext(), "factor_add_click");

                    if (VipActivity.isBillingAvailable(getAppContext())) {
                        showAddDialog();
                        FirebaseUtil.logEvent(getAppContext(), "Sleep_btnadd_Pro");
                    } else {
                        if (!MainActivity.isVipDialogNeeded(FactorDialogActivity.this)) {
                            Bundle params = new Bundle();
                            params.putCharSequence("page_from", "FactorDialog");
                            params.putCharSequence("purchase_from", "suc_factor");
                            VipNavigator.startVipForResult(FactorDialogActivity.this, getAppContext(),
                                    params, 1002);
                            FirebaseUtil.logEvent(getAppContext(), "factor_pro_pgshow");
                        }
                    }
                    return;
                }

                Log.e("devlog", "onClick: item = " + item.name);
                // Any other tile flips its selected state, redraws, and writes the new state to
                // the database.
                item.selected = !item.selected;
                adapter.notifyItemChanged(position);
                FactorDbHelper.getInstance(getAppContext()).updateFactorSelected(item);
                // Only built-in factors are tracked. Those with group below 5 also broadcast a
                // FactorEvent so that other EventBus subscribers can mirror the toggle.
                if (!item.defaultSelected) {
                    SleepFragment.trackFactorClick(getAppContext(), item.group);
                    if (item.group < 5) {
                        EventBus.getDefault().post(new FactorEvent(item.group, item.selected));
                    }
                }
            }
        }
    };

    /**
     * Payload posted on the default EventBus. factorId is the item's group, and checked is its
     * selected state after the toggle.
     */
    public static class FactorEvent {
        public int factorId;
        public boolean checked;

        public FactorEvent(int factorId, boolean checked) {
            this.factorId = factorId;
            this.checked = checked;
        }
    }

    /**
     * First guide step, highlighting the given anchor with GuideMaskTop. Its dismissal drives the
     * second step, so the two masks always appear in sequence.
     */
    public void showGuideView(View anchor) {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(anchor);
        builder.setAlpha(150);
        builder.setOverlayTarget(false);
        builder.setOutsideTouchable(false);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            // 第一个蒙版
            @Override
            public void onDismiss() {
                // Reveals the add tile and turns the guide tile into a hidden tile with its close
                // icon showing. This sets up the second mask to point at it.
                if (addModel != null && guideModel != null) {
                    addModel.hidden = false;
                    guideModel.recorded = true;
                    guideModel.hidden = true;
                    adapter.notifyDataSetChanged();
                }
                showCloseGuide();
            }

            @Override
            public void onShown() {
            }
        });
        builder.addComponent(new GuideMaskTop());
        guideView = builder.createGuide();
        guideView.setShouldCheckLocInWindow(false);
        guideView.show(FactorDialogActivity.this);
    }

    public void showCloseGuide() {
        // The second mask anchors to position 1, where the guide tile sits. If that row has no
        // laid-out view, the step is skipped and the guide tile and preference are left as they
        // are.
        View anchor = layoutManager.findViewByPosition(1);
        if (anchor == null) {
            return;
        }
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(anchor);
        builder.setAlpha(150);
        builder.setOverlayTarget(false);
        builder.setOutsideTouchable(false);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
                // The preference is written when the mask appears rather than when it is
                // dismissed. Reaching this step therefore prevents addGuideModel from adding the
                // guide tile on later launches.
                guideShown = false;
                prefs.edit().putBoolean("key_factor_mask_showed", false).apply();
            }

            @Override
            public void onDismiss() {
                // Clearing guideView lets the back key resume normal handling. Removing the guide
                // tile returns the grid to the add tile followed by the factors.
                guideView = null;
                if (guideModel != null) {
                    models.remove(guideModel);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        builder.addComponent(new GuideMaskBottom());
        guideView = builder.createGuide();
        guideView.setShouldCheckLocInWindow(false);
        guideView.show(FactorDialogActivity.this);
    }

    /**
     * Supplies the first mask's layout and fixed placement values to the guide library. It differs
     * from GuideMaskBottom only in its layout, x offset and fit position.
     */
    class GuideMaskTop implements Component {
        @Override
        public View getView(LayoutInflater inflater) {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.sleep_fragment_factor_mask_2, null);
            return layout;
        }

        @Override
        public int getAnchor() {
            return 4;
        }

        @Override
        public int getXOffset() {
            return -16;
        }
        @Override
        public int getYOffset() {
            return 0;
        }
        @Override
        public int getFitPosition() {
            return 16;
        }
    }

    /**
     * Supplies the second mask's layout with zero offsets and its own fit position, to be placed
     * against the guide tile.
     */
    class GuideMaskBottom implements Component {
        @Override
        public View getView(LayoutInflater inflater) {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.sleep_fragment_factor_mask, null);
            return layout;
        }

        @Override
        public int getAnchor() {
            return 4;
        }

        @Override
        public int getXOffset() {
            return 0;
        }
        @Override
        public int getYOffset() {
            return 0;
        }
        @Override
        public int getFitPosition() {
            return 32;
        }
    }

    /**
     * Keeps the root view so onBindViewHolder can tag it and attach the shared listeners.
     */
    private class BaseViewHolder2 extends RecyclerView.ViewHolder {
        View rootView;

        BaseViewHolder2(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }
    }

    /**
     * Caches the tile's icon, close badge, pro badge and label. The badge visibility is driven by
     * the item's recorded and pending flags.
     */
    private class ItemViewHolder extends BaseViewHolder2 {
        private final ImageView iconView;
        private final ImageView closeImage;
        private final ImageView proImage;
        private final TextView labelView;

        ItemViewHolder(View v) {
            super(v);
            iconView = (ImageView) v.findViewById(R.id.image);
            closeImage = (ImageView) v.findViewById(R.id.close_image);
            proImage = (ImageView) v.findViewById(R.id.pro_image);
            labelView = (TextView) v.findViewById(R.id.text);
        }
    }
}
