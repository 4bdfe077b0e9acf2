/*
 * Has no assertions: it boots the process, launches the launcher activity through AppHost, and
 * prints the title bar and each item AppHost.shownItems reports.
 */
package com.evdevik.note.lyrics;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as Android would (process start, then the launcher activity of the
 * manifest) and prints what the screen shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startProcess();
        // launch must follow startProcess, as in every test here, and returns the started activity
        // whose views are read below.
        Activity hall = AppHost.launch();

        System.out.println("Title bar: " + ((TextView) hall.findViewById(R.id.note_base_titlebar_title)).getText());
        for (String item : AppHost.shownItems(hall)) {
            System.out.println(item);
        }
    }
}
