/*
 * Static helpers that create and style the views used by the side menu and report clicks through
 * the callbacks passed in. The button variants build on createActionButton and then change text
 * size or padding, so a change to the base button reaches all of them. bindSelectableButtonState
 * is the only method that restyles an existing view: it turns the selected and enabled flags into
 * a text prefix and suffix, a background and an alpha. The layout param helpers set the widths,
 * gravity and top margins used to stack the menu sections.
 */
package com.dorrifen.helloworld.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

final class SideMenuViewFactory {
    /**
     * The private constructor leaves only the static methods usable.
     */
    private SideMenuViewFactory() {
    }

    /**
     * The shared base: white text at size 15, a fixed background, 16 side and 12 vertical padding,
     * and the click listener.
     */
    static TextView createActionButton(Context context, String text, View.OnClickListener clickListener) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(15);
        button.setBackgroundColor(0xFF2A2A2A);
        button.setPadding(
                UiDp.dp(context, 16),
                UiDp.dp(context, 12),
                UiDp.dp(context, 16),
                UiDp.dp(context, 12)
        );
        button.setOnClickListener(clickListener);
        return button;
    }

    /**
     * Differs from the base only in a smaller text size and slightly wider line spacing. Its text
     * is later overwritten by bindSelectableButtonState.
     */
    static TextView createSelectableActionButton(Context context, String text, View.OnClickListener clickListener) {
        TextView button = createActionButton(context, text, clickListener);
        button.setTextSize(14);
        button.setLineSpacing(0f, 1.05f);
        return button;
    }

    /**
     * Adds a larger text size and 14 instead of 12 vertical padding. Everything else, including
     * the click listener, comes from the base.
     */
    static TextView createPrimaryButton(Context context, String text, View.OnClickListener clickListener) {
        TextView button = createActionButton(context, text, clickListener);
        button.setTextSize(16);
        button.setPadding(
                UiDp.dp(context, 16),
                UiDp.dp(context, 14),
                UiDp.dp(context, 16),
                UiDp.dp(context, 14)
        );
        return button;
    }

    static TextView createSectionTitle(Context context, String text) {
        TextView title = new TextView(context);
        title.setText(text);
        title.setTextColor(Color.WHITE);
        title.setTextSize(16);
        return title;
    }

    /**
     * Sets no text. The owner fills it in later, and the color can be replaced then too.
     */
    static TextView createStatusText(Context context, int textColor) {
        TextView statusView = new TextView(context);
        statusView.setTextColor(textColor);
        statusView.setTextSize(13);
        statusView.setLineSpacing(0f, 1.1f);
        return statusView;
    }

    /**
     * For example, selected and enabled gives "[x] " + title with background 0xFF31553F at alpha
     * 1. Unselected and not enabled gives "[ ] " + title + " (setup required)", disabled, at alpha
     * 0.55. A null button is ignored.
     */
    static void bindSelectableButtonState(TextView button, String title, boolean selected, boolean enabled) {
        if (button == null) {
            return;
        }
        String suffix = enabled ? "" : " (setup required)";
        button.setText((selected ? "[x] " : "[ ] ") + title + suffix);
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.55f);
        button.setTextColor(Color.WHITE);
        if (selected) {
            button.setBackgroundColor(enabled ? 0xFF31553F : 0xFF493636);
        } else {
            button.setBackgroundColor(enabled ? 0xFF2A2A2A : 0xFF1E1E1E);
        }
    }

    /**
     * The switch starts unchecked. Its listener then fires on every later setChecked, whether from
     * the user or from code, which is why the controller uses suppress flags.
     */
    static Switch createSwitch(Context context, String text, CompoundButton.OnCheckedChangeListener checkedListener) {
        Switch toggle = new Switch(context);
        toggle.setText(text);
        toggle.setTextColor(Color.WHITE);
        toggle.setPadding(0, UiDp.dp(context, 8), 0, 0);
        toggle.setOnCheckedChangeListener(checkedListener);
        return toggle;
    }

    /**
     * Only styling and the click listener are set here. Position comes from
     * createHandleLayoutParams.
     */
    static TextView createMenuHandle(Context context, View.OnClickListener clickListener) {
        TextView handle = new TextView(context);
        handle.setText("☰");
        handle.setTextColor(Color.WHITE);
        handle.setTextSize(22);
        handle.setGravity(Gravity.CENTER);
        handle.setBackgroundColor(0xCC111111);
        handle.setPadding(
                UiDp.dp(context, 14),
                UiDp.dp(context, 8),
                UiDp.dp(context, 14),
                UiDp.dp(context, 10)
        );
        handle.setOnClickListener(clickListener);
        return handle;
    }

    /**
     * A margin of 0 or less leaves the default top margin, so passing 0 places a view right under
     * the previous one.
     */
    static LinearLayout.LayoutParams createMatchWidthParams(Context context, int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        if (topMarginDp > 0) {
            params.topMargin = UiDp.dp(context, topMarginDp);
        }
        return params;
    }

    /**
     * The width is fixed from the value 220, the height fills the parent, and the panel is
     * anchored to the start edge. The controller's off-screen translation uses this panel's
     * measured width.
     */
    static FrameLayout.LayoutParams createMenuLayoutParams(Context context) {
        return new FrameLayout.LayoutParams(
                UiDp.dp(context, 220),
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.START
        );
    }

    static FrameLayout.LayoutParams createHandleLayoutParams(Context context) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START
        );
        // Only the start and top margins are set, which keeps the handle in the top start corner.
        params.setMargins(UiDp.dp(context, 12), UiDp.dp(context, 24), 0, 0);
        return params;
    }
}
