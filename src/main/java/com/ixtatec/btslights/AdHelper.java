/*
 * Both calls are static and hold no state, so a screen may call them at any time and in any order;
 * a null layout is ignored.
 */
package com.ixtatec.btslights;

// Stand-in for the ad network: this app shows no ads. showAd leaves the ad area empty and hidden,
// and refresh has nothing to reload.

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {}

    public static void showAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            // GONE rather than INVISIBLE, so the empty ad area takes no room in the screen's
            // layout.
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {}
}
