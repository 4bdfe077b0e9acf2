/*
 * Stand-in for the interstitial ad network, which is not rebuilt here: it takes each request and
 * fills no ad.
 */
package adnetwork;

import android.content.Context;

public final class InterstitialAdNetwork {

    /** Time of the last request, 0 before the first. */
    public static long lastRequestTime;

    /** Always answers with no ad. */
    public static Object requestAd(Context context) {
        lastRequestTime = System.currentTimeMillis();
        return null;
    }
}
