package com.evdavan.aio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.guide.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The start command (README): starts the app as a tap on its launcher icon does, with the server
 * stand-in running, goes on as the app does (splash, guide on a first start, MainActivity and its
 * five tabs) and saves a screenshot of each screen under target/screens/. Run it with
 * {@code mvn -B test -Dtest=ScreenshotTour}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenshotTour {

    private final File dir = new File("target/screens");

    private void save(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + new File(dir, name + ".png"));
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void tour() throws Exception {
        StubServer.start();
        dir.mkdirs();
        // An installed app is signed; Robolectric's package has no signature of its own.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{new Signature("0102")};

        save(StartAppTest.startSplash(), "1-splash");
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);

        Intent intent = next();
        if (intent.getComponent().getClassName().equals(GuideActivity.class.getName())) {
            GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
            save(guide, "2-guide");
            guide.findViewById(R.id.btn_text).performClick();
            intent = next();
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        int[] tabs = {R.id.navigation_sleep, R.id.navigation_record, R.id.navigation_lullabies,
                R.id.navigation_history, R.id.navigation_more};
        String[] names = {"sleep", "records", "lullabies", "history", "more"};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            save(main, "3-main-" + (i + 1) + "-" + names[i]);
        }
    }
}
