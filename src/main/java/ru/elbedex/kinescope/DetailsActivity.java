/*
 * Loads one title page, scrapes its metadata and stream links into a MediaItem on a background
 * thread, then builds the detail screen on the UI thread. onCreate creates the MediaItem and the
 * Handler before starting loadThread, which needs both. On success the thread posts fillViews
 * through the Handler; on a network or layout-mismatch failure it opens AccessDenied instead.
 * Series get a button per season, which reopens this activity for that season, and a button per
 * episode. Films use the single show button, and playback is handed to an external app that
 * accepts a video URI.
 */
package ru.elbedex.kinescope;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

import ru.elbedex.favorites.MediaItem;
import ru.elbedex.favorites.detail.Episode;
import ru.elbedex.homevideo.R;

public class DetailsActivity extends AppCompatActivity {

    LinearLayout progressLayout;
    Handler uiHandler;
    SharedPreferences prefs;
    MediaItem details;

    /**
     * The thread is created along with the activity but only started from onCreate, because
     * details and uiHandler are assigned there. A Thread can be started only once, so this one
     * cannot be reused to reload the page.
     */
    public Thread loadThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                Document doc = Jsoup.connect(details.url).get();
                // If no div id contains news-id, newsDiv is null. The resulting
                // NullPointerException leads to AccessDenied.
                Element newsDiv = doc.select("div[id*=news-id]").first();
                // The description is the first two direct text nodes of the block, joined
                // together. Fewer than two nodes throws IndexOutOfBoundsException and ends in
                // AccessDenied.
                List<TextNode> textnodes = newsDiv.textNodes();
                details.desc = textnodes.get(0).toString() + textnodes.get(1).toString();
                // The year may be wrapped in a sibling element or may follow the label as bare
                // text. An empty element text falls back to the next text node, and a non-numeric
                // value throws NumberFormatException.
                String year = newsDiv.select("b:contains(Год выпуска:)").first().nextElementSibling().text();
                if (year.isEmpty()) details.year = Integer.parseInt(newsDiv.select("b:contains(Год выпуска:)").first().nextSibling().toString().trim());
                else details.year = Integer.parseInt(year.trim());
                details.countries = newsDiv.select("b:contains(Страна:)").first().nextElementSibling().text();
                if (details.countries.isEmpty()) details.countries = newsDiv.select("b:contains(Страна:)").first().nextSibling().toString().trim();
                details.genres = new HashMap<String, String>();
                // Takes every sibling after the genre label and keeps their links, skipping any
                // link whose text mentions a season. A repeated link text keeps its last href.
                Elements genres = newsDiv.select("b:contains(Жанр:) ~ *");
                for (Element e : genres.select("a")) {
                    if (!e.text().contains("сезон")) details.genres.put(e.text(), e.attr("href"));
                }
                // Each of these labels must exist, since first() on an empty selection returns
                // null and the chain then throws. A single missing label sends the whole page to
                // AccessDenied.
                details.quality = newsDiv.select("b:contains(Качество:)").first().nextSibling().toString().trim();
                details.translation = newsDiv.select("b:contains(Перевод:)").first().nextSibling().toString().trim();
                details.duration = newsDiv.select("b:contains(Продолжительность:)").first().nextSibling().toString().trim();
                details.premiere = newsDiv.select("b:contains(Премьера (РФ):)").first().nextSibling().toString().trim();
                details.producer = newsDiv.select("b:contains(Режиссер:)").first().nextSibling().toString().trim();
                details.roles = newsDiv.select("b:contains(В ролях:)").first().nextSibling().toString().trim();
                details.title = doc.select("h1").text();
                // The poster URL is the href of the first link in the block, not an image src.
                details.poster = newsDiv.select("a").first().attr("href");
                // Captures the argument of each Base64.decode('...') call in the page body. DOTALL
                // lets a captured value span line breaks.
                String regex = "Base64\\.decode\\('(.+?)'";
                Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
                String input = doc.body().toString();
                Matcher matcher = pattern.matcher(input);
                String matched = "";
                // the last encoded block on the page is the one that is used
                while (matcher.find()) {
                    matched = matcher.group(1);
                }
                // Series pass the last captured block to the playlist parser even when it is
                // empty. Films decode the block into a single URL. When no block exists, films
                // fall back to the file value of a Playerjs constructor call, and videoUrl stays
                // null if that also fails.
                if (details.isSeries()) {
                    Elements seasonsContainer = newsDiv.select("div.quote:contains(Все сезоны сериала)");
                    if (seasonsContainer.size() > 0) {
                        Elements seasons = seasonsContainer.first().select("a");
                        for (Element e : seasons) {
                            details.seasons.put(e.text(), e.attr("href"));
                        }
                    }
                    details.episodes = StreamDecoder.parsePlaylist(matched);
                } else if (!matched.isEmpty()) {
                    details.videoUrl = StreamDecoder.decode(matched);
                } else {
                    Pattern playerPattern = Pattern.compile("new Playerjs\\(.+?file:\"(.+?)\"");
                    Matcher playerMatcher = playerPattern.matcher(doc.body().toString());
                    if (playerMatcher.find()) {
                        details.videoUrl = playerMatcher.group(1);
                    }
                }

