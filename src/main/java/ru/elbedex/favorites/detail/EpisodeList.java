/*
 * Wraps a growable list of Episode objects, kept in insertion order.
 */
package ru.elbedex.favorites.detail;

import java.util.ArrayList;

public class EpisodeList {
    public ArrayList<Episode> episodes;

    public EpisodeList() {
        episodes = new ArrayList<>();
    }

    public void add(Episode ep) {
        episodes.add(ep);
    }

    @Override
    public String toString() {
        // Episode does not override toString, so each element prints in Object's default form.
        return episodes.toString();
    }
}
