/*
 * Keeps favorite media items in memory and mirrors them as a JSON array under the "fav" key in
 * SharedPreferences. The constructor parses that array with Gson and rebuilds each entry through
 * add, so loading also rewrites the stored list once per entry. Each add or remove serializes the
 * whole list again. FavoriteEntry carries only title, url, poster and rating, so other MediaItem
 * fields are not kept across restarts.
 */
package ru.elbedex.favorites;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FavoritesStore {
    private ArrayList<MediaItem> items = new ArrayList<>();
    private SharedPreferences preferences;

    public FavoritesStore(SharedPreferences p) {
        preferences = p;
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // FavoriteEntry objects, not maps.
        Type listType = new TypeToken<List<FavoriteEntry>>() {}.getType();
        // The "[]" default makes a missing key load as an empty list.
        List<FavoriteEntry> savedItems = new Gson().fromJson(preferences.getString("fav", "[]"), listType);
        for (FavoriteEntry item:savedItems) {
            add(new MediaItem(item.title, item.poster, item.url, item.rating));
        }
    }

    public void add(MediaItem i){
        items.add(i);
        save();
    }

    // Removes the last item with the same poster, or the first item if none matches
    public void remove(MediaItem i){
        int ind = 0;
        for (MediaItem item:items){
            Log.d("compare", item.title + " - " + i.title);
            // indexOf uses equals, which MediaItem does not override, so it finds the item's own
            // position; with poster matches at 1 and 3, ind ends as 3.
            ind = item.poster.equals(i.poster) ? items.indexOf(item) : ind;
        }
        // On an empty list this remove(0) throws IndexOutOfBoundsException.
        items.remove(ind);
        save();
    }

    /**
     * Changes made through the returned list are stored only at the next add or remove.
     */
    public ArrayList<MediaItem> getFavorites(){
        return items;
    }

    public boolean contains(MediaItem i) {
        if (items.size()==0) return false;
        for (MediaItem item: items) {
            // Matching is by url, while remove matches by poster.
            if (item.url.equals(i.url)) return true;
        }
        return false;
    }

    private void save() {
        List<FavoriteEntry> savedItems = new ArrayList<>();
        for (MediaItem item:items) {
            // The argument order here is title, url, poster, whereas MediaItem's constructor takes
            // title, poster, url.
            savedItems.add(new FavoriteEntry(item.title, item.url, item.poster, item.rating));
        }
        String s = new Gson().toJson(savedItems);
        Log.d("serialized", s);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("fav", s);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }


    private class FavoriteEntry {
        public String poster;
        public String url;
        public String title;
        /**
         * Gson also serializes private fields, so rating is stored.
         */
        private float rating;

        FavoriteEntry(String title, String url, String poster, float rating) {
            this.poster = poster;
            this.url = url;
            this.title = title;
            this.rating = rating;
        }
    }
}
