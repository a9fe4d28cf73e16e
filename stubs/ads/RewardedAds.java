/*
 * RewardedAds: a stand-in for the rewarded video ad service (Google Mobile Ads rewarded ads), which
 * cannot be had here. It shows no ad: a request waits until a test says how it ended, by watched()
 * (the ad was watched to its end, so its reward is given) or closed() (no reward).
 */
package ads;

import android.app.Activity;

public final class RewardedAds {

    /** Told once how the ad shown ended; amount is 0 when it was closed without reward. */
    public interface RewardListener {
        void onAdClosed(int amount);
    }

    private static RewardListener pending;

    private RewardedAds() {
    }

    /** Shows a rewarded ad over the activity (here: none) and reports its end to the listener. */
    public static synchronized void show(Activity activity, RewardListener listener) {
        pending = listener;
    }

    /** True while an ad is being shown. */
    public static synchronized boolean isShowing() {
        return pending != null;
    }

    /** The ad shown was watched to its end: its reward of the given amount is given. */
    public static void watched(int amount) {
        end(amount);
    }

    /** The ad shown was closed before its end: no reward. */
    public static void closed() {
        end(0);
    }

    private static void end(int amount) {
        RewardListener listener;
        synchronized (RewardedAds.class) {
            listener = pending;
            pending = null;
        }
        if (listener != null) {
            listener.onAdClosed(amount);
        }
    }
}
