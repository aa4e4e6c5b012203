/*
 * Checks the details screen against the stub film pages. A tap on a catalogue cell starts
 * DetailsActivity with the page URL. The screen loads and parses it, then either fills in the
 * fields or starts AccessDenied. Play buttons hand a video link to a generic viewer. Series pages
 * list episode buttons and buttons for other seasons. StreamDecoder is also tested on its own with
 * Base64 input.
 */
package ru.elbedex.kinescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.elbedex.StubSites;
import ru.elbedex.favorites.detail.EpisodeList;
import ru.elbedex.homevideo.R;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    @BeforeClass
    public static void sites() throws Exception {
        StubSites.start();
    }

    /** Opens the screen that a tap on the grid's title at this position starts. */
    private static DetailsActivity open(MainActivity main, int position) throws Exception {
        // The grid position picks a stub page, and the tests rely on the catalogue's first page
        // order.
        main.gridView.performItemClick(null, position, 0);
        return show(shadowOf(main).getNextStartedActivity());
    }

    private static DetailsActivity show(Intent intent) throws Exception {
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        final DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // Loading ends either when the progress view is hidden or when the screen starts another
        // activity, such as AccessDenied after a failed parse. peek leaves that intent for the
        // caller to read.
        StubSites.await(() -> details.progressLayout.getVisibility() == View.GONE
                || shadowOf(details).peekNextStartedActivity() != null);
        return details;
    }

    private static String text(DetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /** Presses the view and returns the video link that the started player is given. */
    private static String play(DetailsActivity details, View button) {
        button.performClick();
        Intent player = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/*", player.getType());
        return player.getDataString();
    }

    @Test
    public void filmDetailsShowEveryFieldAndPlay() throws Exception {
        MainActivity main = CatalogueTest.launch().get();
        DetailsActivity details = open(main, 6);
        assertEquals("Тихий рейс", text(details, R.id.title));
        assertEquals("2016", text(details, R.id.year));
        assertEquals("Великобритания", text(details, R.id.countrys));
        // The two genres may come in either order.
        assertTrue(text(details, R.id.genders).matches("Комедии, Американские|Американские, Комедии"));
        assertEquals("HDRip", text(details, R.id.quality));
        assertEquals("Профессиональный (многоголосый)", text(details, R.id.translation));
        assertEquals("139 мин.", text(details, R.id.duration));
        assertEquals("19 марта 2016", text(details, R.id.premiere));
        assertEquals("Режиссёр 18", text(details, R.id.producer));
        assertEquals("Актёр 18, Актриса 18", text(details, R.id.roles));
        assertTrue(text(details, R.id.desc).contains("Фильм «Тихий рейс». Его история."));
        assertEquals("http://kinogo.club/uploads/18.png", details.details.poster);
        assertEquals("http://kinogo.club/video/18.mp4", play(details, details.findViewById(R.id.show)));

        // A category URL is not a film page, so parsing fails and AccessDenied follows.
        DetailsActivity broken = show(new Intent(details, DetailsActivity.class)
                .putExtra("url", "http://kinogo.club/komedii/page/1/"));
        assertEquals(AccessDenied.class.getName(),
                shadowOf(broken).getNextStartedActivity().getComponent().getClassName());
        // Position 8's page also ends in AccessDenied instead of showing its details.
        DetailsActivity yearRange = open(main, 8);
        assertEquals(AccessDenied.class.getName(),
                shadowOf(yearRange).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherPlayerFormsBareYearAndCountryAndNoVideo() throws Exception {
        MainActivity main = CatalogueTest.launch().get();
        // Positions 5 and 4 embed their video in other page forms, and both still give a link.
        DetailsActivity secondTable = open(main, 5);
        assertEquals("http://kinogo.club/video/19.mp4", play(secondTable, secondTable.findViewById(R.id.show)));
        assertEquals("2017", text(secondTable, R.id.year));
        DetailsActivity playerjs = open(main, 4);
        assertEquals("http://kinogo.club/video/20.mp4", play(playerjs, playerjs.findViewById(R.id.show)));
        assertEquals("2018", text(playerjs, R.id.year));
        assertEquals("США", text(playerjs, R.id.countrys));
        DetailsActivity noVideo = open(main, 7);
        noVideo.findViewById(R.id.show).performClick();
        // A page without a video starts nothing when Show is pressed.
        assertNull(shadowOf(noVideo).getNextStartedActivity());
    }

    @Test
    public void seriesShowSeasonAndEpisodeButtons() throws Exception {
        DetailsActivity series = open(CatalogueTest.launch().get(), 0);
        // On a series the single Show button is hidden, and each episode gets its own button in
        // container.
        assertEquals(View.GONE, series.findViewById(R.id.show).getVisibility());
        LinearLayout episodes = (LinearLayout) series.findViewById(R.id.container);
        assertEquals(3, episodes.getChildCount());
        assertEquals("2 серия Морской патруль", ((TextView) episodes.getChildAt(1)).getText().toString());
        assertEquals("http://kinogo.club/video/24-2.mp4", play(series, episodes.getChildAt(1)));

        LinearLayout seasons = (LinearLayout) series.findViewById(R.id.seasons);
        assertEquals(2, seasons.getChildCount());
        View first = seasons.getChildAt(0);
        // Season buttons may come in either order, so the one for season 1 is picked by its text.
        if (!((TextView) first).getText().toString().startsWith("Морской патруль 1")) first = seasons.getChildAt(1);
        first.performClick();
        // A season button opens that season in a new DetailsActivity.
        DetailsActivity firstSeason = show(shadowOf(series).getNextStartedActivity());
        assertEquals("Морской патруль 1 сезон", text(firstSeason, R.id.title));
        View episode = ((LinearLayout) firstSeason.findViewById(R.id.container)).getChildAt(0);
        assertEquals("http://kinogo.club/video/23-1.mp4", play(firstSeason, episode));
    }

    @Test
    public void decoderGivesNothingWithoutAFileAndSkipsAFailingPlaylist() {
        // Without a file entry, decode returns an empty string, not null.
        assertEquals("", StreamDecoder.decode(encode("id=player&poster=http://kinogo.club/uploads/1.png")));
        // The first pl link fails against the stub sites and is skipped, so all three episodes
        // come from the second.
        EpisodeList episodes = StreamDecoder.parsePlaylist(encode(
                "m=video;pl=http://kinogo.club/playlist/1.txt&;pl=http://kinogo.club/playlist/22.txt&"));
        assertEquals(3, episodes.episodes.size());
        assertEquals("http://kinogo.club/video/22-1.mp4", episodes.episodes.get(0).url);
    }

    private static String encode(String text) {
        // NO_WRAP keeps the Base64 text on one line.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }
}
