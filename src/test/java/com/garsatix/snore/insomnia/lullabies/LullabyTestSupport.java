package com.garsatix.snore.insomnia.lullabies;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.AudioPlayManager;

import com.evdavan.aio.App;
import com.evdavan.aio.MainActivity;
import com.evdavan.aio.SleepTestSupport;
import com.evdavan.aio.df_sound.SoundUtils;
import com.evdavan.control.play.SoundPlayerService;
import com.evdavan.control.upgrade.UpgradeHelper;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.lullabies.db.FavoriteMusicDao;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

/**
 * The lullabies tab hosted as MainActivity's pager hosts it, on the server stand-in, with the
 * state the app keeps in statics for its whole process set back for each test.
 */
public final class LullabyTestSupport {

    private LullabyTestSupport() {
    }

    static StubServer reset() throws Exception {
        StubServer server = StubServer.start();
        Application app = SleepTestSupport.reset();
        Field dao = FavoriteMusicDao.class.getDeclaredField("instance");
        dao.setAccessible(true);
        dao.set(null, null);
        AudioPlayManager.getInstance().stopAudio();
        SoundPlayerService.status = SoundPlayerService.PlayerStatus.Stopped;
        SoundPlayerService.timerActive = false;
        App.timestamps.clear();
        SoundUtils.videoCachePath = null;
        SoundUtils.initAssetsSound(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(130000, 0));
        return server;
    }

    /** The token the app asks for at its start (MainActivity's upgrade check). */
    static void signIn() throws Exception {
        new UpgradeHelper.CheckTask(RuntimeEnvironment.getApplication()).execute().get(20, TimeUnit.SECONDS);
    }

    /** MainActivity as the splash opens it. */
    public static FragmentActivity openMain() {
        Application app = RuntimeEnvironment.getApplication();
        // An installed app is always signed; Robolectric's package has no signature of its own.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0102")};
        Intent intent = new Intent(app, MainActivity.class).putExtra("page_from", "SplashActivity");
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** MainActivity on its lullabies tab. */
    static FragmentActivity startLullabiesTab() {
        FragmentActivity main = openMain();
        main.findViewById(R.id.navigation_lullabies).performClick();
        waitFor(() -> lullabies(main).getView().findViewById(R.id.view_pager).getVisibility() == View.VISIBLE);
        return main;
    }

    static LullabiesFragment lullabies(FragmentActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LullabiesFragment) return (LullabiesFragment) fragment;
        }
        throw new AssertionError("no lullabies tab");
    }

    /** The view of category page number {@code page} of the tab hosted by {@code host}. */
    static View page(FragmentActivity host, int page) {
        for (Fragment fragment : lullabies(host).getChildFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("PAGE") == page) return fragment.getView();
        }
        throw new AssertionError("no page " + page);
    }

    /** Clicks the view {@code id} of the list row showing {@code name}. */
    static void click(View list, String name, int id) {
        waitFor(() -> row(list, name) != null);
        row(list, name).findViewById(id).performClick();
    }

    static View row(View list, String name) {
        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (texts(recycler.getChildAt(i)).contains(name)) return recycler.getChildAt(i);
        }
        return null;
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts shown under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
