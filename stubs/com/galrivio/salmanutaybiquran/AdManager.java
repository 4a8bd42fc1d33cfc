package com.galrivio.salmanutaybiquran;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: no ad network is contacted and no
 * ad is shown. loadAd only hides the screen's ad container so the content takes its room.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
        // Nothing is loaded, so there is nothing to clear.
    }
}
