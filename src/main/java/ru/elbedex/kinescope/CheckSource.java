/*
 * Probes the page at MainActivity.baseUrl off the main thread and routes the user. If the fetched
 * page text contains the expected marker phrase, the user goes to MainActivity; otherwise the user
 * goes to AccessDenied. The background task writes the static available flag, and onPostExecute
 * reads it after doInBackground returns. This activity then finishes in either case.
 */
package ru.elbedex.kinescope;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;

import org.jsoup.Jsoup;

import ru.elbedex.homevideo.R;

public class CheckSource extends Activity {
    /**
     * The flag is static, so it outlives this activity instance. It is only ever set to true here,
     * so after one success any later check in the same process also passes.
     */
    static boolean available = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_source);
        startCheck();
    }

    private void startCheck(){
        ((TextView)findViewById(R.id.checkSourceText)).setText("Проверка доступности ресурсов...");
        new CheckTask().execute();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private class CheckTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String body = Jsoup.connect(MainActivity.baseUrl).get().text();
                // A page that loads but lacks the phrase is handled like a network failure by
                // throwing into the same catch.
                if (body.contains("смотреть фильмы онлайн бесплатно")) available = true;
                else throw new IOException();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (available == false) {
                Intent intent = new Intent(CheckSource.this, AccessDenied.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(CheckSource.this, MainActivity.class);
                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            finish();
        }
    }
}
