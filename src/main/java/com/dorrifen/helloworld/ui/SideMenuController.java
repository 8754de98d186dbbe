/*
 * Builds a slide-in side menu over a FrameLayout: a full-screen dimming scrim, a scrollable panel
 * with map layer, history, background tracking, online and update controls, and a handle that
 * toggles the panel. Controls never change state on their own. Each one only calls the Listener,
 * and the owner pushes results back through the bind methods, which set text, colors, visibility
 * and switch positions. The menuOpen flag drives the open and close animations, the scrim's touch
 * handling and back handling. The two suppress flags keep the bind methods' own setChecked calls
 * from being reported as user toggles.
 */
package com.dorrifen.helloworld.ui;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.dorrifen.helloworld.map.BaseMapOption;

public class SideMenuController {

    /**
     * Every callback is a request. Nothing on screen reflects it until the owner calls the
     * matching bind method.
     */
    public interface Listener {
        void onBaseMapSelected(BaseMapOption option);
        void onClearHistoryRequested();
        void onGetHistoryRequested();
        void onAppUpdateCheckRequested();
        void onBackgroundTrackingToggleRequested(boolean enabled);
        void onBackgroundTrackingSetupRequested();
        void onOnlineModeToggleRequested(boolean enabled);
        void onGoogleSignInRequested();
        void onOnlineSignOutRequested();
    }

    private final Listener listener;
    private final View menuScrim;
    private final ScrollView menuPanel;
    private final LinearLayout sideMenu;
    private final BaseMapMenuSection baseMapMenuSection;
    private final TextView appUpdateStatusView;
    private final TextView appUpdateButton;
    private final Switch onlineModeSwitch;
    private final TextView onlineStatusView;
    private final TextView onlineGetHistoryButton;
    private final TextView onlineSignInButton;
    private final TextView onlineSignOutButton;
    private final Switch backgroundModeSwitch;
    private final TextView backgroundStatusView;
    private final TextView backgroundSetupButton;
    /**
     * Set at the start of open and cleared at the start of close. Both methods return early on a
     * repeat call, so running animations are not restarted.
     */
    private boolean menuOpen;
    /**
     * True only during the setChecked call inside bindOnlineMode; handleOnlineModeChecked reads
     * it.
     */
    private boolean suppressOnlineSwitchCallback;
    /**
     * Same role as the online flag, but for the background switch and bindBackgroundMode.
     */
    private boolean suppressBackgroundSwitchCallback;

