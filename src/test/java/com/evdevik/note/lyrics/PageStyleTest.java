/*
 * Drives the page editor through every style menu, one selector dialog per menu. It then checks
 * that the choices reach the displayed text, the stored row and a freshly reopened editor.
 * assertStyle holds the expected look, so the same check covers both views before saving and the
 * reloaded editor afterwards. Order matters: the text is committed before styling, each dialog is
 * read right after its menu tap, and the row is read only after back press has saved the page.
 */
package com.evdevik.note.lyrics;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evdevik.note.lyrics.lyric_editor.PageLyric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageStyleTest {

    /**
     * Each expected value comes from a choice made below: indigo font, the font at list position
     * 3, 16sp from picker index 7, width 1.2 from holder child 7, centred alignment, and the third
     * teal shade behind the text.
     */
    private static void assertStyle(PageLyric page, TextView view) {
        assertEquals(page.getColor(R.color.font_indigo), view.getCurrentTextColor());
        assertEquals("fonts/f5.ttf", shadowOf(view.getTypeface()).getFontDescription().getFamilyName());
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, page.getResources().getDisplayMetrics()), view.getTextSize(), 0.01);
        assertEquals(1.2f, view.getTextScaleX(), 0.001);
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, view.getGravity());
        assertEquals(page.getColor(R.color.teal3), ((ColorDrawable) view.getBackground()).getColor());
    }

    @Test
    public void eachStyleChoiceIsShownSavedAndReloaded() {
        AppHost.startProcess();
        PageLyric page = AppHost.start(PageLyric.class, new Intent()).get();
        ((EditText) page.findViewById(R.id.lined_edittext)).setText("la la");
        page.findViewById(R.id.page_fab_commit).performClick();

        page.findViewById(R.id.page_menu_page_color).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.color_selector_teal).performClick();
        page.findViewById(R.id.page_menu_fontcolor).performClick();
        // The indigo swatch is found by comparing colours rather than by position; every child
        // background must be a ColorDrawable or the cast fails.
        ViewGroup swatches = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_font_color_selector_holder);
        for (int i = 0; i < swatches.getChildCount(); i++)
            if (((ColorDrawable) swatches.getChildAt(i).getBackground()).getColor() == page.getColor(R.color.font_indigo))
                swatches.getChildAt(i).performClick();
        page.findViewById(R.id.page_menu_font_type).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_fonttype_selector_btn_system).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_fonttype_selector_linlay)).getChildAt(3).performClick();
        page.findViewById(R.id.page_menu_fontsize).performClick();
        NumberPicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_fontsize_selector_picker);
        picker.setValue(7);
        // NumberPicker.setValue does not notify the change listener, so the listener is called by
        // hand to make the page apply the size. Index 7 must display 16.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 7);
        assertEquals("16", picker.getDisplayedValues()[7]);
        page.findViewById(R.id.page_menu_font_width).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_font_width_holder)).getChildAt(7).performClick();
        page.findViewById(R.id.page_menu_textalign).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.image_button_align_center).performClick();

        TextView shown = page.findViewById(R.id.lined_textview);
        assertStyle(page, shown);
        assertStyle(page, (TextView) page.findViewById(R.id.lined_edittext));
        // The page colour lands in two places: the first teal shade on the window and the third,
        // checked in assertStyle, behind the text.
        assertEquals(page.getColor(R.color.teal1), ((ColorDrawable) page.getWindow().getDecorView().getBackground()).getColor());
        page.onBackPressed();
        String row = page.getColor(R.color.teal1) + "|" + page.getColor(R.color.teal2) + "|" + page.getColor(R.color.teal3)
                + "|Teal|" + page.getColor(R.color.font_indigo) + "|fonts/f5.ttf|16|1.2|" + Gravity.CENTER_HORIZONTAL;
        // Exactly one row must pass the _id filter, the page saved on back press. Its text_align
        // holds CENTER_HORIZONTAL alone, without the TOP seen on the views.
        assertEquals(Arrays.asList(row), AppHost.rows("_id > 2", "page_color_1", "page_color_2", "page_color_3",
                "page_color_name", "font_color", "font_type", "font_size", "font_width", "text_align"));

        int id = Integer.parseInt(AppHost.rows("_id > 2", "_id").get(0));
        // The saved id and its three page colours go in as extras, and the reloaded editor must
        // show the same style without any menu being used.
        page = AppHost.start(PageLyric.class, new Intent().putExtra("page_extras_id", id).putExtra("page_extras_colors",
                new int[] {page.getColor(R.color.teal1), page.getColor(R.color.teal2), page.getColor(R.color.teal3)})).get();
        assertStyle(page, (TextView) page.findViewById(R.id.lined_textview));
    }
}
