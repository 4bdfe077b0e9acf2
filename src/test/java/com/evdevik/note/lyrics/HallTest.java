/*
 * Checks navigation and creation in Hall. It covers opening a folder in place and backing out, the
 * floating-button dialogs that create folders and albums, and how a page saved in PageLyric
 * appears when Hall resumes. It also checks that recycled rows take neither the colour nor the
 * icon of another row, and that deleting them leaves the icon file. Data is seeded with
 * AppHost.insert and checked through both the shown list and the stored rows, and the tall h1000dp
 * screen keeps all seeded rows laid out.
 */
package com.evdevik.note.lyrics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdevik.note.lyrics.database.LyricsContract;
import com.evdevik.note.lyrics.database.LyricsPreferences;
import com.evdevik.note.lyrics.lyric_editor.PageLyric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class HallTest {

    private static String title(Activity hall) {
        return ((TextView) hall.findViewById(R.id.note_base_titlebar_title)).getText().toString();
    }

    /**
     * Clicks a floating button and fills the title of the dialog it opens. The create click is
     * left to the caller, so other fields can be set first.
     */
    private static Dialog createFrom(Activity hall, int fabId, int titleId, String title) {
        hall.findViewById(fabId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(titleId)).setText(title);
        return dialog;
    }

    @Test
    public void rootShowsFoldersAlbumsAndPagesAndATappedFolderOpensInPlaceUntilBack() throws Exception {
        AppHost.startProcess();
        AppHost.insert("Rock", 1473, "/", 100);
        AppHost.insert("Live", 1474, "/", 200);
        // Best of and Intro have the address /100/, the path formed from Rock's id 100, so they
        // are hidden at the root and appear only inside Rock.
        AppHost.insert("Best of", 1474, "/100/", 300);
        AppHost.insert("Intro", 1475, "/100/", 400);
        Activity hall = AppHost.launch();
        assertEquals(Arrays.asList("folder: Rock", "album: Live", "page: Hi...", "page: Welcome..."), AppHost.shownItems(hall));

        AppHost.item(hall, "Rock").performClick();
        AppHost.settle();
        assertEquals("Rock", title(hall));
        assertEquals(Arrays.asList("album: Best of", "page: Intro"), AppHost.shownItems(hall));

        // Inside a folder, back returns to the root list and restores the app title instead of
        // finishing the activity.
        hall.onBackPressed();
        AppHost.settle();
        assertEquals("Lyrics Note", title(hall));
        assertEquals(Arrays.asList("folder: Rock", "album: Live", "page: Hi...", "page: Welcome..."), AppHost.shownItems(hall));
        assertFalse(hall.isFinishing());
    }

    @Test
    public void fabDialogsCreateANamedFolderAndAnAlbumWithADatedDefaultTitle() throws Exception {
        AppHost.startProcess();
        Activity hall = AppHost.launch();
        Dialog dialog = createFrom(hall, R.id.note_base_fab_folder, R.id.create_folder_title, "Rock");
        ((EditText) dialog.findViewById(R.id.create_folder_comment)).setText("Loud");
        dialog.findViewById(R.id.create_folder_create).performClick();
        AppHost.settleLater();
        // The album is created with an empty title, so a default name is generated for it.
        createFrom(hall, R.id.note_base_fab_album, R.id.create_album_title, "").findViewById(R.id.create_album_create).performClick();
        AppHost.settleLater();

        assertEquals(Arrays.asList("Rock|Loud|/"), AppHost.rows("type = 1473", "title", "comment", "address"));
        String album = AppHost.rows("type = 1474", "title").get(0);
        // The default name is "Album", then a 12-hour hh:mm:ss time with AM or PM, then
        // day-month-year with unpadded day and month, the same form as created_date in
        // DateFieldsTest.
        assertTrue(album, album.matches("Album \\d\\d:\\d\\d:\\d\\d [AP]M \\d{1,2}-\\d{1,2}-\\d{4}"));
        assertEquals(Arrays.asList("folder: Rock", "album: " + album, "page: Hi...", "page: Welcome..."), AppHost.shownItems(hall));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void insideARootFolderTheAddressIsItsPathAndBackReturnsItToTheRoot() throws Exception {
        AppHost.startProcess();
        AppHost.insert("Rock", 1473, "/", 100);
        Activity hall = AppHost.launch();
        AppHost.item(hall, "Rock").performClick();
        AppHost.settle();
        // Opening Rock stores its path as current_address and hides the folder button, so only
        // albums can be created here.
        assertEquals("/100/", LyricsPreferences.preferences.getString("current_address", null));
        assertEquals(View.GONE, hall.findViewById(R.id.note_base_fab_folder).getVisibility());
        createFrom(hall, R.id.note_base_fab_album, R.id.create_album_title, "Inside").findViewById(R.id.create_album_create).performClick();
        AppHost.settleLater();
        assertEquals(Arrays.asList("album: Inside"), AppHost.shownItems(hall));

        hall.onBackPressed();
        AppHost.settle();
        assertEquals("/", LyricsPreferences.preferences.getString("current_address", null));
        assertEquals(View.VISIBLE, hall.findViewById(R.id.note_base_fab_folder).getVisibility());
        createFrom(hall, R.id.note_base_fab_album, R.id.create_album_title, "Outside").findViewById(R.id.create_album_create).performClick();
        AppHost.settleLater();
        // Rock's album_count becomes 1 from the album made inside it and its page_count becomes 0,
        // while the new albums have no counts at all and read back as null.
        assertEquals(Arrays.asList("Rock|/|1|0", "Inside|/100/|null|null", "Outside|/|null|null"),
                AppHost.rows("type != 1475", "title", "address", "album_count", "page_count"));
        assertEquals(Arrays.asList("folder: Rock", "album: Outside", "page: Hi...", "page: Welcome..."), AppHost.shownItems(hall));

        hall.onBackPressed();
        // At the root, back finishes Hall.
        assertTrue(hall.isFinishing());
    }

    @Test
    public void aFirstPageSavedIntoAHallOfFoldersAndAlbumsShowsTheRowsOfAFreshList() throws Exception {
        AppHost.startProcess();
        AppHost.insert("Rock", 1473, "/", 100);
        AppHost.insert("Live", 1474, "/", 200);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Runs the scenario for both sort orders, sectioned and not. Rows of type 1475 are deleted
        // each round, so the page saved here is the only page.
        for (String order : new String[] {"hall_layout_sort_folder", "hall_layout_sort_page"}) {
            for (boolean sectioned : new boolean[] {false, true}) {
                RuntimeEnvironment.getApplication().getContentResolver().delete(LyricsContract.CONTENT_URI, "type = 1475", null);
                LyricsPreferences.editor.putBoolean("is_hall_layout_sectioned", sectioned).putString("hall_layout_sort", order).apply();
                ActivityController<Hall> hall = AppHost.start(Hall.class, launch);
                hall.get().findViewById(R.id.note_base_fab_page).performClick();
                Intent pageIntent = shadowOf(hall.get()).getNextStartedActivity();
                // Hall is paused and stopped while PageLyric takes the title and saves on back,
                // then Hall is restarted and resumed, as when returning from the editor.
                hall.pause().stop();
                ActivityController<PageLyric> page = AppHost.start(PageLyric.class, pageIntent);
                ((EditText) page.get().findViewById(R.id.page_title)).setText("First");
                page.get().onBackPressed();
                page.pause().stop().destroy();
                hall.restart().resume();
                AppHost.settleLater();

                String shown = order + " sectioned " + sectioned + ": " + AppHost.shownRows(hall.get());
                Activity fresh = AppHost.start(Hall.class, launch).get();
                // The resumed list must match a freshly started Hall, separators included, so
                // updating the existing list after a first page has to give the same rows as
                // building it anew.
                assertEquals(order + " sectioned " + sectioned + ": " + AppHost.shownRows(fresh), shown);
                assertTrue(shown, shown.contains("First"));
            }
        }
    }

    @Test
    public void rowsRecycledFromAnAlbumOrPageWithAnIconShowAndDeleteNoneOfIt() throws Exception {
        AppHost.startProcess();
        File icon = new File(RuntimeEnvironment.getApplication().getFilesDir(), "icon.png");
        // An 8x8 PNG in the app's files dir serves as both icon paths of the first row.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", icon);
        for (int type : new int[] {1474, 1475}) {
            RuntimeEnvironment.getApplication().getContentResolver().delete(LyricsContract.CONTENT_URI, null, null);
            // Only A00 has an icon and a red font colour. The 59 plain rows after it make
            // scrolling reuse row views.
            AppHost.insert("A00", type, "/", 100, "icon_path_small", icon.getPath(), "icon_path_large", icon.getPath(), "font_color", 0xFFFF0000);
            for (int i = 1; i < 60; i++) AppHost.insert(String.format("A%02d", i), type, "/", 100 + i);
            Activity hall = AppHost.launch();
            ImageView image = AppHost.item(hall, "A00").findViewById(R.id.hall_album_img);
            // The image is null when the item has no album image view. own keeps A00's drawable so
            // the test can later show that no other row reuses it.
            Drawable own = image == null ? null : image.getDrawable();
            RecyclerView list = hall.findViewById(R.id.note_base_recyclerview);
            // Ten scrolls of 100 px move A00 out of view, so its view holder can be reused for
            // later rows.
            for (int i = 0; i < 10; i++) {
                list.scrollBy(0, 100);
                AppHost.settle();
            }
            AppHost.longPress(list.getChildAt(0));
            AppHost.popupClick(hall, R.id.context_popup_select);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.recycler_item_title);
                // Each visible title must share the position text's colour, so A00's red must not
                // reach a reused row.
                if (title != null) assertEquals(((TextView) list.getChildAt(i).findViewById(R.id.recycler_item_position)).getCurrentTextColor(), title.getCurrentTextColor());
                if (own != null) assertNotSame(own, ((ImageView) list.getChildAt(i).findViewById(R.id.hall_album_img)).getDrawable());
                // Selection starts from the first visible row through a long press and the popup,
                // and clicking every other row adds it before the delete is confirmed.
                if (i > 0) list.getChildAt(i).performClick();
            }
            hall.findViewById(R.id.note_base_selection_delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_confirm_yes).performClick();
            AppHost.settle();
            // The icon file must survive deleting rows that may have reused A00's views but never
            // owned the icon.
            assertTrue("type " + type, icon.exists());
        }
    }
}
