/*
 * Main screen: a night-themed grid of channels for the chosen category, under a row of category
 * buttons, and a handoff of the tapped channel's stream address to an external player app.
 * Categories come from shared preferences when saved; otherwise SiteLoader fetches them and they
 * are then saved. Channel lists and stream addresses come from SiteLoader. Its callbacks arrive on
 * the main thread, so they update views directly. One reused ProgressDialog shows lookup status
 * and errors; it is hidden on each resume and dismissed on destroy.
 */
package ru.elbedex.tv;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class MainTvActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        setContentView(R.layout.activity_main_tv);

        // prefs must exist before loadSavedCategories below and before saveCategories runs in the
        // fetch callback.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        adapter = new ChannelAdapter(this);

        channelGrid = (GridView)findViewById(R.id.channelGrid);

        channelGrid.setAdapter(adapter);

        loader = new SiteLoader();

        List<Category> categories = loadSavedCategories();

        // The saved list is empty on first run because the default is "[]". The categories are
        // then fetched and cached; once saved, they are reused on later starts and not fetched
        // again.
        if (categories.size() > 0) {
            showCategories(categories);
        }
        else {
            loader.loadCategories(new SiteLoader.CategoriesCallback() {
                @Override
                public void onCategories(List<Category> categories) {
                    Log.d("Categories", categories.toString());
                    showCategories(categories);
                    saveCategories(categories);
                }
            });
        }

        // A fixed category page is loaded at start whichever categories exist, and no button is
        // disabled to mark it.
        loadChannels("http://1ttv.org/category.php?cat=5");

        channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter's current list, so positions follow what
                // setChannels last supplied.
                Channel channel = (Channel) parent.getAdapter().getItem(position);
                showProgress("Поиск потока...");
                loader.loadStream(channel.url, new SiteLoader.StreamCallback() {
                    @Override
                    public void onStreamReady(SiteLoader.Stream stream) {
                        Log.d("acelive", stream.toString());

                        // An explicit component with the VIEW action and the stream address as
                        // data; if that app is not installed, startActivity throws and the dialog
                        // shows an install hint instead.
                        Intent playerIntent = new Intent();
                        playerIntent.setComponent(new ComponentName("org.acestream.media",
                                "org.acestream.engine.ContentStartActivity"));
                        playerIntent.setAction("android.intent.action.VIEW");
                        playerIntent.setData(Uri.parse(stream.streamUrl));

                        try {
                            startActivity(playerIntent);

                        }
                        catch (ActivityNotFoundException exc) {
                            showProgress("Установите Ace Stream Media из Play Market");
                        }
                    }

                    @Override
                    public void onStreamError(String error) {
                        showProgress(error);
                    }
                });
            }
        });
    }



    /**
     * Each category gets an inflated wrapper holding its button; the button's tag carries the
     * category URL that the click handler reads back.
     */
    private void showCategories(List<Category> categories) {
        final LinearLayout categoriesLayout = (LinearLayout)findViewById(R.id.categoriesLayout);

        for (Category category : categories) {
            LinearLayout btn = (LinearLayout)getLayoutInflater().inflate(R.layout.category_button,null);

            Button catBtn = (Button)btn.findViewById(R.id.categoryBtn);

            catBtn.setText(category.title);
            catBtn.setTag(category.url);
            catBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-enables every button (child 0 of each wrapper), then disables the tapped
                    // one so it marks the current category; this relies on each wrapper holding
                    // its button at index 0.
                    for (int i = 0; i <= categoriesLayout.getChildCount()-1; i++ ) {
                        ViewGroup item =  (ViewGroup) categoriesLayout.getChildAt(i);
                        item.getChildAt(0).setEnabled(true);
                    }
                    v.setEnabled(false);
                    loadChannels(v.getTag().toString());
                }
            });

            categoriesLayout.addView(btn);
        }
    }

    private void loadChannels(String url) {

        Log.d("switch", url);

        // The loader view stays visible until onChannels runs; SiteLoader posts that callback with
        // an empty list after an IOException too, so the view is hidden then as well.
        findViewById(R.id.loader).setVisibility(View.VISIBLE);

        loader.loadChannels(url, new SiteLoader.ChannelsCallback() {
            @Override
            public void onChannels(List<Channel> channels) {
                adapter.setChannels(channels);
                findViewById(R.id.loader).setVisibility(View.GONE);
                // Jumps back to the top so a newly chosen category starts at its first channel.
                channelGrid.smoothScrollToPosition(0);
            }
        });
    }

    /**
     * Stores the whole list as one JSON string under the "categories" key, which
     * loadSavedCategories reads back.
     */
    private void saveCategories(List<Category> categories) {
        Gson gson = new Gson();
        String json = gson.toJson(categories);

        SharedPreferences.Editor e = prefs.edit();
        e.putString("categories", json);
        e.apply();
    }

    private List<Category> loadSavedCategories() {
        Gson gson = new Gson();
        // The TypeToken keeps the generic List<Category> type, so Gson builds Category objects
        // rather than generic maps.
        Type type = new TypeToken<List<Category>>() {}.getType();
        return gson.fromJson(prefs.getString("categories", "[]"),type);
    }

    /**
     * Creates the dialog once, then reuses it and only swaps the message; progress, errors and
     * install hints all share it.
     */
    private void showProgress(String text) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
        }
        progressDialog.setMessage(text);
        progressDialog.show();
    }

    @Override
    protected void onResume() {
        // Hides the dialog left open while the player app was in front, e.g. the search message
        // shown before startActivity ran.
        if (progressDialog != null) {
            progressDialog.hide();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // dismiss rather than hide, so the dialog window is not left attached to the destroyed
        // activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * All but progressDialog are set in onCreate before any listener can fire; progressDialog
     * stays null until showProgress first runs.
     */
    SiteLoader loader;
    ChannelAdapter adapter;
    GridView channelGrid;
    SharedPreferences prefs;
    ProgressDialog progressDialog;
}
