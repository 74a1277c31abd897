/*
 * Lists the alarm sounds named by two parallel string-array resources, downloads a sound's file
 * into the app's alarms directory when it is tapped and not yet on disk, and saves the tapped
 * index in default shared preferences as the chosen alarm sound. Each SoundItem carries a progress
 * code: -1 not on disk or failed, 0 to 99 downloading, 100 on disk, 101 selected, and SoundAdapter
 * draws each row from that code alone. Downloads run on a named thread pool and report back
 * through the handler, so state changes and redraws happen on the main thread. onCreate checks the
 * saved choice before building the list, so a missing file resets the selection to index 0.
 */
package com.evdavan.aio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.LogUtil;
import app.activity.base.BaseRecyclerActivity;
import app.recycler.decor.DividerUtils;
import app.download.FileDownloader;
import app.file.FileUtil;
import app.threadpool.ThreadPoolUtil;

import com.garsatix.snore.insomnia.R;
import com.evdavan.control.play.AlarmPlayer;
import com.evdavan.control.play.SoundPlayerService;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class AlarmSoundActivity extends BaseRecyclerActivity {

    /**
     * Filled on first use; index i of the names matches index i of the files, and onCreate indexes
     * the file array by the name array's length, so the file array must be at least as long.
     */
    public static String[] soundNames;
    public static String[] soundFiles;

    /**
     * Backing list handed to SoundAdapter; onCreate fills it with one item per sound name.
     */
    private List<SoundItem> sounds = new ArrayList<>();

    /**
     * Position of the most recent tap; a download that finishes selects its sound only if no other
     * row was tapped meanwhile.
     */
    public long lastClickedPosition;

    /**
     * Receives messages posted from download callback threads. what 1 stores arg1 as the new
     * progress code and redraws only at -1, 0, 100 and 101, so intermediate percentages do not
     * rebind the whole list; what 2 selects the item in obj at position arg1.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1) {
                SoundItem sm = (SoundItem) msg.obj;
                if (sm != null) {
                    sm.progress = msg.arg1;

                    if (sm.progress == -1
                            || sm.progress == 0
                            || sm.progress == 100
                            || sm.progress == 101) {
                        if(getAdapter() != null) {
                            getAdapter().notifyDataSetChanged();
                        }
                    }
                }
            }
            else if(msg.what == 2) {
                selectSound(msg.arg1, (SoundItem) msg.obj);
            }
        }
    };

    /**
     * Reads the index under the same key that saveSelectedSound writes, returning def when nothing
     * is stored.
     */
    private static int readSavedSound(Context context, int def) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("key_int_alarm_sound", def);
    }

    private class SoundItem extends ListItem {
        String name;
        String fileName;
        int progress = -1;

        SoundItem(String name, String fileName) {
            this.name = name;
            this.fileName = fileName;
        }

        /**
         * Looks for the file at getFilePath each time, so a file deleted from disk makes the item
         * count as not downloaded again.
         */
        public boolean isDownloaded(Context context) {
            return FileUtil.fileExists(getFilePath(context));
        }

        public String getFilePath(Context context) {
            return AlarmSoundActivity.getAlarmDir(context)
                    + "/"
                    + fileName;
        }

    }

    private class SoundViewHolder extends ItemViewHolder {
        public TextView nameText;
        public MaterialProgressBar progressBar;
        public ImageView checkImage;

        public SoundViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.name_text);
            progressBar = itemView.findViewById(R.id.progress_bar);
            checkImage = itemView.findViewById(R.id.check_image);
        }
    }

    class SoundAdapter extends ItemAdapter {

        protected SoundAdapter(List<? extends ListItem> items) {
            super(items);
        }

        @Override
        public int getItemCount() {
            return getItems().size();
        }
        /**
         * Left empty; onBindViewHolder below does all drawing from the item's progress code after
         * the base class has bound the row.
         */
        @Override
        protected void bindItem(int position, ListItem li, ItemViewHolder holder) {

        }

        @Override
        protected ItemViewHolder createViewHolder(View v) {
            return new SoundViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);

            SoundItem sm = (SoundItem) getItems().get(position);
            synchronized (sm) {
                SoundViewHolder vh = (SoundViewHolder) holder;

                vh.nameText.setText(sm.name);
                // Only the selected row (101) gets blue text; every other state is white.
                final int defaultColor = sm.progress == 101
                        ? R.color.primary_blue_color
                        : R.color.white;
                vh.nameText.setTextColor(getAppContext().getResources().getColor(defaultColor));

                // The spinner shows only for 0 to 99 and the check image replaces it otherwise: -1
                // gives the not-loaded icon, 101 the checked radio icon, and 100 the unchecked
                // one.
                boolean downloading = sm.progress >= 0 && sm.progress < 100;
                vh.progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
                vh.checkImage.setVisibility(downloading ? View.GONE : View.VISIBLE);

                if(sm.progress == -1) {
                    vh.checkImage.setImageResource(R.drawable.alarm_sound_activity_not_loaded_ic);
                }
                else if(sm.progress == 101) {
                    vh.checkImage.setImageResource(R.drawable.radio_button_on);
                }
                else {
                    vh.checkImage.setImageResource(R.drawable.radio_button_off);
                }

                Log.i(getLogTag(), "onClick, onBindViewHolder, position, sm.mProgress = " +
                        position + ", " +
                        sm.progress);
            }
        }
    }

    @Override
    protected LinearLayoutManager createLayoutManager() {
        return new LinearLayoutManager(getAppContext());
    }

    @Override
    protected ItemAdapter createAdapter() {
        return new SoundAdapter(sounds);
    }

    /**
     * Background playback from SoundPlayerService is paused first; a sound already on disk is
     * selected and played at once, otherwise its download starts. Any exception is only printed.
     */
    @Override
    protected void onItemClick(View view, int position) {
        try {
            lastClickedPosition = position;

            if(SoundPlayerService.isPlaying()) {
                SoundPlayerService.pause(getAppContext());
            }

            SoundItem sm = (SoundItem) getAdapter().getItems().get(position);

            if (sm.isDownloaded(getAppContext())) {
                selectSound(position, sm);
            }
            else {
                startDownload(sm, position);
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void startDownload(SoundItem sm, int position) {
        LogUtil.logVerbose(FileDownloader.TAG, "handleDownload, mProgress = " + sm.progress);
        // Only an item at -1 starts a download; setting 0 below makes repeated taps on a
        // downloading row return here, while a failed download, reset to -1 by onError, can be
        // retried.
        if(sm.progress != -1) {
            return;
        }

        String url = "http://downloads.example/clock/" + sm.fileName;
        String saveDir = getAlarmDir(getAppContext());
        FileUtil.createDirs(saveDir);
        sm.progress = 0;

        // Runs on the pool registered under this activity's name, which onDestroy shuts down.
        ThreadPoolUtil.getThreadPool("AlarmSoundActivity", 20).execute(() -> downloadSound(url, saveDir, sm, position));
    }

    /**
     * Every downloaded item is reset to 100 first, so the chosen item is the only one left at 101;
     * items not on disk keep their code. The position is persisted before the redraw and playback.
     */
    private void selectSound(final int position, final SoundItem sm) {
        // Every downloaded sound becomes unselected before the chosen one is marked
        for(int i = 0; i < getAdapter().getItemCount(); i++) {
            SoundItem sm2 = (SoundItem) getAdapter().getItems().get(i);
            if(sm2.isDownloaded(getAppContext())) {
                sm2.progress = 100;
            }
        }
        sm.progress = 101;
        saveSelectedSound(getAppContext(), position);
        getAdapter().notifyDataSetChanged();

        playSound(sm.getFilePath(getAppContext()));
    }

    /**
     * Bridges FileDownloader callbacks to the main-thread handler: start and progress post what 1
     * with 0 or the percentage, an error posts -1 so the row returns to the not-loaded icon, and
     * success posts what 2 only when position still equals lastClickedPosition. For example, tap
     * row 3 and then row 5 before row 3 finishes: row 3's success posts nothing and its code stays
     * at the last reported progress.
     */
    private void downloadSound(String url, String saveDir, SoundItem sm, int position) {
        FileDownloader.getInstance().download(url, saveDir, sm.fileName, new FileDownloader.DownloadCallback() {
            @Override
            public void onStart() {
                LogUtil.logVerbose(FileDownloader.TAG, "onDownloadStarted, ");

                Message msg = handler.obtainMessage(1);
                msg.obj = sm;
                msg.arg1 = 0;
                msg.sendToTarget();
            }

            @Override
            public void onProgress(int progress) {
                LogUtil.logVerbose(FileDownloader.TAG, "onDownloading, progress = " + progress);

                Message msg = handler.obtainMessage(1);
                msg.obj = sm;
                msg.arg1 = progress;
                msg.sendToTarget();
            }

            @Override
            public void onSuccess(String path) {
                LogUtil.logVerbose(FileDownloader.TAG, "onDownloadSuccess, path, position, mLastClicked = " +
                        path + ", " +
                        position + ", " +
                        lastClickedPosition);

                if(position == lastClickedPosition) {
                    Message msg = handler.obtainMessage(2);
                    msg.obj = sm;
                    msg.arg1 = position;
                    msg.sendToTarget();
                }
            }

            @Override
            public void onError(String saveFileName, Exception e) {
                LogUtil.logVerbose(FileDownloader.TAG, "onDownloadFailed, saveFileName, e = " +
                        saveFileName + ", " +
                        e);

                Message msg = handler.obtainMessage(1);
                msg.obj = sm;
                msg.arg1 = -1;
                msg.sendToTarget();
            }
        });
    }

    /**
     * Stops whatever AlarmPlayer is playing before starting the new file at 50 percent volume, so
     * previews do not overlap.
     */
    private void playSound(final String path) {
        try {
            AlarmPlayer.getInstance(getAppContext()).stop();
            AlarmPlayer.getInstance(getAppContext()).setVolumePercent(50);
            AlarmPlayer.getInstance(getAppContext()).playFile(path);
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void saveSelectedSound(Context context, int selected) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt("key_int_alarm_sound", selected).apply();
    }

    /**
     * Read from resources on the first call and then kept in the static field for the rest of the
     * process.
     */
    public static String[] getSoundFiles(Context context) {
        if (soundFiles == null) {
            soundFiles = context.getResources().getStringArray(R.array.alarm_sound_file_arr);
        }

        return soundFiles;
    }

    public static String[] getSoundNames(Context context) {
        if (soundNames == null) {
            soundNames = context.getResources().getStringArray(R.array.alarm_sound_name_arr);
        }

        return soundNames;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setTitle(R.string.alarm_sound);

        super.onCreate(savedInstanceState);

        // Runs before the list is built, so the selected value read below is already 0 if the
        // saved sound's file was missing.
        checkPreviousSelected();

        final int selected = getSelectedSound(getAppContext());
        // Each name is paired with the file name at the same index; an item starts at 100 when its
        // file exists and at -1 otherwise.
        for (int i = 0; i < getSoundNames(getAppContext()).length; i++) {
            String instrument = getSoundNames(getAppContext())[i];
            String prefix = getSoundFiles(getAppContext())[i];
            SoundItem sm = new SoundItem(instrument, prefix);
            // The saved choice is marked below only when its file is on disk.
            sm.progress = sm.isDownloaded(getAppContext()) ? 100 : -1;

            if(selected == i && sm.progress == 100) {
                sm.progress = 101;
            }
            Log.i(getLogTag(), "onCreate, i, mProgress = " + i + ", " + sm.progress);

            sounds.add(sm);
        }
        // Marks the saved index again through the adapter's list when its file exists; selected
        // must be a valid index into that list here.
        if(getAdapter().getItems() != null
                && ((SoundItem)getAdapter().getItems().get(selected)).isDownloaded(getAppContext())) {
            ((SoundItem)getAdapter().getItems().get(selected)).progress = 101;
        }

        RecyclerView.ItemDecoration decoration =
                DividerUtils.createDivider(getAppContext(), R.drawable.base_horizontal_line);
        if(getRecyclerView() != null) {
            getRecyclerView().addItemDecoration(decoration);
        }
    }

    /**
     * Stops preview playback, tells the downloader to stop running, and shuts down the pool that
     * startDownload uses; failures in the last two steps are only printed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        AlarmPlayer.getInstance(getAppContext()).stop();

        try {
            FileDownloader.getInstance().setRunning(false);
            ThreadPoolUtil.shutdownThreadPool("AlarmSoundActivity");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the saved index names a file missing from the alarms directory, index 0 is saved instead,
     * without checking whether index 0's file exists.
     */
    private void checkPreviousSelected() {
        Log.i(getLogTag(), "checkPreviousSelected");
        final int selected = getSelectedSound(getAppContext());
        String name = getSoundFiles(getAppContext())[selected];
        String path = getAlarmDir(getAppContext()) + "/" + name;
        if(!FileUtil.fileExists(path)) {
            saveSelectedSound(getAppContext(), 0);
        }
    }

    /**
     * A sibling of the files directory: if getFilesDir is /data/user/0/pkg/files, sounds are
     * stored in /data/user/0/pkg/alarms.
     */
    public static String getAlarmDir(Context context) {
        return context.getFilesDir().getParent() + "/alarms";
    }

    /**
     * Defaults to 0, so the first sound is selected when nothing has been saved.
     */
    public static int getSelectedSound(Context context) {
        return readSavedSound(context, 0);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_alarm_repeat;
    }

    @Override
    protected String getLogTag() {
        return "AlarmSoundActivity";
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.recycler;
    }

    @Override
    protected int getItemLayoutResId() {
        return R.layout.alarm_sound_list_item;
    }

}
