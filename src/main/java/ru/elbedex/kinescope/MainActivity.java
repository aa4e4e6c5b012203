package ru.elbedex.kinescope;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.elbedex.favorites.FavoritesStore;
import ru.elbedex.favorites.MediaItem;
import ru.elbedex.homevideo.R;
import ru.elbedex.tv.MainTvActivity;

/**
 * Shows a grid of titles scraped from baseUrl pages, loaded one page at a time, with genre
 * buttons, search and a favorites view that replaces the grid's list.
 */
public class MainActivity extends AppCompatActivity {
    Document page;
    LinearLayout loadProgress;
    SharedPreferences prefs;

    ArrayList<MediaItem> items;
    MovieAdapter adapter;

    GridView gridView;
    LinearLayout genreBar;
    LinearLayout searchBar;
    HorizontalScrollView buttonBar;
    static String baseUrl = "http://kinogo.club";
    Integer pageNumber = 1;
    /**
     * Guards scroll-triggered loads. It is true from onPreExecute until onPostExecute, whether or
     * not the request succeeded.
     */
    Boolean loading = false;
    /**
     * Genre buttons are built once, from the first page that loads without an HTTP error.
     */
    Boolean needGenres = true;
    /**
     * Path placed between baseUrl and "page/N/", so it must end with a slash. "/" gives the
     * latest-updates listing.
     */
    String category = "/";
    String query = "";
    Integer resultsPerPage = 30;

    LinearLayout notFound;
    boolean showingFavorites = false;

    FavoritesStore favorites;

    private class PageLoader extends AsyncTask<Void, Void, Void> {
        Boolean httpError;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            httpError = false;
        }

