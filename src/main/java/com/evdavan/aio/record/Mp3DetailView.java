/*
 * Shows the noise clips recorded for one sleep section as a grid of cards with play, delete,
 * save-to-storage and share actions, each gated by a paid state or a rewarded-ad unlock.
 * onPostCreate loads database rows into mp3List through initMp3View, registers the player status
 * and progress listeners, starts a background download of missing clip files and hooks the
 * rewarded-ad callbacks, and detach undoes all of that and destroys the player. One shared
 * itemClickListener reads the row position from the clicked view's tag and branches on the view
 * id. Player callbacks write playback state into the records, and adapter refreshes redraw the
 * cards from those fields.
 */
package com.evdavan.aio.record;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.FirebaseUtil;
import app.bus.EventBusUtils;
import app.bus.EventMessage;
import app.common.DialogUtil;
import app.common.GridSpacingItemDecoration;
import app.context.LocaleUtils;
import app.download.FileDownloader;
import app.file.FileUtil;
import app.log.LogUtil;
import app.math.MathUtil;
import app.sleep.util.UserCache;
import app.threadpool.ThreadPoolUtil;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.garsatix.snore.common.utils.MmkvUtils;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.AboutActivity;
import com.evdavan.aio.App;
import com.evdavan.aio.MainActivity;
import com.evdavan.aio.SleepFragment;
import com.evdavan.aio.backup.SyncHelper;
import com.evdavan.aio.mp3.Mp3DbHelper;
import com.evdavan.aio.mp3.Mp3Player;
import com.evdavan.aio.result.Mp3Record;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.aio.vip.ApiHelper;
import com.evdavan.aio.vip.NoiseVipActivity;
import com.evdavan.aio.vip.VipActivity;
import com.evdavan.aio.vip.VipHalfActivity;
import com.evdavan.control.ad.admob.NoiseUnlockedDbHelper;
import com.evdavan.control.ad.admob.RewardedAdWrapper;
import com.evdavan.control.play.SoundPlayerService;
import com.evdavan.model.PreferenceHelper;

import org.greenrobot.eventbus.Subscribe;

import util.android.view.ScreenUtil;
import util.android.widget.ToastUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * activity, appContext, container and section are not declared here and come from
 * ResultDetailView.
 */
public class Mp3DetailView extends ResultDetailView {

  private final static String TAG = "Mp3DetailView";

  private RecyclerView mp3Recycler;
  private Mp3Adapter adapter;
  private View emptyContainer, recyclerContainer, permContainer;
  private View permButtonContainer;
  private ImageView noiseLockImage;

  /**
   * The backing list is shared with the adapter: initMp3View replaces it with a new list and hands
   * that same instance to adapter.setMp3List, so removals made through adapter.getMp3List() also
   * change this list.
   */
  List<Mp3Record> mp3List = new ArrayList<>();

  /**
   * Running totals kept by initMp3View and addMp3. totalSize sums each record's startTime, which
   * initMp3View fills from the file_size column.
   */
  public long mp3Count, totalSize;

  /**
   * Requested together under request code 527 when saving. onRequestPermissionsResult looks only
   * at the first result, the read permission.
   */
  public static final String[] storagePermissions = {
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
  };

  /**
   * Record of the last click that passed the checks in itemClickListener. The storage permission
   * callback, SaveTask's result handling, the delete dialog and the rewarded-ad reward all act on
   * this record rather than on a passed position.
   */
  private Mp3Record selectedModel;

  /**
   * Adapter position of the clip last started by a play click, or -1 before any. Player status and
   * progress callbacks are applied to this row only.
   */
  private int playingPosition = -1;

  /**
   * Registers with the event bus at construction so onEventMainThread receives events for the
   * whole life of the view; detach unregisters.
   */
  Mp3DetailView(Context context, RecordFragment.RecordData model) {
    super(context, model);
    EventBusUtils.register(this);
  }

  @Override
  public View createView() {
    container = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.vip_record_detail_activity_mp3, null);
    mp3Recycler = container.findViewById(R.id.recycler);
    recyclerContainer = container.findViewById(R.id.recycler_container);
    // The column count comes from a resource, so it can vary with the layout. A value of 1 adds
    // the show-more footer; any other value adds grid spacing instead and leaves the footer out.
    int column = appContext.getResources().getInteger(R.integer.vip_note_detail_recycler_column);
    // Vertical scrolling is turned off and, below, nested scrolling too, so the grid lays out all
    // its rows and scrolling is left to the view that contains it.
    mp3Recycler.setLayoutManager(new GridLayoutManager(appContext, column) {
      @Override
      public boolean canScrollVertically() {
        return false;
      }
    });
    mp3Recycler.setHasFixedSize(true);
    mp3Recycler.setNestedScrollingEnabled(false);
    mp3Recycler.setItemAnimator(null);
    adapter = new Mp3Adapter(mp3List);
    if (column == 1) {
      adapter.footerView = activity.getLayoutInflater().inflate(R.layout.vip_record_detail_activity_mp3_more, null);
    } else {
      int space = ScreenUtil.dpToPx(appContext, 9.0F);
      mp3Recycler.addItemDecoration(new GridSpacingItemDecoration(space));
    }
    mp3Recycler.setAdapter(adapter);
    disableItemAnimation(mp3Recycler);

    noiseLockImage = container.findViewById(R.id.noise_lock_iv);
    // The lock badge is visible only when billing is available and the list has entries.
    // initMp3View, onResume, the event handler and the delete dialog all re-apply this rule after
    // the list or the VIP state changes.
    noiseLockImage.setVisibility((!VipActivity.isBillingAvailable(appContext) || adapter.getMp3List().size() <= 0) ? View.INVISIBLE : View.VISIBLE);

