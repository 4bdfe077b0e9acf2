/*
 * Drives the Hall and Album list screens under Robolectric to check copy, cut and paste, delete,
 * lock and unlock, send and copy text, asserting both what each screen shows and what the lyrics
 * provider holds. Each test starts with AppHost.startProcess and seeds rows with AppHost.insert.
 * The created value given to insert also serves as the path segment in the address of anything
 * placed inside that item, so a page inside ALBUM gets the address "/1600000000200/". Screens are
 * driven through AppHost helpers for long presses and popup clicks, and settle is called before
 * assertions. AppHost.rows returns one string per row with the requested columns joined by "|", as
 * in "1|0".
 */
package com.evdevik.note.lyrics;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdevik.note.lyrics.database.LyricsContract;
import com.evdevik.note.lyrics.database.LyricsPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Created values for the seeded folder and album. Child keys are derived from them, such as
     * ALBUM + 1 and ALBUM + 2 for the album's pages, and addresses are built from them, such as
     * "/" + FOLDER + "/".
     */
    private static final long FOLDER = 1600000000100L, ALBUM = 1600000000200L;

    /**
     * Reads the label of the selection bar's paste button. The tests compare it with copy_to or
     * move_to to tell whether the pending paste is a copy or a cut.
     */
    private static String pasteLabel(Activity screen) {
        return ((TextView) screen.findViewById(R.id.note_base_selection_paste_text)).getText().toString();
    }

    /**
     * Settles after the click so the provider writes and the list reload are done before the
     * caller asserts.
     */
    private static void paste(Activity screen) {
        screen.findViewById(R.id.note_base_selection_paste).performClick();
        AppHost.settle();
    }

    /**
     * Sends an update to CUSTOM_UPDATE_URI whose only value is update_info_address. The delete
     * test calls it for Folder and Visited after inserting their contents straight into the
     * provider, so the counts on those rows reflect what they hold.
     */
    private static void recount(String address) {
        ContentValues values = new ContentValues();
        values.put("update_info_address", address);
        RuntimeEnvironment.getApplication().getContentResolver().update(LyricsContract.CUSTOM_UPDATE_URI, values, null, null);
    }

    @Test
    public void copyAndCutPasteAlbumsAndPagesIntoFoldersAndAlbumsFromEitherScreen() throws Exception {
        // After the process starts, the root already holds the pages Hi... and Welcome..., which
        // the later steps use.
        AppHost.startProcess();
        AppHost.insert("Folder", 1473, "/", FOLDER);
        AppHost.insert("Album", 1474, "/", ALBUM);
        // The trailing pair sets the text column, so the copied pages can later be matched by
        // content.
        AppHost.insert("P1", 1475, "/" + ALBUM + "/", ALBUM + 1, "text", "one");
        AppHost.insert("P2", 1475, "/" + ALBUM + "/", ALBUM + 2, "text", "two");
        // Starts the Hall from the launch intent the package manager resolves. The controller is
        // kept so the Hall can be stopped and restarted around the Album screen.
        ActivityController<Hall> hallScreen = AppHost.start(Hall.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        Hall hall = hallScreen.get();
        AppHost.settle();

        AppHost.longPress(AppHost.item(hall, "Album"));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Copy is shown for an album. The delete test shows that it is hidden for a folder.
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.context_popup_copy).getVisibility());
        AppHost.popupClick(hall, R.id.context_popup_copy);
        assertEquals(hall.getString(R.string.copy_to), pasteLabel(hall));
        // Opening the empty folder keeps the pending copy alive, so the paste button can be used
        // inside it.
        AppHost.tapAfterPopup(hall, "Folder");
        assertEquals(Collections.emptyList(), AppHost.shownItems(hall));
        paste(hall);

        // The folder now shows one album, and its stored counts read one album and no pages: the
        // copied pages are not added to the folder's page_count.
        assertEquals(Collections.singletonList("album: Album"), AppHost.shownItems(hall));
        assertEquals(Collections.singletonList("1|0"), AppHost.rows("created = " + FOLDER, "album_count", "page_count"));
        // The copy gets a new created value, read back here. Its pages are filed under
        // "/FOLDER/copy/" with their text intact. The originals keep their addresses under ALBUM,
        // so copying leaves the source in place.
        String copy = AppHost.rows("title = 'Album' AND address = '/" + FOLDER + "/'", "created").get(0);
        assertEquals(Arrays.asList("P1|one", "P2|two"), AppHost.rows("address = '/" + FOLDER + "/" + copy + "/'", "title", "text"));
        assertEquals(Arrays.asList("P1|/" + ALBUM + "/", "P2|/" + ALBUM + "/"), AppHost.rows("created IN (" + (ALBUM + 1) + ", " + (ALBUM + 2) + ")", "title", "address"));

        // Returns to the root and opens the album. The Hall is then stopped, and the Album screen
        // is started from the intent the Hall fired.
        hall.onBackPressed();
        AppHost.settle();
        AppHost.item(hall, "Album").performClick();
        hallScreen.pause().stop();
        ActivityController<Album> albumScreen = AppHost.start(Album.class, shadowOf(hall).getNextStartedActivity());
        AppHost.settle();
        AppHost.longPress(AppHost.item(albumScreen.get(), "P1"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // Cuts P1 in the Album screen and then leaves it. The pending cut outlives that screen and
        // shows as move_to in the Hall once it restarts.
        AppHost.popupClick(albumScreen.get(), R.id.context_popup_cut);
        albumScreen.get().onBackPressed();
        albumScreen.pause().stop().destroy();
        hallScreen.restart().resume();
        AppHost.settle();
        assertEquals(hall.getString(R.string.move_to), pasteLabel(hall));
        AppHost.tapAfterPopup(hall, "Folder");
        paste(hall);

        // Pasting the cut moves P1 instead of copying it: its single row now carries the folder's
        // address, and the folder counts one album and one page.
        assertEquals(Arrays.asList("album: Album", "page: P1"), AppHost.shownItems(hall));
        assertEquals(Arrays.asList("P1|/" + FOLDER + "/"), AppHost.rows("created = " + (ALBUM + 1), "title", "address"));
        assertEquals(Collections.singletonList("1|1"), AppHost.rows("created = " + FOLDER, "album_count", "page_count"));

        hall.onBackPressed();
        AppHost.settle();
        // Hi... is one of the two root pages that the process start provides.
        AppHost.longPress(AppHost.item(hall, "Hi..."));
        AppHost.popupClick(hall, R.id.context_popup_cut);
        // Opening the album while the cut is pending carries the paste button into the Album
        // screen, which is started from the Hall's intent.
        AppHost.tapAfterPopup(hall, "Album");
        Album album = AppHost.start(Album.class, shadowOf(hall).getNextStartedActivity()).get();
        AppHost.settle();
        assertEquals(hall.getString(R.string.move_to), pasteLabel(album));
        paste(album);

        // The album lists the moved page next to the remaining P2. Its page_count is 2, since it
        // lost P1 and gained Hi....
        assertEquals(Arrays.asList("page: Hi...", "page: P2"), AppHost.shownItems(album));
        assertEquals(Collections.singletonList("/" + ALBUM + "/"), AppHost.rows("title = 'Hi...'", "address"));
        assertEquals(Collections.singletonList("2"), AppHost.rows("created = " + ALBUM, "page_count"));
    }

    @Test
    public void cutAlbumTakesTheAlbumsNestedInItWithTheirPagesUnderIt() throws Exception {
        AppHost.startProcess();
        AppHost.insert("Folder", 1473, "/", FOLDER);
        AppHost.insert("Album", 1474, "/", ALBUM);
        // Inner sits inside Album and P1 inside Inner, so P1's address nests both created values.
        AppHost.insert("Inner", 1474, "/" + ALBUM + "/", ALBUM + 1);
        AppHost.insert("P1", 1475, "/" + ALBUM + "/" + (ALBUM + 1) + "/", ALBUM + 2);
        Hall hall = (Hall) AppHost.launch();
        AppHost.longPress(AppHost.item(hall, "Album"));
        AppHost.popupClick(hall, R.id.context_popup_cut);
        AppHost.tapAfterPopup(hall, "Folder");
        paste(hall);
        // Moving Album into Folder puts the folder's segment in front of every descendant's
        // address. Inner goes from "/ALBUM/" to "/FOLDER/ALBUM/", and P1 goes to
        // "/FOLDER/ALBUM/ALBUM+1/".
        String moved = "/" + FOLDER + "/" + ALBUM + "/";
        // The filter _id > 3 skips the two seeded pages and the folder, leaving the album and its
        // nested rows in insert order.
        assertEquals(Arrays.asList("Album|/" + FOLDER + "/", "Inner|" + moved, "P1|" + moved + (ALBUM + 1) + "/"),
                AppHost.rows("_id > 3", "title", "address"));
    }

    @Test
    public void deleteConfirmsWithCountsTakesAFoldersContentsAndRecountsOnlyTheOwner() throws Exception {
        AppHost.startProcess();
        AppHost.insert("Folder", 1473, "/", FOLDER);
        // Folder holds Inner and P1, and P2 sits inside Inner, so deleting Folder affects four
        // rows.
        AppHost.insert("Inner", 1474, "/" + FOLDER + "/", 1600000000101L);
        AppHost.insert("P1", 1475, "/" + FOLDER + "/", 1600000000102L);
        AppHost.insert("P2", 1475, "/" + FOLDER + "/1600000000101/", 1600000000103L);
        AppHost.insert("Album", 1474, "/", ALBUM);
        // A real JPEG in the Icons Small directory lets the test check that deleting P3 also
        // deletes its icon file.
        File small = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Icons Small"), "p3.jpg");
        try (FileOutputStream out = new FileOutputStream(small)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        AppHost.insert("P3", 1475, "/" + ALBUM + "/", 1600000000201L, "icon_path_small", small.getPath());
        AppHost.insert("P4", 1475, "/" + ALBUM + "/", 1600000000202L);
        // Visited is a second folder holding P5. It is opened and left before the delete, and
        // afterwards its stored counts are checked to still read no albums and one page.
        AppHost.insert("Visited", 1473, "/", 1600000000400L);
        AppHost.insert("P5", 1475, "/1600000000400/", 1600000000401L);
        recount("/" + FOLDER + "/");
        recount("/1600000000400/");
        Hall hall = (Hall) AppHost.launch();
        AppHost.settle();
        AppHost.item(hall, "Visited").performClick();
        AppHost.settle();
        hall.onBackPressed();
        AppHost.settle();

        AppHost.longPress(AppHost.item(hall, "Folder"));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Copy is hidden when the long-pressed item is a folder.
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.context_popup_copy).getVisibility());
        AppHost.popupClick(hall, R.id.context_popup_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog shows Folder's direct contents, one album and one page, even though
        // four rows go in total.
        assertEquals("1 " + hall.getString(R.string.album), ((TextView) confirm.findViewById(R.id.dialog_delete_album_tv)).getText().toString());
        assertEquals("1 " + hall.getString(R.string.page), ((TextView) confirm.findViewById(R.id.dialog_delete_page_tv)).getText().toString());
        confirm.findViewById(R.id.dialog_delete_confirm_no).performClick();
        // Answering no keeps all four rows: the folder by its created value, and its three
        // descendants by the folder's segment in their address.
        assertEquals(4, AppHost.rows("address LIKE '%" + FOLDER + "%' OR created = " + FOLDER, "_id").size());

        AppHost.longPress(AppHost.item(hall, "Folder"));
        AppHost.popupClick(hall, R.id.context_popup_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_confirm_yes).performClick();
        AppHost.settle();
        // The toast counts every removed row, meaning the folder plus its three descendants.
        assertEquals("4 " + hall.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), AppHost.rows("address LIKE '%" + FOLDER + "%' OR created = " + FOLDER, "_id"));
        assertEquals(Arrays.asList("folder: Visited", "album: Album", "page: Hi...", "page: Welcome..."), AppHost.shownItems(hall));
        assertEquals(Collections.singletonList("0|1"), AppHost.rows("title = 'Visited'", "album_count", "page_count"));

        AppHost.tapAfterPopup(hall, "Album");
        Album album = AppHost.start(Album.class, shadowOf(hall).getNextStartedActivity()).get();
        AppHost.settle();
        AppHost.longPress(AppHost.item(album, "P3"));
        // Select mode starts with P3 selected, and a plain tap adds P4, so the count reads 2.
        AppHost.popupClick(album, R.id.context_popup_select);
        AppHost.item(album, "P4").performClick();
        assertEquals("2", ((TextView) album.findViewById(R.id.note_base_selection_count)).getText().toString());
        album.findViewById(R.id.note_base_selection_delete).performClick();
        confirm = ShadowDialog.getLatestDialog();
        // For this selection of pages, the dialog keeps its page-count row hidden.
        assertEquals(View.GONE, confirm.findViewById(R.id.dialog_delete_page_holder).getVisibility());
        confirm.findViewById(R.id.dialog_delete_confirm_yes).performClick();
        AppHost.settle();
        assertEquals(Collections.emptyList(), AppHost.rows("title IN ('P3', 'P4')", "_id"));
        // Deleting P3 also removes the file named in its icon_path_small.
        assertFalse(small.exists());
        assertEquals(Collections.emptyList(), AppHost.shownItems(album));
        assertEquals(Collections.singletonList("0"), AppHost.rows("created = " + ALBUM, "page_count"));
    }

    @Test
    public void deletingTwoSelectedRowsOfTheHallLeavesTheRowsOfAFreshList() throws Exception {
        AppHost.startProcess();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Each case gives the sectioned-layout setting, the row long-pressed to start selection,
        // and the row tapped next. The first case deletes a folder and a page in the flat layout;
        // the second deletes two pages in the sectioned layout.
        for (String[] delete : new String[][] {{"false", "Rock", "P1"}, {"true", "P1", "P2"}}) {
            // Clears every row, the seeded pages included, so each pass starts from the same four
            // rows.
            RuntimeEnvironment.getApplication().getContentResolver().delete(LyricsContract.CONTENT_URI, null, null);
            AppHost.insert("Rock", 1473, "/", FOLDER);
            AppHost.insert("Live", 1474, "/", ALBUM);
            AppHost.insert("P1", 1475, "/", ALBUM + 1);
            AppHost.insert("P2", 1475, "/", ALBUM + 2);
            // Applied before the Hall starts, so the list is built in the chosen layout.
            LyricsPreferences.editor.putBoolean("is_hall_layout_sectioned", Boolean.parseBoolean(delete[0])).apply();
            Hall hall = AppHost.start(Hall.class, launch).get();
            // Captured before the delete and compared afterwards with a freshly started Hall. Both
            // this capture and the rows this Hall still shows must equal the fresh list.
            List<String> notified = AppHost.rowsLessNotifiedRemovals(hall);
            AppHost.longPress(AppHost.item(hall, delete[1]));
            AppHost.popupClick(hall, R.id.context_popup_select);
            AppHost.item(hall, delete[2]).performClick();
            hall.findViewById(R.id.note_base_selection_delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_confirm_yes).performClick();
            AppHost.settleLater();
            List<String> fresh = AppHost.shownRows(AppHost.start(Hall.class, launch).get());
            // Prefixing both sides with the setting makes a failure message name which pass
            // failed.
            assertEquals("sectioned " + delete[0] + ": " + fresh, "sectioned " + delete[0] + ": " + AppHost.shownRows(hall));
            assertEquals("sectioned " + delete[0] + ": " + fresh, "sectioned " + delete[0] + ": " + notified);
        }
    }

    @Test
    public void lockAndUnlockTakeThePasswordFromThePopupAndTheSelectionBar() throws Exception {
        AppHost.startProcess();
        // With a password stored, lock and unlock open the password dialog. Without one, only a
        // message appears, as LockTest shows.
        LyricsPreferences.editor.putString("password", "4321").apply();
        Hall hall = (Hall) AppHost.launch();
        AppHost.settle();

        AppHost.longPress(AppHost.item(hall, "Hi..."));
        AppHost.popupClick(hall, R.id.context_popup_lock);
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.password_input)).setText("4321");
        password.findViewById(R.id.password_btn_lock).performClick();
        AppHost.settle();
        assertEquals("1 " + hall.getString(R.string.locked), ShadowToast.getTextOfLatestToast());
        // Passing null lists every row. Only Hi... has lock_state 1 after locking.
        assertEquals(Arrays.asList("Hi...|1", "Welcome...|0"), AppHost.rows(null, "title", "lock_state"));
        // The row shows its lock state through the selected flag of its lock icon.
        assertTrue(AppHost.item(hall, "Hi...").findViewById(R.id.recycler_item_lock).isSelected());

        AppHost.longPress(AppHost.item(hall, "Hi..."));
        AppHost.popupClick(hall, R.id.context_popup_select);
        AppHost.item(hall, "Welcome...").performClick();
        // Unlocking a selection that mixes a locked and an unlocked page uses the same dialog and
        // button, and leaves both pages at lock_state 0.
        hall.findViewById(R.id.note_base_selection_unlock).performClick();
        password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.password_input)).setText("4321");
        password.findViewById(R.id.password_btn_lock).performClick();
        AppHost.settle();
        assertEquals(Arrays.asList("Hi...|0", "Welcome...|0"), AppHost.rows(null, "title", "lock_state"));
        assertFalse(AppHost.item(hall, "Hi...").findViewById(R.id.recycler_item_lock).isSelected());
    }

    @Test
    public void sendSharesAFileWithoutChordMarkersAndCopyTextFillsTheClipboard() throws Exception {
        AppHost.startProcess();
        Hall hall = (Hall) AppHost.launch();
        AppHost.settle();
        String lyric = hall.getString(R.string.sample_lyric);

        AppHost.longPress(AppHost.item(hall, "Welcome..."));
        AppHost.popupClick(hall, R.id.context_popup_send);
        // Send asks for a permission first. Granting it and replaying the result to the Hall lets
        // it go on to build the chooser.
        ShadowActivity.PermissionsRequest request = shadowOf(hall).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        hall.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(hall).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared stream is a .txt file under the app's file provider authority, read back from
        // the temp external files directory.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(hall.getString(R.string.file_provider_authority), stream.getAuthority());
        assertTrue(stream.getLastPathSegment().endsWith(".txt"));
        File file = new File(hall.getExternalFilesDir("temp"), stream.getLastPathSegment());
        // The file holds the lyric with square brackets removed, so "[G]Long" would be written as
        // "GLong".
        assertEquals(lyric.replace("[", "").replace("]", ""), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        AppHost.longPress(AppHost.item(hall, "Welcome..."));
        AppHost.popupClick(hall, R.id.context_popup_copy_text);
        ClipboardManager clipboard = (ClipboardManager) hall.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy text keeps the brackets: the clipboard holds the lyric unchanged.
        assertEquals(lyric, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(hall.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast());
    }
}
