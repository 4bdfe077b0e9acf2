/*
 * Checks that opening PageLyric requests an interstitial ad only once the stored last_ad_show_time
 * is older than InterstitialAdActivity.AD_INTERVAL_MILLIS. The network records each request's time
 * in a static field, which the test resets and then reads.
 */
package com.evdevik.note.lyrics.ads;

import android.content.Intent;

import com.evdevik.note.lyrics.AppHost;
import com.evdevik.note.lyrics.database.LyricsPreferences;
import com.evdevik.note.lyrics.lyric_editor.PageLyric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adnetwork.InterstitialAdNetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

    @Test
    public void openingAPageAsksForAnAdOnlyOnceTheIntervalHasPassed() {
        AppHost.startProcess();
        // The field is static and outlives a single test, so it is zeroed before counting
        // requests.
        InterstitialAdNetwork.lastRequestTime = 0;
        Intent newPage = new Intent(RuntimeEnvironment.getApplication(), PageLyric.class);

        AppHost.start(PageLyric.class, newPage);
        // Still 0: this first open made no request.
        assertEquals(0, InterstitialAdNetwork.lastRequestTime);

        long before = System.currentTimeMillis();
        // Backdating the last show by one interval plus 1000 ms makes the next open due; a request
        // then stamps a time no earlier than before.
        LyricsPreferences.editor.putLong("last_ad_show_time", before - InterstitialAdActivity.AD_INTERVAL_MILLIS - 1000).apply();
        AppHost.start(PageLyric.class, newPage);
        assertTrue(InterstitialAdNetwork.lastRequestTime >= before);
    }
}
