/*
 * Drives the film catalogue against the stub sites, through the real launch path. MainActivity
 * hands over to CheckSource, which then starts MainActivity again for page 1. launch() is the
 * shared entry point that DetailsTest and TvTest also use. The tests cover paging, genre buttons,
 * search, favorites and the TV button. To make the site unreachable, several tests point
 * http.proxyPort at port 9 and restore it in a finally block, so later tests see the stubs again.
 */
package ru.elbedex.kinescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import ru.elbedex.StubSites;
import ru.elbedex.favorites.MediaItem;
import ru.elbedex.homevideo.R;
import ru.elbedex.tv.MainTvActivity;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * Runs once per class. StubSites reuses a server that is already running.
     */
    @BeforeClass
    public static void sites() throws Exception {
        StubSites.start();
    }

    /** Starts the app from its launcher, which hands over to CheckSource, and waits for the check. */
    private static CheckSource checkSource() throws Exception {
        // Cleared before every launch, so the check always starts from false whatever an earlier
        // test left behind.
        CheckSource.available = false;
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher activity finishes at once and only hands over, so the test goes on from the
        // intent it started.
        assertTrue(first.isFinishing());
        Intent checkSource = shadowOf(first).getNextStartedActivity();
        // AppCompat recreates the first activity of a process once, which asks for CheckSource again.
        shadowOf(first).clearNextStartedActivities();
        final CheckSource check = Robolectric.buildActivity(CheckSource.class, checkSource).setup().get();
        // CheckSource finishes only after its check against the site completes, whichever way it
        // turns out.
        StubSites.await(check::isFinishing);
        return check;
    }

    /** Starts the app from its launcher, through the source check, and waits for page 1. */
    public static ActivityController<MainActivity> launch() throws Exception {
        Intent next = shadowOf(checkSource()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        awaitLoad(main.get());
        return main;
    }

    /**
     * Relies on MainActivity clearing loading once a page has been applied.
     */
    static void awaitLoad(final MainActivity main) throws Exception {
        StubSites.await(() -> !main.loading);
    }

    static void scrollToEnd(MainActivity main) throws Exception {
        // Selecting the last cell scrolls the grid to its end, which is what asks for the next
        // page. The single idle lets that request set loading before awaitLoad looks at it;
        // otherwise the wait could pass at once.
        main.gridView.setSelection(main.gridView.getCount() - 1);
        StubSites.await(() -> true);
        awaitLoad(main);
    }

    @Test
    public void unreachableSiteOpensAccessDeniedWhoseBackRestartsTheApp() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Nothing answers on port 9, so the source check fails and AccessDenied is started.
        System.setProperty("http.proxyPort", "9");
        try {
            Intent denied = shadowOf(checkSource()).getNextStartedActivity();
            assertEquals(AccessDenied.class.getName(), denied.getComponent().getClassName());
            AccessDenied screen = Robolectric.buildActivity(AccessDenied.class, denied).setup().get();
            screen.onBackPressed();
            Intent restart = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            // The restart carries EXIT=true.
            assertTrue(restart.getBooleanExtra("EXIT", false));
            assertTrue(screen.isFinishing());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void browsesPageByPageUntilThePagesEnd() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        // One page of the stub catalogue holds 10 titles.
        assertEquals(10, main.gridView.getCount());
        assertEquals("Морской патруль 2 сезон", main.items.get(0).title);
        assertEquals("http://kinogo.club/uploads/24.png", main.items.get(0).poster);
        final ImageView poster = (ImageView) ((ViewGroup) main.gridView.getChildAt(0)).getChildAt(0);
        // The stub site's picture is this blue; the placeholder is grey.
        StubSites.await(() -> poster.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) poster.getDrawable()).getBitmap().getPixel(0, 0) == 0xff285aa0);
        assertTrue(main.items.get(0).rating > 0);
        // Counts after each scroll: 10+10=20, then a last page of 4 gives 24, then a further
        // scroll adds nothing.
        for (int expected : new int[]{20, 24, 24}) {
            scrollToEnd(main);
            assertEquals(expected, main.items.size());
        }
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "9");
        try {
            // Scrolling while the site is unreachable keeps the 24 titles already shown.
            scrollToEnd(main);
            assertEquals(24, main.items.size());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // Portrait shows 2 columns; the landscape configuration below must show 5.
        assertEquals(2, main.gridView.getNumColumns());
        RuntimeEnvironment.setQualifiers("+land-night");
        // AppCompat has put the activity in night mode; with the device in it too, rotation is
        // the only change, which the manifest lets the activity handle itself.
        controller.configurationChange();
        // Lets the configuration change reach the grid before the column count is read.
        StubSites.await(() -> true);
        assertEquals(5, main.gridView.getNumColumns());
    }

    @Test
    public void genreButtonsLoadTheirCategory() throws Exception {
        MainActivity main = launch().get();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < main.genreBar.getChildCount(); i++) {
            names.append(genre(main, i).getText()).append('|');
        }
        assertEquals("Последние обновления|Комедии|Драмы|Фантастика|Американские фильмы|Русские сериалы|",
                names.toString());
        // Scrolls first so the page number is past 1, which makes the reset to page 1 on a genre
        // change observable.
        scrollToEnd(main);
        Button comedies = genre(main, 1);
        comedies.performClick();
        awaitLoad(main);
        assertEquals(1, (int) main.pageNumber);
        assertEquals("Тихий рейс", main.items.get(0).title);
        assertEquals(6, main.items.size());
        // The selected genre's button is disabled and the others are re-enabled, so it works like
        // a radio group.
        assertFalse(comedies.isEnabled());
        assertTrue(genre(main, 0).isEnabled());
        genre(main, 0).performClick();
        awaitLoad(main);
        assertEquals("Морской патруль 2 сезон", main.items.get(0).title);
        assertTrue(comedies.isEnabled());
        // Switching genres must not add buttons to the bar again.
        assertEquals(6, main.genreBar.getChildCount());
    }

    /** The search, favorites and TV buttons, in that order. */
    public static View toolButton(MainActivity main, int position) {
        // Depends on the layout order of the three buttons that share showFav's parent.
        return ((ViewGroup) main.findViewById(R.id.showFav).getParent()).getChildAt(position);
    }

    private static Button genre(MainActivity main, int position) {
        // Each genre entry is a wrapper whose first child is the Button.
        return (Button) ((ViewGroup) main.genreBar.getChildAt(position)).getChildAt(0);
    }

    @Test
    public void searchListsMatchesAndClosingOrBackReturnsToTheList() throws Exception {
        MainActivity main = launch().get();
        SearchView line = openSearch(main);
        // The genre and tool bar hides while searching.
        assertEquals(View.GONE, main.buttonBar.getVisibility());
        line.setQuery("ый", true);
        awaitLoad(main);
        // Search results page like the catalogue: 10 first, then 15 after one more scroll, every
        // one containing the query.
        assertEquals(10, main.items.size());
        scrollToEnd(main);
        assertEquals(15, main.items.size());
        for (int i = 0; i < main.items.size(); i++) {
            assertTrue(main.items.get(i).title.contains("ый"));
        }

        line.setQuery("Несуществующий", true);
        awaitLoad(main);
        assertEquals(0, main.items.size());
        assertEquals(View.VISIBLE, main.notFound.getVisibility());

        // Clears the text without submitting, then presses the platform close button, found by its
        // framework id.
        line.setQuery("", false);
        line.findViewById(line.getResources().getIdentifier("search_close_btn", "id", "android")).performClick();
        assertListIsBack(main);

        openSearch(main).setQuery("город", true);
        awaitLoad(main);
        assertEquals(4, main.items.size());
        // Back closes the search and reloads the list instead of leaving the activity.
        main.onBackPressed();
        assertListIsBack(main);
        assertFalse(main.isFinishing());
    }

    private static SearchView openSearch(MainActivity main) {
        toolButton(main, 0).performClick();
        assertEquals(View.VISIBLE, main.searchBar.getVisibility());
        return (SearchView) main.findViewById(R.id.searchLine);
    }

    private static void assertListIsBack(MainActivity main) throws Exception {
        awaitLoad(main);
        assertEquals(View.GONE, main.searchBar.getVisibility());
        assertEquals(View.VISIBLE, main.buttonBar.getVisibility());
        assertEquals("Морской патруль 2 сезон", main.items.get(0).title);
        assertEquals(10, main.items.size());
    }

    @Test
    public void searchUrlCarriesResultFromAndTheQueryInWindows1251() throws Exception {
        MainActivity main = launch().get();
        openSearch(main).setQuery("ый", true);
        awaitLoad(main);
        String port = System.getProperty("http.proxyPort");
        // Port 0 picks a free port; the app's next requests go there instead of to the stubs.
        try (ServerSocket recorder = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(recorder.getLocalPort()));
            // Answers every request with 404 and keeps the search's request line; posters may still load.
            Future<String> request = Executors.newSingleThreadExecutor().submit(() -> {
                // Keeps answering until the search request arrives. Poster requests made in the
                // meantime also get the 404.
                while (true) {
                    try (Socket socket = recorder.accept()) {
                        String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                        socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                        if (line.contains("/index.php")) return line;
                    }
                }
            });
            scrollToEnd(main);
            // The second page of results. The story parameter carries the two-letter query as
            // percent-encoded Windows-1251 bytes, not UTF-8.
            assertEquals("GET http://kinogo.club/index.php?do=search&titleonly=3&search_start=2&result_from=31"
                    + "&subaction=search&story=%FB%E9 HTTP/1.1", request.get());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // The 404 for page 2 leaves the 10 results already shown.
        assertEquals(10, main.items.size());
    }

    @Test
    public void favoritesAreAddedShownRemovedAndKeptAcrossARestart() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        // Titles are taken from the catalogue now, because showing favorites replaces the grid's
        // contents.
        String first = main.items.get(0).title;
        String third = main.items.get(2).title;
        pickFromPopup(main, 0, R.id.add_faw);
        pickFromPopup(main, 2, R.id.add_faw);
        toolButton(main, 1).performClick();
        // The favorites button stays disabled while favorites are shown.
        assertFalse(toolButton(main, 1).isEnabled());
        assertEquals(2, main.gridView.getCount());
        // Favorites keep the order they were added in, so the third title sits at position 1.
        assertEquals(third, ((MediaItem) main.gridView.getItemAtPosition(1)).title);
        // Destroying the activity and launching again shows that the favorites come back from
        // storage.
        controller.pause().stop().destroy();

        MainActivity again = launch().get();
        // Favorites are opened from an empty search result and still list both saved titles.
        openSearch(again).setQuery("Несуществующий", true);
        awaitLoad(again);
        toolButton(again, 1).performClick();
        assertEquals(2, again.gridView.getCount());
        // A tap starts the details screen with the favorite's stored URL.
        again.gridView.performItemClick(null, 1, 0);
        assertEquals(main.items.get(2).url, shadowOf(again).getNextStartedActivity().getStringExtra("url"));
        // Removing position 0 drops the first title and keeps the third.
        pickFromPopup(again, 0, R.id.rem_faw);
        assertEquals(1, again.gridView.getCount());
        assertEquals(third, ((MediaItem) again.gridView.getItemAtPosition(0)).title);
        // Saved under "fav" in the default preferences as text that holds the titles.
        String saved = PreferenceManager.getDefaultSharedPreferences(again).getString("fav", "");
        assertTrue(saved.contains(third));
        assertFalse(saved.contains(first));
    }

    /** Long-presses a title and picks the one menu entry that the popup offers for it. */
    private static void pickFromPopup(MainActivity main, int position, int entry) throws Exception {
        // Lets the grid lay out its cells, so getChildAt returns a view for the position.
        StubSites.await(() -> true);
        GridView grid = main.gridView;
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup shows add for a title that is not a favorite and remove for one that is, never
        // both.
        int other = entry == R.id.add_faw ? R.id.rem_faw : R.id.add_faw;
        assertTrue(popup.getMenu().findItem(entry).isVisible());
        assertFalse(popup.getMenu().findItem(other).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(entry));
    }

    @Test
    public void tvButtonOpensTheTvScreen() throws Exception {
        MainActivity main = launch().get();
        toolButton(main, 2).performClick();
        assertEquals(MainTvActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
