/*
 * Lists the sleep factors saved with a record in three sections: built-in factors with a positive
 * value, built-in factors with a zero or negative value, and free-text custom factors. createView
 * builds the three adapters and grid-managed recyclers that cannot scroll vertically, then
 * onPostCreate calls initFactorView, which turns the record's JSON id list into catalogue items
 * from createFactorList, splits them by the sign of their value, sorts each side and appends
 * custom names parsed with Gson. Section visibility is then set from the list sizes, and a record
 * with no factors hides the whole card. onResume shows the lock icon according to billing
 * availability.
 */
package com.evdavan.aio.record;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.SleepFragment;
import com.evdavan.aio.vip.VipActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

/**
 * Adapters and containers are created in createView; initFactorView fills and shows them
 * afterwards, so it depends on createView having run.
 */
public class FactorDetailView extends ResultDetailView {

    private CustomFactorAdapter customAdapter;
    private PosNegFactorAdapter posAdapter;
    private PosNegFactorAdapter negAdapter;

    private RecyclerView factorPosRecycler;
    private RecyclerView factorNegRecycler;
    private RecyclerView customFactorRecycler;

    private View emptyContainer;
    private View posContainer;
    private View negContainer;
    private View customContainer;
    private View lockIcon;

    FactorDetailView(Context context, RecordFragment.RecordData itemData) {
        super(context, itemData);
    }

    /**
     * The vertical scroll veto lets each recycler lay out all rows inside the card instead of
     * scrolling on its own.
     */
    private GridLayoutManager createLayoutManager(int spanCount) {
        return new GridLayoutManager(appContext, spanCount) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
    }

    /**
     * Returns 0 until the positive adapter and its list exist, so it is usable before createView;
     * here it only feeds a log line.
     */
    private int getPosAdapterSize() {
        if(posAdapter != null && posAdapter.factors != null) {
            return posAdapter.factors.size();
        }

        return 0;
    }

    /**
     * Builds the fixed twelve-entry catalogue in which each item's group equals its list index, so
     * a stored id n maps to get(n). Values run from -25 to 15; a new instance is built on each
     * call.
     */
    public static List<SleepFragment.FactorItem> createFactorList(Context context) {
        List<SleepFragment.FactorItem> factors = new ArrayList<>();

        SleepFragment.FactorItem item0 = new SleepFragment.FactorItem();
        item0.group = 0;
        item0.iconRes = R.drawable.sleep_drink_selector;
        item0.name = context.getString(R.string.sleep_factor_drink);
        item0.value = -5;
        factors.add(item0);

        SleepFragment.FactorItem item1 = new SleepFragment.FactorItem();
        item1.group = 1;
        item1.iconRes = R.drawable.sleep_cafe_selector;
        item1.name = context.getString(R.string.sleep_factor_cafe);
        item1.value = -10;
        factors.add(item1);

        SleepFragment.FactorItem item2 = new SleepFragment.FactorItem();
        item2.group = 2;
        item2.iconRes = R.drawable.sleep_smoking_selector;
        item2.name = context.getString(R.string.sleep_factor_smoking);
        item2.value = -10;
        factors.add(item2);

        SleepFragment.FactorItem item3 = new SleepFragment.FactorItem();
        item3.group = 3;
        item3.iconRes = R.drawable.sleep_eat_selector;
        item3.name = context.getString(R.string.sleep_factor_eat);
        item3.value = -10;
        factors.add(item3);

        SleepFragment.FactorItem item4 = new SleepFragment.FactorItem();
        item4.group = 4;
        item4.iconRes = R.drawable.sleep_workout_selector;
        item4.name = context.getString(R.string.sleep_factor_workout);
        item4.value = 10;
        factors.add(item4);

        SleepFragment.FactorItem item5 = new SleepFragment.FactorItem();
        item5.group = 5;
        item5.iconRes = R.drawable.sleep_nose_selector;
        item5.name = context.getString(R.string.sleep_factor_nose);
        item5.value = -15;
        factors.add(item5);

        SleepFragment.FactorItem item6 = new SleepFragment.FactorItem();
        item6.group = 6;
        item6.iconRes = R.drawable.sleep_pain_selector;
        item6.name = context.getString(R.string.sleep_factor_pain);
        item6.value = -20;
        factors.add(item6);

        SleepFragment.FactorItem item7 = new SleepFragment.FactorItem();
        item7.group = 7;
        item7.iconRes = R.drawable.sleep_sick_selector;
        item7.name = context.getString(R.string.sleep_factor_sick);
        item7.value = -10;
        factors.add(item7);

        SleepFragment.FactorItem item8 = new SleepFragment.FactorItem();
        item8.group = 8;
        item8.iconRes = R.drawable.sleep_aids_selector;
        item8.name = context.getString(R.string.sleep_factor_aids);
        item8.value = 15;
        factors.add(item8);

        SleepFragment.FactorItem item9 = new SleepFragment.FactorItem();
        item9.group = 9;
        item9.iconRes = R.drawable.sleep_shower_selector;
        item9.name = context.getString(R.string.sleep_factor_shower);
        item9.value = 15;
        factors.add(item9);

        SleepFragment.FactorItem item10 = new SleepFragment.FactorItem();
        item10.group = 10;
        item10.iconRes = R.drawable.sleep_bed_selector;
        item10.name = context.getString(R.string.sleep_factor_bed);
        item10.value = -20;
        factors.add(item10);

        SleepFragment.FactorItem item11 = new SleepFragment.FactorItem();
        item11.group = 11;
        item11.iconRes = R.drawable.sleep_stress_selector;
        item11.name = context.getString(R.string.sleep_factor_stress);
        item11.value = -25;
        factors.add(item11);

        return factors;
    }

