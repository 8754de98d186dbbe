/*
 * Owns the attribution and warning overlays on the map root and shows or hides them to match the
 * chosen base map. The attribution shows the option's plain attribution text. The warning shows
 * its missing-configuration message only when the option is not configured.
 */
package com.dorrifen.helloworld.map;

import android.widget.FrameLayout;
import android.widget.TextView;

public class MapOverlayController {

    private final TextView attributionView;
    private final TextView warningView;

    public MapOverlayController(FrameLayout root) {
        attributionView = MapOverlayFactory.addAttributionOverlay(root);
        warningView = MapOverlayFactory.addWarningOverlay(root);
        warningView.setVisibility(TextView.GONE);
    }

    public void bind(BaseMapOption baseMapOption) {
        // A null option hides both overlays. Otherwise a configured option passes an empty
        // warning, which bindWarning treats as hidden.
        if (baseMapOption == null) {
            attributionView.setVisibility(TextView.GONE);
            warningView.setVisibility(TextView.GONE);
            return;
        }
        bindAttribution(baseMapOption.attributionPlain());
        bindWarning(baseMapOption.isConfigured() ? "" : baseMapOption.missingConfigurationMessage());
    }

    private void bindAttribution(String text) {
        // Null or empty text clears and hides the view, so no empty box stays on screen.
        if (text == null || text.isEmpty()) {
            attributionView.setText("");
            attributionView.setVisibility(TextView.GONE);
            return;
        }
        attributionView.setText(text);
        attributionView.setVisibility(TextView.VISIBLE);
    }

    private void bindWarning(String text) {
        if (text == null || text.isEmpty()) {
            warningView.setText("");
            warningView.setVisibility(TextView.GONE);
            return;
        }
        warningView.setText(text);
        warningView.setVisibility(TextView.VISIBLE);
    }
}
