/*
 * Drives Hall's slide menu, its selector dialogs and the info and properties dialogs by clicking
 * real views, then checks the shown list, the stored rows and the preferences. The private helpers
 * wrap the click sequences: menu opens the toolbar's menu item and then an entry, option picks
 * from the latest selector dialog, edit toggles an edit control around typing, and properties
 * opens an item's context popup. The h1000dp qualifier gives a tall screen, so all inserted rows
 * are laid out at once.
 */
package com.evdevik.note.lyrics;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evdevik.note.lyrics.database.LyricsContract;
import com.evdevik.note.lyrics.database.LyricsPreferences;
import com.evdevik.note.lyrics.lyric_editor.PageLyric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class HallMenuTest {

    /** Opens the slide menu through the toolbar's menu item and clicks one of its items. */
    private static void menu(Activity hall, int itemId) {
        // The menu item is taken as the first child of the toolbar's last child, so this depends
        // on the toolbar's view order. settleLater runs after each click so the work the click
        // queues is done before the next step.
        Toolbar toolbar = hall.findViewById(R.id.note_base_toolbar_top);
        ((ViewGroup) toolbar.getChildAt(toolbar.getChildCount() - 1)).getChildAt(0).performClick();
        AppHost.settleLater();
        hall.findViewById(itemId).performClick();
        AppHost.settleLater();
    }

    /** Clicks an option of the selector dialog just shown. */
    private static void option(int index) {
        // Options are the children of the first view inside the dialog's custom frame, indexed in
        // display order.
        ViewGroup options = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        options.getChildAt(index).performClick();
        AppHost.settle();
    }

    /** The rows shown, a detailed item marked with "+". */
    private static List<String> rows(Activity hall) {
        // List child i is paired with row i, so every row must be on screen. A row gets "+" when
        // it holds a view only the detailed layout has (a folder's album count, an album's artist,
        // or an item icon). The "--" separators never get one.
        List<String> rows = new ArrayList<>(AppHost.shownRows(hall));
        ViewGroup list = hall.findViewById(R.id.note_base_recyclerview);
        for (int i = 0; i < rows.size(); i++) {
            View item = list.getChildAt(i);
            if (item.findViewById(R.id.hall_folder_count_album) != null || item.findViewById(R.id.hall_album_artist) != null
                    || item.findViewById(R.id.recycler_item_icon) != null) rows.set(i, rows.get(i) + "+");
        }
        return rows;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void edit(Dialog dialog, int editId, int fieldId, String value) {
        // The edit control is clicked once before the text is set and once after, so the value is
        // entered between the two toggles.
        dialog.findViewById(editId).performClick();
        ((EditText) dialog.findViewById(fieldId)).setText(value);
        dialog.findViewById(editId).performClick();
    }

    private static Dialog properties(Hall hall, String title) {
        View item = AppHost.item(hall, title);
        long now = SystemClock.uptimeMillis();
        // A down and then a cancel at (10, 10) give the item a touch that never becomes a click,
        // ahead of the long click that opens the adapter's secondary popup.
        item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        item.performLongClick();
        hall.adapter.secondaryPopup.getContentView().findViewById(R.id.context_popup_properties).performClick();
        AppHost.settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void viewLayoutSortByOrderAndLayoutOrderChoicesChangeWhatTheListShows() throws Exception {
        AppHost.startProcess();
        // Deleting with no selection empties the table, sample pages included, so the list holds
        // only the five inserted items.
        RuntimeEnvironment.getApplication().getContentResolver().delete(LyricsContract.CONTENT_URI, null, null);
        AppHost.insert("Rock", 1473, "/", 100, "modified", 300);
        AppHost.insert("Blues", 1473, "/", 150, "modified", 400);
        AppHost.insert("Live", 1474, "/", 200);
        AppHost.insert("Intro", 1475, "/", 60);
        AppHost.insert("Outro", 1475, "/", 50, "modified", 70);
        Activity hall = AppHost.launch();
        assertEquals(Arrays.asList("Blues", "Rock", "Live", "Intro", "Outro"), rows(hall));

        menu(hall, R.id.hall_menu_action_view);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_hall_view_detailed).performClick();
        AppHost.settle();
        // The detailed view marks every row with "+", and the sectioned layout below adds a "--"
        // separator between the groups while keeping the order.
        assertEquals(Arrays.asList("Blues+", "Rock+", "Live+", "Intro+", "Outro+"), rows(hall));
        menu(hall, R.id.hall_menu_action_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_hall_section_sectioned).performClick();
        AppHost.settle();
        assertEquals(Arrays.asList("Blues+", "Rock+", "--", "Live+", "--", "Intro+", "Outro+"), rows(hall));

        menu(hall, R.id.hall_menu_action_view);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_hall_view_simple).performClick();
        AppHost.settle();
        menu(hall, R.id.hall_menu_action_sort_order);
        // Flipping the sort order reverses each group but keeps the group order: Blues/Rock
        // becomes Rock/Blues and Intro/Outro becomes Outro/Intro.
        option(1);
        assertEquals(Arrays.asList("Rock", "Blues", "--", "Live", "--", "Outro", "Intro"), rows(hall));
        menu(hall, R.id.hall_menu_action_sort_by);
        option(1);
        // Blues stays ahead of Rock under both sort-by choices, so only the Intro/Outro pair tells
        // options 1 and 2 apart. The second choice reuses the latest dialog without reopening the
        // menu.
        assertEquals(Arrays.asList("Blues", "Rock", "--", "Live", "--", "Intro", "Outro"), rows(hall));
        option(2);
        assertEquals(Arrays.asList("Blues", "Rock", "--", "Live", "--", "Outro", "Intro"), rows(hall));
        menu(hall, R.id.hall_menu_action_layout_order);
        option(1);
        // Layout order option 1 reverses the groups themselves, so the pages come first, while
        // each group keeps its inner order.
        assertEquals(Arrays.asList("Outro", "Intro", "--", "Live", "--", "Blues", "Rock"), rows(hall));
        menu(hall, R.id.hall_menu_action_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_hall_section_regular).performClick();
        AppHost.settle();
        // Going back to the regular layout drops the separators and leaves the order unchanged.
        assertEquals(Arrays.asList("Outro", "Intro", "Live", "Blues", "Rock"), rows(hall));
    }

    @Test
    public void homeFolderAndAlbumInfoShowTheirValuesAndSaveEdits() throws Exception {
        AppHost.startProcess();
        // Rock is seeded with stored album and page counts and date strings, and Live with a page
        // count and an artist. The properties dialogs are expected to show these stored values as
        // they are.
        AppHost.insert("Rock", 1473, "/", 100, "album_count", 2, "page_count", 3, "created_date", "1st May, 2020", "created_time", "10:00:00 AM");
        AppHost.insert("Live", 1474, "/", 200, "page_count", 4, "artist", "Band");
        Hall hall = (Hall) AppHost.launch();

        menu(hall, R.id.hall_menu_action_info);
        Dialog home = ShadowDialog.getLatestDialog();
        // The page count of 2 matches the two sample pages listed at the end of this test; the
        // page_count values stored on Rock and Live are not added in.
        assertEquals(Arrays.asList("1", "1", "2"), Arrays.asList(text(home, R.id.home_info_folders),
                text(home, R.id.home_info_albums), text(home, R.id.home_info_pages)));
        // Both values must equal the stored preferences and the date must be non-empty, so they
        // are already written when the dialog opens.
        assertEquals(LyricsPreferences.preferences.getString("home_info_created_date", null), text(home, R.id.home_info_created_date));
        assertEquals(LyricsPreferences.preferences.getString("home_info_created_time", null), text(home, R.id.home_info_created_time));
        assertFalse(text(home, R.id.home_info_created_date).isEmpty());
        edit(home, R.id.home_info_message_edit, R.id.home_info_message, "My songs");
        home.findViewById(R.id.home_info_save).performClick();
        // Saving the home dialog writes the message preference and closes the dialog.
        assertEquals("My songs", LyricsPreferences.preferences.getString("home_info_message", null));
        assertFalse(home.isShowing());

        Dialog folder = properties(hall, "Rock");
        assertEquals(Arrays.asList("Rock", "2", "3", "1st May, 2020", "10:00:00 AM"), Arrays.asList(text(folder, R.id.hall_folder_info_title),
                text(folder, R.id.hall_folder_info_albums), text(folder, R.id.hall_folder_info_pages),
                text(folder, R.id.hall_folder_info_created_date), text(folder, R.id.hall_folder_info_created_time)));
        edit(folder, R.id.hall_folder_info_comment_edit, R.id.hall_folder_info_comment, "Loud");
        folder.findViewById(R.id.hall_info_save).performClick();
        AppHost.settle();
        // The folder save is confirmed by a "Saved" toast, and the comment reaches the folder's
        // row.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Rock|Loud"), AppHost.rows("type = 1473", "title", "comment"));

        Dialog album = properties(hall, "Live");
        assertEquals(Arrays.asList("Live", "Band", "4"), Arrays.asList(text(album, R.id.hall_album_info_title),
                text(album, R.id.hall_album_info_artist), text(album, R.id.hall_album_info_pages)));
        edit(album, R.id.hall_album_info_title_edit, R.id.hall_album_info_title, "Live 1999");
        edit(album, R.id.hall_album_info_genre_edit, R.id.hall_album_info_genre, "Rock");
        album.findViewById(R.id.hall_info_save).performClick();
        AppHost.settle();
        // The album dialog is checked to close on save, and the renamed title shows in the list
        // right away.
        assertFalse(album.isShowing());
        assertEquals(Arrays.asList("Live 1999|Band|Rock"), AppHost.rows("type = 1474", "title", "artist", "genre"));
        assertEquals(Arrays.asList("folder: Rock", "album: Live 1999", "page: Hi...", "page: Welcome..."), AppHost.shownItems(hall));
    }

    @Test
    public void settingsMenuOpensTheLastVisitedPageShowsSyncSwitchesThemeWithRestartAndExits() throws Exception {
        AppHost.startProcess();
        Activity hall = AppHost.launch();
        menu(hall, R.id.hall_menu_settings_last_visited);
        // Before any page is opened there is no last-visited record, so only a toast appears and
        // no activity starts.
        assertEquals("No records found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(hall).getNextStartedActivity());

        AppHost.item(hall, "Welcome...").performClick();
        // Tapping the page records it as last visited. Its own start intent is popped here so the
        // next check sees only the intent from the menu.
        shadowOf(hall).getNextStartedActivity();
        menu(hall, R.id.hall_menu_settings_last_visited);
        Intent page = shadowOf(hall).getNextStartedActivity();
        assertEquals(PageLyric.class.getName(), page.getComponent().getClassName());
        // The intent carries the row's _id as page_extras_id, and PageLyric started with it loads
        // that page's title.
        assertEquals(AppHost.rows("title = 'Welcome...'", "_id").get(0), "" + page.getIntExtra("page_extras_id", 0));
        EditText pageTitle = AppHost.start(PageLyric.class, page).get().findViewById(R.id.page_title);
        assertEquals("Welcome...", pageTitle.getText().toString());

        menu(hall, R.id.hall_menu_settings_sync);
        assertEquals(hall.getString(R.string.sync), ShadowToast.getTextOfLatestToast());
        // Deleting the visited row leaves the record pointing at nothing, and the menu again
        // reports no records instead of starting a page.
        RuntimeEnvironment.getApplication().getContentResolver().delete(LyricsContract.CONTENT_URI, "title = 'Welcome...'", null);
        menu(hall, R.id.hall_menu_settings_last_visited);
        assertEquals("No records found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(hall).getNextStartedActivity());

        menu(hall, R.id.hall_menu_settings_theme);
        // the restart ends the process after scheduling the relaunch; the test's process stays
        System.setSecurityManager(new SecurityManager() {
            // The empty checkPermission allows every other permission check, which is what lets
            // the finally block remove this manager again.
            @Override public void checkPermission(Permission permission) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_theme_switch_btn_ok).performClick();
        } finally {
            System.setSecurityManager(null);
        }
        // After the click the night-theme flag is set, Hall is finishing, and the next alarm holds
        // a pending intent for Hall, which is the relaunch.
        assertTrue(LyricsPreferences.preferences.getBoolean("is_night_theme_on", false));
        assertTrue(hall.isFinishing());
        ShadowAlarmManager.ScheduledAlarm relaunch = shadowOf((AlarmManager) hall.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(Hall.class.getName(), shadowOf(relaunch.operation).getSavedIntent().getComponent().getClassName());

        // A new Hall is launched to check the exit entry, because the first one is already
        // finishing.
        Activity next = AppHost.launch();
        menu(next, R.id.hall_menu_action_exit);
        assertTrue(next.isFinishing());
    }
}