    public SideMenuController(FrameLayout root, Listener listener) {
        this.listener = listener;

        menuScrim = new View(root.getContext());
        menuScrim.setBackgroundColor(0x66000000);
        menuScrim.setAlpha(0f);
        menuScrim.setVisibility(View.GONE);
        menuScrim.setClickable(true);
        menuScrim.setFocusable(true);
        // While the menu is open, every touch on the scrim is consumed and a press-down closes the
        // menu. Once menuOpen is false, for example during the fade-out, the listener returns
        // false and leaves the event to the view's own handling.
        menuScrim.setOnTouchListener((v, event) -> {
            if (!menuOpen) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                close();
            }
            return true;
        });
        // Added before the panel and handle, so in this FrameLayout it lies above the content
        // already in root and below the menu views added next.
        root.addView(menuScrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        sideMenu = new LinearLayout(root.getContext());
        sideMenu.setOrientation(LinearLayout.VERTICAL);
        sideMenu.setPadding(
                UiDp.dp(root.getContext(), 16),
                UiDp.dp(root.getContext(), 24),
                UiDp.dp(root.getContext(), 16),
                UiDp.dp(root.getContext(), 16)
        );

        // The map layer section goes first inside sideMenu. The method reference turns this
        // controller's listener into the section's Listener.
        baseMapMenuSection = new BaseMapMenuSection(sideMenu, listener::onBaseMapSelected);

        // Clearing history goes through a confirmation dialog instead of calling the listener
        // straight away.
        TextView clearHistoryButton = SideMenuViewFactory.createPrimaryButton(
                root.getContext(),
                "Clear history",
                v -> showClearHistoryConfirmation()
        );
        sideMenu.addView(clearHistoryButton, SideMenuViewFactory.createMatchWidthParams(root.getContext(), 20));

        sideMenu.addView(
                SideMenuViewFactory.createSectionTitle(root.getContext(), "Background mode"),
                SideMenuViewFactory.createMatchWidthParams(root.getContext(), 20)
        );
        // Checked changes go to handleBackgroundModeChecked, which drops the ones caused by
        // bindBackgroundMode.
        backgroundModeSwitch = SideMenuViewFactory.createSwitch(
                root.getContext(),
                "Keep tracking when app is hidden",
                this::handleBackgroundModeChecked
        );
        sideMenu.addView(backgroundModeSwitch, SideMenuViewFactory.createMatchWidthParams(root.getContext(), 0));

        // The starting color is the same one bindBackgroundMode uses when the runtime permission
        // is not ready.
        backgroundStatusView = SideMenuViewFactory.createStatusText(root.getContext(), 0xFFFFC107);
        sideMenu.addView(backgroundStatusView, SideMenuViewFactory.createMatchWidthParams(root.getContext(), 8));

        backgroundSetupButton = SideMenuViewFactory.createActionButton(
                root.getContext(),
                "Check background access",
                v -> listener.onBackgroundTrackingSetupRequested()
        );
        sideMenu.addView(backgroundSetupButton, SideMenuViewFactory.createMatchWidthParams(root.getContext(), 12));

        sideMenu.addView(
                SideMenuViewFactory.createSectionTitle(root.getContext(), "Online mode"),
                SideMenuViewFactory.createMatchWidthParams(root.getContext(), 20)
        );
        // Checked changes go to handleOnlineModeChecked, which drops the ones caused by
        // bindOnlineMode.
        onlineModeSwitch = SideMenuViewFactory.createSwitch(
                root.getContext(),
                "Enable online features",
                this::handleOnlineModeChecked
        );
        sideMenu.addView(onlineModeSwitch, SideMenuViewFactory.createMatchWidthParams(root.getContext(), 0));
        onlineStatusView = SideMenuViewFactory.createStatusText(root.getContext(), 0xFF90CAF9);
        sideMenu.addView(onlineStatusView, SideMenuViewFactory.createMatchWidthParams(root.getContext(), 8));

        // This button and the two after it start visible and enabled. Their real visibility and
        // state are only applied when bindOnlineMode first runs.
        onlineGetHistoryButton = SideMenuViewFactory.createActionButton(
                root.getContext(),
                "Get history",
                v -> listener.onGetHistoryRequested()
        );
        sideMenu.addView(onlineGetHistoryButton, SideMenuViewFactory.createMatchWidthParams(root.getContext(), 12));

        onlineSignInButton = SideMenuViewFactory.createActionButton(
                root.getContext(),
                "Sign in with Google",
                v -> listener.onGoogleSignInRequested()
        );
        sideMenu.addView(onlineSignInButton, SideMenuViewFactory.createMatchWidthParams(root.getContext(), 8));

        onlineSignOutButton = SideMenuViewFactory.createActionButton(
                root.getContext(),
                "Sign out",
                v -> listener.onOnlineSignOutRequested()
        );
        sideMenu.addView(onlineSignOutButton, SideMenuViewFactory.createMatchWidthParams(root.getContext(), 8));

        sideMenu.addView(
                SideMenuViewFactory.createSectionTitle(root.getContext(), "App updates"),
                SideMenuViewFactory.createMatchWidthParams(root.getContext(), 20)
        );
        appUpdateStatusView = SideMenuViewFactory.createStatusText(root.getContext(), 0xFF90CAF9);
        sideMenu.addView(appUpdateStatusView, SideMenuViewFactory.createMatchWidthParams(root.getContext(), 8));
        appUpdateButton = SideMenuViewFactory.createActionButton(
                root.getContext(),
                "Check for update",
                v -> listener.onAppUpdateCheckRequested()
        );
        sideMenu.addView(appUpdateButton, SideMenuViewFactory.createMatchWidthParams(root.getContext(), 12));

        // The ScrollView lets a long menu scroll inside the panel, and fillViewport stretches
        // sideMenu to at least the panel's height. The panel is clickable, so touches on its empty
        // areas are handled by the panel itself.
        menuPanel = new ScrollView(root.getContext());
        menuPanel.setBackgroundColor(0xEE111111);
        menuPanel.setClickable(true);
        menuPanel.setFillViewport(true);
        menuPanel.setVerticalScrollBarEnabled(true);
        menuPanel.setElevation(UiDp.dp(root.getContext(), 8));
        menuPanel.addView(sideMenu, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Add order is scrim, then panel, then handle. The handle is added last and is never
        // hidden by this class.
        root.addView(menuPanel, SideMenuViewFactory.createMenuLayoutParams(root.getContext()));
        root.addView(
                SideMenuViewFactory.createMenuHandle(root.getContext(), v -> toggle()),
                SideMenuViewFactory.createHandleLayoutParams(root.getContext())
        );

        // Start hidden off-screen once the panel width is known.
        menuPanel.post(() -> menuPanel.setTranslationX(-menuPanel.getWidth()));
    }

    /**
     * Returns true only when an open menu was just closed, so the caller can skip its usual back
     * handling. When the menu is already closed it returns false and does nothing.
     */
    public boolean consumeBackPressed() {
        if (!menuOpen) {
            return false;
        }
        close();
        return true;
    }

    /**
     * Visibility follows online and signedIn, while busy only disables and fades. Online and
     * signed out shows only sign-in. Online and signed in shows get history and sign out. Offline
     * hides all three. For example, online, signed in and busy leaves get history and sign out
     * visible but disabled at alpha 0.45.
     */
    public void bindOnlineMode(boolean online, boolean busy, boolean signedIn, int statusColor, String message) {
        // Raising the flag before setChecked makes handleOnlineModeChecked ignore the change, so
        // pushed state is not echoed back as a toggle request. The flag can be cleared right after
        // because CompoundButton calls its listener synchronously inside setChecked.
        suppressOnlineSwitchCallback = true;
        onlineModeSwitch.setChecked(online);
        suppressOnlineSwitchCallback = false;
        onlineStatusView.setText(message);
        onlineStatusView.setTextColor(statusColor);
        onlineGetHistoryButton.setVisibility(online && signedIn ? View.VISIBLE : View.GONE);
        onlineGetHistoryButton.setEnabled(online && signedIn && !busy);
        onlineGetHistoryButton.setAlpha((online && signedIn && !busy) ? 1f : 0.45f);
        onlineGetHistoryButton.setTextColor((online && signedIn && !busy) ? 0xFFFFFFFF : 0x66FFFFFF);
        onlineSignInButton.setVisibility(online && !signedIn ? View.VISIBLE : View.GONE);
        onlineSignInButton.setEnabled(online && !signedIn && !busy);
        onlineSignInButton.setAlpha((online && !signedIn && !busy) ? 1f : 0.45f);
        // The sign-in label is set back to its fixed text on every bind.
        onlineSignInButton.setText("Sign in with Google");
        onlineSignInButton.setTextColor((online && !signedIn && !busy) ? 0xFFFFFFFF : 0x66FFFFFF);
        onlineSignOutButton.setVisibility(online && signedIn ? View.VISIBLE : View.GONE);
        // Enabled depends only on busy, because the visibility line above already hides the button
        // unless online and signed in.
        onlineSignOutButton.setEnabled(!busy);
        onlineSignOutButton.setAlpha(busy ? 0.45f : 1f);
        onlineSignOutButton.setTextColor(busy ? 0x66FFFFFF : 0xFFFFFFFF);
    }

    /**
     * The switch position follows enabled, the status color follows runtimePermissionReady, and
     * the setup button shows only while enabled is true.
     */
    public void bindBackgroundMode(boolean enabled, boolean runtimePermissionReady, String message) {
        suppressBackgroundSwitchCallback = true;
        backgroundModeSwitch.setChecked(enabled);
        suppressBackgroundSwitchCallback = false;
        backgroundStatusView.setText(message);
        backgroundStatusView.setTextColor(runtimePermissionReady ? 0xFF8BC34A : 0xFFFFC107);
        backgroundSetupButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * One enabled flag drives the button's enabled state, alpha and text color together, matching
     * the faded look used elsewhere in the menu.
     */
    public void bindAppUpdateState(boolean enabled, int statusColor, String message) {
        appUpdateStatusView.setText(message);
        appUpdateStatusView.setTextColor(statusColor);
        appUpdateButton.setEnabled(enabled);
        appUpdateButton.setAlpha(enabled ? 1f : 0.45f);
        appUpdateButton.setTextColor(enabled ? 0xFFFFFFFF : 0x66FFFFFF);
    }

    public void bindBaseMapSelection(BaseMapOption selectedOption) {
        baseMapMenuSection.bindSelection(selectedOption);
    }

    /**
     * Wired only to the handle. The scrim and the back press only ever close.
     */
    private void toggle() {
        if (menuOpen) {
            close();
        } else {
            open();
        }
    }

    private void handleOnlineModeChecked(CompoundButton buttonView, boolean checked) {
        if (suppressOnlineSwitchCallback) {
            return;
        }
        listener.onOnlineModeToggleRequested(checked);
    }

    /**
     * Same pattern as handleOnlineModeChecked: changes made while bindBackgroundMode holds its
     * flag are dropped, and all others are forwarded as requests.
     */
    private void handleBackgroundModeChecked(CompoundButton buttonView, boolean checked) {
        if (suppressBackgroundSwitchCallback) {
            return;
        }
        listener.onBackgroundTrackingToggleRequested(checked);
    }

    /**
     * Only the Clear button reaches the listener. Cancel has a null listener, so it just dismisses
     * the dialog.
     */
    private void showClearHistoryConfirmation() {
        new AlertDialog.Builder(sideMenu.getContext())
                .setTitle("Clear history?")
                .setMessage("This removes the revealed trail and fog progress.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Clear", (dialog, which) -> listener.onClearHistoryRequested())
                .show();
    }

    /**
     * The scrim is made visible before its fade-in starts. Both the scrim and the panel animate
     * over the same 180 ms, with the panel sliding from its hidden offset to 0.
     */
    private void open() {
        if (menuOpen) {
            return;
        }
        menuOpen = true;
        menuScrim.setVisibility(View.VISIBLE);
        menuScrim.animate().alpha(1f).setDuration(180L).start();
        menuPanel.animate()
                .translationX(0f)
                .setDuration(180L)
                .start();
    }

    /**
     * The scrim is hidden only in the end action, so it stays on screen while fading out. The
     * panel slides to minus its current width, the same hidden position set after the first
     * layout.
     */
    public void close() {
        if (!menuOpen) {
            return;
        }
        menuOpen = false;
        menuScrim.animate().alpha(0f).setDuration(180L).withEndAction(() -> menuScrim.setVisibility(View.GONE)).start();
        menuPanel.animate()
                .translationX(-menuPanel.getWidth())
                .setDuration(180L)
                .start();
    }
}
