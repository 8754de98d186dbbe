/*
 * Builds the two text overlays that sit above the map in the root FrameLayout and adds them to it:
 * a small attribution label at bottom-start and a larger warning banner at top-center. Both wrap
 * their content, and all padding and margins go through UiDp as dp values so they scale with
 * screen density. Each method returns the added view, or null when the root is null.
 */
package com.dorrifen.helloworld.map;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrifen.helloworld.ui.UiDp;

public final class MapOverlayFactory {

    private MapOverlayFactory() {
    }

    public static TextView addAttributionOverlay(FrameLayout root) {
        // A null root yields null and no view is created.
        if (root == null) {
            return null;
        }
        TextView textView = new TextView(root.getContext());
        textView.setTextColor(0xCCFFFFFF);
        textView.setTextSize(10f);
        textView.setLineSpacing(0f, 1.05f);
        textView.setBackgroundColor(0x66111111);
        textView.setPadding(
                UiDp.dp(root.getContext(), 6),
                UiDp.dp(root.getContext(), 4),
                UiDp.dp(root.getContext(), 6),
                UiDp.dp(root.getContext(), 4)
        );

        // Wrapping content with bottom-start gravity keeps the label a compact box in the lower
        // corner; the margins hold it 10dp above the bottom edge and 12dp from the sides.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM | android.view.Gravity.START
        );
        params.setMargins(
                UiDp.dp(root.getContext(), 12),
                0,
                UiDp.dp(root.getContext(), 12),
                UiDp.dp(root.getContext(), 10)
        );
        root.addView(textView, params);
        return textView;
    }

    public static TextView addWarningOverlay(FrameLayout root) {
        if (root == null) {
            return null;
        }
        TextView textView = new TextView(root.getContext());
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(13f);
        textView.setBackgroundColor(0xCC7A1F1F);
        textView.setPadding(
                UiDp.dp(root.getContext(), 12),
                UiDp.dp(root.getContext(), 10),
                UiDp.dp(root.getContext(), 12),
                UiDp.dp(root.getContext(), 10)
        );

        // The banner is centered at the top and pushed 24dp down, with 16dp side margins keeping
        // long messages off the screen edges.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL
        );
        params.setMargins(
                UiDp.dp(root.getContext(), 16),
                UiDp.dp(root.getContext(), 24),
                UiDp.dp(root.getContext(), 16),
                0
        );
        root.addView(textView, params);
        return textView;
    }
}
