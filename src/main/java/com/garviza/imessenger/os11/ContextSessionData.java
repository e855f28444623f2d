/*
 * Holds app-wide settings in one lazily created instance: sound, vibration, bubble colors,
 * background options and the current theme folder. The constructor loads every field from one
 * private SharedPreferences file, falling back to built-in defaults, and then parses the theme's
 * JSON asset. Callers change the public fields directly and call overwritePrefData to persist
 * them, while changeTheme persists and reloads the theme JSON in one step. The reset methods
 * change memory only.
 */
package com.garviza.imessenger.os11;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ContextSessionData {

    public static ContextSessionData instance = null;

    /**
     * Returns null until init has been called once.
     */
    public static ContextSessionData getInstance(){
        return instance;
    }

    /**
     * Only the first call builds the instance; later calls are ignored even with a different
     * Context, so the first Context is the one kept for preference writes and asset reads.
     */
    public static void init(Context context) {
        if (instance == null){
            instance = new ContextSessionData(context);
        }
    }

    public String theme_path;
    public boolean soundOn = true;
    public boolean vibrateOn = true;
    public int soundIndex;
    public int bubble_left_bg_color;
    public int bubble_right_bg_color;
    public int bubble_left_text_color;
    public int bubble_right_text_color;
    /**
     * Stays null if the first theme load fails; a failed reload in changeTheme leaves the previous
     * theme's object in place.
     */
    public JSONObject jsonThemeFile;
    public String backgroundImageUri = "";
    public int blurRadius;
    public boolean customBackgroundOn = false;

    Context context;

    public ContextSessionData(Context context) {

        this.context = context;

        SharedPreferences prefs = context.getSharedPreferences("gambi.imessage_sound.pref", Context.MODE_PRIVATE);
        this.theme_path = prefs.getString("theme_path", "theme/default/");

        this.soundOn = prefs.getBoolean("soundOn", true);
        this.vibrateOn = prefs.getBoolean("vibrateOn", true);
        this.soundIndex = prefs.getInt("soundIndex", 0);
        // Defaults are opaque ARGB ints, e.g. "#e5e5ea" parses to 0xFFE5E5EA.
        this.bubble_left_bg_color = prefs.getInt("bubble_left_bg_color", Color.parseColor("#e5e5ea"));
        this.bubble_left_text_color = prefs.getInt("bubble_left_text_color", Color.parseColor("#000000"));

        this.bubble_right_bg_color = prefs.getInt("bubble_right_bg_color", Color.parseColor("#35c878"));
        this.bubble_right_text_color = prefs.getInt("bubble_right_text_color", Color.parseColor("#ffffff"));

        this.backgroundImageUri = prefs.getString("backgroundImageUri", "");
        this.blurRadius = prefs.getInt("blurRadius", 25);
        this.customBackgroundOn = prefs.getBoolean("customBackgroundOn", false);

        initJsonThemeFile(context);
    }

    /**
     * Writes every field, not only changed ones; apply updates the in-memory preferences at once
     * and saves to disk in the background. jsonThemeFile is not stored, since it is rebuilt from
     * theme_path.
     */
    public void overwritePrefData() {
        SharedPreferences prefs = context.getSharedPreferences("gambi.imessage_sound.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("theme_path", this.theme_path);

        editor.putBoolean("soundOn", this.soundOn);
        editor.putBoolean("vibrateOn", this.vibrateOn);
        editor.putInt("soundIndex", this.soundIndex);

        editor.putInt("bubble_left_bg_color", this.bubble_left_bg_color);
        editor.putInt("bubble_left_text_color", this.bubble_left_text_color);
        editor.putInt("bubble_right_bg_color", this.bubble_right_bg_color);
        editor.putInt("bubble_right_text_color", this.bubble_right_text_color);

        editor.putString("backgroundImageUri", this.backgroundImageUri);
        editor.putInt("blurRadius", this.blurRadius);
        editor.putBoolean("customBackgroundOn", this.customBackgroundOn);

        editor.apply();
    }

    /**
     * theme_path must be assigned before initJsonThemeFile, which builds the asset path from it.
     */
    public void changeTheme(String themePath) {
        this.theme_path = themePath;
        overwritePrefData();
        initJsonThemeFile(context);
    }

    /**
     * Nothing is saved and the theme JSON is not reloaded here; that happens only when
     * overwritePrefData or changeTheme runs afterwards.
     */
    public void resetToDefault() {
        this.soundIndex = 0;
        this.soundOn = true;
        this.vibrateOn = true;
        this.theme_path = "theme/default/";
    }

    public void resetBubbleColorsToDefault() {
        this.bubble_left_bg_color = Color.parseColor("#e5e5ea");
        this.bubble_left_text_color = Color.parseColor("#000000");
        this.bubble_right_bg_color = Color.parseColor("#35c878");
        this.bubble_right_text_color = Color.parseColor("#ffffff");
    }

    private void initJsonThemeFile(Context context) {
        try {
            // theme_path is used as a prefix, so it must end with a slash: the default gives
            // theme/default/style_imessage.json.
            InputStream is = context.getAssets().open(this.theme_path + "style_imessage.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            this.jsonThemeFile = new JSONObject(new String(buffer, "UTF-8"));
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
