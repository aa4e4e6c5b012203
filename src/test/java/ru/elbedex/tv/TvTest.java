/*
 * Checks the TV channel screen, which is opened through the catalogue's third tool button.
 * Categories load from the TV stub site, are kept in prefs, and one button is made for each; a
 * button's tag holds its URL. A category's channels fill the adapter. Tapping a channel either
 * starts Ace Stream with an acestream link or shows what went wrong in progressDialog.
 */
package ru.elbedex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.elbedex.StubSites;
import ru.elbedex.kinescope.CatalogueTest;
import ru.elbedex.kinescope.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class TvTest {
    /**
     * The exact component that the started player intent must name.
     */
    private static final ComponentName ACE_STREAM =
            new ComponentName("org.acestream.media", "org.acestream.engine.ContentStartActivity");

    @BeforeClass
    public static void sites() throws Exception {
        StubSites.start();
    }

    /** Presses the film screen's TV button and opens the TV screen that it starts. */
    private static MainTvActivity openTv() throws Exception {
        MainActivity main = CatalogueTest.launch().get();
        CatalogueTest.toolButton(main, 2).performClick();
        return Robolectric.buildActivity(MainTvActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static Button category(MainTvActivity tv, int position) {
        LinearLayout categories = (LinearLayout) tv.findViewById(R.id.categoriesLayout);
        return (Button) ((ViewGroup) categories.getChildAt(position)).getChildAt(0);
    }

    private static Channel channel(MainTvActivity tv, int position) {
        return (Channel) tv.adapter.getItem(position);
    }

    @Test
    public void categoriesAreFetchedOnceKeptAndLoadTheirChannels() throws Exception {
        final MainTvActivity tv = openTv();
        final LinearLayout categories = (LinearLayout) tv.findViewById(R.id.categoriesLayout);
        // Waits for the three category buttons and the first category's three channels.
        StubSites.await(() -> categories.getChildCount() == 3 && tv.adapter.getCount() == 3);
        assertEquals("Эфирные", category(tv, 0).getText().toString());
        assertEquals("Детские", category(tv, 2).getText().toString());
        assertEquals("http://1ttv.org/category.php?cat=3", category(tv, 1).getTag());
        assertEquals("НТВ", channel(tv, 2).title);
        assertEquals("http://1ttv.org/channel.php?id=3", channel(tv, 2).url);
        assertEquals("http://1ttv.org/logos/3.png", channel(tv, 2).imageUrl);

        // The second category's two channels replace the list, and its button stays disabled while
        // it is selected.
        category(tv, 1).performClick();
        StubSites.await(() -> "Матч ТВ".equals(channel(tv, 0).title));
        assertEquals(2, tv.adapter.getCount());
        assertFalse(category(tv, 1).isEnabled());
        assertTrue(category(tv, 0).isEnabled());
        // The fetched categories are stored under "categories".
        assertTrue(tv.prefs.getString("categories", "").contains("Спортивные"));

        String port = System.getProperty("http.proxyPort");
        // A fresh screen with the site unreachable still shows the stored categories and hides its
        // loader after the failed load.
        System.setProperty("http.proxyPort", "9");
        try {
            MainTvActivity again = Robolectric.buildActivity(MainTvActivity.class).setup().get();
            assertEquals("Спортивные", category(again, 1).getText().toString());
            StubSites.await(() -> again.findViewById(R.id.loader).getVisibility() == View.GONE);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void aChannelTapHandsItsStreamToAceStreamOrSaysWhatFailed() throws Exception {
        final MainTvActivity tv = openTv();
        StubSites.await(() -> tv.adapter.getCount() == 3);
        // With activity checking on, starting an intent that no registered activity handles fails,
        // so the Ace Stream registration below decides the outcome.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(tv.getPackageManager()).addActivityIfNotPresent(ACE_STREAM);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("acestream");
        shadowOf(tv.getPackageManager()).addIntentFilterForActivity(ACE_STREAM, filter);
        // Channels 0 and 2 each resolve to their own acestream link.
        assertEquals("acestream://80cde0eb362b5c13f508af5ea1e73972fdebd40f", play(tv, 0));
        assertEquals("acestream://c6b917a035a628b069df36702174bfefdfcaab69", play(tv, 2));

        // Once Ace Stream is gone, a tap shows the install message instead of starting anything.
        shadowOf(tv.getPackageManager()).removeActivity(ACE_STREAM);
        tv.channelGrid.performItemClick(null, 1, 0);
        StubSites.await(() -> "Установите Ace Stream Media из Play Market".equals(message(tv)));

        category(tv, 2).performClick();
        // The third category lists a third channel whose page fails on the stub site.
        StubSites.await(() -> "Архивный".equals(channel(tv, 2).title));
        tv.channelGrid.performItemClick(null, 2, 0);
        StubSites.await(() -> "HTTP error fetching URL".equals(message(tv)));
        // The dialog stays open so that its error message can be read.
        assertTrue(tv.progressDialog.isShowing());
    }

    /** Taps a channel and returns the address that the started Ace Stream player is given. */
    private static String play(MainTvActivity tv, int position) throws Exception {
        tv.channelGrid.performItemClick(null, position, 0);
        StubSites.await(() -> shadowOf(tv).peekNextStartedActivity() != null);
        Intent player = shadowOf(tv).getNextStartedActivity();
        assertEquals(ACE_STREAM, player.getComponent());
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        return player.getDataString();
    }

    private static String message(MainTvActivity tv) {
        // progressDialog is null until the screen first creates it.
        return tv.progressDialog == null ? null : String.valueOf(shadowOf(tv.progressDialog).getMessage());
    }
}
