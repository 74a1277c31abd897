/*
 * Exercises the lullabies tab against the catalogue file at getLullabiesFilePath. The first visit
 * shows the seeded three categories and refreshes the file from the server. A second visit then
 * reads the server's four categories. The second test first leaves a cut-off ".downloading" file
 * beside the catalogue, then checks that the refresh still writes a whole catalogue and removes
 * the leftover. setUp resets state and signs in before each test, and waitFor holds each check
 * until an outcome that lands after the tab opens has arrived.
 */
package com.garsatix.snore.insomnia.lullabies;

import static com.garsatix.snore.insomnia.lullabies.LullabyTestSupport.texts;
import static com.garsatix.snore.insomnia.lullabies.LullabyTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.evdavan.aio.App;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.lullabies.presenter.LullabiesPresenterImpl;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 1: the lullabies tab shows the seeded catalogue, refreshes it from the server for the next
 * visit, and each category page lists its tracks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class LullabiesTabTest {

    @Before
    public void setUp() throws Exception {
        LullabyTestSupport.reset();
        LullabyTestSupport.signIn();
    }

    /**
     * Titles come from each tab's custom view, so every text in that view is collected, in tab
     * order.
     */
    private static List<String> tabTitles(FragmentActivity host) {
        TabLayout tabs = LullabyTestSupport.lullabies(host).getView().findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.addAll(texts(tabs.getTabAt(i).getCustomView()));
        }
        return titles;
    }

    @Test
    public void seededCatalogueShowsThenTheServersOneOnTheNextVisit() throws Exception {
        File catalogue = new File(LullabiesPresenterImpl.getLullabiesFilePath(RuntimeEnvironment.getApplication()));
        FragmentActivity host = LullabyTestSupport.startLullabiesTab();

        assertEquals(Arrays.asList("Favorite", "Calming", "Rain"), tabTitles(host));
        ViewPager pager = LullabyTestSupport.lullabies(host).getView().findViewById(R.id.view_pager);
        // The pager opens on index 2, Rain, not on the first tab; setCurrentItem(1) then moves to
        // Calming.
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        // The Calming page shows the track Sweet dreams with its 02:10 length, Quiet night, and
        // the album Night stories with its "2 musics" count.
        waitFor(() -> texts(pager).containsAll(Arrays.asList("Sweet dreams", "02:10", "Quiet night", "Night stories", "2 musics")));
        // Soft rain is on the Rain page, which the pager keeps attached as Calming's neighbour, so
        // texts(pager) still finds it.
        assertTrue(texts(pager).contains("Soft rain"));

        // Forest wind belongs to the server's fourth category. Its appearance in the file means
        // the refresh has been written, and only the next visit shows the Nature tab.
        waitFor(() -> read(catalogue).contains("Forest wind"));
        FragmentActivity again = LullabyTestSupport.startLullabiesTab();
        assertEquals(Arrays.asList("Favorite", "Calming", "Rain", "Nature"), tabTitles(again));
        // The second visit reads the catalogue from the file, so the progress view ends up hidden.
        assertEquals(View.GONE, LullabyTestSupport.lullabies(again).getView().findViewById(R.id.progress_view).getVisibility());
    }

    @Test
    public void aDownloadLeftByAnInterruptedRefreshDoesNotSpoilTheServersCatalogue() throws Exception {
        File catalogue = new File(LullabiesPresenterImpl.getLullabiesFilePath(RuntimeEnvironment.getApplication()));
        File leftover = new File(catalogue.getPath() + ".downloading");
        leftover.getParentFile().mkdirs();
        // The leftover stops mid-name, so it is not valid JSON by itself; any part of it kept in
        // the catalogue would make the parse below fail.
        Files.write(leftover.toPath(), "{\"ver\": 1, \"lullabies\": [{\"cate_id\": 3, \"name\": \"Fav".getBytes("UTF-8"));

        LullabyTestSupport.startLullabiesTab();
        waitFor(() -> read(catalogue).contains("Forest wind"));
        // The catalogue holds the server's text alone, so it parses with all four categories.
        assertEquals(4, new JSONObject(read(catalogue)).getJSONArray("lullabies").length());
        assertFalse(leftover.exists());
    }

    /**
     * Returns an empty string when the file is missing or unreadable, so a contains check is false
     * until the first write instead of throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
