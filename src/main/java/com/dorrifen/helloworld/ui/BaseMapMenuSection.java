/*
 * Builds the "Map layer" block of a side menu: a title, then one selectable button per
 * BaseMapOption, each reporting its option to the listener when clicked. Clicking does not restyle
 * anything. The owner must call bindSelection with the chosen option to move the marks. The
 * buttons are kept in an EnumMap so bindSelection can find and restyle them later.
 */
package com.dorrifen.helloworld.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrifen.helloworld.map.BaseMapOption;

import java.util.EnumMap;
import java.util.Map;

final class BaseMapMenuSection {
    interface Listener {
        void onBaseMapSelected(BaseMapOption option);
    }

    /**
     * Filled once in the constructor with an entry for every enum constant, so later lookups only
     * read it.
     */
    private final Map<BaseMapOption, TextView> optionButtons = new EnumMap<>(BaseMapOption.class);

    BaseMapMenuSection(LinearLayout container, Listener listener) {
        Context context = container.getContext();
        container.addView(SideMenuViewFactory.createSectionTitle(context, "Map layer"),
                SideMenuViewFactory.createMatchWidthParams(context, 20));

        // Buttons are added below the title in enum declaration order, which is also the order
        // they appear on screen.
        for (BaseMapOption option : BaseMapOption.values()) {
            TextView optionButton = SideMenuViewFactory.createSelectableActionButton(
                    context,
                    option.getTitle(),
                    v -> listener.onBaseMapSelected(option)
            );
            container.addView(optionButton, SideMenuViewFactory.createMatchWidthParams(context, 8));
            optionButtons.put(option, optionButton);
        }
    }

    void bindSelection(BaseMapOption selectedOption) {
        for (BaseMapOption option : BaseMapOption.values()) {
            TextView optionButton = optionButtons.get(option);
            // After construction the map holds every constant, so this skip only matters if an
            // entry is ever missing.
            if (optionButton == null) {
                continue;
            }
            // The selection mark and the enabled state come from different sources: the argument,
            // and each option's own isConfigured.
            SideMenuViewFactory.bindSelectableButtonState(
                    optionButton,
                    option.getTitle(),
                    option == selectedOption,
                    option.isConfigured()
            );
        }
    }
}
