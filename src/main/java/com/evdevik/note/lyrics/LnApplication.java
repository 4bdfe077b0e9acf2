/*
 * Prepares app-wide state when the process starts: preferences are opened first, then one-time
 * values are stored, the saved night theme is applied and the color palettes are loaded. On the
 * first run, marked by an unset flag, default settings are written and two sample pages are
 * inserted through the content resolver. The palettes must already be loaded by then, because the
 * sample rows take their colors from them. The largest usable bitmap size is probed once through
 * EGL and cached in preferences.
 */
package com.evdevik.note.lyrics;

import android.content.ContentValues;
import android.view.Gravity;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.evdevik.note.lyrics.database.LyricsContract;
import com.evdevik.note.lyrics.database.LyricsPreferences;
import com.evdevik.note.lyrics.database.TextColors;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class LnApplication extends MultiDexApplication {
    // Largest pbuffer width over all EGL configs, but never less than 2048
    public static int getMaxTextureSize() {
        // The default display is initialized before its configs are queried, and it is terminated
        // once every width has been read.
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl.eglInitialize(display, version);

        int[] totalConfigurations = new int[1];
        // The first call passes no array and only fills totalConfigurations with the count, which
        // then sizes the array that the second call fills.
        egl.eglGetConfigs(display, null, 0, totalConfigurations);

        EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
        egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);

        int[] textureSize = new int[1];
        int maximumTextureSize = 0;

        for (int i = 0; i < totalConfigurations[0]; i++) {
            egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);

            // Keeps a running maximum: configs reporting 4096, 8192 and 2048 give 8192, and if
            // every config reports 0 the 2048 floor below is returned.
            if (maximumTextureSize <  textureSize[0]) {
                maximumTextureSize = textureSize[0];
            }
        }

        egl.eglTerminate(display);
        return Math.max(maximumTextureSize, 2048);
    }

    /**
     * Writes the first-run defaults through the shared editor and commits them with one apply at
     * the end. Storing is_first_run_defaults_loaded as true in the same batch is what makes
     * onCreate skip this method and insertDefaultPages on later starts.
     */
    public void setDefaultPreferences() {
        // page colors and font colors
        LyricsPreferences.editor.putString("default_page_type", "default_page_type_line");
        LyricsPreferences.editor.putInt("default_page_color_1", TextColors.WHITE);
        LyricsPreferences.editor.putInt("default_page_color_2", TextColors.WHITE2);
        LyricsPreferences.editor.putInt("default_page_color_3", TextColors.WHITE3);

        // Fonts, colors, sizes and spacing
        LyricsPreferences.editor.putString("default_font_type", "font_type_system");
        LyricsPreferences.editor.putFloat("default_font_size", 0.0f);
        LyricsPreferences.editor.putFloat("default_font_width", 1.0f);
        LyricsPreferences.editor.putInt("default_font_color", TextColors.FONT_BLACK);
        LyricsPreferences.editor.putInt("default_chord_color", TextColors.FONT_RED);

        // Information, messages and layout flags
        LyricsPreferences.editor.putString("home_info_created_date", LyricsUtils.getDateField("created_day_name"));
        LyricsPreferences.editor.putString("home_info_created_time", LyricsUtils.currentTime());
        LyricsPreferences.editor.putString("home_info_message", getString(R.string.home_message));
        LyricsPreferences.editor.putInt("default_text_align", Gravity.LEFT);
        LyricsPreferences.editor.putBoolean("is_hall_layout_sectioned", false);
        LyricsPreferences.editor.putBoolean("is_first_run_defaults_loaded", true);

        LyricsPreferences.editor.apply();
    }

    /**
     * Builds two sample page rows, a greeting and a sample lyric, and inserts both together. Their
     * colors come from the ColorPalette maps, so those must be loaded first, as onCreate does.
     */
    public void insertDefaultPages() {
        ContentValues[] values = new ContentValues[2];

        for (int i = 0; i < 2; i++) {
            ContentValues value = new ContentValues();
            String pageText;
            String pageColorName;

            if (i == 0) {
                pageColorName = "Yellow";

                pageText = getString(R.string.greeting_message);
                value.put("title", "Hi...");
                value.put("first_char", "H");
                value.put("font_color", ColorPalette.fontColors.get("FONT_INDIGO"));
            } else {
                pageColorName = "Teal";
                pageText = getString(R.string.sample_lyric);
                value.put("title", "Welcome...");
                value.put("first_char", "W");
                value.put("font_color", ColorPalette.fontColors.get("FONT_CYAN"));
                value.put("font_type", "fonts/f21.ttf");
                // chord data
                value.put("chord_begin_indicator", "[");
                value.put("chord_end_indicator", "]");
                value.put("chord_color", ColorPalette.fontColors.get("FONT_WHITE"));
            }

            // The detail is the first detail_length characters of the text, so each source string
            // must be at least that long or substring throws StringIndexOutOfBoundsException.
            value.put("detail", pageText.substring(0, getResources().getInteger(R.integer.detail_length)));
            value.put("text", pageText);
            // letters_count is the length of the full text, not of the detail.
            value.put("letters_count", pageText.length());
            // page color
            value.put("page_color_name", pageColorName);
            // Page colors are looked up by color name plus a suffix. For "Teal" the keys are
            // "Teal", "Teal2" and "Teal3".
            value.put("page_color_1", ColorPalette.paletteColors.get(pageColorName));
            value.put("page_color_2", ColorPalette.paletteColors.get(pageColorName + "2"));
            value.put("page_color_3", ColorPalette.paletteColors.get(pageColorName + "3"));

            value.put("type", LyricsContract.TYPE_PAGE);
            // address
            value.put("address", "/");


            // created identifies a row: "+ i" keeps the two pages apart within one millisecond
            value.put("created", System.currentTimeMillis() + i);
            value.put("created_date", LyricsUtils.getDateField("created_date"));
            value.put("created_day", LyricsUtils.getDateField("created_day"));
            value.put("created_day_name", LyricsUtils.getDateField("created_day_name"));
            value.put("created_month", LyricsUtils.getDateField("created_month"));
            value.put("created_month_name", LyricsUtils.getDateField("created_month_name"));
            value.put("created_year", LyricsUtils.getDateField("created_year"));

            // modified takes the plain current time, without the offset that is added to created.
            value.put("modified", System.currentTimeMillis());
            value.put("modified_date", LyricsUtils.getDateField("modified_date"));
            value.put("modified_day", LyricsUtils.getDateField("modified_day"));
            value.put("modified_day_name", LyricsUtils.getDateField("modified_day_name"));
            value.put("modified_month", LyricsUtils.getDateField("modified_month"));
            value.put("modified_month_name", LyricsUtils.getDateField("modified_month_name"));
            value.put("modified_year", LyricsUtils.getDateField("modified_year"));

            values[i] = value;
        }

        // Both rows are handed to the provider in a single call on the calling thread.
        getContentResolver().bulkInsert(LyricsContract.CONTENT_URI, values);
    }

    @Override
    public void onCreate() {
        // Preferences must be initialized right after super.onCreate, because every later step
        // reads LyricsPreferences.preferences or writes through its editor.
        super.onCreate();
        // Initializing preferences
        LyricsPreferences.init(this);
        // initialize first ad show time
        if (LyricsPreferences.preferences.getLong("last_ad_show_time", 0) == 0) {
            // A stored time of 0 means none was ever saved, so the current time is recorded only
            // on the first start.
            LyricsPreferences.editor.putLong("last_ad_show_time", System.currentTimeMillis());
            LyricsPreferences.editor.apply();
        }
        // setting night theme
        if (LyricsPreferences.preferences.getBoolean("is_night_theme_on", false)) {
            // Only turns night mode on; when the flag is off, the default night mode is left as it
            // is.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        // The palettes are loaded before the first-run block below, whose sample pages read their
        // colors from them.
        ColorPalette.loadPaletteColors(this);
        ColorPalette.loadFontColors(this);

        if (LyricsPreferences.preferences.getInt("max_bitmap_size", 0) == 0) {
            // Probed only while the stored value is 0; getMaxTextureSize never returns less than
            // 2048, so one store stops all later probes.
            LyricsPreferences.editor.putInt("max_bitmap_size", getMaxTextureSize());
            LyricsPreferences.editor.apply();
        }

        // load default settings
        if (!LyricsPreferences.preferences.getBoolean("is_first_run_defaults_loaded", false)) {
            // Preferences are written before the pages are inserted, and both run only while the
            // flag is unset.
            setDefaultPreferences();
            insertDefaultPages();
        }
    }
}
