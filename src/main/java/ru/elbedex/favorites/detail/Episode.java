/*
 * Holds one episode's title and the url it points to.
 */
package ru.elbedex.favorites.detail;

public class Episode {
    public String url;
    public String title;
}
