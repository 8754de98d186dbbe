package com.dorrifen.helloworld.ui;

import android.content.Context;

/**
 * Converts density-independent pixels to whole screen pixels.
 */
public final class UiDp {

    private UiDp() {
    }

    public static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
