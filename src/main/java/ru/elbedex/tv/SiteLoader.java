/*
 * Scrapes the site's HTML with Jsoup on a new background thread per request and returns
 * categories, channel lists or a channel's stream address through the callbacks below. Each method
 * creates a Handler on the calling thread before starting its worker, so it must be called from a
 * thread with a Looper, and the callback then runs back on that thread. Every request sends a
 * fixed desktop browser User-Agent header. Category results build up in a field kept across calls;
 * channel lists are new for each call.
 */
package ru.elbedex.tv;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class SiteLoader {
    interface CategoriesCallback {
        void onCategories(List<Category> categories);
    }

    interface ChannelsCallback {
        void onChannels(List<Channel> channels);
    }

    interface StreamCallback {
        void onStreamReady(Stream stream);
        void onStreamError(String error);
    }

    /**
     * Inner, non-static class, so each Stream holds a reference to its SiteLoader; it only wraps
     * the address passed to the player.
     */
    class Stream {
        String streamUrl;
        Stream(String url) {
            streamUrl = url;
        }
    }

    /**
     * Kept across loadCategories calls and never cleared, so a second call adds to the items of
     * the first; this same list object is handed to the callback.
     */
    private List<Category> categories = new ArrayList<>();

    void loadCategories(final CategoriesCallback callback) {

        // Headers whose link text equals one of these exactly are skipped.
        String[] categoryExcludes = {"Радио", "ТВ Плеер", "Плейлист"};

        // Created on the caller's thread so the later post runs the callback there rather than on
        // the worker thread.
        final Handler handler = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("catee", "Start loading categories");
                    Document doc = Jsoup.connect("http://1ttv.org/channels.php").header("User-Agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.116 Safari/537.36").get();
                    Elements elements = doc.select(".best-channels-header");

                    Log.d("catee", elements.html());

                    // The title comes from the header's first own text node, while the exclusion
                    // test matches the link text; get(0) needs the header to have at least one
                    // direct text node.
                    for (Element e : elements) {
                        Log.d("Link", e.textNodes().get(0).text());
                        Element anchor = e.select("a").first();

                        if (Arrays.asList(categoryExcludes).contains(anchor.text())) {
                            continue;
                        }

                        Category cat = new Category();
                        cat.title = e.textNodes().get(0).text();
                        // The href is appended straight after the host, so it is expected to begin
                        // with a slash.
                        cat.url = "http://1ttv.org" + anchor.attr("href");
                        categories.add(cat);
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCategories(categories);
                        }
                    });


                } catch (IOException ex) {
                    // On an IOException nothing is posted, so the callback never runs and the
                    // caller's category row stays empty.
                    ex.printStackTrace();
                }
            }
        });

        t.start();
    }

    void loadChannels(final String url, final ChannelsCallback callback) {
        final Handler handler = new Handler();
        // A fresh list for each call; the worker fills it, and the callback reads it only after
        // the post hands it over.
        final List<Channel> channels = new ArrayList<>();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Document doc = Jsoup.connect(url).header("User-Agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.116 Safari/537.36").get();
                    Elements elements = doc.select(".best-channels-content");
                    for (Element e : elements) {
                        Channel ch = new Channel();
                        // Title and link come from the anchor inside each card's h5, the image
                        // from its img; unlike categories, a slash is put between host and path.
                        ch.title = e.select("h5 a").text();
                        ch.url = "http://1ttv.org/" + e.select("h5 a").attr("href");
                        ch.imageUrl = "http://1ttv.org/" + e.select("img").attr("src");
                        channels.add(ch);
                    }
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                // After a network failure the empty list still reaches the callback, which hides
                // the loader.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onChannels(channels);
                    }
                });
            }
        });
        t.start();
    }

    void loadStream(final String url, final StreamCallback callback) {
        final Handler handler = new Handler();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Document doc = Jsoup.connect(url).header("User-Agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.116 Safari/537.36").get();
                    // The stream address is the data-stream_url attribute of the #ttv-player
                    // element on the channel page.
                    final String streamUrl = doc.select("#ttv-player").attr("data-stream_url");
                    Log.d("acelive", streamUrl);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStreamReady(new Stream(streamUrl));
                        }
                    });


                } catch (final Exception ex) {

                    // Any exception, not only I/O, reaches onStreamError with its message, which
                    // the activity shows in the dialog.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStreamError(ex.getMessage());
                        }
                    });
                }
            }
        });

        t.start();
    }
}