    private void initFactorView(RecordFragment.RecordData info) {
        try {
            Log.i("FactorDetailView", "initFactorView, factors = " + info.factors);
            Log.i("FactorDetailView", "initFactorView, customFactors = " + info.customFactors);

            // The positive list is emptied and the recycler told so before parsing, so stale rows
            // disappear even if parsing fails.
            posAdapter.factors.clear();
            posAdapter.notifyDataSetChanged();

            // info.factors is a JSON array of catalogue ids such as "[4,11]".
            if (!TextUtils.isEmpty(info.factors)) {
                List<SleepFragment.FactorItem> factors = createFactorList(appContext);
                JSONArray jsonArray = new JSONArray(info.factors);

                List<Integer> sleepFactors = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    sleepFactors.add(jsonArray.getInt(i));
                }

                // With "[4,11]", id 4 (value 10) goes to the positive list and id 11 (value -25)
                // to the negative one; a value of 0 would also land in the negative list.
                for (int i = 0; i < sleepFactors.size(); i++) {
                    int id = sleepFactors.get(i);
                    // An id outside 0..11 throws here, the catch below ends parsing, and only
                    // items added before it are shown.
                    SleepFragment.FactorItem item = factors.get(id);
                    if (item.value > 0) {
                        posAdapter.factors.add(item);
                    } else {
                        negAdapter.factors.add(item);
                    }
                }

                // Highest value first, so the two 15s come before the 10; subtraction cannot
                // overflow with values this small.
                Collections.sort(posAdapter.factors, new Comparator<SleepFragment.FactorItem>() {
                    @Override
                    public int compare(SleepFragment.FactorItem o1, SleepFragment.FactorItem o2) {
                        return o2.value - o1.value;
                    }
                });

                // Most negative first, so -25 is listed before -20 and -5 comes last.
                Collections.sort(negAdapter.factors, new Comparator<SleepFragment.FactorItem>() {
                    @Override
                    public int compare(SleepFragment.FactorItem o1, SleepFragment.FactorItem o2) {
                        return o1.value - o2.value;
                    }
                });
            }

            // customFactors is a JSON array of strings; each string becomes one tile named by it.
            if (!TextUtils.isEmpty(info.customFactors)) {
                // The anonymous TypeToken subclass keeps the List<String> generic type for Gson.
                Type type = new TypeToken<List<String>>(){}.getType();
                List<String> xyz = new Gson().fromJson(info.customFactors, type);
                for (int i = 0; i < xyz.size(); i++) {
                    // Custom items get only a name and the shared custom icon; group and value
                    // keep their defaults.
                    SleepFragment.FactorItem item = new SleepFragment.FactorItem();
                    item.name = xyz.get(i);
                    item.iconRes = R.drawable.sleep_factor_custom_selector;
                    customAdapter.factors.add(item);
                }
            }

            posAdapter.notifyDataSetChanged();
        } catch (Throwable e) {
            Log.d("FactorDetailView", "initFactorView, Throwable = " + e);
            e.printStackTrace();
        }

