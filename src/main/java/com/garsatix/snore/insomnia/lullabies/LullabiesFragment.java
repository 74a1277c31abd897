/*
 * Shows lullaby categories as tabs over a ViewPager, with a bar for the sound that is playing.
 * initViews finds the views, builds the pager and hides it behind a progress view.
 * onTrueFirstVisible asks the presenter to load; its showLullabies callback fills the adapter,
 * whose observer rebuilds the tabs, then reveals the pager. Main-thread EventBus subscribers keep
 * the bar's icon, progress, name and loading spinner in step with SoundPlayerService status,
 * progress and toggle events. The length popup writes the chosen length into
 * SoundPlayerService.soundLength and the bar's label.
 */
package com.garsatix.snore.insomnia.lullabies;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.math.MathUtils;
import androidx.viewpager.widget.ViewPager;

import app.annotations.ComponentMarker;
import app.analytics.FirebaseUtil;
import app.log.LogUtil;
import app.player.SoundPlayController;

import com.google.android.material.tabs.TabLayout;
import com.garsatix.snore.common.base.BasePresenterFragment;
import com.garsatix.snore.common.utils.LogUtils;
import com.garsatix.snore.common.utils.MmkvUtils;
import util.android.view.ScreenUtil;
import com.garsatix.snore.common.utils.StatusBarUtils;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.entity.MusicsModel;
import com.garsatix.snore.insomnia.lullabies.adapter.MusicsPagerAdapter;
import com.garsatix.snore.insomnia.lullabies.popup.MusicLengthPopupWindow;
import com.garsatix.snore.insomnia.lullabies.presenter.LullabiesPresenterImpl;
import com.garsatix.snore.insomnia.lullabies.view.LullabiesView;
import com.evdavan.aio.df_sound.SoundSettingActivity;
import com.evdavan.aio.df_sound.SoundUtils;
import com.evdavan.control.play.SoundPlayerService;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static util.android.view.ScreenUtil.setVisible;

@ComponentMarker
public class LullabiesFragment extends BasePresenterFragment<LullabiesPresenterImpl> implements LullabiesView, View.OnClickListener {

    private View titleBarView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private MusicsPagerAdapter pagerAdapter;
    private MusicLengthPopupWindow mMusicLengthPopup;

    /**
     * Holder for the play bar, created in initViews; bindListeners, onClick and the event handlers
     * all dereference it.
     */
    private MusicItemViewHolder playingHolder;

    /**
     * Created once, on the first setupTabs, and reused so that each rebuild can remove and re-add
     * the same instance.
     */
    private TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> tabSelectedListener;

    /**
     * Covers the hidden pager from initViews until showLullabies swaps their visibility.
     */
    private View progressView;

