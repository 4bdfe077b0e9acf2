/*
 * Tests the password item of the settings dialog through the dialogs it opens, checking the stored
 * preference and the latest toast after each button tap. The same settings item opens the set
 * dialog while no password is stored and the change dialog once one is. So each test's second
 * passwordDialog call depends on the preference written before it. Refused input leaves the dialog
 * showing and the stored value unchanged, which lets one dialog take several bad attempts in a
 * row.
 */
package com.evdevik.note.lyrics;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.evdevik.note.lyrics.database.LyricsPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    @Test
    public void settingsPasswordIsSetThenChanged() throws Exception {
        AppHost.startProcess();
        Activity hall = AppHost.launch();
        Dialog settings = openSettings(hall);

        Dialog set = passwordDialog(settings);
        // A matching pair stores exactly the typed text under the password key, shows the
        // password_set toast and closes the dialog.
        enter(set, R.id.password_set_btn_set, R.id.password_set_edittext, "1234", R.id.password_set_edittext_confirm, "1234");
        assertEquals("1234", LyricsPreferences.preferences.getString("password", null));
        assertEquals(hall.getString(R.string.password_set), ShadowToast.getTextOfLatestToast());
        assertFalse(set.isShowing());

        Dialog change = passwordDialog(settings);
        enter(change, R.id.password_change_btn_change, R.id.password_change_old_password, "1234",
                R.id.password_change_new_password, "abcd", R.id.password_change_new_password_confirm, "abcd");
        assertEquals("abcd", LyricsPreferences.preferences.getString("password", null));
        assertEquals(hall.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertFalse(change.isShowing());
    }

    @Test
    public void passwordDialogsRefuseEmptyMismatchedAndWrongOldPassword() throws Exception {
        AppHost.startProcess();
        Activity hall = AppHost.launch();
        Dialog settings = openSettings(hall);

        Dialog set = passwordDialog(settings);
        // Both refusals happen in the same dialog, which stays open, and no password is stored by
        // either.
        enter(set, R.id.password_set_btn_set, R.id.password_set_edittext, "", R.id.password_set_edittext_confirm, "");
        assertEquals(hall.getString(R.string.password_cant_be_empty), ShadowToast.getTextOfLatestToast());
        enter(set, R.id.password_set_btn_set, R.id.password_set_edittext, "1234", R.id.password_set_edittext_confirm, "1243");
        assertEquals(hall.getString(R.string.password_dont_match), ShadowToast.getTextOfLatestToast());
        assertNull(LyricsPreferences.preferences.getString("password", null));
        assertTrue(set.isShowing());
        set.dismiss();

        // Writing the preference directly makes the next tap on the password item open the change
        // dialog instead of the set dialog.
        LyricsPreferences.editor.putString("password", "1234").apply();
        Dialog change = passwordDialog(settings);
        // A wrong old password is refused even though the new pair matches. The next attempts give
        // the right old password to reach the mismatch and empty checks, and the stored value
        // stays 1234 throughout.
        enter(change, R.id.password_change_btn_change, R.id.password_change_old_password, "4321",
                R.id.password_change_new_password, "abcd", R.id.password_change_new_password_confirm, "abcd");
        assertEquals(hall.getString(R.string.old_password_is_incorrect), ShadowToast.getTextOfLatestToast());
        enter(change, R.id.password_change_btn_change, R.id.password_change_old_password, "1234",
                R.id.password_change_new_password, "abcd", R.id.password_change_new_password_confirm, "abce");
        assertEquals(hall.getString(R.string.password_dont_match), ShadowToast.getTextOfLatestToast());
        enter(change, R.id.password_change_btn_change, R.id.password_change_old_password, "1234",
                R.id.password_change_new_password, "", R.id.password_change_new_password_confirm, "");
        assertEquals(hall.getString(R.string.password_cant_be_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", LyricsPreferences.preferences.getString("password", null));
        assertTrue(change.isShowing());
    }

    /**
     * The settings dialog is taken to be the latest dialog, so nothing else may open one between
     * the menu tap and this lookup.
     */
    private static Dialog openSettings(Activity hall) {
        AppHost.menu(hall, R.id.hall_menu_settings_setting);
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog passwordDialog(Dialog settings) {
        settings.findViewById(R.id.setting_password).performClick();
        AppHost.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails at once if the tap opened no new dialog, instead of letting later findViewById
        // calls run against the settings dialog.
        assertTrue(dialog != settings && dialog.isShowing());
        return dialog;
    }

    /** Types each (field id, text) pair into the dialog, then taps the button. */
    private static void enter(Dialog dialog, int buttonId, Object... fieldsAndTexts) {
        // Arguments alternate between an Integer view id and a String text; an odd count or
        // swapped types throw an exception rather than failing an assertion. All fields are filled
        // before the single button tap.
        for (int i = 0; i < fieldsAndTexts.length; i += 2) {
            ((EditText) dialog.findViewById((Integer) fieldsAndTexts[i])).setText((String) fieldsAndTexts[i + 1]);
        }
        dialog.findViewById(buttonId).performClick();
        AppHost.settle();
    }
}