        // Kept separate so section visibility is still updated from whatever was added when
        // parsing failed.
        try {
            // The total of all three lists decides whether any factor exists; the log line below
            // prints only the positive count.
            int size = posAdapter.factors.size() + negAdapter.factors.size() + customAdapter.getFactors().size();
            Log.i("FactorDetailView", "initFactorView, size = " + posAdapter.factors.size());
            // Each section shows only when its own list has items.
            posContainer.setVisibility(posAdapter.factors.size() > 0 ? View.VISIBLE : View.GONE);
            negContainer.setVisibility(negAdapter.factors.size() > 0 ? View.VISIBLE : View.GONE);
            customContainer.setVisibility(customAdapter.getFactors().size() > 0 ? View.VISIBLE : View.GONE);

            emptyContainer.setVisibility(size > 0 ? View.GONE: View.VISIBLE);
            Log.d("FactorDetailView", "initFactorView, getAdapterTotalSize = " + getPosAdapterSize());

            // With no factors at all the whole card is hidden, not just filled with the empty
            // view.
            if(size == 0) {
                container.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.d("FactorDetailView", "initFactorView, Exception = " + e);
            e.printStackTrace();
        }
    }

    @Override
    public View createView() {
        // Inflated without a parent; the caller attaches the returned container.
        container = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.vip_record_detail_activity_factors, null);

        posAdapter = new PosNegFactorAdapter();
        negAdapter = new PosNegFactorAdapter();
        customAdapter = new CustomFactorAdapter();

        factorPosRecycler = (RecyclerView) container.findViewById(R.id.factor_pos_recycler);
        // Positive and negative factors use a single column; custom tiles use a span count read
        // from an integer resource.
        factorPosRecycler.setLayoutManager(createLayoutManager(1));
        factorPosRecycler.setAdapter(posAdapter);
        // Fixed size, disabled nested scrolling and no item animator suit lists that are filled
        // once inside an outer scroll.
        factorPosRecycler.setHasFixedSize(true);
        factorPosRecycler.setNestedScrollingEnabled(false);
        factorPosRecycler.setItemAnimator(null);

        factorNegRecycler = (RecyclerView) container.findViewById(R.id.factor_neg_recycler);
        factorNegRecycler.setLayoutManager(createLayoutManager(1));
        factorNegRecycler.setAdapter(negAdapter);
        factorNegRecycler.setHasFixedSize(true);
        factorNegRecycler.setNestedScrollingEnabled(false);
        factorNegRecycler.setItemAnimator(null);

        // Both adapters are still empty here; rows arrive in onPostCreate.
        posAdapter.notifyDataSetChanged();
        negAdapter.notifyDataSetChanged();

        emptyContainer = container.findViewById(R.id.empty_container);

        Log.i("FactorDetailView", "onCreate, mFactorAdapter = " + posAdapter.factors.size());

        posContainer = container.findViewById(R.id.pos_container);
        negContainer = container.findViewById(R.id.neg_container);
        customContainer = container.findViewById(R.id.custom_container);
        customFactorRecycler = (RecyclerView) container.findViewById(R.id.custom_recycler);
        int spanCount = appContext.getResources().getInteger(R.integer.result_activity_factor_recycler_span_count);
        customFactorRecycler.setLayoutManager(createLayoutManager(spanCount));
        customFactorRecycler.setAdapter(customAdapter);
        customFactorRecycler.setHasFixedSize(true);
        customFactorRecycler.setNestedScrollingEnabled(false);
        customFactorRecycler.setItemAnimator(null);

        lockIcon = container.findViewById(R.id.lock_iv);

        return container;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(lockIcon != null) {
            // The lock icon is visible when billing is available and gone otherwise, and is
            // rechecked each time the view resumes.
            lockIcon.setVisibility(VipActivity.isBillingAvailable(appContext) ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public void onPostCreate() {
        super.onPostCreate();

        initFactorView(section);
    }

    /**
     * Holds the icon and label of a custom factor tile.
     */
    private static class FactorViewHolder extends RecyclerView.ViewHolder {
        private View itemView;

        private ImageView icon;
        private TextView label;

        public FactorViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            icon = (ImageView) itemView.findViewById(R.id.image);
            label = (TextView) this.itemView.findViewById(R.id.text);
        }
    }

    /**
     * Holds the icon, label, bar and signed percentage text of one positive or negative factor
     * row.
     */
    private static class PosNegViewHolder extends RecyclerView.ViewHolder {
        private View itemView;

        private ImageView icon;
        private TextView label;
        private ProgressBar progressBar;
        private TextView progressText;

        public PosNegViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            icon = (ImageView) itemView.findViewById(R.id.image);
            label = (TextView) this.itemView.findViewById(R.id.text);
            progressBar = (ProgressBar) this.itemView.findViewById(R.id.progress_view);
            progressText = (TextView) this.itemView.findViewById(R.id.progress_text);
        }
    }

