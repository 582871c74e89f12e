package com.ralrolor.mobileprint.utils;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

/**
 * Settings for the main screen's bottom bar.
 */
public class BottomNavigationViewHelper {

    /**
     * Every item keeps its label and its place, whichever item is selected, instead of the shifting
     * layout that bars with more than three items get by default.
     */
    public static void removeShiftMode(BottomNavigationView view) {
        view.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        view.setItemHorizontalTranslationEnabled(false);
    }
}
