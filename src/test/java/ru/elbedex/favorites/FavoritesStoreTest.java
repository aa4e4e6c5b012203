/*
 * Checks that FavoritesStore keeps its list in the given SharedPreferences and how it matches
 * entries. A fresh store over the same preferences must see what an earlier one wrote. contains()
 * matches on the URL alone. The removals show which fields remove() looks at.
 */
package ru.elbedex.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesStoreTest {

    @Test
    public void storedEntriesMatchByUrlForContainsAndByPosterForRemove() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE);
        FavoritesStore store = new FavoritesStore(prefs);
        store.add(new MediaItem("Первый", "p1.png", "http://s/1.html", 4.5f));
        store.add(new MediaItem("Второй", "p2.png", "http://s/2.html", 3f));

        // A second store built on the same preferences proves the entries were written out, not
        // only held in memory.
        FavoritesStore reread = new FavoritesStore(prefs);
        MediaItem first = reread.getFavorites().get(0);
        assertEquals("p1.png", first.poster);
        assertEquals("http://s/1.html", first.url);
        assertEquals(4.5f, first.rating, 0);
        // Title and poster differ but the URL matches, and that is enough.
        assertTrue(reread.contains(new MediaItem("?", "other.png", "http://s/2.html", 0)));
        // Title and poster match but the URL differs, and that is not enough.
        assertFalse(reread.contains(new MediaItem("Второй", "p2.png", "http://s/3.html", 0)));

        // Only the poster matches "Второй", and that entry goes, leaving "Первый" first.
        reread.remove(new MediaItem("?", "p2.png", "http://s/other.html", 0));
        assertEquals("Первый", new FavoritesStore(prefs).getFavorites().get(0).title);
        // This entry shares only its URL with "Первый", and the stored list ends empty.
        reread.remove(new MediaItem("?", "none.png", "http://s/1.html", 0));
        assertEquals(0, new FavoritesStore(prefs).getFavorites().size());
    }
}