                // Views may only be touched on the main thread, so the result is handed over
                // through the Handler created in onCreate.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fillViews();
                    }
                });
                // Returning here keeps the success path from falling through to the AccessDenied
                // launch below.
                return;
            } catch (IOException e) {
                // handled below by showing the access denied screen
            } catch (NullPointerException | IndexOutOfBoundsException | NumberFormatException n) {
                // page layout did not match; handled below
            }
            // This is reached for network errors and for pages that do not match the selectors.
            // Other exception types are not caught and end the thread.
            Intent intent = new Intent(DetailsActivity.this, AccessDenied.class);
            startActivity(intent);
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_details);
        progressLayout = (LinearLayout) findViewById(R.id.detailsProgress);
        progressLayout.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        if (intent.getBooleanExtra("exit", false)) {
            finish();
        }

        details = new MediaItem();
        details.url = intent.getStringExtra("url");
        uiHandler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Started last, so the thread sees details.url, the Handler and prefs already set.
        loadThread.start();
    }

    /**
     * Runs on the main thread after a successful load and copies each scraped field into the
     * layout. Genre names are joined with commas in HashMap iteration order, which is unspecified.
     */
    private void fillViews() {
        Log.d("fill", details.toString());
        ((TextView) findViewById(R.id.title)).setText(details.title);
        ((TextView) findViewById(R.id.year)).setText(String.valueOf(details.year));
        ((TextView) findViewById(R.id.countrys)).setText(details.countries);
        ((TextView) findViewById(R.id.quality)).setText(details.quality);
        ((TextView) findViewById(R.id.translation)).setText(details.translation);
        ((TextView) findViewById(R.id.duration)).setText(details.duration);
        ((TextView) findViewById(R.id.premiere)).setText(details.premiere);
        ((TextView) findViewById(R.id.producer)).setText(details.producer);
        ((TextView) findViewById(R.id.roles)).setText(details.roles);
        ((TextView) findViewById(R.id.desc)).setText(details.desc);
        ((TextView) findViewById(R.id.genders)).setText(StringUtil.join(details.genres.keySet(), ", "));
        ImageView poster = (ImageView) findViewById(R.id.detailPoster);
        Picasso.with(this).load(details.poster).into(poster);
        Button show = (Button) findViewById(R.id.show);
        if (details.isSeries()) {
            // Series hide the single play button and offer season and episode buttons instead.
            show.setVisibility(View.GONE);
            LinearLayout episodesLayout = (LinearLayout) findViewById(R.id.container);
            if (details.seasons.size() > 0) {
                LinearLayout seasonsLayout = (LinearLayout) findViewById(R.id.seasons);
                for (Map.Entry<String, String> entry : details.seasons.entrySet()) {
                    Button b = new Button(getApplicationContext());
                    b.setText(entry.getKey());
                    b.setTag(entry.getValue());
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The season URL travels in the button tag. Clicking opens a new
                            // DetailsActivity on top of this one, and it loads that season's page
                            // from scratch.
                            Intent intent = new Intent(DetailsActivity.this, DetailsActivity.class);
                            intent.putExtra("url", v.getTag().toString());
                            startActivity(intent);
                        }
                    });
                    seasonsLayout.addView(b);
                }
            }
            for (Episode episode : details.episodes.episodes) {
                Button b = new Button(getApplicationContext());
                // Episode titles may contain HTML line breaks, which are replaced with spaces for
                // the button label.
                b.setText(episode.title.replace("<br>", " "));
                b.setTag(episode.url);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startVideo(v.getTag().toString());
                    }
                });
                episodesLayout.addView(b);
            }
        }
        show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a film with no stream found, videoUrl stays null and the click does nothing.
                if (details.videoUrl != null) startVideo(details.videoUrl);
            }
        });
        // The progress overlay shown in onCreate is hidden only here, so on failure it stays until
        // AccessDenied covers it.
        findViewById(R.id.detailsProgress).setVisibility(View.GONE);
    }

    public void startVideo(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setDataAndType(Uri.parse(url), "video/*");
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 23 finishes this screen, and every result is passed on to whoever started
        // this activity.
        if (requestCode == 23) {
            finish();
        }
        setResult(resultCode, data);
    }
}
