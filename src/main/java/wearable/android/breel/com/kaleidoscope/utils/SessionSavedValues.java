/*
 * Persists string values in the app-private "Mobile_Preferences" shared-preferences file. Writes
 * go through one editor and are committed at once, and the two getters read back the thumbnail and
 * autoplay keys, returning null when a key is unset.
 */
package wearable.android.breel.com.kaleidoscope.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper around shared preferences used to store session values
 */
public class SessionSavedValues {

    public static final String CURRENT_CHOOSEN_THUMBNAIL = "thumbnail";
    public static final String AUTO_PLAY = "autoplay";
    public static final String SHARED = "Mobile_Preferences";

    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;

    /**
     * Constructor
     * @param context The application context.
     */
    public SessionSavedValues(Context context) {
        this.sharedPref = context.getSharedPreferences(
                SHARED
                ,Context.MODE_PRIVATE);

        // One editor is created here and reused by every write, and each write commits
        // synchronously, so a read straight after store sees the new value.
        editor = this.sharedPref.edit();
    }

    public void store(String identifier, String value) {
        editor.putString(identifier, value);
        editor.commit();
    }

    public void resetAccessToken(String identifier) {
        // Putting null for a key removes it, so a later getString on it returns the caller's
        // default, which is null in both getters below.
        editor.putString(identifier, null);
        editor.commit();
    }


    public String getCurrentThumbnail(){
        return this.sharedPref.getString(CURRENT_CHOOSEN_THUMBNAIL, null);
    }

    public String getAutoPlay(){
        return this.sharedPref.getString(AUTO_PLAY, null);
    }

}
