/*
 * Checks the favourite heart from tap to server and back. Tapping collect_iv on Quiet night on the
 * Calming page adds music id 10 to the server user's favourites and a row to FavoriteMusicDao, and
 * the favourites page then lists it. Tapping the heart on the favourites page removes it from all
 * three. The server user is looked up by the device's aid after setUp has reset the server and
 * signed in, and waitFor covers each outcome that arrives after the tap returns.
 */
package com.garsatix.snore.insomnia.lullabies;

import static com.garsatix.snore.insomnia.lullabies.LullabyTestSupport.click;
import static com.garsatix.snore.insomnia.lullabies.LullabyTestSupport.page;
import static com.garsatix.snore.insomnia.lullabies.LullabyTestSupport.texts;
import static com.garsatix.snore.insomnia.lullabies.LullabyTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.util.device.id.AidUtil;

import com.evdavan.aio.App;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.entity.MusicsModel;
import com.garsatix.snore.insomnia.lullabies.db.FavoriteMusicDao;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * Job 3: a heart marks a track as a favourite in lullabies.db and on the server, and the
 * favourites page lists it; a second tap takes it back out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class LullabyFavoriteTest {
    /**
     * Kept from reset so the test can read the signed-in user's server record.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = LullabyTestSupport.reset();
        LullabyTestSupport.signIn();
    }

    private StubServer.User user() {
        return server.users.get(AidUtil.getAid(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void heartStoresTheTrackLocallyAndOnTheServerAndTheFavouritesPageListsIt() {
        FragmentActivity host = LullabyTestSupport.startLullabiesTab();
        View favourites = page(host, 0);
        // Page 0 is the favourites page; it starts without the track.
        assertFalse(texts(favourites).contains("Quiet night"));

        click(page(host, 1), "Quiet night", R.id.collect_iv);
        waitFor(() -> user().favourites.contains(10L));
        // The local row carries the same id, 10, and the track's name.
        List<MusicsModel> rows = FavoriteMusicDao.getInstance(host).findAll2();
        assertEquals(1, rows.size());
        assertEquals(10L, rows.get(0).getMusicId());
        assertEquals("Quiet night", rows.get(0).getName());
        waitFor(() -> texts(favourites).contains("Quiet night"));
        // The heart on the Calming page shows as selected too, so both pages reflect the stored
        // favourite.
        assertTrue(LullabyTestSupport.row(page(host, 1), "Quiet night").findViewById(R.id.collect_iv).isSelected());

        // The second tap is made from the favourites page, and the track leaves the server, the
        // database and that page.
        click(favourites, "Quiet night", R.id.collect_iv);
        waitFor(() -> user().favourites.isEmpty());
        assertEquals(Collections.emptyList(), FavoriteMusicDao.getInstance(host).findAll2());
        waitFor(() -> !texts(favourites).contains("Quiet night"));
    }
}
