/*
 * Decides whether an interstitial should be requested: it compares the stored time of the last ad
 * with now, and it asks the ad network for one only when the interval has passed.
 */
package com.evdevik.note.lyrics.ads;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.evdevik.note.lyrics.database.LyricsPreferences;

import adnetwork.InterstitialAdNetwork;

/**
 * Base of the list screens. An interstitial is asked of the ad network once the last one was
 * shown at least AD_INTERVAL_MILLIS ago.
 */
public class InterstitialAdActivity extends AppCompatActivity {

    static final long AD_INTERVAL_MILLIS = 5 * 60 * 1000;

    /**
     * LnApplication seeds last_ad_show_time with the first start, so no ad is due before the
     * interval has passed once.
     */
    public static void cacheAdIfDue(Context context) {
        // A missing last_ad_show_time reads as 0, so the difference is the whole current time and
        // an ad is always due. At exactly 300000 ms (five minutes) an ad is due as well.
        if (System.currentTimeMillis() - LyricsPreferences.preferences.getLong("last_ad_show_time", 0)
                >= AD_INTERVAL_MILLIS) {
            InterstitialAdNetwork.requestAd(context);
        }
    }
}
