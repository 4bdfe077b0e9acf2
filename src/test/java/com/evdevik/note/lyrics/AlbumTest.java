/*
 * Robolectric tests of the album screen. Each test starts the process, inserts an album row and
 * its pages through the app's provider, and opens the album from the launcher's list. It then
 * drives the slide menu and dialogs and reads back what the list shows. The helpers turn the
 * visible rows into strings such as "[A] Apple Avocado", so assertions check order, group headers
 * and row contents as seen on screen once AppHost.settle has let the loads finish.
 */
package com.evdevik.note.lyrics;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdevik.note.lyrics.database.LyricsPreferences;
import com.evdevik.note.lyrics.lyric_editor.PageLyric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    /**
     * The default order is by name ascending, so Autumn comes before Blue although it was created
     * later. Each view style then changes the layout manager or the row layout of the same list.
     */
    @Test
    public void albumShowsItsPagesInEachViewStyleAddsPageAndExits() throws Exception {
        AppHost.startProcess();
        Album album = openAlbum(new Object[] {"Blue", "created", 1000, "detail", "blue text"},
                new Object[] {"Autumn", "created", 2000, "detail", "autumn text"});
        assertEquals("Songs", ((TextView) album.findViewById(R.id.note_base_titlebar_title)).getText().toString());
        assertEquals(Arrays.asList("page: Autumn", "page: Blue"), AppHost.shownItems(album));

        choose(album, R.id.album_menu_action_viewstyle, "Detail");
        // detail reads the child view at that index, so 0 is the first row laid out, here Autumn.
        assertEquals("autumn text", detail(album, 0));
        choose(album, R.id.album_menu_action_viewstyle, "Grid simple");
        // Grid simple lays the rows out in three columns and Grid in two.
        assertEquals(3, ((GridLayoutManager) list(album).getLayoutManager()).getSpanCount());
        choose(album, R.id.album_menu_action_viewstyle, "Grid");
        assertEquals(2, ((GridLayoutManager) list(album).getLayoutManager()).getSpanCount());
        assertEquals("blue text", detail(album, 1));
        choose(album, R.id.album_menu_action_viewstyle, "List");
        assertTrue(list(album).getLayoutManager() instanceof LinearLayoutManager);
        // In List style the rows carry no detail view at all, so the lookup gives null.
        assertNull(list(album).getChildAt(0).findViewById(R.id.recycler_item_detail));

        album.findViewById(R.id.note_base_add_page).performClick();
        assertEquals(PageLyric.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());

        AppHost.menu(album, R.id.album_menu_action_exit);
        // Exit starts Hall with an intent that makes it finish at once, which is checked by
        // starting Hall with that same intent.
        Intent exit = shadowOf(album).getNextStartedActivity();
        assertEquals(Hall.class.getName(), exit.getComponent().getClassName());
        assertTrue(AppHost.start(Hall.class, exit).get().isFinishing());
    }

    /**
     * Each sort field gets values that put the three pages in a different order. Letters 1, 5 and
     * 9 give Avocado, Cherry, Apple. Created 1000, 2000 and 3000 give Cherry, Avocado, Apple.
     * Modified 7000, 8000 and 9000 give Cherry, Apple, Avocado.
     */
    @Test
    public void sortByEachFieldAndOrderWithoutGrouping() throws Exception {
        AppHost.startProcess();
        Album album = openAlbum(
                new Object[] {"Apple", "letters_count", 9, "created", 3000, "modified", 8000},
                new Object[] {"Avocado", "letters_count", 1, "created", 2000, "modified", 9000},
                new Object[] {"Cherry", "letters_count", 5, "created", 1000, "modified", 7000});
        assertEquals("Apple Avocado Cherry", shown(album));
        choose(album, R.id.album_menu_action_sortby, "Letters count");
        assertEquals("Avocado Cherry Apple", shown(album));
        choose(album, R.id.album_menu_action_sortby, "Created");
        assertEquals("Cherry Avocado Apple", shown(album));
        choose(album, R.id.album_menu_action_sortby, "Modified");
        assertEquals("Cherry Apple Avocado", shown(album));
        // The chosen order stays when the field changes. Descending by modified gives Avocado,
        // Apple, Cherry, and switching back to Name keeps descending, giving Cherry, Avocado,
        // Apple.
        choose(album, R.id.album_menu_action_sortorder, "Descending");
        assertEquals("Avocado Apple Cherry", shown(album));
        choose(album, R.id.album_menu_action_sortby, "Name");
        assertEquals("Cherry Avocado Apple", shown(album));
    }

    /**
     * Grouping is checked for first letter, page colour and each date choice. Groups are ordered
     * by the numeric day, month and year keys while their headers show the names, and pages inside
     * a group follow the sort.
     */
    @Test
    public void groupByEachChoiceShowsItsHeadersAndSortsWithinGroups() throws Exception {
        AppHost.startProcess();
        Album album = openAlbum(
                dated("Cherry", "Teal", 1660000000000L, 9, "20230210", "10th March, 2023", "202302", "March 2023", "2023",
                        "20240005", "5th January, 2024", "202400", "January 2024", "2024"),
                dated("Apple", "Amber", 1680000000000L, 5, "20230202", "2nd March, 2023", "202302", "March 2023", "2023",
                        "20231131", "31st December, 2023", "202311", "December 2023", "2023"),
                dated("Avocado", "Teal", 1670000000000L, 1, "20221131", "31st December, 2022", "202211", "December 2022", "2022",
                        "20240005", "5th January, 2024", "202400", "January 2024", "2024"));

        AppHost.menu(album, R.id.album_menu_action_groupby);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((SwitchCompat) dialog.findViewById(R.id.album_dialog_group_by_switch)).performClick();
        AppHost.settle();
        assertEquals("[A] Apple Avocado [C] Cherry", shown(album));
        dialog.findViewById(R.id.album_dialog_group_by_color).performClick();
        AppHost.settle();
        assertEquals("[Amber] Apple [Teal] Avocado Cherry", shown(album));

        // Rows are by created date, then modified date; columns are spinner positions day, month
        // and year. Groups follow the numeric key, so 20221131 (31st December, 2022) comes before
        // 20230202 and 20230210.
        String[][] byDate = {
                {"[31st December, 2022] Avocado [2nd March, 2023] Apple [10th March, 2023] Cherry",
                        "[December 2022] Avocado [March 2023] Apple Cherry", "[2022] Avocado [2023] Apple Cherry"},
                {"[31st December, 2023] Apple [5th January, 2024] Avocado Cherry",
                        "[December 2023] Apple [January 2024] Avocado Cherry", "[2023] Apple [2024] Avocado Cherry"}};
        // Each pair is the radio button that chooses the date field and the spinner that chooses
        // its precision.
        int[][] ids = {{R.id.album_dialog_group_by_date_created, R.id.album_dialog_group_by_spinner_crt},
                {R.id.album_dialog_group_by_date_modified, R.id.album_dialog_group_by_spinner_mdf}};
        for (int which = 0; which < 2; which++) {
            for (int position = 0; position < 3; position++) {
                // The radio button is clicked before each spinner selection, so every step sets
                // both parts of the choice.
                dialog.findViewById(ids[which][0]).performClick();
                ((Spinner) dialog.findViewById(ids[which][1])).setSelection(position);
                AppHost.settle();
                assertEquals(byDate[which][position], shown(album));
            }
        }

        ShadowDialog.getLatestDialog().dismiss();
        choose(album, R.id.album_menu_action_sortby, "Created");
        // Once the dialog is closed, grouping stays on modified year. Sorting by created puts
        // Cherry (1660000000000) before Avocado (1670000000000) inside 2024.
        assertEquals("[2023] Apple [2024] Cherry Avocado", shown(album));
        choose(album, R.id.album_menu_action_sortorder, "Descending");
        // Descending reverses the order of the groups as well as the rows inside each group.
        assertEquals("[2024] Avocado Cherry [2023] Apple", shown(album));
        choose(album, R.id.album_menu_action_sortby, "Letters count");
        // By letters count descending, Cherry's 9 comes before Avocado's 1 in 2024.
        assertEquals("[2024] Cherry Avocado [2023] Apple", shown(album));
    }

    /** A spinner choice reaches the listener as on a device: once, through layout, or through SSpinner when already selected. */
    @Test
    public void groupByDialogOpenedOnAStoredMonthGroupingTakesTheFirstSpinnerChoice() throws Exception {
        // The stored preference makes the dialog open on created-month grouping. Choosing spinner
        // position 0 must still switch to day headers, and must do so again after a detour through
        // colour.
        AppHost.startProcess();
        LyricsPreferences.editor.putBoolean("is_album_group_by_on", true).putString("album_group_by", "album_group_by_created_month").apply();
        Album album = openAlbum(dated("Apple", "Amber", 1680000000000L, 5, "20230202", "2nd March, 2023", "202302", "March 2023", "2023",
                "20231131", "31st December, 2023", "202311", "December 2023", "2023"));
        // The property is set only for this test, after the album has opened, and it is cleared in
        // finally so later tests keep Robolectric's default spinner handling.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            AppHost.menu(album, R.id.album_menu_action_groupby);
            AppHost.settle();
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            for (int which : new int[] {R.id.album_dialog_group_by_date_created, R.id.album_dialog_group_by_color, R.id.album_dialog_group_by_date_created}) {
                dialog.findViewById(which).performClick();
                if (which != R.id.album_dialog_group_by_color) ((Spinner) dialog.findViewById(R.id.album_dialog_group_by_spinner_crt)).setSelection(0);
                AppHost.settle();
                assertEquals(which == R.id.album_dialog_group_by_color ? "[Amber] Apple" : "[2nd March, 2023] Apple", shown(album));
            }
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void deletingSelectedPagesAnnouncesTheRowsThatLeaveWithAndWithoutGrouping() throws Exception {
        // Five pages share three first letters. Deleting Apple and Blueberry is checked without
        // grouping. Then Avocado and Cherry are deleted with grouping on, where the A and C groups
        // go away with their last pages.
        AppHost.startProcess();
        Album album = openAlbum(new Object[] {"Apple"}, new Object[] {"Avocado"}, new Object[] {"Banana"},
                new Object[] {"Blueberry"}, new Object[] {"Cherry"});
        assertEquals(Arrays.asList("Avocado", "Banana", "Cherry"), deleteReplayed(album, "Apple", "Blueberry"));
        toggleGroupBy(album);
        assertEquals("[A] Avocado [B] Banana [C] Cherry", shown(album));
        deleteReplayed(album, "Avocado", "Cherry");
        assertEquals("[B] Banana", shown(album));
    }

    @Test
    public void recycledRowsShowTheirOwnPagesFontColourTypefaceAndIconInEachStyle() throws Exception {
        AppHost.startProcess();
        // Twelve P pages carry their own font colour, typeface and icons, and twelve Q pages carry
        // none. That is enough rows that scrolling to the end shows rows recycled from the top.
        Object[][] pages = new Object[24][];
        // Titles P10 to P21 and Q22 to Q33 all have two digits, so name order matches index order
        // and every P sorts before every Q.
        for (int i = 0; i < 24; i++) pages[i] = i < 12 ? new Object[] {"P" + (10 + i), "detail", "x", "font_color", 0xFFFF0000,
                "font_type", "fonts/f1.ttf", "icon_id_small", R.drawable.ic_lock, "icon_id_large", R.drawable.ic_album}
                : new Object[] {"Q" + (10 + i), "detail", "x"};
        Album album = openAlbum(pages);
        for (String style : new String[] {"Grid simple", "Detail"}) {
            choose(album, R.id.album_menu_action_viewstyle, style);
            // The update part toggles grouping after each pass. Each style is therefore checked
            // ungrouped and then grouped, and is left ungrouped for the next style.
            for (int grouped = 0; grouped < 2; grouped++, toggleGroupBy(album)) {
                boolean detail = style.equals("Detail");
                list(album).scrollBy(0, -100000);
                if (detail) {
                    // P10 is in view only at the top, so its large-icon popup is checked before
                    // scrolling down.
                    AppHost.item(album, "P10").findViewById(R.id.recycler_item_icon).performClick();
                    ImageView large = ShadowDialog.getLatestDialog().findViewById(R.id.icon_context_popup_img);
                    assertEquals(R.drawable.ic_album, shadowOf(large.getDrawable()).getCreatedFromResId());
                    ShadowDialog.getLatestDialog().dismiss();
                }
                list(album).scrollBy(0, 100000);
                AppHost.settle();
                for (int i = 0; i < list(album).getChildCount(); i++) {
                    View row = list(album).getChildAt(i);
                    TextView title = row.findViewById(R.id.recycler_item_title), number = row.findViewById(R.id.recycler_item_position);
                    // Rows without a page title are skipped.
                    if (title == null) continue;
                    boolean own = title.getText().charAt(0) == 'P';
                    // A page without its own colour must show the same colour as its position
                    // number, so a colour left over from a recycled P row would show up here.
                    assertEquals(title.getText().toString(), own ? 0xFFFF0000 : number.getCurrentTextColor(), title.getCurrentTextColor());
                    // A custom typeface shows only on pages that have their own, and only in
                    // Detail style; everywhere else the title matches the number's typeface.
                    assertEquals(title.getText().toString(), own && detail, !Objects.equals(title.getTypeface(), number.getTypeface()));
                    if (detail && !own) {
                        row.findViewById(R.id.recycler_item_icon).performClick();
                        // The last dialog was dismissed, so when an icon tap opens nothing, the
                        // latest dialog is still that closed one.
                        assertFalse(title.getText().toString(), ShadowDialog.getLatestDialog().isShowing());
                    }
                }
            }
        }
    }

    /** Turns grouping (by first letter) on or off in the group-by dialog. */
    static void toggleGroupBy(Activity album) {
        AppHost.menu(album, R.id.album_menu_action_groupby);
        ShadowDialog.getLatestDialog().findViewById(R.id.album_dialog_group_by_switch).performClick();
        AppHost.settle();
        // Dismissing the dialog and settling again lets the list rebuild before the caller reads
        // it.
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.settle();
    }

    /**
     * Selects these pages from a long press on the first and deletes them with confirmation, and
     * checks that the removals the list announced, replayed on the rows shown before, leave the
     * rows shown after; returns those.
     */
    static List<String> deleteReplayed(Activity album, String... titles) {
        // The observer has to be attached before the selection and the delete, so that it records
        // every removal the adapter announces.
        List<String> replayed = AppHost.rowsLessNotifiedRemovals(album);
        // The long press opens the context popup, whose Select entry starts selection mode with
        // the first page. The other pages are added by plain taps.
        AppHost.longPress(AppHost.item(album, titles[0]));
        AppHost.popupClick(album, R.id.context_popup_select);
        for (int i = 1; i < titles.length; i++) AppHost.item(album, titles[i]).performClick();
        album.findViewById(R.id.note_base_selection_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_confirm_yes).performClick();
        // settleLater also moves the looper clock forward, letting delayed removals and animations
        // run before the rows are compared.
        AppHost.settleLater();
        // For example, announced removals at 0 and then at 2 turn Apple, Avocado, Banana,
        // Blueberry, Cherry into Avocado, Banana, Cherry. That result must equal the rows now
        // shown.
        assertEquals(AppHost.shownRows(album), replayed);
        return replayed;
    }

    /** A page row with colour name, created (real millisecond times, past an int), letters count and the created, then modified, day, day name, month, month name and year. */
    static Object[] dated(String title, String colour, long created, int letters, String... dates) {
        String[] fields = {"day", "day_name", "month", "month_name", "year"};
        // The array has 27 slots: the title, then 13 column and value pairs for colour, created,
        // letters and the ten dates.
        Object[] row = new Object[27];
        row[0] = title;
        row[1] = "page_color_name";
        row[2] = colour;
        row[3] = "created";
        row[4] = created;
        row[5] = "letters_count";
        row[6] = letters;
        // The first five dates go to created_ columns and the next five to modified_ columns,
        // cycling through fields. For example, i = 6 sets row[19] to modified_day_name and row[20]
        // to dates[6].
        for (int i = 0; i < 10; i++) {
            row[7 + 2 * i] = (i < 5 ? "created_" : "modified_") + fields[i % 5];
            row[8 + 2 * i] = dates[i];
        }
        return row;
    }

    /** Puts an album at the root with these pages inside, starts the Hall and taps the album. */
    static Album openAlbum(Object[]... pages) throws Exception {
        // The album row has type 1474, address "/" and created value 500. Its pages get type 1475
        // and address "/500/", the same number.
        AppHost.insert("Songs", 1474, "/", 500);
        // The title is passed on its own, so only the pairs after it reach insert. There they may
        // override created, which is otherwise 100 for every page.
        for (Object[] page : pages) AppHost.insert((String) page[0], 1475, "/500/", 100, Arrays.copyOfRange(page, 1, page.length));
        Activity hall = AppHost.launch();
        // Tapping the album only records an intent, so the Album activity is started from that
        // intent by hand.
        AppHost.item(hall, "Songs").performClick();
        return AppHost.start(Album.class, shadowOf(hall).getNextStartedActivity()).get();
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.note_base_recyclerview);
    }

    /**
     * position is the index among the laid-out children, not the adapter position, and that row
     * must have a detail view.
     */
    static String detail(Activity activity, int position) {
        return ((TextView) list(activity).getChildAt(position).findViewById(R.id.recycler_item_detail)).getText().toString();
    }

    /** Group headers in brackets and page titles, in the order shown. */
    static String shown(Activity activity) {
        // An item can add a header, a title or both, header first. An item holding header A and
        // title Apple adds " [A] Apple".
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            View item = list(activity).getChildAt(i);
            TextView header = item.findViewById(R.id.album_group_by_header);
            TextView title = item.findViewById(R.id.recycler_item_title);
            if (header != null) shown.append(" [").append(header.getText()).append("]");
            if (title != null) shown.append(" ").append(title.getText());
        }
        // Trimming removes the leading space of the first entry.
        return shown.toString().trim();
    }

    /** Opens a menu item's dialog and taps the option showing this text. */
    static void choose(Activity activity, int menuItem, String option) {
        AppHost.menu(activity, menuItem);
        // The option is matched by its exact text anywhere in the dialog. If nothing matches, find
        // returns null and the click throws a NullPointerException.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        // Settling after the dismiss leaves the list reloaded before the next assertion reads it.
        AppHost.settle();
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose text equals text,
     * or null if there is none.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
