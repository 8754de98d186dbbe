/*
 * Robolectric tests for the side menu: SideMenuController builds its views into a FrameLayout, and
 * the test finds them by their visible labels. A proxy Listener records every callback, which
 * shows that binding state from code fires none of them and that user clicks do. A second test
 * checks the label and enabled state of a base-map button that is not configured.
 */
package com.dorrifen.helloworld.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SideMenuRulesTest {

    /**
     * The search is depth-first and returns the first TextView whose text matches exactly, or
     * null. Switch extends TextView, so switches are found by their labels as well.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void bindingSetsSwitchesWithoutEchoAndShowsOnlyFittingButtons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        List<String> calls = new ArrayList<>();
        // Each call on the proxy is recorded as the method name followed by its arguments, so the
        // test can compare the exact sequence.
        SideMenuController menu = new SideMenuController(root, (SideMenuController.Listener) Proxy.newProxyInstance(
                SideMenuController.Listener.class.getClassLoader(), new Class<?>[]{SideMenuController.Listener.class},
                (proxy, method, args) -> calls.add(method.getName() + Arrays.toString(args))));
        Switch online = (Switch) find(root, "Enable online features");
        Switch background = (Switch) find(root, "Keep tracking when app is hidden");

        // Binding sets the switches without notifying the listener, so the calls list stays empty.
        menu.bindOnlineMode(true, false, false, 0xFF90CAF9, "on");
        menu.bindBackgroundMode(true, false, "missing");
        assertTrue(online.isChecked());
        assertTrue(background.isChecked());
        assertTrue(calls.isEmpty());
        assertEquals(View.VISIBLE, find(root, "Sign in with Google").getVisibility());
        assertEquals(View.GONE, find(root, "Sign out").getVisibility());
        assertEquals(View.VISIBLE, find(root, "Check background access").getVisibility());

        // With the second and third flags true, sign-in is hidden, and sign-out and history are
        // shown but disabled.
        menu.bindOnlineMode(true, true, true, 0xFF8BC34A, "busy");
        assertEquals(View.GONE, find(root, "Sign in with Google").getVisibility());
        assertFalse(find(root, "Sign out").isEnabled());
        assertFalse(find(root, "Get history").isEnabled());

        // Clicks flip the checked switches, and each one reports its requested new value, false.
        online.performClick();
        background.performClick();
        assertEquals(Arrays.asList("onOnlineModeToggleRequested[false]", "onBackgroundTrackingToggleRequested[false]"),
                calls);
    }

    @Test
    public void unconfiguredBaseMapIsMarkedAndCannotBePicked() {
        TextView button = new TextView(Robolectric.buildActivity(Activity.class).setup().get());
        // A base map that is not configured gets the "[ ] " prefix and the "(setup required)"
        // suffix, and it cannot be tapped.
        SideMenuViewFactory.bindSelectableButtonState(button, "MapTiler Hybrid", false, false);
        assertEquals("[ ] MapTiler Hybrid (setup required)", button.getText().toString());
        assertFalse(button.isEnabled());
    }
}