    emptyContainer = container.findViewById(R.id.mp3_empty_container);
    permContainer = container.findViewById(R.id.mp3_perm_container);
    permButtonContainer = container.findViewById(R.id.perm_btn_container);
    permButtonContainer.setOnClickListener(permButtonListener);
    return container;
  }

  @Override
  public void detach() {
    super.detach();
    container.removeAllViews();
    if (downloadTask != null) {
      // doInBackground checks isCancelled only between records, so this stops the loop at the next
      // record.
      downloadTask.cancel(true);
    }
    Mp3Player.get().sStatusListener.remove(playStatusListener);
    Mp3Player.get().sProgressListener.remove(progressListener);
    Mp3Player.get().destroy();

    EventBusUtils.unregister(this);
    RewardedAdWrapper.getInstance(appContext).setLoadListener(null);
    RewardedAdWrapper.getInstance(appContext).setShowListener(null);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Log.i(TAG, "onRequestPermissionsResult, grantResults=" + grantResults);
    try {
      if (requestCode == 1001) {
        // A result is either granted or denied, so testing for not denied matches testing for
        // granted once the array is non-empty.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
          showMp3RecyclerView(mp3List.size() > 0);
        }
      } else if (requestCode == 527) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          saveToStorage(appContext, selectedModel);
        } else {
          String text = appContext.getResources().getString(R.string.result_activity_toast_no_permit);
          Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
          FirebaseUtil.logEvent(appContext, activity instanceof VipResultActivity ? "Result_Noise_btnSave_Fail" : "Re_Dtls_Noise_btnSave_Fail");
        }
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  @Override
  public void onResume() {
    updateRewardedTip();

    if (noiseLockImage != null) {
      noiseLockImage.setImageResource(UserCache.isVip(appContext) ? R.drawable.musics_album_activity_ic_vip : R.drawable.vip_detail_activity_ic_pro);
      noiseLockImage.setVisibility((VipActivity.isBillingAvailable(appContext) && adapter.getMp3List().size() > 0) ? View.VISIBLE : View.INVISIBLE);
    }
  }

  @Override
  public void onPostCreate() {
    super.onPostCreate();
    initMp3View(section);

    Mp3Player.get().sStatusListener.add(playStatusListener);
    Mp3Player.get().sProgressListener.add(progressListener);

    // The task keeps the list reference it is given, so a later initMp3View, which builds a new
    // list, would not be seen by a running download.
    startDownload(mp3List);

    trackEmptyState();
    RewardedAdWrapper.getInstance(appContext).setShowListener(rewardedAdListener);
    RewardedAdWrapper.getInstance(appContext).setLoadListener(rewardedLoadListener);
  }

  @Subscribe
  public void onEventMainThread(EventMessage event) {
    if (event.code == 100) {
      if (appContext != null && adapter != null) {
        if (noiseLockImage != null) {
          noiseLockImage.setImageResource(UserCache.isVip(appContext) ? R.drawable.musics_album_activity_ic_vip : R.drawable.vip_detail_activity_ic_pro);
          noiseLockImage.setVisibility((VipActivity.isBillingAvailable(appContext) && adapter.getMp3List().size() > 0) ? View.VISIBLE : View.INVISIBLE);
        }
      }
    }
  }

  private void startDownload(List<Mp3Record> list) {
    // Missing files are downloaded only when billing is available; otherwise no task starts and
    // downloadTask stays null.
    if (VipActivity.isBillingAvailable(appContext)) {
      downloadTask = new DownloadTask(appContext, list);
      downloadTask.execute();
    }
  }

  /**
   * Only the read permission is checked, although the save path requests both storage permissions.
   */
  private static boolean hasStoragePermission(Context context) {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Converts milliseconds to whole seconds by integer division, with no minutes part. For example,
   * 59999 gives "59s", 60000 gives "60s" and 125000 gives "125s".
   */
  public static String formatDuration(long dur) {
    long sec = dur / 1000l;
    String result = String.format("%ds", sec);
    return result;
  }

  @SuppressLint("StaticFieldLeak")
  private class DownloadTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private List<Mp3Record> mp3List;

    public DownloadTask(Context context, List<Mp3Record> mp3List) {
      this.context = context;
      this.mp3List = mp3List;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... aow) {
      try {
        for (final Mp3Record mp3 : mp3List) {
          if (isCancelled()) {
            break;
          }
          File f = new File(mp3.getMp3Path(context));
          Log.i(TAG, "download doInBackground: file.exists -- " + f.exists());
          // Records with a null title have no source to fetch from and are skipped.
          if (!f.exists() && mp3.title != null) {
            FirebaseUtil.logEvent(context, "Server_Noise_Download_Request");
            FileDownloader.getInstance().download(mp3.title, context.getApplicationInfo().dataDir, mp3.fileName, new FileDownloader.DownloadCallback() {
              @Override
              public void onStart() {
                Log.i(TAG, "onDownloadStarted");
              }

              @Override
              public void onProgress(int progress) {
                Log.i(TAG, "onDownloading: " + progress);
              }

              @Override
              public void onError(String errorMsg, Exception exception) {
                Log.i(TAG, "onDownloadFailed: " + mp3.fileName);
                FirebaseUtil.logEvent(context, "Server_Noise_Download_Fail");
              }

              @Override
              public void onSuccess(String filePath) {
                Log.i(TAG, "onDownloadSuccess: " + filePath);
                FirebaseUtil.logEvent(context, "Server_Noise_Download_Success");
              }
            });
          }
        }

      } catch (Throwable t) {
        t.printStackTrace();
        Log.e(TAG, "DownloadTask: " + t);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void o) {
    }
  }

  /**
   * Card for one record. Every clickable child carries its adapter position as a tag for
   * itemClickListener.
   */
  private class Mp3ViewHolder extends BaseViewHolder2 {
    TextView debugText, dateText;
    ImageView playerImage, delImage, saveImage;
    ViewGroup deleteContainer, shareContainer, saveContainer, redDotContainer;
    ViewGroup buttonContainer;
    View progressContainer;
    TextView durText;
    ProgressBar progressBar;

    Mp3ViewHolder(View v) {
      super(v);

      debugText = (TextView) v.findViewById(R.id.debug_text);
      dateText = (TextView) v.findViewById(R.id.date_text);

      playerImage = (ImageView) v.findViewById(R.id.player_image);
      progressContainer = v.findViewById(R.id.mp3_progress_container);
      progressBar = (ProgressBar) v.findViewById(R.id.progress_view);
      durText = (TextView) v.findViewById(R.id.dur_text);
      delImage = (ImageView) v.findViewById(R.id.del_image);
      deleteContainer = (ViewGroup) v.findViewById(R.id.delete_container);
      saveContainer = (ViewGroup) v.findViewById(R.id.save_container);
      saveImage = (ImageView) v.findViewById(R.id.save_image);
      shareContainer = (ViewGroup) v.findViewById(R.id.share_container);
      buttonContainer = (ViewGroup) v.findViewById(R.id.button_container);
      redDotContainer = (ViewGroup) v.findViewById(R.id.reddot_container);
      ImageView vipImage = (ImageView) v.findViewById(R.id.vip_image);
    }

    /**
     * Writes one record's fields onto the card and attaches the shared click listener, with the
     * position tag set on each clickable child.
     */
    public void bind(Mp3Record model, int position) {
      // The debug line shows id, the start clock time, the end clock time (start plus duration),
      // duration, size, progress over max, the playing flag, and startTime formatted as a byte
      // size.
      if (App.isDebug) {
        String ss = Formatter.formatFileSize(appContext, model.startTime);

        String debugStr = model.id
            + ", " + SleepFragment.timeWithSecondsFormat.format(model.endTime)
            + ", " + SleepFragment.timeWithSecondsFormat.format(model.endTime + model.duration)
            + ", " + model.duration
            + ", " + model.size
            + ", " + model.sortOrder
            + " / " + model.level
            + ", " + model.synced
            + ", " + ss;
        debugText.setText(debugStr);
      }

      String timeString = RecordActivity.formatClock(model.endTime);
      dateText.setText(timeString);

      // The play button's selected state follows synced, which updatePlayStatus sets to true only
      // for the playing row.
      playerImage.setTag(position);
      playerImage.setOnClickListener(itemClickListener);
      playerImage.setSelected(model.synced);

      durText.setText(formatDuration(model.duration));

      delImage.setTag(position);
      delImage.setOnClickListener(itemClickListener);

      deleteContainer.setTag(position);
      deleteContainer.setOnClickListener(itemClickListener);

      saveContainer.setTag(position);
      saveContainer.setOnClickListener(itemClickListener);

      // The save icon becomes a folder icon once deleted is true. initMp3View sets deleted when a
      // copy already exists in shared storage, and SaveTask sets it after a save. A save click
      // then opens the document picker instead of copying again.
      saveImage.setImageResource((VipActivity.isBillingAvailable(appContext) && model.deleted) ? R.drawable.vip_result_activity_ic_folder : R.drawable.vip_result_activity_mp3_save);

      shareContainer.setTag(position);
      shareContainer.setOnClickListener(itemClickListener);

      // Action buttons show only on the card whose favorite flag is set; itemClickListener sets
      // that flag on exactly the clicked row.
      buttonContainer.setVisibility(model.favorite ? View.VISIBLE : View.GONE);

      progressContainer.setTag(position);
      progressContainer.setOnClickListener(itemClickListener);

      // The red dot stays until shared is true. initMp3View loads shared from the is_clicked
      // column, and the first click sets it and stores a flag through PreferenceHelper.
      redDotContainer.setVisibility(model.shared ? View.GONE : View.VISIBLE);

      VipActivity.isBillingAvailable(appContext);

      // sortOrder and level hold the progress and max last passed by the player's progress
      // callback.
      progressBar.setProgress(model.sortOrder);
      progressBar.setMax(model.level);
      // A finished clip that is no longer playing is drawn empty. For example, sortOrder 100,
      // level 100 and synced false reset the bar to 0 instead of leaving it full.
      if (model.sortOrder >= model.level && !model.synced) {
        progressBar.setProgress(0);
      }
    }

  }

  /**
   * Footer row that switches the grid between three rows and all rows through moreClickListener.
   */
  private class MoreViewHolder extends BaseViewHolder2 {
    View moreRoot, moreBgContainer;
    ImageView moreImage;

    public MoreViewHolder(View v) {
      super(v);

      moreRoot = v;
      moreBgContainer = findView(R.id.bg_container);
      moreImage = (ImageView) v.findViewById(R.id.more_image);
    }
  }

  /**
   * Root, background and rewarded-tip icon shared by both holder types. findView makes an
   * unchecked cast, so the caller's target type must match the actual view.
   */
  protected class BaseViewHolder2 extends RecyclerView.ViewHolder {
    public View rootView;
    public View bgContainer;
    public ImageView rewardedImage;

    public BaseViewHolder2(View v) {
      super(v);
      rootView = v;
      bgContainer = v.findViewById(R.id.bg_container);
      rewardedImage = findView(R.id.rewarded_img);
    }

    public final <T extends View> T findView(int id) {
      return (T) rootView.findViewById(id);
    }
  }

  /**
   * Shows at most maxCount records plus an optional footer. The records come from whichever list
   * was last passed to the constructor or to setMp3List; the reference is stored, not copied, so
   * the outer view and the adapter see the same list.
   */
  protected class Mp3Adapter extends RecyclerView.Adapter {

    protected Mp3Adapter(List<Mp3Record> list) {
      // Field initializers run before this body, so the passed list replaces the empty default.
      mp3List = list;
    }

    /**
     * Only whether this is null matters: a non-null value adds one footer slot, while
     * onCreateViewHolder inflates its own footer layout.
     */
    View footerView;
    List<Mp3Record> mp3List = new ArrayList<>();

    public List<Mp3Record> getMp3List() {
      return mp3List;
    }

    @Override
    public BaseViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
      BaseViewHolder2 baseViewHolder = null;
      // View type -1 marks the footer; getItemViewType returns it only for the last slot.
      if (viewType == -1) { // 查看更多
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vip_record_detail_activity_mp3_more, null);
        baseViewHolder = new MoreViewHolder(v);
      } else {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vip_result_activity_mp3_list_item, null);
        baseViewHolder = new Mp3ViewHolder(v);
      }
      return baseViewHolder;
    }

    /**
     * Defaults to three. moreClickListener toggles it between three and the full list size.
     */
    int maxCount = 3;

    /**
     * Does not notify; each caller calls notifyDataSetChanged after changing the list.
     */
    public void setMp3List(List<Mp3Record> list) {
      mp3List = list;
    }

    public void setMaxCount(int count) {
      maxCount = count;
      notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
      // Clamps the list size into 0..maxCount and adds one slot for a footer. For example, 5
      // records with maxCount 3 and a footer give 4 items, the last being the footer; 2 records
      // give 3.
      return MathUtil.clampInt(mp3List.size(), 0, maxCount) + (footerView != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
      // The footer is always the last slot.
      if (footerView != null && position == getItemCount() - 1) { // 是否到底了
        return -1;
      }
      return 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
      if (holder instanceof Mp3ViewHolder) {
        // The footer comes after the records, so a record holder's position is also its list
        // index.
        Mp3Record model = mp3List.get(position);
        synchronized (model) {
          BaseViewHolder2 viewHolder = (BaseViewHolder2) holder;
          viewHolder.rootView.setTag(position);
          viewHolder.bgContainer.setBackgroundResource(R.drawable.primary_pane_mid_bg);

          if (holder instanceof Mp3ViewHolder && model instanceof Mp3Record) {
            Mp3ViewHolder viewHolder1 = (Mp3ViewHolder) holder;
            viewHolder1.bind(model, position);
            // rewardedImage follows selected, which updateRewardedTip sets on at most one record.
            viewHolder.rewardedImage.setVisibility(model.selected ? View.VISIBLE : View.GONE);
          }
        }
      } else if (holder instanceof MoreViewHolder) {
        MoreViewHolder viewHolder = (MoreViewHolder) holder;
        viewHolder.moreRoot.setOnClickListener(moreClickListener);
        viewHolder.moreBgContainer.setBackgroundResource(R.drawable.primary_pane_mid_bg);
        // With three or fewer records there is nothing more to show, so the footer is hidden and
        // also pushed up with a large negative top padding. With more records, selected on the
        // icon marks the expanded state. For example, with 5 records, maxCount 5 is expanded and
        // maxCount 3 is collapsed.
        if (mp3List.size() <= 3) {
          viewHolder.moreRoot.setPadding(0, -1000, 0, 0);
          viewHolder.moreRoot.setVisibility(View.GONE);
        } else if (mp3List.size() == maxCount) {
          viewHolder.moreRoot.setPadding(0, 0, 0, 0);
          viewHolder.moreRoot.setVisibility(View.VISIBLE);
          viewHolder.moreImage.setSelected(true);
        } else {
          viewHolder.moreRoot.setPadding(0, 0, 0, 0);
          viewHolder.moreRoot.setVisibility(View.VISIBLE);
          viewHolder.moreImage.setSelected(false);
        }
      }
    }

  }


  /**
   * Deletes the database row first and touches the file and the list only if that succeeds. A
   * missing file counts as deleted. The list entry is removed only when the file delete succeeds,
   * but the server delete is queued whenever the row was deleted.
   */
  private void deleteMp32(final Mp3Record model, int position) {
    boolean result = Mp3DbHelper.get(appContext).deleteMp3(model.id);
    Log.i(TAG, result + "");
    if (result) {
      String path = model.getMp3Path(appContext);
      boolean fe = FileUtil.fileExists(path);
      boolean r2 = true;
      if (fe) {
        File file = new File(path);
        r2 = file.delete();
      }
      Log.i(TAG, r2 + "");
      if (r2) {
        // The position was captured when the dialog opened, so it is checked again against the
        // current list size.
        if (position < adapter.getMp3List().size()) {
          adapter.getMp3List().remove(position);
          adapter.notifyDataSetChanged();
          showMp3RecyclerView(mp3List.size() > 0);
        }
      }
      // Runs reportServerDelete off the main thread through ThreadPoolUtil.
      ThreadPoolUtil.executeSingleThread("http://cdn.example/basis/delete_sections", () -> reportServerDelete(model));

    }
  }

  /**
   * Logs the share event for the host type and starts a new ShareTask; shareTask keeps only the
   * latest one.
   */
  private void shareMp3(Mp3Record model) {
    FirebaseUtil.logEvent(appContext, activity instanceof VipResultActivity ? "Result_Noise_btnShare" : "Re_Dtls_Noise_btnShare");
    shareTask = new ShareTask(model);
    shareTask.execute();
  }

  ShareTask shareTask;

  /**
   * Gets share text for a record's file. onPreExecute shows the host's progress overlay and stops
   * playback. doInBackground first looks the file up with ApiHelper.querySoundByFile and uploads
   * it only when that returns empty. onPostExecute hides the overlay and either opens the share
   * sheet or shows a failure toast.
   */
  class ShareTask extends AsyncTask<Void, Void, Void> {
    /**
     * shareStatus becomes 1 only when non-empty text is obtained; it stays 0 if the file is
     * missing or an exception is thrown.
     */
    int shareStatus = 0;
    Mp3Record model;
    private String shareText;

    ShareTask(Mp3Record model) {
      this.model = model;
    }

    protected Void doInBackground(Void... aow) {
      try {
        File file = new File(model.getMp3Path(appContext));
        if (file.exists()) {
          shareText = ApiHelper.querySoundByFile(appContext, file);
          if (TextUtils.isEmpty(shareText)) {
            shareText = ApiHelper.uploadSounds(appContext, file);
            if (!TextUtils.isEmpty(shareText)) {
              shareStatus = 1;
            } else {
              shareStatus = 0;
            }
          } else {
            shareStatus = 1;
          }
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
      return null;
    }

    protected void onPostExecute(Void o) {
      try {
        // No views are touched once the host is gone or finishing.
        if (activity == null || activity.isFinishing()) {
          return;
        }
        if (shareStatus == 1) {
          FirebaseUtil.logEvent(appContext, activity instanceof VipResultActivity ? "Result_Noise_Share_Success" : "Re_Dtls_Noise_Share_Success");
          shareToApp(model, shareText);
        } else {
          FirebaseUtil.logEvent(appContext, activity instanceof VipResultActivity ? "Result_Noise_Share_Fail" : "Re_Dtls_Noise_Share_Fail");
          Toast.makeText(appContext, R.string.result_activity_share_fail, Toast.LENGTH_LONG).show();
        }
        if (activity instanceof VipRecordDetailsActivity) {
          if (((VipRecordDetailsActivity) activity).progressContainer != null) {
            ((VipRecordDetailsActivity) activity).progressContainer.setVisibility(View.GONE);
          }
        } else if (activity instanceof VipResultActivity) {
          if (((VipResultActivity) activity).progressContainer != null) {
            ((VipResultActivity) activity).progressContainer.setVisibility(View.GONE);
          }
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }

    protected void onPreExecute() {
      try {
        LogUtil.logVerbose(TAG, "onPreExecute, (mActivity instanceof VipRecordDetailsActivity) = " + (activity instanceof VipRecordDetailsActivity));
        LogUtil.logVerbose(TAG, "onPreExecute, (mActivity instanceof VipResultActivity) = " + (activity instanceof VipResultActivity));
        if (activity instanceof VipRecordDetailsActivity) {
          if (((VipRecordDetailsActivity) activity).progressContainer != null) {
            ((VipRecordDetailsActivity) activity).progressContainer.setVisibility(View.VISIBLE);
          }
        } else if (activity instanceof VipResultActivity) {
          if (((VipResultActivity) activity).progressContainer != null) {
            ((VipResultActivity) activity).progressContainer.setVisibility(View.VISIBLE);
          }
        }
        Mp3Player.get().stop();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }

  }

  /**
   * Runs on the worker thread. It logs the request and logs a success event only when
   * SyncHelper.deleteMp3Model returns true.
   */
  private void reportServerDelete(Mp3Record model) {
    if (appContext == null) {
      return;
    }
    FirebaseUtil.logEvent(appContext, "Server_Noise_Delete_Request");
    if (SyncHelper.deleteMp3Model(appContext, model)) {
      FirebaseUtil.logEvent(appContext, "Server_Noise_Delete_Success");
    }
  }

  /**
   * Appends one record to the displayed list, updates the counters, and redraws. The null branch
   * creates a list when none exists; setMp3List then makes sure the adapter shows that same list
   * before the record is added.
   */
  public void addMp3(Mp3Record mp3Model) {
    Mp3DbHelper.get(appContext);

    if (mp3List == null) {
      mp3List = new ArrayList<>();
      mp3List.clear();
      mp3Count = 0;
      totalSize = 0;
    }
    adapter.setMp3List(mp3List);
    mp3List.add(mp3Model);
    mp3Count += 1;
    totalSize += mp3Model.startTime;

    showMp3RecyclerView(mp3List.size() > 0);

    adapter.notifyDataSetChanged();
  }

  /**
   * Rebuilds mp3List from the Mp3DbHelper rows for the section's sectionStartId. It replaces the
   * previous list instance, resets both counters, and hands the new list to the adapter before
   * filling it.
   */
  private void initMp3View(RecordFragment.RecordData model) {
    Mp3DbHelper helper = Mp3DbHelper.get(appContext);
    List<ContentValues> list = helper.queryMp3Contents(model.sectionStartId, true);
    Log.i(TAG, "MP3::initMp3View, mp3Contents.size = " + list.size());

    mp3List = new ArrayList<>();
    mp3List.clear();
    mp3Count = 0;
    totalSize = 0;
    adapter.setMp3List(mp3List);

    for (int i = 0; i < list.size(); i++) {
      ContentValues row = list.get(i);

      Mp3Record mp3Model = new Mp3Record();
      // Column mapping: _id goes to id, file_name to fileName, file_size to startTime, create_date
      // to endTime, total_dur to duration, avg_db to size, and file_url to title, which
      // DownloadTask uses as the download source.
      mp3Model.id = row.getAsLong("_id");
      mp3Model.fileName = row.getAsString("file_name");
      mp3Model.startTime = row.getAsLong("file_size");
      mp3Model.endTime = row.getAsLong("create_date");
      mp3Model.duration = row.getAsLong("total_dur");
      mp3Model.size = row.getAsLong("avg_db");
      mp3Model.title = row.getAsString("file_url");

      // deleted marks a copy that already exists in shared storage. On Android 10 and later it is
      // found through MediaStore by display name; earlier versions check the fixed sdcard folder
      // that SaveTask writes to.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        mp3Model.deleted = queryMediaUri(mp3Model.fileName) != null;
      } else {
        mp3Model.deleted =  FileUtil.checkFileExists("/sdcard/soundsleeper/sleepnoises/" + mp3Model.fileName);

      }
      // shared drives the red dot on the card; true hides it.
      mp3Model.shared = row.getAsBoolean("is_clicked");

      // On the result screen, the first free_count records are stored as unlocked with time 1. For
      // example, free_count 2 with four records unlocks the first two. lastModified is then read
      // from the same table, and the click handler and updateRewardedTip treat -1 as locked.
      long free_count = FirebaseRemoteConfig.getInstance().getLong("sleeping_noise_free_count");
      LogUtil.logVerbose(TAG, "initMp3View, sleeping_noise_free_count = " + free_count);
      if (i < free_count && activity instanceof VipResultActivity) {
        NoiseUnlockedDbHelper.getInstance(appContext).insertUnlockedNoise(mp3Model.fileName, 1);
      }

      mp3Model.lastModified = NoiseUnlockedDbHelper.getInstance(appContext).queryUnlockedTime(mp3Model.fileName);

      mp3List.add(mp3Model);
      mp3Count += 1;

      totalSize += mp3Model.startTime;
    }

    // After the loop, the panes, the adapter and the lock badge are brought in line with the new
    // list.
    showMp3RecyclerView(mp3List.size() > 0);

    adapter.notifyDataSetChanged();

    Log.i(TAG, mp3List.size() + "");
    if (noiseLockImage != null) {
      noiseLockImage.setVisibility((!VipActivity.isBillingAvailable(appContext) || adapter.getMp3List().size() <= 0) ? View.INVISIBLE : View.VISIBLE);
    }
  }

  /**
   * Ignores a null context or record; otherwise copies the file on a background SaveTask.
   */
  private void saveToStorage(final Context context, final Mp3Record model) {
    Log.i(TAG, "QRT::saveToStorage");
    if (context == null || model == null) {
      return;
    }
    new SaveTask(context, model).execute();
  }

  /**
   * Returns the DATA column of the first audio MediaStore entry whose DISPLAY_NAME equals
   * fileName, or null when nothing matches or the query returns no cursor. The cursor is closed on
   * both paths.
   */
  private String queryFilePath(String fileName) {
    final String[] projection = {MediaStore.Audio.Media.DATA};
    final String selection = MediaStore.Audio.Media.DISPLAY_NAME + "=?";
    final String[] selectionArgs = {
        fileName
    };
    final Uri  EXTERNAL_CONTENT_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    final Cursor cursor = appContext.getContentResolver().query(EXTERNAL_CONTENT_URI, projection, selection, selectionArgs,
        null);
    String filePath = null;
    if (cursor != null && cursor.moveToFirst()) {
      filePath = cursor.getString(0);
      Log.d(TAG, "" + filePath);
      cursor.close();
    } else {
      Log.d(TAG, "");
      if (cursor != null) {
        cursor.close();
      }
    }
    return filePath;
  }

  /**
   * Same lookup as queryFilePath, but it returns a content URI built from the entry's _ID.
   * initMp3View only tests the result for null.
   */
  private Uri queryMediaUri(String fileName) {
    final Uri EXTERNAL_CONTENT_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    final String selection = MediaStore.Audio.Media.DISPLAY_NAME + "=?";
    final String[] selectionArgs = {
        fileName
    };
    final String[] projection = {MediaStore.Audio.Media._ID};
    final Cursor cursor = appContext.getContentResolver().query(EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
    Uri uri = null;
    if (cursor != null && cursor.moveToFirst()) {
      final long id = cursor.getLong(0);
      uri = ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, id);
      Log.d(TAG, "selectSingle 查询成功，Uri路径 : " + uri);
      cursor.close();
    } else {
      Log.d(TAG, "");
      if (cursor != null) {
        cursor.close();
      }
    }
    return uri;
  }

  @SuppressLint("StaticFieldLeak")
  private class SaveTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private String savedPath;
    private Mp3Record model;
    /**
     * resultCode is 1 after a successful copy, 2 when the pre-Android-10 target already exists,
     * and 0 on a failed copy, a null insert URI or an exception. onPostExecute treats every
     * nonzero value as success.
     */
    private int resultCode;

    public SaveTask(Context context, Mp3Record mp3Model) {
      Log.i(TAG, "QRT::SaveTask, mp3Model = " + mp3Model);
      this.context = context;
      this.model = mp3Model;
    }

    @Override
    protected void onPreExecute() {
      try {
        FirebaseUtil.logEvent(context, activity instanceof VipResultActivity ? "Result_Noise_btnSave" : "Re_Dtls_Noise_btnSave");
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }

    @Override
    protected Void doInBackground(Void... aow) {
      Log.i(TAG, "QRT::SaveTask, doInBackground");
      try {
        // From Android 10, writes through MediaStore into Music/soundsleeper/sleepnoises/ under
        // the same display name. That is the name queryMediaUri and queryFilePath later search
        // for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          final ContentValues values = new ContentValues();
          values.put(MediaStore.Audio.Media.DISPLAY_NAME, model.fileName);
          values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/soundsleeper/sleepnoises/");

          Uri insertUri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
          if (insertUri == null) {
            Log.e("alex", "error: insertUri = NULL!");
            return null;
          }
          File srcFile = new File(model.getMp3Path(context));
          FileInputStream fis = new FileInputStream(srcFile);
          boolean copied = FileUtil.copyStream(fis, context.getContentResolver().openOutputStream(insertUri));

          if (copied) {
            resultCode = 1;
          } else {
            resultCode = 0;
          }

          // The leading space separates the path from the success text it is appended to.
          savedPath = " " + Environment.DIRECTORY_MUSIC + "/soundsleeper/sleepnoises/" + model.fileName;
        } else {
          // Before Android 10, copies into a fixed sdcard folder and skips the copy when a file of
          // that name is already there.
          String 输出目录 = "/sdcard/soundsleeper/sleepnoises/";
          boolean ensureDir = FileUtil.createDirs(输出目录);
          Log.i(TAG, "QRT::SaveTask, ensureDir = " + ensureDir);
          String oath = model.getMp3Path(context);

          String newPath = 输出目录 + model.fileName;
          if (!FileUtil.fileExists(newPath)) {
            boolean copied = FileUtil.copyFileByPath(oath, newPath);
            if (copied) {
              resultCode = 1;
            } else {
              resultCode = 0;
            }
          } else {
            resultCode = 2;
          }
          savedPath = " " + "/soundsleeper/sleepnoises/" + model.fileName;
        }

      } catch (Throwable t) {
        t.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void o) {
      try {
        String text = "";
        // The deleted flag is written on selectedModel, the record of the most recent click, not
        // on this task's model field.
        if (resultCode == 0) {
          if (selectedModel != null) {
            selectedModel.deleted = false;
            adapter.notifyDataSetChanged();
          }

          text = context.getResources().getString(R.string.result_activity_toast_save_fail);

          FirebaseUtil.logEvent(context, activity instanceof VipResultActivity ? "Result_Noise_btnSave_Fail" : "Re_Dtls_Noise_btnSave_Fail");
        } else {
          if (selectedModel != null) {
            selectedModel.deleted = true;
            adapter.notifyDataSetChanged();
          }

          text = context.getResources().getString(R.string.result_activity_toast_save_succ) + savedPath;
          Log.e("alex", "onPostExecute: mFileUri = " + savedPath);

          FirebaseUtil.logEvent(context, activity instanceof VipResultActivity ? "Result_Noise_btnSave_Success" : "Re_Dtls_Noise_btnSave_Success");
        }
        Log.i(TAG, "SaveTask, mResult = " + resultCode);
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }


  /**
   * Asks for the record-audio permission under code 1001 only when it is not already granted. The
   * answer arrives in onRequestPermissionsResult.
   */
  private void requestRecordPermission() {
    try {
      final boolean success = appContext.getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, appContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;

      if (!success) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 1001);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Skips sections whose endTime is -1. For a section with no clips, it logs whether the empty
   * list comes with the record permission granted. The permission-missing event name is the same
   * for both host types.
   */
  private void trackEmptyState() {
    if (section.endTime == -1L) {
      return;
    }
    if (mp3List != null && mp3List.size() == 0) {
      boolean hasRecordPermission = SleepingActivity.hasRecordPermission(appContext);
      FirebaseUtil.logEvent(appContext, hasRecordPermission ? (activity instanceof VipResultActivity ? "Result_Noise_None" : "Re_Dtls_Noise_None") : "Result_Noise_Permission");
    }
  }

  /**
   * Fills the share format string with three arguments: the text from ShareTask, the duration in
   * whole seconds, and the first two letters of the language in lower case.
   */
  private void shareToApp(Mp3Record mp3Model, String shareText) {
    // Integer division truncates; for example, a duration of 12500 gives "12".
    String durSecond = "" + (mp3Model.duration / 1000l);
    String lang = LocaleUtils.getLanguage(appContext).substring(0, 2).toLowerCase();

    String title = appContext.getString(R.string.result_activity_mp3_share_title);
    String content = appContext.getString(R.string.result_activity_mp3_share_content);
    String shareDes = appContext.getString(R.string.result_activity_mp3_share);

    String toastTitle = title + "\n" + content + "\n" + String.format(shareDes, shareText, durSecond, lang);

    AboutActivity.shareText(appContext, "", toastTitle);
  }

  /**
   * Opens the system document picker near the saved copy, with request code 1003. Callers reach it
   * only after checking that selectedModel is non-null.
   */
  private void openDocumentFolder() {
    try {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);

      Uri pickerInitialUri;
      // On Android 10 and later, the picker starts in Music when MediaStore's DATA path for the
      // file contains "Music"; otherwise, and on older versions, it starts in another
      // primary-storage folder.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        final String filePath = queryFilePath(selectedModel.fileName);

        if (!TextUtils.isEmpty(filePath) && filePath.contains("Music")) {
          pickerInitialUri = Uri.parse("content://com.android.externalstorage.documents/document/primary:Music");
        } else {
          pickerInitialUri = Uri.parse("content://com.android.externalstorage.documents/document/primary:evdavan");
        }
      } else {
        pickerInitialUri = Uri.parse("content://com.android.externalstorage.documents/document/primary:evdavan");
      }

      // EXTRA_INITIAL_URI exists only from Android 8, so older versions pass the start location as
      // intent data with an audio type.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        intent.setType("*/*");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
      } else {
        intent.setDataAndType(pickerInitialUri, "audio/*");
      }
      Log.e("alex", "showDocumentFolder: uri = " + pickerInitialUri);
      activity.startActivityForResult(intent, 1003);

      FirebaseUtil.logEvent(appContext, activity instanceof VipResultActivity ? "Result_Noise_btnOpen" : "Re_Dtls_Noise_btnOpen");
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Turns off change animations so the frequent notifyItemChanged calls from progress updates
   * redraw a card without a cross-fade. A null animator is skipped, and a failed cast is caught.
   */
  protected void disableItemAnimation(RecyclerView recyclerView) {
    try {
      androidx.recyclerview.widget.SimpleItemAnimator itemAnimator = (androidx.recyclerview.widget.SimpleItemAnimator) recyclerView.getItemAnimator();
      if (itemAnimator != null) {
        itemAnimator.setSupportsChangeAnimations(false);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * With records, the list shows and both placeholder panes hide. Without records, the permission
   * pane shows only when the record permission is missing, and the empty pane takes the opposite
   * state.
   */
  public void showMp3RecyclerView(boolean show) {
    Log.i(TAG, "showMp3RecyclerView, show = " + show);
    if (show) {
      mp3Recycler.setVisibility(View.VISIBLE);
      recyclerContainer.setVisibility(View.VISIBLE);
      permContainer.setVisibility(View.GONE);
      emptyContainer.setVisibility(View.GONE);
    } else {
      mp3Recycler.setVisibility(View.GONE);
      recyclerContainer.setVisibility(View.GONE);
      boolean hasRecordPermission = SleepingActivity.hasRecordPermission(appContext);
      permContainer.setVisibility(hasRecordPermission ? View.GONE : View.VISIBLE);
      // the empty view is shown exactly when the permission view is hidden
      emptyContainer.setVisibility(View.GONE - permContainer.getVisibility());
    }
  }

  /**
   * Only the permission button starts the record-permission request.
   */
  private final View.OnClickListener permButtonListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (v == permButtonContainer) {
        requestRecordPermission();
      }
    }
  };
  /**
   * Handles every card child. A click is ignored under MainActivity, without an Integer tag, or
   * with a position outside the list. For a non-VIP user, a record whose lastModified is -1 goes
   * down the unlock path and the click stops there. Otherwise a missing local file ends the click
   * with a toast, and then the view id picks play, delete, save or share.
   */
  private View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (activity instanceof MainActivity) {
        return;
      }
      if (
          !(v.getTag() instanceof Integer)) {
        return;
      }

      int position = (int) v.getTag();
      if (adapter.getMp3List() == null || position >= adapter.getMp3List().size()) {
        return;
      }
      if (appContext == null || adapter == null || activity == null || activity.isFinishing()) {
        return;
      }

      if (position >= adapter.getMp3List().size()) {
        return;
      }

      selectedModel = adapter.getMp3List().get(position);
      Log.i(TAG, "MP3::onClick, mp3Model = " + selectedModel.fileName);
      if (selectedModel == null) {
        return;
      }

      // 这部分是是广告激活的逻辑 start
      if (!UserCache.isVip(appContext)) {
        Log.i(TAG, "MP3::onClick, unlockedTime = " + selectedModel.lastModified);
        if (selectedModel.lastModified == -1) {
          long countToday = NoiseUnlockedDbHelper.getInstance(appContext).queryUnlockedCount(System.currentTimeMillis());
          long show_count = MmkvUtils.decodeLong("VipResultActivity_show_count", 0L);
          Log.i(TAG, "MP3::onClick, countToday, show_count = " + countToday + ", " + show_count);
          // The rewarded dialog needs all three conditions: fewer than three unlocks today, a
          // loaded ad, and show_count at least 1. For example, two unlocks today, a loaded ad and
          // show_count 1 lead to the rewarded dialog. Failing any condition starts loading an ad
          // and sends the user to a purchase screen with request code 1002. In both branches
          // showVipTypeDialog is tried first, and the next step happens only when it returns
          // false.
          if (countToday >= 3 || !RewardedAdWrapper.getInstance(appContext).isAdLoaded() || show_count < 1) {
            RewardedAdWrapper.getInstance(appContext).loadAd(appContext);

            if (!MainActivity.showVipTypeDialog(activity)) {
              if (VipHalfActivity.isNeedShow(appContext)) {
                Intent intent = new Intent(appContext, VipHalfActivity.class);
                intent.putExtra("page_from", "Mp3DetailView");
                intent.putExtra("purchase_from", "suc_noise");
                activity.startActivityForResult(intent, 1002);
              } else {
                Intent intent = new Intent(appContext, NoiseVipActivity.class);
                intent.putExtra("page_from", "Mp3DetailView");
                intent.putExtra("purchase_from", "suc_noise");
                activity.startActivityForResult(intent, 1002);
              }
            }
          } else {
            if (!MainActivity.showVipTypeDialog(activity)) {
              showRewardedDialog(activity);
            }
          }

          return;
        }
      }// 这部分是是广告激活的逻辑 end

      // The file is checked at click time, because DownloadTask may have fetched it since the list
      // was built.
      String filePath = selectedModel.getMp3Path(appContext);

      boolean fe = FileUtil.fileExists(filePath);
      if (!fe) {
        // While a DownloadTask is still running the file may yet arrive, so the toast asks the
        // user to wait; otherwise it reports failure.
        if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
          //  正在下载中
          ToastUtils2.showResToast(appContext, R.string.mp3_loading, Toast.LENGTH_LONG);

          FirebaseUtil.logEvent(appContext, "Server_Noise_Download_Wait");
        } else {
          ToastUtils2.showResToast(appContext, R.string.mp3_loaded_fail, Toast.LENGTH_LONG);
        }
        return;
      }

      // Sets favorite on exactly the clicked row, which shows its action buttons, and clears it
      // everywhere else.
      for (int i = 0; i < adapter.getMp3List().size(); i++) {
        adapter.getMp3List().get(i).favorite = (i == position);
        adapter.notifyItemChanged(i);
      }

      // The first click on a record stores a flag under a key such as "mp3Id_42" and hides the red
      // dot.
      boolean clicked = PreferenceHelper.isMp3Clicked(appContext, "mp3Id_" + selectedModel.id);
      if (!clicked) {
        PreferenceHelper.setMp3Clicked(appContext, "mp3Id_" + selectedModel.id, true);

        selectedModel.shared = true;
        adapter.notifyItemChanged(position);
      }

      if (v.getId() == R.id.mp3_progress_container || v.getId() == R.id.player_image) {
        // The previously playing row gets progress 0 of 100 so its bar clears before
        // playingPosition moves to the clicked row.
        if (playingPosition >= 0 && playingPosition < adapter.getMp3List().size()) {
          Mp3Record model = adapter.getMp3List().get(playingPosition);
          model.sortOrder = 0;
          model.level = 100;
          adapter.notifyItemChanged(playingPosition);
        }

        playingPosition = position;

        // synced true means this row is already playing, so the click stops playback instead. The
        // play or stop result comes back through playStatusListener.
        if (selectedModel.synced) {
          Mp3Player.get().stop();
        } else {
          Mp3Player.get().play(appContext, filePath);

          FirebaseUtil.logEvent(appContext, activity instanceof VipResultActivity ? "Result_Noise_btnplay" : "Re_Dtls_Noise_btnplay");
        }
      } else if (v.getId() == R.id.del_image) {
        // Playback stops before the confirmation dialog opens.
        Mp3Player.get().stop();

        FirebaseUtil.logEvent(appContext, activity instanceof VipResultActivity ? "Result_Noise_btndelete" : "Re_Dtls_Noise_btndelete");

        DialogUtil.showDefaultDialog(activity, -1, R.string.result_activity_mp3_delete_content,
            R.string.result_activity_mp3_delete_pos, R.string.sleeping_time_dlg_cancel,
            new MaterialDialog.ButtonCallback() {

              @Override
              public void onNegative(MaterialDialog dialog) {
                FirebaseUtil.logEvent(appContext, activity instanceof VipResultActivity ? "Result_Noise_Popup_btnCancel" : "Re_Dtls_Noise_Popup_btnCancel");
              }

              @Override
              public void onPositive(MaterialDialog dialog) {
                FirebaseUtil.logEvent(appContext, activity instanceof VipResultActivity ? "Result_Noise_Popup_btnDelete" : "Re_Dtls_Noise_Popup_btnDelete");

                // The delete uses the position captured by this click; deleteMp32 checks it
                // against the current list size again.
                if (selectedModel != null) {
                  deleteMp32(selectedModel, position);
                  if (noiseLockImage != null) {
                    noiseLockImage.setVisibility((!VipActivity.isBillingAvailable(appContext) || adapter.getMp3List().size() <= 0) ? View.INVISIBLE : View.VISIBLE);
                  }
                }
              }

            });

      } else if (v.getId() == R.id.save_container) {

        Log.i(TAG, "QRT::onClick, save_container, isVip = " + VipActivity.isBillingAvailable(appContext));
        Log.i(TAG, "QRT::onClick, save_container, unlockedTime = " + selectedModel.lastModified);
        // Saving is allowed when billing is available or when the record has an unlock time above
        // 0; otherwise a purchase screen opens.
        if (VipActivity.isBillingAvailable(appContext) || selectedModel.lastModified > 0) {

          if (selectedModel != null && selectedModel.deleted) {
            // 打开某个文件目录
            openDocumentFolder();
            return;
          }
          boolean checkPermission = hasStoragePermission(appContext);
          Log.i(TAG, "QRT::onClick, save_container, checkPermission = " + checkPermission);
          if (!checkPermission) {
            // The save resumes in onRequestPermissionsResult under code 527 once the user grants
            // the permission.
            ActivityCompat.requestPermissions(activity, storagePermissions, 527);
            return;
          }

          saveToStorage(appContext, selectedModel);

        } else {
          if (VipHalfActivity.isNeedShow(appContext)) {
            Intent intent = new Intent(appContext, VipHalfActivity.class);
            intent.putExtra("page_from", "Mp3DetailView");
            activity.startActivityForResult(intent, 1002);
          } else {
            Intent intent = new Intent(appContext, NoiseVipActivity.class);
            intent.putExtra("page_from", "Mp3DetailView");
            activity.startActivityForResult(intent, 1002);
          }
        }
      } else if (v.getId() == R.id.share_container) {

        // Sharing requires VIP status; other users are sent to a purchase screen.
        if (UserCache.isVip(appContext)) {
          shareMp3(selectedModel);
        } else {
          if (VipHalfActivity.isNeedShow(appContext)) {
            Intent intent = new Intent(appContext, VipHalfActivity.class);
            intent.putExtra("page_from", "Mp3DetailView");
            activity.startActivityForResult(intent, 1002);
          } else {
            Intent intent = new Intent(appContext, NoiseVipActivity.class);
            intent.putExtra("page_from", "Mp3DetailView");
            activity.startActivityForResult(intent, 1002);
          }
        }
      }
    }
  };

  /**
   * Custom dialog with three choices. Watch closes it and shows the ad, and rewardedAdListener
   * records the unlock. Buy closes it and opens a purchase screen with request code 1002. Close
   * only dismisses it.
   */
  private void showRewardedDialog(final Activity activity) {
    if (activity == null || activity.isFinishing()) {
      return;
    }
    final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
    View view = LayoutInflater.from(appContext).inflate(R.layout.rewarded_ad_dialog, null);
    builder.customView(view, false);
    final MaterialDialog materialDialog = builder.build();
    materialDialog.show();
    FirebaseUtil.logEvent(appContext, "reward_dialogshow");

    // The reward, if earned, is applied to selectedModel, the record that opened this dialog.
    view.findViewById(R.id.ad_container).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (materialDialog != null) {
          materialDialog.dismiss();
        }
        RewardedAdWrapper.getInstance(appContext).showAd(Mp3DetailView.this.activity);

        FirebaseUtil.logEvent(appContext, "reward_video_click");
      }
    });

    view.findViewById(R.id.buy_container).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (materialDialog != null) {
          materialDialog.dismiss();
        }
        if (VipHalfActivity.isNeedShow(appContext)) {
          Intent intent = new Intent(appContext, VipHalfActivity.class);
          intent.putExtra("page_from", "Mp3DetailView");
          Mp3DetailView.this.activity.startActivityForResult(intent, 1002);
        } else {
          Intent intent = new Intent(appContext, NoiseVipActivity.class);
          intent.putExtra("page_from", "Mp3DetailView");
          Mp3DetailView.this.activity.startActivityForResult(intent, 1002);
        }

        FirebaseUtil.logEvent(appContext, "reward_pro_click");
      }
    });

    view.findViewById(R.id.close_image).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (materialDialog != null) {
          materialDialog.dismiss();
        }
      }
    });
  }


  /**
   * Clears synced on every record, then sets it on playingPosition only while the status is
   * Playing, and redraws the whole list so each play button shows the right state.
   */
  private void updatePlayStatus(SoundPlayerService.PlayerStatus status) {
    try {
      for (int i = 0; i < adapter.getMp3List().size(); i++) {
        adapter.getMp3List().get(i).synced = false;
      }
      if (playingPosition >= 0 && playingPosition < adapter.getMp3List().size()) {
        adapter.getMp3List().get(playingPosition).synced = (status == SoundPlayerService.PlayerStatus.Playing);
      }
      adapter.notifyDataSetChanged();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Forwards each player status change to updatePlayStatus.
   */
  private SoundPlayerService.StatusListener playStatusListener = new SoundPlayerService.StatusListener() {
    @Override
    public void onStatusChanged(SoundPlayerService.PlayerStatus status) {
      Log.i(TAG, "MP3::onStatusChange, status = " + status);
      updatePlayStatus(status);
    }
  };

  /**
   * Writes the progress into sortOrder and the max into level on the playing row only, then
   * redraws that row.
   */
  private void updateProgress(int progress, int level) {
    try {
      if (playingPosition >= 0 && playingPosition < adapter.getMp3List().size()) {
        Mp3Record model = adapter.getMp3List().get(playingPosition);
        model.sortOrder = progress;
        model.level = level;
        adapter.notifyItemChanged(playingPosition);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Forwards each progress tick, as progress and max, to updateProgress.
   */
  private SoundPlayerService.ProgressListener progressListener = new SoundPlayerService.ProgressListener() {
    @Override
    public void onProgress(int progress, int max) {
      Log.i(TAG, "MP3::onProgressChange, progress / max = " + progress + " / " + max);

      updateProgress(progress, max);
    }
  };


  /**
   * Holds only the most recently started task; the click handler checks its status to tell "still
   * downloading" from "failed".
   */
  private DownloadTask downloadTask;

  // 更多
  private View.OnClickListener moreClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      LogUtil.logVerbose(TAG, "onClick, mAdapter.mMaxCount = " + adapter.maxCount);
      // Any maxCount other than 3 counts as expanded, so a click either collapses to three rows or
      // expands to the full list size.
      if (adapter.maxCount != 3) {
        adapter.setMaxCount(3);
      } else {
        adapter.setMaxCount(adapter.mp3List.size());

        FirebaseUtil.logEvent(appContext, activity instanceof VipRecordDetailsActivity ? "" : "Result_Pro_Noise_More");
      }
    }
  };

  /**
   * Opening the ad logs an event, and closing it preloads the next ad.
   */
  private com.google.android.gms.ads.rewarded.RewardedAdCallback rewardedAdListener = new com.google.android.gms.ads.rewarded.RewardedAdCallback() {
    @Override
    public void onRewardedAdOpened() {
      FirebaseUtil.logEvent(appContext, "reward_video_adshow");
    }

    @Override
    public void onRewardedAdClosed() {
      RewardedAdWrapper.getInstance(appContext).loadAd(appContext);
    }

    // Records an unlock for selectedModel with the current time and copies that time into
    // lastModified, so the next click on that record skips the unlock path.
    @Override
    public void onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem rewardItem) {
      if (selectedModel != null) {
        NoiseUnlockedDbHelper.getInstance(appContext).insertUnlockedNoise(selectedModel.fileName, System.currentTimeMillis());
        selectedModel.lastModified = System.currentTimeMillis();
      }
    }

    @Override
    public void onRewardedAdFailedToShow(com.google.android.gms.ads.AdError error) {

    }
  };

  /**
   * A newly loaded ad can make the rewarded tip eligible, so the tip is re-evaluated.
   */
  private com.google.android.gms.ads.rewarded.RewardedAdLoadCallback rewardedLoadListener = new com.google.android.gms.ads.rewarded.RewardedAdLoadCallback() {
    @Override
    public void onRewardedAdLoaded() {
      updateRewardedTip();
    }
  };

  /**
   * Marks at most one record with selected: the first locked one, and only when the user is not
   * VIP, fewer than three unlocks were made today, an ad is loaded, no VIP type dialog is needed
   * and show_count is at least 1. All other records get selected false. Each row is redrawn.
   */
  public void updateRewardedTip() {
    boolean isVip = UserCache.isVip(appContext);
    Log.i(TAG, "updateRewardedTip, isVip = " + isVip);
    long countToday = NoiseUnlockedDbHelper.getInstance(appContext).queryUnlockedCount(System.currentTimeMillis());
    Log.i(TAG, "updateRewardedTip, countToday = " + countToday);
    boolean adLoaded = RewardedAdWrapper.getInstance(appContext).isAdLoaded();
    Log.i(TAG, "updateRewardedTip, isLoaded = " + adLoaded);
    boolean showVipTypeDialog = MainActivity.isVipDialogNeeded(activity);
    Log.i(TAG, "updateRewardedTip, isShowVipTypeDialog = " + showVipTypeDialog);
    boolean setStyle = false;

    // Read from the same key the click handler uses, so the tip and the click follow the same
    // show_count rule.
    long show_count = MmkvUtils.decodeLong("VipResultActivity_show_count", 0L);
    for (int i = 0; i < adapter.getMp3List().size(); i++) {
      Mp3Record model = adapter.getMp3List().get(i);
      // For example, under those conditions, records with lastModified 5, -1 and -1 mark only the
      // second one.
      if (!isVip && countToday < 3 && adLoaded && !showVipTypeDialog && model.lastModified == -1 && show_count >= 1) {
        if (!setStyle) {
          setStyle = true;
          model.selected = true;
          adapter.notifyItemChanged(i);
        } else {
          model.selected = false;
          adapter.notifyItemChanged(i);
        }
      } else {
        model.selected = false;
        adapter.notifyItemChanged(i);
      }
      Log.i(TAG, "updateRewardedTip, i, unlockedTime, showRewardedTip = " + i + ", " + model.lastModified + ", " + model.selected);

    }
  }
}
