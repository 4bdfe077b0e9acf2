/*
 * Tests PageLyric's song feature: the play button asks through a dialog to pick a song, and the
 * system picker returns a content Uri. The page plays that Uri in a MediaPlayer shadowed by
 * Robolectric, where each Uri's duration or failure is registered beforehand. The controller
 * buttons report the position in current_pos, and playback advances only when the main looper's
 * clock is moved on. Media info must be registered before a Uri is returned from the picker,
 * because the page uses it as soon as the result arrives.
 */
package com.evdevik.note.lyrics;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evdevik.note.lyrics.lyric_editor.PageLyric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongTest {

    /**
     * Presses the positive button of the most recent dialog, then lets AppHost settle so work
     * posted by the click runs before the next assertion.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    /**
     * Returns current_pos after the click, formatted as minutes:seconds without zero padding, so
     * two seconds reads "0:2", not "0:02".
     */
    private static String tap(PageLyric page, int id) {
        page.findViewById(id).performClick();
        return ((TextView) page.findViewById(R.id.current_pos)).getText().toString();
    }

    /** Taps play, agrees to pick a (new) song and returns this one from the picker. */
    private static void pickSong(PageLyric page, Uri song) {
        page.findViewById(R.id.page_menu_play).performClick();
        confirm();
        // The result is fed back with the same intent the page started, so Robolectric can match
        // it to the page's request.
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(song));
    }

    @Test
    public void unreadableSongAsksAgainThenPickedSongPlaysSeeksStopsAndIsRemoved() {
        AppHost.startProcess();
        // Granted before the page starts, so a permission check for reading the picked song
        // succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri song = Uri.parse("content://com.android.providers.media.documents/document/audio%3A7");
        Uri broken = Uri.parse("content://com.android.providers.media.documents/document/audio%3A8");
        PageLyric page = AppHost.start(PageLyric.class, new Intent()).get();
        // MediaInfo(215000, 0) gives a 215000 ms duration with no preparation delay; 215 s is the
        // "3:35" that final_pos shows below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(page, song), new ShadowMediaPlayer.MediaInfo(215000, 0));
        // Setting this Uri as the data source throws, which makes the page show song_path_error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(page, broken), new IOException("unreadable"));
        ((EditText) page.findViewById(R.id.page_title)).setText("Song");
        page.findViewById(R.id.page_menu_play).performClick();
        confirm();
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        // The started intent wraps the real pick request in EXTRA_INTENT, and that inner request
        // asks for audio.
        assertEquals("audio/*", ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(broken));
        assertEquals(page.getString(R.string.song_path_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Confirming the error dialog starts the picker again, so a second result can be
        // delivered.
        confirm();
        picker = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(song));
        page.findViewById(R.id.page_fab_commit).performClick();
        // Committing stores the picked Uri's string in song_uri of the row titled Song.
        assertEquals(Arrays.asList(song.toString()), AppHost.rows("title = 'Song'", "song_uri"));

        View controls = page.findViewById(R.id.song_controller_holder);
        SeekBar seekBar = page.findViewById(R.id.song_seekbar);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals("3:35", ((TextView) page.findViewById(R.id.final_pos)).getText().toString());
        assertEquals("0:0", tap(page, R.id.song_controll_play));
        assertTrue(seekBar.isEnabled());
        // 2550 ms of playback shows "0:2", so partial seconds are dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2550));
        assertEquals("0:2", tap(page, R.id.song_controll_pause));
        assertEquals(View.VISIBLE, page.findViewById(R.id.song_controll_play).getVisibility());
        // Fast forward adds 5 s (2.55 → 7.55, shown "0:7"), and rewind takes 5 s off. The second
        // rewind, from 2.55 s, stops at zero instead of going negative.
        assertEquals("0:7", tap(page, R.id.song_controll_fastforward));
        assertEquals("0:2", tap(page, R.id.song_controll_rewind));
        assertEquals("0:0", tap(page, R.id.song_controll_rewind));
        // A DPAD right key on the focused seek bar moves by its key step, which here lands at
        // 0:10.
        seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("0:10", ((TextView) page.findViewById(R.id.current_pos)).getText().toString());
        tap(page, R.id.song_controll_play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1050));
        assertEquals("0:11", tap(page, R.id.song_controll_pause));

        // Stop asks for confirmation, then hides the controls and disables the seek bar.
        page.findViewById(R.id.song_controll_stop).performClick();
        confirm();
        assertEquals(View.GONE, controls.getVisibility());
        assertFalse(seekBar.isEnabled());
        // With a song already set, play shows the controls again without a dialog or the picker.
        page.findViewById(R.id.page_menu_play).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        page.findViewById(R.id.song_delete).performClick();
        confirm();
        assertEquals(View.GONE, controls.getVisibility());
        page.onBackPressed();
        // After delete and back, the cleared song_uri comes back from AppHost.rows as the string
        // "null".
        assertEquals(Arrays.asList("null"), AppHost.rows("title = 'Song'", "song_uri"));
    }

    @Test
    public void songPickedOverAPlayingOneReleasesTheOldPlayer() {
        AppHost.startProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri first = Uri.parse("content://com.android.providers.media.documents/document/audio%3A1");
        Uri second = Uri.parse("content://com.android.providers.media.documents/document/audio%3A2");
        PageLyric page = AppHost.start(PageLyric.class, new Intent()).get();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(page, first), new ShadowMediaPlayer.MediaInfo(215000, 0));
        // 65000 ms is 65 s, shown as "1:5" on final_pos once the second song replaces the first.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(page, second), new ShadowMediaPlayer.MediaInfo(65000, 0));
        pickSong(page, first);
        tap(page, R.id.song_controll_play);
        // Reads the page's private mediaPlayer field, so renaming that field breaks this test.
        MediaPlayer old = ReflectionHelpers.getField(page, "mediaPlayer");
        assertTrue(old.isPlaying());
        pickSong(page, second);
        // END is the state Robolectric gives a player after release(), so the old player is
        // released, not just stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        assertEquals("1:5", ((TextView) page.findViewById(R.id.final_pos)).getText().toString());
    }
}
