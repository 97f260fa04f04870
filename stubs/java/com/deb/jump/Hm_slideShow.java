/*
 * Plain stand-in for the banner library com.deb.jump: the banner's place in the layout, empty.
 */
package com.deb.jump;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Hm_slideShow extends View {
    public Hm_slideShow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
