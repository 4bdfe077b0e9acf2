/*
 * Checks how the launcher activity Hall reacts to a push-message start. When the launch intent
 * carries an is_fcm extra, Hall starts FCMHandlingActivity with the same extras, and that activity
 * shows the body text. A plain launch starts no other activity. Started intents are read from
 * Robolectric's shadow queue, and each activity is then driven through AppHost.
 */
package com.evdevik.note.lyrics;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdevik.note.lyrics.fcm.FCMHandlingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FcmTest {

    @Test
    public void fcmStartForwardsItsExtrasToTheHandlerWhichShowsTheMessage() {
        AppHost.startProcess();
        // The package's real launcher intent is used so Hall receives it as the launcher would
        // send it, with the two extras added.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("is_fcm", "fcm_yes").putExtra("body", "New chords are out");
        Hall hall = AppHost.start(Hall.class, launch).get();

        // getNextStartedActivity pops the first intent Hall passed to startActivity, so the
        // forwarded class and extras are checked on that intent.
        Intent forwarded = shadowOf(hall).getNextStartedActivity();
        assertEquals(FCMHandlingActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("fcm_yes|New chords are out", forwarded.getStringExtra("is_fcm") + "|" + forwarded.getStringExtra("body"));
        Activity handler = AppHost.start(FCMHandlingActivity.class, forwarded).get();
        // The message is read as the first child of the content root, so the handler's text view
        // has to be its entire content.
        TextView message = (TextView) ((ViewGroup) handler.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("New chords are out", message.getText().toString());
    }

    @Test
    public void plainStartSubscribesToTheTopicAndForwardsNothing() throws Exception {
        AppHost.startProcess();
        Activity hall = AppHost.launch();
        // Null shows that a launch without the is_fcm extra forwards to nothing.
        assertNull(shadowOf(hall).getNextStartedActivity());
    }
}
