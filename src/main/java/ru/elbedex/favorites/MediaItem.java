/*
 * Holds one title's metadata: listing fields (title, poster, url, rating) and detail fields such
 * as description, genres, seasons and episodes. The no-argument constructor creates the genres,
 * seasons and episode collections, while the four-argument one, used when favorites are loaded,
 * leaves them null. toString prints every field, one per line.
 */
package ru.elbedex.favorites;

import ru.elbedex.favorites.detail.EpisodeList;

import java.util.HashMap;

public class MediaItem {
    public String title;
    public String poster;
    public String url;
    public float rating;
    public String desc;
    public int year;
    public String countries;
    public HashMap<String, String> genres;
    public String quality;
    public String translation;
    public String duration;
    public String premiere;
    public String producer;
    public String roles;
    public String videoUrl;
    public HashMap<String, String> seasons;
    public EpisodeList episodes;

    public MediaItem() {
        genres = new HashMap<>();
        seasons = new HashMap<>();
        episodes = new EpisodeList();
    }

    /**
     * toString dereferences genres, seasons and episodes, so on instances from this constructor it
     * throws NullPointerException.
     */
    public MediaItem(String title, String poster, String url, float rating) {
        this.title = title;
        this.poster = poster;
        this.url = url;
        this.rating = rating;
    }

    /**
     * The substring match is case-sensitive, so a capitalized form does not count, and a null
     * title throws.
     */
    public Boolean isSeries() {
        if (title.contains("сезон"))
            return true;
        return false;
    }

    @Override
    public String toString() {
        String res = "";
        res += "Title: " + title + "\n";
        res += "Poster: " + poster + "\n";
        res += "Url: " + url + "\n";
        res += "Rating: " + rating + "\n";
        res += "Desc: " + desc + "\n";
        res += "Year: " + year + "\n";
        res += "Countries: " + countries + "\n";
        res += "Genres: " + genres.toString() + "\n";
        res += "Quality: " + quality + "\n";
        res += "Trans: " + translation + "\n";
        res += "Duration: " + duration + "\n";
        res += "Premiere: " + premiere + "\n";
        res += "Producer: " + producer + "\n";
        res += "Roles: " + roles + "\n";
        res += "VideoUrl: " + videoUrl + "\n";
        res += "Seasons: " + seasons.toString() + "\n";
        res += "Series: " + episodes.toString() + "\n";
        return res;
    }

}
