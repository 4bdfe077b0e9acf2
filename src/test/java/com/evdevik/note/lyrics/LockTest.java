/*
 * Checks how a stored password guards locked items. Opening a locked page or folder, and sending,
 * copying text from or deleting a locked page, each waits until the right password is entered;
 * with no password stored, only a message explaining how to set one appears. Rows are locked by
 * writing lock_state straight to the provider. Dialogs are filled through enter, which types into
 * an input, clicks a button and settles.
 */
package com.evdevik.note.lyrics;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import com.evdevik.note.lyrics.database.LyricsContract;
import com.evdevik.note.lyrics.database.LyricsPreferences;
import com.evdevik.note.lyrics.lyric_editor.PageLyric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /**
     * Created value of the seeded folder, which is also the segment in the address of the page
     * placed inside it.
     */
    private static final long FOLDER = 1600000000100L;

    /**
     * Sets lock_state to 1 on every row with the given title, so a test can start from a locked
     * state without going through the dialog.
     */
    private static void lock(String title) {
        ContentValues locked = new ContentValues();
        locked.put("lock_state", 1);
        RuntimeEnvironment.getApplication().getContentResolver().update(LyricsContract.CONTENT_URI, locked, "title = ?", new String[] {title});
    }

    /**
     * Settling after the click lets the resulting toast, started activity or list reload land
     * before the caller asserts.
     */
    private static void enter(Dialog dialog, int input, int button, String password) {
        ((EditText) dialog.findViewById(input)).setText(password);
        dialog.findViewById(button).performClick();
        AppHost.settle();
    }

    @Test
    public void lockedPageAndFolderOpenOnlyWithTheRightPassword() throws Exception {
        AppHost.startProcess();
        LyricsPreferences.editor.putString("password", "4321").apply();
        AppHost.insert("Folder", 1473, "/", FOLDER);
        AppHost.insert("Inside", 1475, "/" + FOLDER + "/", FOLDER + 1);
        lock("Welcome...");
        lock("Folder");
        Hall hall = (Hall) AppHost.launch();
        AppHost.settle();

        AppHost.item(hall, "Welcome...").performClick();
        AppHost.settle();
        Dialog password = ShadowDialog.getLatestDialog();
        // Tapping a locked page opens the password dialog with its button labelled enter instead
        // of lock.
        assertEquals(hall.getString(R.string.enter), ((Button) password.findViewById(R.id.password_btn_lock)).getText().toString());
        enter(password, R.id.password_input, R.id.password_btn_lock, "1234");
        // A wrong password shows password_incorrect, keeps the dialog open and starts nothing.
        assertEquals(hall.getString(R.string.password_incorrect), ShadowToast.getTextOfLatestToast());
        assertTrue(password.isShowing());
        assertNull(shadowOf(hall).getNextStartedActivity());
        enter(password, R.id.password_input, R.id.password_btn_lock, "4321");
        Intent page = shadowOf(hall).getNextStartedActivity();
        assertEquals(PageLyric.class.getName(), page.getComponent().getClassName());
        // The page is opened by passing its row id as page_extras_id.
        assertEquals(AppHost.rows("title = 'Welcome...'", "_id").get(0), String.valueOf(page.getIntExtra("page_extras_id", 0)));

        AppHost.item(hall, "Folder").performClick();
        AppHost.settle();
        password = ShadowDialog.getLatestDialog();
        enter(password, R.id.password_input, R.id.password_btn_lock, "");
        // An empty password leaves the root list showing, so the folder is not entered.
        assertEquals(Arrays.asList("folder: Folder", "page: Hi...", "page: Welcome..."), AppHost.shownItems(hall));
        enter(password, R.id.password_input, R.id.password_btn_lock, "4321");
        AppHost.settle();
        assertEquals(Collections.singletonList("page: Inside"), AppHost.shownItems(hall));
        // Inside the folder, the title bar shows its title. Back returns to the root, and a second
        // back finishes the Hall.
        assertEquals("Folder", ((TextView) hall.findViewById(R.id.note_base_titlebar_title)).getText().toString());
        hall.onBackPressed();
        AppHost.settle();
        assertEquals(Arrays.asList("folder: Folder", "page: Hi...", "page: Welcome..."), AppHost.shownItems(hall));
        hall.onBackPressed();
        assertTrue(hall.isFinishing());
    }

    @Test
    public void aLockedPendingPageOpensAfterThePassword() throws Exception {
        AppHost.startProcess();
        LyricsPreferences.editor.putString("password", "4321").apply();
        lock("Welcome...");
        int hi = Integer.parseInt(AppHost.rows("title = 'Hi...'", "_id").get(0));
        int welcome = Integer.parseInt(AppHost.rows("title = 'Welcome...'", "_id").get(0));
        // last_visited_id and pending_id point at different pages. The final assertion shows that
        // the page opened after the password is the pending one, Welcome....
        LyricsPreferences.editor.putInt("last_visited_id", hi).putInt("pending_id", welcome).apply();
        Hall hall = (Hall) AppHost.launch();

        // as the last-visited menu item does before it asks for loader 17
        LyricsPreferences.editor.putBoolean("do_not_load", true).apply();
        // Loader 16 is restarted with the Hall as its callbacks while do_not_load is set. The
        // password dialog that follows is the one the locked pending page brings up.
        LoaderManager.getInstance(hall).restartLoader(16, null, hall);
        AppHost.settle();
        enter(ShadowDialog.getLatestDialog(), R.id.password_input, R.id.password_btn_lock, "4321");
        assertEquals(welcome, shadowOf(hall).getNextStartedActivity().getIntExtra("page_extras_id", 0));
    }

    @Test
    public void lockedPageAsksThroughTheProceedDialogBeforeSendingCopyingTextAndDeleting() throws Exception {
        AppHost.startProcess();
        LyricsPreferences.editor.putString("password", "4321").apply();
        lock("Welcome...");
        Hall hall = (Hall) AppHost.launch();
        AppHost.settle();

        AppHost.longPress(AppHost.item(hall, "Welcome..."));
        AppHost.popupClick(hall, R.id.context_popup_send);
        Dialog proceed = ShadowDialog.getLatestDialog();
        // Sending a locked page goes through a separate proceed dialog, with its own input and go
        // button.
        assertEquals(hall.getString(R.string.password_to_proceed), ((TextView) proceed.findViewById(R.id.password_proceed_tv)).getText().toString());
        enter(proceed, R.id.password_proceed_input, R.id.password_proceed_btn_go, "wrong");
        AppHost.settle();
        assertEquals(hall.getString(R.string.password_incorrect), ShadowToast.getTextOfLatestToast());
        assertTrue(proceed.isShowing());
        // Until the password is right, no permission is requested, so nothing is sent.
        assertNull(shadowOf(hall).getLastRequestedPermission());
        enter(proceed, R.id.password_proceed_input, R.id.password_proceed_btn_go, "4321");
        AppHost.settle();
        assertFalse(proceed.isShowing());
        // The right password closes the dialog, and send goes on to request
        // WRITE_EXTERNAL_STORAGE.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(hall).getLastRequestedPermission().requestedPermissions));

        AppHost.longPress(AppHost.item(hall, "Welcome..."));
        AppHost.popupClick(hall, R.id.context_popup_copy_text);
        ClipboardManager clipboard = (ClipboardManager) hall.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard stays empty until the proceed dialog accepts the password.
        assertFalse(clipboard.hasPrimaryClip());
        enter(ShadowDialog.getLatestDialog(), R.id.password_proceed_input, R.id.password_proceed_btn_go, "4321");
        AppHost.settle();
        assertEquals(hall.getString(R.string.sample_lyric), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        AppHost.longPress(AppHost.item(hall, "Welcome..."));
        AppHost.popupClick(hall, R.id.context_popup_delete);
        // Delete asks for the password first and only then shows the usual delete confirmation,
        // whose yes is clicked next.
        enter(ShadowDialog.getLatestDialog(), R.id.password_proceed_input, R.id.password_proceed_btn_go, "4321");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_confirm_yes).performClick();
        AppHost.settle();
        assertEquals(Collections.emptyList(), AppHost.rows("title = 'Welcome...'", "_id"));
        assertEquals(Collections.singletonList("page: Hi..."), AppHost.shownItems(hall));
    }

    @Test
    public void withoutAPasswordLockingAndOpeningOnlyTellHowToSetOne() throws Exception {
        AppHost.startProcess();
        // No password is stored in this test, so locking and opening only show
        // no_password_message.
        lock("Welcome...");
        Hall hall = (Hall) AppHost.launch();
        AppHost.settle();

        AppHost.longPress(AppHost.item(hall, "Hi..."));
        AppHost.popupClick(hall, R.id.context_popup_lock);
        assertEquals(hall.getString(R.string.no_password_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.item(hall, "Welcome...").performClick();
        assertEquals(hall.getString(R.string.no_password_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(hall).getNextStartedActivity());
        // Neither action changed any row: Hi... is still unlocked and Welcome... is still locked.
        assertEquals(Arrays.asList("Hi...|0", "Welcome...|1"), AppHost.rows(null, "title", "lock_state"));
    }
}
