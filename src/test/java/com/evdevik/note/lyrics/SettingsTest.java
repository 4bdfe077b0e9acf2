/*
 * Sets every default in the settings dialog, then checks three consumers of those defaults. They
 * are the preferences and settings icons right away, a settings dialog opened from a second hall,
 * and a new editor page together with the row it saves. Each settings item opens its own selector
 * dialog, and a choice there is stored with no confirm step. Views are found by colour or by child
 * position, so the expected values depend on the order of the selector lists.
 */
package com.evdevik.note.lyrics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evdevik.note.lyrics.database.LyricsPreferences;
import com.evdevik.note.lyrics.lyric_editor.PageLyric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsDefaultsAreStoredShownAgainAndTakenByANewPage() throws Exception {
        AppHost.startProcess();
        Activity hall = AppHost.launch();
        int pink1 = hall.getColor(R.color.pink1), pink2 = hall.getColor(R.color.pink2), pink3 = hall.getColor(R.color.pink3);
        int indigo = hall.getColor(R.color.font_indigo), green = hall.getColor(R.color.font_green);

        Dialog settings = openSettings(hall);
        // Choosing pink stores three shades under default_page_color_1 to 3, compared below with
        // the three pink colour resources.
        dialogOf(settings, R.id.setting_page_color).findViewById(R.id.color_selector_pink).performClick();
        swatch(dialogOf(settings, R.id.setting_font_color), indigo).performClick();
        swatch(dialogOf(settings, R.id.setting_chord_color), green).performClick();
        dialogOf(settings, R.id.setting_text_align).findViewById(R.id.image_button_align_center).performClick();
        Dialog fontType = dialogOf(settings, R.id.setting_font_type);
        fontType.findViewById(R.id.dialog_fonttype_selector_btn_system).performClick();
        ((ViewGroup) fontType.findViewById(R.id.dialog_fonttype_selector_linlay)).getChildAt(3).performClick();
        // The listener is called by hand because setValue alone does not notify it. Index 7 here
        // gives size 20, as the settings label and the new page show.
        NumberPicker sizes = dialogOf(settings, R.id.setting_font_size).findViewById(R.id.dialog_fontsize_selector_picker);
        sizes.setValue(7);
        shadowOf(sizes).getOnValueChangeListener().onValueChange(sizes, 0, 7);
        ((ViewGroup) dialogOf(settings, R.id.setting_font_width).findViewById(R.id.dialog_font_width_holder)).getChildAt(7).performClick();

        assertEquals(Arrays.asList(pink1, pink2, pink3), Arrays.asList(LyricsPreferences.preferences.getInt("default_page_color_1", 0),
                LyricsPreferences.preferences.getInt("default_page_color_2", 0), LyricsPreferences.preferences.getInt("default_page_color_3", 0)));
        assertEquals(pink1, colorOf(settings, R.id.setting_page_color));
        // Width child 7 is labelled 120%, which the page later applies as a text scale of 1.2.
        assertEquals("20|120%", ((TextView) settings.findViewById(R.id.setting_font_size)).getText() + "|"
                + ((TextView) settings.findViewById(R.id.setting_font_width)).getText());

        Activity hallAgain = AppHost.launch();
        // A new hall reads the stored defaults back, and freshly opened selector dialogs mark the
        // chosen pink button and swatches as selected.
        Dialog shown = openSettings(hallAgain);
        assertEquals(Arrays.asList(pink1, indigo, green), Arrays.asList(colorOf(shown, R.id.setting_page_color),
                colorOf(shown, R.id.setting_font_color), colorOf(shown, R.id.setting_chord_color)));
        assertTrue(dialogOf(shown, R.id.setting_page_color).findViewById(R.id.color_selector_pink).isSelected());
        assertTrue(swatch(dialogOf(shown, R.id.setting_font_color), indigo).isSelected());
        assertTrue(swatch(dialogOf(shown, R.id.setting_chord_color), green).isSelected());

        ActivityController<PageLyric> page = AppHost.start(PageLyric.class, new Intent(RuntimeEnvironment.getApplication(), PageLyric.class));
        EditText text = page.get().findViewById(R.id.lined_edittext);
        assertEquals(indigo, text.getCurrentTextColor());
        // Only the horizontal part of the gravity is compared, so any vertical gravity the editor
        // adds goes unchecked.
        assertEquals(Gravity.CENTER_HORIZONTAL, text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(1.2f, text.getTextScaleX(), 0.001f);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, hall.getResources().getDisplayMetrics()), text.getTextSize(), 0.01f);
        // A new page uses the first pink shade for the window and the third behind the text.
        assertEquals(pink1, ((ColorDrawable) page.get().getWindow().getDecorView().getBackground()).getColor());
        assertEquals(pink3, ((ColorDrawable) text.getBackground()).getColor());

        text.setText("[Am]la la");
        page.get().onBackPressed();
        AppHost.settle();
        // Back press saves the page. The row holds all three shades, both colours, the font at
        // list position 3, 20, 1.2, and 1, the value of Gravity.CENTER_HORIZONTAL.
        assertEquals(Arrays.asList(pink1 + "|" + pink2 + "|" + pink3 + "|" + indigo + "|" + green + "|fonts/f5.ttf|20|1.2|1"),
                AppHost.rows("text = '[Am]la la'", "page_color_1", "page_color_2", "page_color_3", "font_color", "chord_color",
                        "font_type", "font_size", "font_width", "text_align"));
    }

    private static Dialog openSettings(Activity hall) {
        AppHost.menu(hall, R.id.hall_menu_settings_setting);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a settings item and returns the selector dialog it shows. */
    private static Dialog dialogOf(Dialog settings, int itemId) {
        settings.findViewById(itemId).performClick();
        AppHost.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != settings && dialog.isShowing());
        return dialog;
    }

    /**
     * Finds the swatch by colour, not position. Every child background must be a ColorDrawable,
     * and a missing colour ends the test with a message naming it.
     */
    private static View swatch(Dialog colors, int color) {
        ViewGroup holder = colors.findViewById(R.id.dialog_font_color_selector_holder);
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (((ColorDrawable) holder.getChildAt(i).getBackground()).getColor() == color) return holder.getChildAt(i);
        }
        throw new AssertionError("no swatch " + color);
    }

    private static int colorOf(Dialog settings, int iconId) {
        // The icon a settings row shows must carry a ColorDrawable for this cast to work.
        return ((ColorDrawable) ((ImageView) settings.findViewById(iconId)).getDrawable()).getColor();
    }
}
