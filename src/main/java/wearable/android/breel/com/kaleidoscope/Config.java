/*
 * Loads settings.json from assets once into a JSONObject and then reads per-context entries from
 * it. Each entry is keyed by the context id written as a string, so 3 becomes "3". An entry may
 * hold a "theme" string, a "stops" number array and a "colors" array of color strings. Read and
 * parse failures are printed rather than thrown.
 */
package wearable.android.breel.com.kaleidoscope;

import android.content.res.AssetManager;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {

    private JSONObject mJson;

    public Config(AssetManager assets) {

        try {
            InputStream is = assets.open("settings.json");
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            String str = new String(buffer, "UTF-8");

            try {
                mJson= new JSONObject(str);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public String getTheme(int contextId) {
        String theme = null;
        try {
            // optString gives an empty string when the entry has no "theme"; a missing entry for
            // the id throws, and the method then returns null.
            theme = mJson.getJSONObject(String.valueOf(contextId)).optString("theme");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return theme;
    }

    public float[] getStops(int contextId) {
        float[] stops;
        try {
            JSONArray stopsJson = mJson.getJSONObject(String.valueOf(contextId)).getJSONArray("stops");
            stops = new float[stopsJson.length()];

            for ( int i = 0; i < stopsJson.length(); i++ ) {
                stops[i] = (float)stopsJson.getDouble(i);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A missing entry or a non-numeric element falls back to a one-element array holding
            // 0.
            stops = new float[1];
        }

        return stops;
    }

    public int[] getColors(int contextId) {
        int[] colors;

        try {
            JSONArray colorsJson = mJson.getJSONObject(String.valueOf(contextId)).getJSONArray("colors");
            colors = new int[colorsJson.length()];


            for ( int i = 0; i < colorsJson.length(); i++ ) {
                // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and returns a
                // packed ARGB int.
                colors[i] = Color.parseColor(colorsJson.getString(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // The fallback is a single 0, which is fully transparent black.
            colors = new int[1];
        }

        return colors;
    }
}