    /**
     * Rebuilds the tabs after every adapter data change. setupWithViewPager makes default tabs,
     * which are removed and replaced by custom views; the tab at the pager's current index gets
     * the selected background.
     */
    private void setupTabs() {
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.removeAllTabs();
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            View tabView = View.inflate(context, R.layout.item_lullabies_tab, null);
            tabView.setBackgroundResource(viewPager.getCurrentItem() == i ? R.drawable.shape_tab_lullabies_selected : R.drawable.shape_tab_lullabies_normal);
            TextView tabName = (TextView) tabView.findViewById(R.id.tab_tv);
            ImageView tabImage = (ImageView) tabView.findViewById(R.id.tab_iv);
            boolean favorite = presenter.isFavoriteCategory(i);
            setVisible(tabImage, favorite);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabName.getLayoutParams();
            // Favorite tabs show an icon and get 2dp left and no right margin; other tabs get no
            // left and 10dp right margin.
            lp.leftMargin = ScreenUtil.dpToPx(context, favorite? 2f: 0f);
            lp.rightMargin = ScreenUtil.dpToPx(context, favorite? 0f: 10f);

            tabName.setText(pagerAdapter.getPageTitle(i));
            tab.setCustomView(tabView);
            tabLayout.addTab(tab);
        }
        if (tabSelectedListener == null) tabSelectedListener = new TabLayout.BaseOnTabSelectedListener<TabLayout.Tab>() {
            @Override
            public void onTabSelected(TabLayout.Tab tabl) {
                if (tabl.getCustomView() == null) {
                    return;
                }
                tabl.getCustomView().setBackgroundResource(R.drawable.shape_tab_lullabies_selected);
                TextView cView = tabl.getCustomView().findViewById(R.id.tab_tv);
                // The category is found by matching the tab's text against lullabies_type_arr, not
                // by tab position; text missing from the array gives -1, which matches no case and
                // logs nothing.
                List<String> strings = Arrays.asList(getResources().getStringArray(R.array.lullabies_type_arr));
                int index = strings.indexOf(cView.getText().toString());
                switch (index) {
                    case 0://favorite pv
                        FirebaseUtil.logEvent(context, "v1_music_favorite");
                        break;
                    case 1://Calming pv
                        FirebaseUtil.logEvent(context, "v1_music_calming");
                        break;
                    case 2://Theta pv
                        FirebaseUtil.logEvent(context, "v1_music_theta");
                        break;
                    case 3://Pets pv
                        FirebaseUtil.logEvent(context, "v1_music_pets");
                        break;
                    case 4://ASMR pv
                        FirebaseUtil.logEvent(context, "v1_music_ASMR");
                        break;
                    case 5://Meditation pv
                        FirebaseUtil.logEvent(context, "v1_music_Mediation");
                        break;
                    case 6://nature pv
                        FirebaseUtil.logEvent(context, "v1_music_nature");
                        break;
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tabl) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tabl) {
                if (tabl.getCustomView() == null) {
                    return;
                }
                tabl.getCustomView().setBackgroundResource(R.drawable.shape_tab_lullabies_normal);
            }
        };
        // Removing before adding keeps exactly one registration of the listener when setupTabs
        // runs again.
        tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Keeps up to five pages on each side of the current one alive, so nearby categories are
        // not rebuilt on swipe.
        viewPager.setOffscreenPageLimit(5);
        // The child fragment manager ties the page fragments to this fragment's lifecycle.
        pagerAdapter = new MusicsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Every data change reported by the adapter, such as after setGroups, rebuilds the tabs
        // through setupTabs.
        pagerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                setupTabs();
            }

            @Override
            public void onInvalidated() {
                setupTabs();
            }
        });
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Uses titleBarView and playingHolder, which initViews sets, so they must be non-null when
     * this runs.
     */
    @Override protected void bindListeners() {
        titleBarView.setOnClickListener(this);
        playingHolder.musicImage.setOnClickListener(this);
        playingHolder.musicTime.setOnClickListener(this);
        playingHolder.timeImage.setOnClickListener(this);
        playingHolder.closeImage.setOnClickListener(this);
    }

    @Override protected void initViews(View view) {
        Log.i(TAG, "CLK::LD::initView");
        StatusBarUtils.setStatusMargin(findViewById(R.id.title_bar));
        titleBarView = findViewById(R.id.title_bar);
        playingHolder = new MusicItemViewHolder(findViewById(R.id.music_playing_layout));
        initViewPager();

        // The label is the entry of the length-name array at the saved length index.
        playingHolder.musicTime.setText(
                SoundUtils.getLengthNames(context)[SoundUtils.getLengthIndex(context)]);
        // The play button reflects the service's state when the views are built: a stop icon while
        // playing, otherwise a start icon.
        playingHolder.musicImage.setImageResource(
                SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing ?
                        R.drawable.ic_sound_stop : R.drawable.ic_sound_start);


        if(SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing){
            playingHolder.progressView.setVisibility(View.VISIBLE);
        }

        // The pager stays hidden behind the progress view until showLullabies has data.
        progressView = findViewById(R.id.progress_view);
        progressView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        updateLoadingState();
    }

    /**
     * Loading waits for the first real visibility; any Throwable is caught, so a failed load
     * leaves the progress view showing instead of crashing.
     */
    @Override protected void onTrueFirstVisible() {
        Log.i(TAG, "CLK::LD::onTrueFirstVisible");
        super.onTrueFirstVisible();
        try {
            presenter.loadLullabies();
            refreshMusicName();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override protected LullabiesPresenterImpl createPresenter() {
        return new LullabiesPresenterImpl(context);
    }

    @Override protected int getLayoutId() {
        return R.layout.fragment_lullabies;
    }

    /**
     * setGroups fires the adapter observer, so the tabs are rebuilt before a page is chosen. If a
     * sound source exists, the pager jumps without animation to the index of its classify in
     * sLullabiesClassify; a classify at index 3 opens page 3.
     */
    @Override public void showLullabies(LinkedHashMap<String, List<MusicsModel>> lullabiesLinkedHashMap) {
        pagerAdapter.setGroups(lullabiesLinkedHashMap);
        refreshMusicName();
        MusicsModel music = SoundUtils.getSoundSource();
        if(music != null){
            String musicClassify = music.getClassify();
            int currentItem = Arrays.asList(LullabiesPresenterImpl.sLullabiesClassify).indexOf(musicClassify);
            viewPager.setCurrentItem(currentItem, false);
            LogUtil.logVerbose(TAG, "CLK::LD::onMusicsLoaded, setCurrentItem lastClassify = " + musicClassify);
            LogUtil.logVerbose(TAG, "CLK::LD::onMusicsLoaded, setCurrentItem index = " + currentItem);
        }

        // A persisted counter is read and then stored plus one, so only the very first showing
        // (stored 0) runs the next branch; later showings read 1, 2, and so on.
        long show_page_count = MmkvUtils.decodeLong("BaseFragment_show_page_count", 0L);
        MmkvUtils.encode("BaseFragment_show_page_count", show_page_count + 1);

        if(show_page_count == 0){
            // Runs after the jump to the current sound's page, so on the first showing page 2
            // wins.
            viewPager.setCurrentItem(2);
            LogUtil.logVerbose(TAG, "CLK::LD::onMusicsLoaded, setCurrentItem 2");
        }
        LogUtil.logVerbose(TAG, "CLK::LD::onMusicsLoaded, show_page_count = " + show_page_count);
        progressView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        Log.i(TAG, "CLK::LD::onCreateView");
        return super.onCreateView(inflater, parent, state);
    }

    @Override
    public void onClick(View view) {
        // The checks are independent ifs; each clicked view matches at most one of them.
        if (view == playingHolder.musicImage) {
            presenter.togglePlayback();
        }

        if (view == playingHolder.musicTime || view == playingHolder.timeImage) {
            showLengthPopup();
        }

        // Stops both the controller and the service and hides the bar; a later Playing status
        // event shows it again.
        if (view == playingHolder.closeImage) {
            SoundPlayController.getInstance().stop();
            SoundPlayerService.stopService(context);
            playingHolder.itemView.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MusicsAlbumActivity.StopPlaybackEvent event) {
        try {
            setVisible(playingHolder.itemView, false);
            // Hides the bar and refreshes the spinner when the album screen stops playback.
            updateLoadingState();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The spinner shows only when the service is Playing and playOnStart is set; INVISIBLE rather
     * than GONE keeps its layout space. Any Throwable is caught and printed.
     */
    private void updateLoadingState() {
        try {
            boolean isPlaying = SoundPlayerService.getStatus() == SoundPlayerService.PlayerStatus.Playing;
            boolean isLoading = SoundPlayerService.playOnStart;
            LogUtil.logVerbose(TAG, "AVC::updateLoading, isPlaying, isLoading = " + isPlaying + ", " + isLoading);
            findViewById(R.id.loading_progressbar).setVisibility(isPlaying && isLoading? View.VISIBLE : View.INVISIBLE);
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    private void refreshMusicName() {
        MusicsModel music = SoundUtils.getSoundSource();
        // Falls back to the default sound; the name is set only when one of the two is non-null.
        if (music == null) {
            music = SoundUtils.createDefaultSound();
        }
        if (music != null) {
            playingHolder.musicName.setText(music.getName());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicEvent(SoundPlayerService.StatusEvent event) {
        Log.i(TAG, "PL::onMusicEvent, StatusEvent = " + event);
        // Stopped and Paused both show the start icon, but only Stopped hides the progress bar;
        // Playing also refreshes the name and shows the bar.
        if(event.status == SoundPlayerService.PlayerStatus.Stopped){
            playingHolder.musicImage.setImageResource(R.drawable.ic_sound_start);
            playingHolder.progressView.setVisibility(View.GONE);
        }else if(event.status == SoundPlayerService.PlayerStatus.Paused){
            playingHolder.musicImage.setImageResource(R.drawable.ic_sound_start);
        }else if(event.status == SoundPlayerService.PlayerStatus.Playing){
            playingHolder.musicImage.setImageResource(R.drawable.ic_sound_stop);
            playingHolder.progressView.setVisibility(View.VISIBLE);
            refreshMusicName();
            setVisible(playingHolder.itemView, true);
        }
        updateLoadingState();
    }

    /**
     * Progress is in thousandths of the length. It stays 0 unless the sound setting is activated
     * and the remaining time is not negative.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayEvent(SoundPlayerService.ProgressEvent event) {
        try {
            Log.i(TAG, "PL::onPlayEvent, mPlayedLength, mSoundLength = " + event.playedLength + ", " + event.soundLength);
            boolean isDFSound = SoundSettingActivity.isActivated(getContext());
            // Remaining time comes from the event, but the divisor below is the static
            // SoundPlayerService.soundLength set by applyPlayLength.
            long timerLength = event.soundLength - event.playedLength;
            playingHolder.progressView.setMax(1000);
            if (!isDFSound || timerLength < 0) {
                playingHolder.progressView.setProgress(0);
            } else {
                long soundLength = SoundPlayerService.soundLength;
                // Example: soundLength 60000 with 15000 left gives 1000 - 250 = 750; the clamp
                // holds the result in 0..1000 when the remaining time exceeds the length.
                playingHolder.progressView.setProgress(MathUtils.clamp(1000 - (int)(timerLength * 1000 / soundLength), 0, 1000));
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicEvent(SoundPlayerService.ToggleEvent event) {
        LogUtils.d(event.enabled);
        updateLoadingState();
    }

    private void showLengthPopup() {
        // The popup is built once and reused; its listener routes the chosen length to
        // applyPlayLength.
        if (mMusicLengthPopup == null) {
            mMusicLengthPopup = new MusicLengthPopupWindow(getActivity());
            mMusicLengthPopup.setListener((playedLength, name) -> applyPlayLength(playedLength, name));
        }
        // Measuring with both specs 0 (UNSPECIFIED) gives the popup's natural size before it is
        // shown.
        mMusicLengthPopup.getContentView().measure(0, 0);
        int viewWidth = mMusicLengthPopup.getContentView().getMeasuredWidth();
        int viewHeight = mMusicLengthPopup.getContentView().getMeasuredHeight();
        int[] location =  new int[2];
        playingHolder.timeImage.getLocationOnScreen(location);
        // x is the icon's screen x plus half its width minus the popup width: an icon at 900 that
        // is 60 wide with a 300-wide popup gives 630. The negative y lifts the popup by its own
        // height plus 63dp above the bar's bottom.
        mMusicLengthPopup.showAsDropDown(playingHolder.itemView, location[0] + playingHolder.timeImage.getWidth()/2 - viewWidth, -viewHeight - ScreenUtil.dpToPx(context, 63f));
    }

    /**
     * Sets the static length that onPlayEvent divides by, and shows the chosen name on the bar.
     */
    private void applyPlayLength(long playedLength, String names) {
        SoundPlayerService.soundLength = playedLength;
        playingHolder.musicTime.setText(names);
    }
}
