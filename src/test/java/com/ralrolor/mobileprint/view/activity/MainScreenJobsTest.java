/*
 * Two Robolectric tests that run against a portal started in setUp and stopped in tearDown. The
 * first signs in, clicks each bottom-bar item in turn, and checks the selected item, the type of
 * the fragment shown by the pager, and that this fragment is marked visible to the user. The
 * second opens the privacy policy screen twice, accepting once and denying once, and checks the
 * flag stored in shared preferences and that the screen closes each time.
 */
package com.ralrolor.mobileprint.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.view.adapter.MainPagerAdapter;
import com.ralrolor.mobileprint.view.fragments.AddFilesFragment;
import com.ralrolor.mobileprint.view.fragments.JobsFragment;
import com.ralrolor.mobileprint.view.fragments.LocationsFragment;
import com.ralrolor.mobileprint.view.fragments.SettingsContainerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import hosts.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main screen's bottom bar, and the privacy policy screen. */
@RunWith(AppTestRunner.class)
public class MainScreenJobsTest {

    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        portal = AppStart.portal();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    @Test
    public void theBottomBarSwitchesTheFourTabs() throws Exception {
        AppStart.signedIn("alice", "alice-secret", "acme");
        UserMainActivity main = (UserMainActivity) AppStart.fromLauncher();
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        ViewPager pager = main.findViewById(R.id.viewpager);
        MainPagerAdapter adapter = (MainPagerAdapter) pager.getAdapter();
        // The two arrays pair up by index: each bar item with the fragment class it must show.
        int[] items = {R.id.navigation_add_files, R.id.navigation_locations, R.id.navigation_me, R.id.navigation_jobs};
        Class<?>[] tabs = {AddFilesFragment.class, LocationsFragment.class, SettingsContainerFragment.class, JobsFragment.class};
        for (int i = 0; i < items.length; i++) {
            navigation.findViewById(items[i]).performClick();
            AppStart.waitFor(() -> true);
            assertEquals(items[i], navigation.getSelectedItemId());
            // getRegisteredFragment looks up the fragment at the pager's current position after
            // the click.
            assertTrue(tabs[i].isInstance(adapter.getRegisteredFragment(pager.getCurrentItem())));
            assertTrue(adapter.getRegisteredFragment(pager.getCurrentItem()).getUserVisibleHint());
        }
    }

    @Test
    public void thePrivacyPolicyStoresTheChoice() throws Exception {
        AppStart.fromLauncher();
        PrivacyPolicyActivity screen = AppStart.start(new Intent(AppStart.context(), PrivacyPolicyActivity.class));
        // The same preferences object is read after both clicks; each default is the opposite of
        // the expected value, so a missing key fails the check.
        SharedPreferences storage = screen.getSharedPreferences("mobileprint_storage", 0);
        screen.findViewById(R.id.btnAccept).performClick();
        assertTrue(storage.getBoolean("privacy_terms_accepted", false));
        assertTrue(screen.isFinishing());
        screen = AppStart.start(new Intent(AppStart.context(), PrivacyPolicyActivity.class));
        screen.findViewById(R.id.btnDeny).performClick();
        assertFalse(storage.getBoolean("privacy_terms_accepted", true));
        assertTrue(screen.isFinishing());
    }
}
