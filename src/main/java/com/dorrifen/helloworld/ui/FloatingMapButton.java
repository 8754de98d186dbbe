/*
 * Adds one TextView to a FrameLayout, pinned to the top end corner at a caller-given top offset,
 * and reports clicks to a Listener. The selected and enabled flags live here. Each change to them
 * goes through refreshStyle, which rewrites the background, text color, alpha and the view's
 * enabled state from both flags at once. Callers should change the look only through setSelected
 * and setEnabled, not through the view.
 */
package com.dorrifen.helloworld.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FloatingMapButton {

    public interface Listener {
        void onPressed();
    }

    private final TextView button;
    private boolean selected;
    /**
     * Starts true, so the constructor's refreshStyle call shows the button active and unselected.
     */
    private boolean enabled = true;

    public FloatingMapButton(
            FrameLayout container,
            String label,
            float textSizeSp,
            int topMarginDp,
            Listener listener
    ) {
        button = new TextView(container.getContext());
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(textSizeSp);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(0xCC111111);
        button.setPadding(
                UiDp.dp(container.getContext(), 14),
                UiDp.dp(container.getContext(), 10),
                UiDp.dp(container.getContext(), 14),
                UiDp.dp(container.getContext(), 10)
        );
        button.setMinWidth(UiDp.dp(container.getContext(), 56));
        button.setElevation(UiDp.dp(container.getContext(), 8));
        // A disabled view does not deliver clicks, so onPressed is only reported while enabled is
        // true.
        button.setOnClickListener(v -> listener.onPressed());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.TOP
        );
        // Only the top and end margins are set: the top comes from topMarginDp and the end is
        // fixed at 12.
        params.setMargins(0, UiDp.dp(container.getContext(), topMarginDp), UiDp.dp(container.getContext(), 12), 0);
        container.addView(button, params);
        // Brings the view in line with the initial flags, enabled and not selected.
        refreshStyle();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        refreshStyle();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        refreshStyle();
    }

    /**
     * The two flags act independently. A selected but disabled button keeps the selected
     * background while its text and alpha fade to 0.45.
     */
    private void refreshStyle() {
        button.setEnabled(enabled);
        button.setBackgroundColor(selected ? 0xFF2D7FF9 : 0xCC111111);
        button.setTextColor(enabled ? Color.WHITE : 0x66FFFFFF);
        button.setAlpha(enabled ? 1f : 0.45f);
    }
}
