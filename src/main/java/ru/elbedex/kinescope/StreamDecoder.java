package ru.elbedex.kinescope;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.elbedex.favorites.detail.Episode;
import ru.elbedex.favorites.detail.EpisodeList;

/**
 * Turns Base64 player parameters into a stream link or an episode list.
 */
public class StreamDecoder {

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String decode(String base64file) {
        String decoded = new String(Base64.decode(base64file, Base64.DEFAULT));

        // The non-greedy match stops at the first '&'. If nothing matches, the result is "".
        Pattern p = Pattern.compile("file=(.+?)&", Pattern.DOTALL);
        Matcher m = p.matcher(decoded);

        String link = null;
        if (m.find()) {
            link = m.group(1);
        }

        String result;
        if (link == null) {
            result = "";
        } else {
            // The removal happens before the last-character check, so that check sees the cleaned
            // link.
            String newLink = link.replace("tQ3N", "");
            char lastSym = newLink.charAt(newLink.length() - 1);
            // A trailing "!" selects the first pair of tables.
            if (String.valueOf(lastSym).equals("!")) {
                result = unscramble(newLink, "ngU08IuldVHosTmZz9kYL2bayE", "v7ec41D6GpBtXx3QJRiN5WwMf=");
            } else {
                result = unscramble(newLink, "bzaclmepsJxdftioYkngryTwuv", "0123456789WGXMHRUZID=NQVBL");
            }
        }
        return result;
    }

    // Swaps each character of seed with the one at the same position in xseed, then Base64-decodes
    private static String unscramble(String decrypted, String seed, String xseed) {
        // The "___" placeholder makes x and y exchange places rather than both becoming y. xseed
        // must be at least as long as seed. Pairs apply in order, each acting on the previous
        // result.
        for (int i = 0; i < seed.length(); i++) {
            char x = seed.charAt(i);
            char y = xseed.charAt(i);

            decrypted = decrypted.
                    replaceAll(String.valueOf(x), "___").
                    replaceAll(String.valueOf(y), String.valueOf(x)).
                    replaceAll("___", String.valueOf(y));
        }
        return new String(Base64.decode(decrypted, Base64.DEFAULT));
    }

    /**
     * Fetches every ";pl=" URL and collects the comment and file of each "playlist" entry. A
     * failing URL is logged and skipped. No match gives an empty list.
     */
    public static EpisodeList parsePlaylist(String base64video) {
        String decrypted = new String(Base64.decode(base64video, Base64.DEFAULT));
        Pattern p = Pattern.compile(";pl=(.+?)&", Pattern.DOTALL);
        Matcher m = p.matcher(decrypted);
        EpisodeList episodes = new EpisodeList();

        while (m.find()) {
            try {
                URL url = new URL(m.group(1));
                InputStream stream = url.openStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(stream));
                StringBuilder builder = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) builder.append(inputLine);
                in.close();
                stream.close();

                JSONObject json = new JSONObject(builder.toString());
                JSONArray playlist = json.getJSONArray("playlist");
                Episode episode;
                for (int i = 0; i < playlist.length(); i++) {
                    episode = new Episode();
                    episode.title = playlist.getJSONObject(i).getString("comment");
                    episode.url = playlist.getJSONObject(i).getString("file");
                    episodes.add(episode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return episodes;
    }
}
