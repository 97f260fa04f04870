/*
 * Plain stand-in for the banner library com.deb.jump: there is no banner to load, so its place is
 * hidden.
 */
package com.deb.jump;

import android.app.Activity;
import android.view.View;

public class BannerView {
    public BannerView(Activity activity, Hm_slideShow slideShow) {
        slideShow.setVisibility(View.GONE);
    }
}
