/*
 * Extends the base screen with a RecyclerView list. After the parent onCreate has inflated the
 * layout, it finds the recycler, attaches the subclass's layout manager and adapter, and wires the
 * back arrow and title again. The inner ItemAdapter inflates the item layout for each row and
 * hands the view to the subclass's createViewHolder. Each bind tags the row with its position and
 * routes click and long-click through shared listeners to onItemClick and onItemLongClick. Taps
 * that come 100 ms or less after the last accepted tap are dropped.
 */
package app.activity.base;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.garsatix.snore.insomnia.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class BaseRecyclerActivity extends BaseActivity
{
  protected abstract int getItemLayoutResId();

  protected abstract LinearLayoutManager createLayoutManager();

  private RecyclerView mRecyclerView;
  private ItemAdapter mAdapter;

  protected Context getAppContext() {
    return getApplicationContext();
  }

  public static class ListItem {
  }

  public class ItemViewHolder extends RecyclerView.ViewHolder {
    public View view;

    public ItemViewHolder(View view) { super(view); this.view = view; }

    public final <T extends View> T findViewById2(int id) {
      return view.findViewById(id);
    }
  }

  public abstract class ItemAdapter extends RecyclerView.Adapter {
    List<? extends ListItem> mItems = new ArrayList<>();

    /**
     * Replaces the empty default list with the caller's list by reference, so later changes to
     * that list are what onBindViewHolder reads.
     */
    protected ItemAdapter(List<? extends ListItem> items) {
      mItems = items;
    }

    // Returns the items of the activity's current adapter
    public List<? extends ListItem> getItems() { return BaseRecyclerActivity.this.mAdapter.mItems; }

    /**
     * viewType is ignored, so every row uses the same item layout; attachToRoot is false so the
     * RecyclerView attaches the row itself.
     */
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createViewHolder(LayoutInflater.from(parent.getContext()).inflate(getItemLayoutResId(), parent, false));
    }

    abstract protected ItemViewHolder createViewHolder(View itemView);

    protected abstract void bindItem(int position, ListItem item, ItemViewHolder holder);

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      ListItem item = mItems.get(position);

      // Holds the item's monitor during the bind, so it waits for any other thread that holds the
      // same item's lock.
      synchronized (item) {
        ItemViewHolder holder = (ItemViewHolder)viewHolder;

        // The click listeners read this tag back; a recycled row is retagged on each bind, so a
        // click reports the position it was last bound to.
        holder.view.setTag(Integer.valueOf(position));

        if (isClickListenerEnabled()) {
          holder.view.setOnClickListener(mItemClickListener);
          holder.view.setOnLongClickListener(mItemLongClickListener);

          Log.i("CommonRecyclerActivity", "onBindViewHolder, position=" + position);
        }

        bindItem(position, item, holder);
      }
    }
  }

  protected ItemAdapter getAdapter() { return mAdapter; }

  protected RecyclerView getRecyclerView() { return mRecyclerView; }

  protected boolean isClickListenerEnabled() { return true; }

  /**
   * The default returns false, so the long press is not consumed and other handling can proceed.
   */
  protected boolean onItemLongClick(View view, int position) { return false; }

  /**
   * Time of the last accepted tap; it starts at 0, so the first tap always passes the check.
   */
  private long mLastClickTime;
  private android.view.View.OnClickListener mItemClickListener = new android.view.View.OnClickListener() {
    public void onClick(View view) {
      long curTime = Calendar.getInstance().getTimeInMillis();
      long deltaClickTime = (curTime - mLastClickTime);
      Log.i("CommonRecyclerActivity", "mOnItemClick, deltaClickTime = " + deltaClickTime);

      // Example: taps at 1000 and 1080 ms give a delta of 80, so the second is dropped and
      // mLastClickTime stays at 1000; a tap at 1150 gives 150 and passes.
      if (deltaClickTime > 100) {
        mLastClickTime = curTime;
        // Rows without an Integer tag are ignored.
        if ((view.getTag() instanceof Integer)) {
          Integer position = (Integer)view.getTag();
          BaseRecyclerActivity.this.onItemClick(view, position.intValue());
        }
      }
    }
  };

  protected abstract void onItemClick(View view, int position);

  protected int getRecyclerViewId() { return R.id.recycler; }

  /**
   * The cast throws when the animator is not a SimpleItemAnimator; the catch swallows that and
   * leaves animations as they were. Turning off change animations stops the cross-fade on item
   * changes.
   */
  protected void disableItemAnimator(RecyclerView recyclerView) {
    try {
      SimpleItemAnimator itemAnimator = (SimpleItemAnimator)recyclerView.getItemAnimator();

      if (itemAnimator != null) {
        itemAnimator.setSupportsChangeAnimations(false);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  protected abstract ItemAdapter createAdapter();

  private android.view.View.OnLongClickListener mItemLongClickListener = new android.view.View.OnLongClickListener() {
    public boolean onLongClick(View view) {
      if ((view.getTag() instanceof Integer)) {
        Integer position = (Integer)view.getTag();
        return BaseRecyclerActivity.this.onItemLongClick(view, position.intValue());
      }
      return false;
    }
  };

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Runs after BaseActivity.onCreate has set the layout; getRecyclerViewId must name a
    // RecyclerView in it, otherwise the cast or setLayoutManager throws.
    mRecyclerView = ((RecyclerView)findViewById(getRecyclerViewId()));
    mRecyclerView.setLayoutManager(createLayoutManager());

    // The adapter created here is the one getAdapter returns and the one whose list getItems
    // reads.
    mAdapter = createAdapter();
    mRecyclerView.setAdapter(mAdapter);

    //ActionBar
    ImageView backImageView = (ImageView) findViewById(R.id.back_image);
    // Repeats the base wiring; setting mBackClickListener2 replaces the base listener, and both
    // finish the activity.
    if (backImageView != null) {
        backImageView.setOnClickListener(mBackClickListener2);
    }

    TextView titleTextView = (TextView) findViewById(R.id.title_text);
    if (titleTextView != null) {
        titleTextView.setText(getTitle());
    }
  }

  private android.view.View.OnClickListener mBackClickListener2 = new android.view.View.OnClickListener() {
      @Override
      public void onClick(View view) {
          switch (view.getId()) {
          case R.id.back_image:
              finish();
              break;
          default:
              break;
          }
      }
  };
}
