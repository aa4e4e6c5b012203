/*
 * Plain holder for a category's title and page URL; the activity caches lists of these as JSON.
 */
package ru.elbedex.tv;

public class Category {
    public String url;
    public String title;
}
