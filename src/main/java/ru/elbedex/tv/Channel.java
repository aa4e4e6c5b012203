/*
 * Plain holder for a channel's title, page URL and image URL, which the channel grid displays.
 */
package ru.elbedex.tv;

public class Channel {
    public String title;
    public String url;
    public String imageUrl;

    @Override
    public String toString() {
        return "Title: " + title + "\nUrl: " + url + "\n";
    }
}
