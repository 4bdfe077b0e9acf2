package com.evdevik.note.lyrics;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdevik.note.lyrics.database.LyricsContract;
import com.evdevik.note.lyrics.lyric_editor.PageLyric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    @Test
    public void albumShowsItsPagesInEachViewStyleSortsAddsPageAndExits() throws Exception {
        AppHost.startProcess();
        Album album = openAlbum(new Object[] {"Blue", "created", 1000, "detail", "blue text"},
                new Object[] {"Autumn", "created", 2000, "detail", "autumn text"});
        assertEquals("Songs", ((TextView) album.findViewById(R.id.note_base_titlebar_title)).getText().toString());
        assertEquals(Arrays.asList("page: Autumn", "page: Blue"), AppHost.shownItems(album));

        choose(album, R.id.album_menu_action_viewstyle, "Detail");
        assertEquals("autumn text", detail(album, 0));
        choose(album, R.id.album_menu_action_viewstyle, "Grid simple");
        assertEquals(3, ((GridLayoutManager) list(album).getLayoutManager()).getSpanCount());
        choose(album, R.id.album_menu_action_viewstyle, "Grid");
        assertEquals(2, ((GridLayoutManager) list(album).getLayoutManager()).getSpanCount());
        assertEquals("blue text", detail(album, 1));
        choose(album, R.id.album_menu_action_viewstyle, "List");
        assertTrue(list(album).getLayoutManager() instanceof LinearLayoutManager);
        assertNull(list(album).getChildAt(0).findViewById(R.id.recycler_item_detail));

        choose(album, R.id.album_menu_action_sortby, "Created");
        assertEquals(Arrays.asList("page: Blue", "page: Autumn"), AppHost.shownItems(album));
        choose(album, R.id.album_menu_action_sortorder, "Descending");
        assertEquals(Arrays.asList("page: Autumn", "page: Blue"), AppHost.shownItems(album));

        album.findViewById(R.id.note_base_add_page).performClick();
        assertEquals(PageLyric.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());

        menu(album, R.id.album_menu_action_exit);
        Intent exit = shadowOf(album).getNextStartedActivity();
        assertEquals(Hall.class.getName(), exit.getComponent().getClassName());
        assertTrue(AppHost.start(Hall.class, exit).get().isFinishing());
    }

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
        choose(album, R.id.album_menu_action_sortorder, "Descending");
        assertEquals("Avocado Apple Cherry", shown(album));
        choose(album, R.id.album_menu_action_sortby, "Name");
        assertEquals("Cherry Avocado Apple", shown(album));
    }

    @Test
    public void groupByEachChoiceShowsItsHeadersAndSortsWithinGroups() throws Exception {
        AppHost.startProcess();
        Album album = openAlbum(
                new Object[] {"Cherry", "page_color_name", "Teal", "created", 1000,
                        "created_day", "20230210", "created_day_name", "10th March, 2023", "created_month", "202302",
                        "created_month_name", "March 2023", "created_year", "2023",
                        "modified_day", "20240005", "modified_day_name", "5th January, 2024", "modified_month", "202400",
                        "modified_month_name", "January 2024", "modified_year", "2024"},
                new Object[] {"Apple", "page_color_name", "Amber", "created", 3000,
                        "created_day", "20230202", "created_day_name", "2nd March, 2023", "created_month", "202302",
                        "created_month_name", "March 2023", "created_year", "2023",
                        "modified_day", "20231131", "modified_day_name", "31st December, 2023", "modified_month", "202311",
                        "modified_month_name", "December 2023", "modified_year", "2023"},
                new Object[] {"Avocado", "page_color_name", "Teal", "created", 2000,
                        "created_day", "20221131", "created_day_name", "31st December, 2022", "created_month", "202211",
                        "created_month_name", "December 2022", "created_year", "2022",
                        "modified_day", "20240005", "modified_day_name", "5th January, 2024", "modified_month", "202400",
                        "modified_month_name", "January 2024", "modified_year", "2024"});

        menu(album, R.id.album_menu_action_groupby);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((SwitchCompat) dialog.findViewById(R.id.album_dialog_group_by_switch)).performClick();
        AppHost.settle();
        assertEquals("[A] Apple Avocado [C] Cherry", shown(album));
        dialog.findViewById(R.id.album_dialog_group_by_color).performClick();
        AppHost.settle();
        assertEquals("[Amber] Apple [Teal] Avocado Cherry", shown(album));

        String[][] byDate = {
                {"[31st December, 2022] Avocado [2nd March, 2023] Apple [10th March, 2023] Cherry",
                        "[December 2022] Avocado [March 2023] Apple Cherry", "[2022] Avocado [2023] Apple Cherry"},
                {"[31st December, 2023] Apple [5th January, 2024] Avocado Cherry",
                        "[December 2023] Apple [January 2024] Avocado Cherry", "[2023] Apple [2024] Avocado Cherry"}};
        int[][] ids = {{R.id.album_dialog_group_by_date_created, R.id.album_dialog_group_by_spinner_crt},
                {R.id.album_dialog_group_by_date_modified, R.id.album_dialog_group_by_spinner_mdf}};
        for (int which = 0; which < 2; which++) {
            for (int position = 0; position < 3; position++) {
                dialog.findViewById(ids[which][0]).performClick();
                ((Spinner) dialog.findViewById(ids[which][1])).setSelection(position);
                AppHost.settle();
                assertEquals(byDate[which][position], shown(album));
            }
        }

        ShadowDialog.getLatestDialog().dismiss();
        choose(album, R.id.album_menu_action_sortby, "Created");
        assertEquals("[2023] Apple [2024] Cherry Avocado", shown(album));
        choose(album, R.id.album_menu_action_sortorder, "Descending");
        assertEquals("[2024] Avocado Cherry [2023] Apple", shown(album));
    }

    /** Puts an album at the root with these pages inside, starts the Hall and taps the album. */
    static Album openAlbum(Object[]... pages) throws Exception {
        insert("Songs", 1474, "/", 500);
        for (Object[] page : pages) insert((String) page[0], 1475, "/500/", 100, Arrays.copyOfRange(page, 1, page.length));
        Activity hall = AppHost.launch();
        AppHost.item(hall, "Songs").performClick();
        return AppHost.start(Album.class, shadowOf(hall).getNextStartedActivity()).get();
    }

    static void insert(String title, int type, String address, long created, Object... more) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("first_char", title.substring(0, 1));
        v.put("type", type);
        v.put("address", address);
        v.put("created", created);
        v.put("modified", created);
        for (int i = 0; i < more.length; i += 2) v.put((String) more[i], String.valueOf(more[i + 1]));
        RuntimeEnvironment.getApplication().getContentResolver().insert(LyricsContract.CONTENT_URI, v);
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.note_base_recyclerview);
    }

    static String detail(Activity activity, int position) {
        return ((TextView) list(activity).getChildAt(position).findViewById(R.id.recycler_item_detail)).getText().toString();
    }

    /** Group headers in brackets and page titles, in the order shown. */
    static String shown(Activity activity) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            View item = list(activity).getChildAt(i);
            TextView header = item.findViewById(R.id.album_group_by_header);
            TextView title = item.findViewById(R.id.recycler_item_title);
            if (header != null) shown.append(" [").append(header.getText()).append("]");
            if (title != null) shown.append(" ").append(title.getText());
        }
        return shown.toString().trim();
    }

    /** Opens a menu item's dialog and taps the option showing this text. */
    static void choose(Activity activity, int menuItem, String option) {
        menu(activity, menuItem);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.settle();
    }

    /** Opens the slide menu with the menu key and taps one of its items. */
    static void menu(Activity activity, int menuItem) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AppHost.settle();
        activity.findViewById(menuItem).performClick();
    }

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