        protected Void doInBackground(Void... params) {
            String url = baseUrl + category + "page/" + pageNumber + "/";
            if (!query.isEmpty()) {
                try {
                    // The search form takes windows-1251 text. If that encoding is unavailable,
                    // the category URL built above is used instead.
                    String queryEnc = URLEncoder.encode(query, "windows-1251");
                    // result_from is 1 for page 1, else (pageNumber - 1) * 30 + 1. For example,
                    // page 2 gives 31.
                    url = baseUrl + "/index.php?do=search&titleonly=3&search_start=" + pageNumber + "&result_from=" + (pageNumber == 1 ? 1 : (pageNumber - 1) * resultsPerPage + 1) + "&subaction=search&story=" + queryEnc;
                    Log.d("more", url);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Any failure sets httpError, so page, which still holds the previous document,
                // is not parsed again.
                page = Jsoup.connect(url).get();
            } catch (HttpStatusException e) {
                httpError = true;
            } catch (IOException e) {
                httpError = true;
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            loadProgress.setVisibility(View.GONE);
            // On a failed load the list and genre bar stay as they were.
            if (!httpError) {
                parseItems();
                if (needGenres) {
                    addGenreButtons();
                }
                adapter.notifyDataSetChanged();
            }
            loading = false;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forces the dark theme on every launch, before the layout is inflated.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        setContentView(R.layout.activity_main);

        items = new ArrayList<>();
        loadProgress = (LinearLayout) findViewById(R.id.loadProgress);
        loadProgress.setVisibility(View.VISIBLE);
        notFound = (LinearLayout) findViewById(R.id.notFound);
        searchBar = (LinearLayout) findViewById(R.id.searchBar);
        genreBar = (LinearLayout) findViewById(R.id.genderBar);
        buttonBar = (HorizontalScrollView) findViewById(R.id.buttonBar);

        gridView = (GridView) findViewById(R.id.gridView);
        adapter = new MovieAdapter(this, items);
        gridView.setAdapter(adapter);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page once the end of the grid is visible
                if (totalItemCount >= 10) {
                    // execute() runs onPreExecute synchronously, so loading is already true for
                    // the next onScroll call. pageNumber is raised before loadMore because
                    // loadMore fetches the current pageNumber.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                        pageNumber++;
                        loadMore();
                    }
                }
            }
        });
        gridView.setLongClickable(true);
        // notFound appears whenever the adapter has no rows.
        gridView.setEmptyView(notFound);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        favorites = new FavoritesStore(prefs);

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                PopupMenu popup = new PopupMenu(MainActivity.this, view);
                popup.inflate(R.menu.favmenu);
                // showingFavorites is tested first, so items.get(i) is not reached while the grid
                // shows favorites, whose positions don't match items. Every row shown then is a
                // favorite, so only removal is offered.
                if (showingFavorites || favorites.contains(items.get(i))) {
                    popup.getMenu().findItem(R.id.add_faw).setVisible(false);
                    popup.getMenu().findItem(R.id.rem_faw).setVisible(true);
                } else {
                    popup.getMenu().findItem(R.id.add_faw).setVisible(true);
                    popup.getMenu().findItem(R.id.rem_faw).setVisible(false);
                }

                invalidateOptionsMenu();
                popup.show();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.add_faw:
                                // Adding is offered only outside favorites mode, where positions
                                // match items.
                                favorites.add(items.get(i));
                                break;
                            case R.id.rem_faw:
                                // Uses the adapter's current list, so the right entry is removed
                                // in both modes.
                                favorites.remove(adapter.getItemAt(i));
                                break;
                        }
                        adapter.notifyDataSetChanged();
                        return false;
                    }
                });
                return true;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String url = adapter.getItemAt(i).url;
                // In favorites mode, positions index the favorites list, not the scraped items.
                if (showingFavorites) {
                    url = favorites.getFavorites().get(i).url;
                }
                Intent intent = new Intent(MainActivity.this, DetailsActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });

        verifySourceAndLoad();
        updateColumns();
    }

    /**
     * Without an available source, control passes to CheckSource and this activity finishes, so
     * Back does not return to an empty grid.
     */
    private void verifySourceAndLoad() {
        if (!CheckSource.available) {
            startActivity(new Intent(this, CheckSource.class));
            finish();
        } else {
            loadMore();
        }
    }

    /**
     * The button stays disabled while favorites are shown. A genre click, a search or the TV
     * switch enables it again. items keeps the scraped list, and reset() puts it back in the
     * adapter.
     */
    public void showFav(View view) {
        view.setEnabled(false);
        showingFavorites = true;
        adapter.items = favorites.getFavorites();
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds a reference to the list it is given. Changes to that list appear after
     * notifyDataSetChanged.
     */
    private class MovieAdapter extends BaseAdapter {
        ArrayList<MediaItem> items;
        Context context;

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        MovieAdapter(Context context, ArrayList<MediaItem> items) {
            this.items = items;
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public MediaItem getItemAt(int pos) {
            return items.get(pos);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Each call inflates a new row and ignores the recycled view.
            view = LayoutInflater.from(context).inflate(R.layout.item, null);
            if (items.size() > 0) {
                ((TextView) view.findViewById(R.id.title)).setText(items.get(i).title);
                ImageView poster = (ImageView) view.findViewById(R.id.poster);
                Picasso.with(context).load(items.get(i).poster).placeholder(R.drawable.foreground).into(poster);
                ((RatingBar) view.findViewById(R.id.ratingBar)).setRating(items.get(i).rating);
            }
            return view;
        }
    }

    /**
     * Appends to items and never clears them; reset() does the clearing.
     */
    protected void parseItems() {
        Elements divs = page.select("div.shortstory");
        MediaItem item;
        for (Element div : divs) {
            item = new MediaItem();
            item.title = div.select("h2").text().trim();
            item.url = div.select("h2 a").attr("href");

            // Search results use different markup. The poster is the second link, and no rating is
            // read.
            if (query.isEmpty()) {
                item.poster = div.select(".shortimg a").first().attr("href");
                item.rating = Float.parseFloat(div.select("li[itemprop=average]").text());
            } else {
                item.poster = div.select(".shortimg a").get(1).attr("href");
            }
            items.add(item);
        }
    }

    /**
     * The first button, tagged "/", returns to the latest updates. Each site link then adds a
     * button whose tag is its href, used as the category path.
     */
    protected void addGenreButtons() {
        Elements links = page.select(".leftblok_contener2 a");
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.gender_button, null);
        Button button = (Button) ll.findViewById(R.id.genderBtn);
        button.setText("Последние обновления");
        button.setTag("/");
        button.setOnClickListener(createGenreClickListener());
        genreBar.addView(ll);

        String[] filmNationalities = {"американские", "британские", "российские", "индийские", "немецкие", "французские"};
        String[] seriesNationalities = {"русские", "зарубежные", "турецкие"};

        for (Element link : links) {
            ll = (LinearLayout) inflater.inflate(R.layout.gender_button, null);
            button = (Button) ll.findViewById(R.id.genderBtn);
            String genreName = link.text().trim();
            // Bare nationality names get a films or series suffix. The two lists share no entry,
            // so at most one suffix is added.
            if (Arrays.asList(filmNationalities).contains(genreName.toLowerCase())) {
                genreName += " фильмы";
            }
            if (Arrays.asList(seriesNationalities).contains(genreName.toLowerCase())) {
                genreName += " сериалы";
            }
            button.setText(genreName);
            button.setTag(link.attr("href"));
            button.setOnClickListener(createGenreClickListener());
            genreBar.addView(ll);
        }
        needGenres = false;
    }

    /**
     * Marks the selected genre by disabling its button after enabling all the others.
     */
    protected View.OnClickListener createGenreClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewGroup layout = (ViewGroup) findViewById(R.id.genderBar);
                // Each genreBar child is an inflated gender_button layout whose first child is
                // the button.
                for (int pos = 0; pos <= layout.getChildCount() - 1; pos++) {
                    ((ViewGroup) layout.getChildAt(pos)).getChildAt(0).setEnabled(true);
                }
                findViewById(R.id.showFav).setEnabled(true);

                Button button = (Button) view;
                button.setEnabled(false);

                // reset() clears the query but keeps category, so category is set afterwards.
                reset();
                category = button.getTag().toString();
                loadProgress.setVisibility(View.VISIBLE);
                loadMore();
            }
        };
    }

    public void loadMore() {
        Log.d("more", "Load more page " + pageNumber);
        new PageLoader().execute();
    }

    /**
     * Clears items in place so the adapter's reference stays valid, and leaves favorites mode.
     * category, needGenres and loading are left unchanged.
     */
    public void reset() {
        pageNumber = 1;
        query = "";
        items.clear();
        adapter.items = items;
        showingFavorites = false;
        notFound.setVisibility(View.GONE);
    }

    /**
     * Any other orientation keeps the current column count.
     */
    private void updateColumns() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setNumColumns(5);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridView.setNumColumns(2);
        }
    }

    /**
     * Called only for changes the activity declares it handles. Otherwise the activity is
     * recreated and onCreate sets the columns.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateColumns();
    }

    public void onSearch(View v) {
        buttonBar.setVisibility(View.GONE);
        findViewById(R.id.showFav).setEnabled(true);
        SearchView searchView = (SearchView) findViewById(R.id.searchLine);
        searchBar.setVisibility(View.VISIBLE);
        searchView.setFocusable(true);
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();

        // Closing the search reloads page 1 of the current category.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchBar.setVisibility(View.GONE);
                buttonBar.setVisibility(View.VISIBLE);
                reset();
                loadMore();
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // reset() empties query, so the new query is set after it. The notify shows the
                // emptied grid while loading.
                reset();
                query = s;
                adapter.notifyDataSetChanged();
                loadProgress.setVisibility(View.VISIBLE);
                loadMore();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
    }

    public void switchToTV(View v) {
        findViewById(R.id.showFav).setEnabled(true);
        try {
            startActivity(new Intent(this, MainTvActivity.class));
            overridePendingTransition(R.anim.slide_right_anim, R.anim.slide_right_anim);
        } catch (Exception e) {
            Toast.makeText(this, "Установите Ace Stream Media", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back while searching closes the search instead of leaving the activity.
        if (searchBar.getVisibility() == View.VISIBLE) {
            searchBar.setVisibility(View.GONE);
            buttonBar.setVisibility(View.VISIBLE);
            reset();
            loadMore();
        } else {
            super.onBackPressed();
        }
    }
}