    /**
     * Shared by the positive and negative recyclers; each instance owns its own list, which
     * initFactorView fills directly.
     */
    private class PosNegFactorAdapter extends RecyclerView.Adapter {
        List<SleepFragment.FactorItem> factors;

        protected PosNegFactorAdapter() {
            Log.i("FactorDetailView", "PosNegFactorAdapter");
            factors = new ArrayList<>();
        }

        @NonNull
        @Override
        public PosNegViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Log.i("FactorDetailView", "onCreateViewHolder");
            // Rows are inflated without the parent, so the row layout's parent-relative sizes are
            // not applied.
            View v = LayoutInflater.from(appContext).inflate(R.layout.result_activity_pos_neg_factor_item, null);
            PosNegViewHolder holder = new PosNegViewHolder(v);
            return holder;
        }

        @Override
        public int getItemCount() {
            return factors.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Log.i("FactorDetailView", "onBindViewHolder");
            SleepFragment.FactorItem item = factors.get(position);
            // Binding locks on the item object itself.
            synchronized (item) {
                PosNegViewHolder viewHolder = (PosNegViewHolder) holder;
                viewHolder.itemView.setTag(position);
                SleepFragment.setImageResourceSafely(viewHolder.icon, item.iconRes);
                // Forcing the selected state makes the selector icons show their selected
                // drawable.
                viewHolder.icon.setSelected(true);
                viewHolder.label.setText(item.name);

                // The sign comes from the value and the bar from its magnitude: -25 reads "-25%"
                // with progress 25, and 15 reads "+15%" with progress 15.
                String symbolString = item.value > 0 ? "+" : "-";
                viewHolder.progressText.setText(symbolString + Math.abs(item.value) + "%");
                viewHolder.progressBar.setProgress(Math.abs(item.value));

                // Positive values get one bar drawable, zero and negative values the other.
                if (item.value > 0) {
                    viewHolder.progressBar.setProgressDrawable(appContext.getDrawable(R.drawable.vip_record_detail_activity_factor_progress));
                } else {
                    viewHolder.progressBar.setProgressDrawable(appContext.getDrawable(R.drawable.vip_record_detail_activity_factor_progress_neg));
                }

                Log.i("FactorDetailView", "onBindViewHolder, position=" + position + ", id = " + item.name);
            }
        }
    }

    /**
     * Shows custom factors as icon-and-name tiles in the multi-column grid.
     */
    private class CustomFactorAdapter extends RecyclerView.Adapter {
        List<SleepFragment.FactorItem> factors;

        protected CustomFactorAdapter() {
            Log.i("FactorDetailView", "FactorAdapter");
            factors = new ArrayList<>();
        }

        /**
         * The list is returned by reference, so callers adding to it change what the adapter
         * shows.
         */
        public List<SleepFragment.FactorItem> getFactors() {
            return factors;
        }

        @NonNull
        @Override
        public FactorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Log.i("FactorDetailView", "onCreateViewHolder");
            // Tiles are inflated without the parent, like the factor rows.
            View v = LayoutInflater.from(appContext).inflate(R.layout.result_activity_factor_item, null);
            FactorViewHolder holder = new FactorViewHolder(v);
            return holder;
        }

        @Override
        public int getItemCount() {
            return factors.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Log.i("FactorDetailView", "onBindViewHolder");
            SleepFragment.FactorItem item = factors.get(position);
            synchronized (item) {
                FactorViewHolder viewHolder = (FactorViewHolder) holder;
                viewHolder.itemView.setTag(position);
                // Custom items all share R.drawable.sleep_factor_custom_selector as their icon.
                SleepFragment.setImageResourceSafely(viewHolder.icon, item.iconRes);
                viewHolder.icon.setSelected(true);
                viewHolder.label.setText(item.name);

                Log.i("FactorDetailView", "onBindViewHolder, position=" + position + ", id = " + item.name);
            }
        }
    }
}
