/*
 * Checks the Access Control introduction dialog shown over the dashboard and the advanced-settings
 * gateway screen. The first test pages through the intro, sends the dashboard to the background
 * and back, and then skips the intro, which clears a stored setting. The second test types access
 * ids into the gateway and checks which ones open the advanced settings. The AccessControlDevice
 * setup must run before each test so that the dashboard it returns is in a known state.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.fragments.HPACAdvancedSettingsFileListFragment;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Access Control introduction over the dashboard, and the gateway to its advanced settings. */
@RunWith(AppTestRunner.class)
public class HPACSettingsJobsTest {

    @Before
    public void setUp() {
        // Runs before every test so that each one starts from the same device state and gets a
        // fresh dashboard.
        AccessControlDevice.setUp();
    }

    @Test
    public void theIntroShowsOverTheDashboardUntilSkipped() throws Exception {
        Dashboard dashboard = AccessControlDevice.dashboard();
        // The intro is found by its fragment tag, "hpac_intro"; the same tag is looked up again
        // after the dashboard returns and after the skip.
        HPACIntro intro = (HPACIntro) dashboard.getSupportFragmentManager().findFragmentByTag("hpac_intro");
        ((ViewPager) intro.getDialog().findViewById(R.id.hpac_pager)).setCurrentItem(1);
        // the dashboard going to the background and back shows the intro again on the same page
        AppStart.coveredAndUncovered(dashboard);
        // The fragment is fetched again because the cover and uncover cycle can recreate it; the
        // page index must survive that and stay at 1.
        intro = (HPACIntro) dashboard.getSupportFragmentManager().findFragmentByTag("hpac_intro");
        assertEquals(1, intro.getCurrentPage());

        // Skipping has two effects that are checked separately: the stored flag that shows the
        // intro is turned off, and the fragment is removed from the dashboard.
        intro.getDialog().findViewById(R.id.hpac_intro_skip_button).performClick();
        assertFalse(ApplicationData.getInstance().getApplicationSettings().getShowHPACIntro());
        assertNull(AccessControlDevice.dashboard().getSupportFragmentManager().findFragmentByTag("hpac_intro"));
    }

    @Test
    public void theGatewayOpensTheAdvancedSettingsForTheAccessIdOnly() throws Exception {
        HPACAdvancedSettingsGateway gateway = AppStart.start(new Intent(AppStart.context(), HPACAdvancedSettingsGateway.class));
        EditText id = gateway.findViewById(R.id.hpac_advanced_id_input);
        TextView enter = gateway.findViewById(R.id.hpac_advanced_enter_button);
        // Seven characters are too short, so the enter button stays disabled and there is nothing
        // to click.
        id.setText("0000fff");
        assertFalse(enter.isEnabled());
        // Eight characters enable the button, but this id is refused: the text turns red and no
        // activity is started.
        id.setText("0000fffe");
        enter.performClick();
        assertEquals(Color.RED, id.getCurrentTextColor());
        assertNull(shadowOf(gateway).getNextStartedActivity());

        // Only this id is accepted. The gateway finishes and hands over to HPACAdvancedSettings,
        // which puts the file-list fragment in its container.
        id.setText("0000ffff");
        enter.performClick();
        assertTrue(gateway.isFinishing());
        HPACAdvancedSettings settings = AppStart.next(gateway);
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.hpac_advanced_settings_container)
                instanceof HPACAdvancedSettingsFileListFragment);
    }
}
