/*
 * Display helpers: one turns a pixel size into sp by the font scale, the other applies four
 * dimension resources as a view's padding.
 */
package com.prilaria.dailybibleKJV.helper;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

public class GFunction {

    /**
     * Turns a pixel size, as getDimension returns it, back into scaled pixels (sp).
     */
    public static float getSize(float px, Context ctx) {
        // Example: 32 px at a scaledDensity of 2.0 gives 16 sp.
        return px / ctx.getResources().getDisplayMetrics().scaledDensity;
    }

    public static void setPaddings(Context ctx, View view, int left, int top, int right, int bottom) {
        Resources res = ctx.getResources();
        view.setPadding(res.getDimensionPixelSize(left), res.getDimensionPixelSize(top),
                res.getDimensionPixelSize(right), res.getDimensionPixelSize(bottom));
    }
}
