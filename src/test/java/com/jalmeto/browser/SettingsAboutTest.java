/*
 * Checks that the remember setting is on by default and turns off with one tap. With it off,
 * prev_container finds no saved container even after a successful open. Also checks the About
 * screen's name and version text.
 */
package com.jalmeto.browser;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.jalmeto.browser.TestHelpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remember setting and its effect on prev_container; the About screen */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest
{
    @Test
    public void turningRememberOffSavesNoContainer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next()).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertTrue(fragment instanceof SettingsActivity.MainPreferenceFragment);
        CheckBoxPreference remember = (CheckBoxPreference) fragment.findPreference("pref_rememb_pass");
        assertTrue(remember.isChecked());
        // Row 0 of the preference list is the remember checkbox, and a click on it toggles and
        // stores the value.
        shadowOf((ListView) fragment.getView().findViewById(android.R.id.list)).performItemClick(0);
        assertFalse(remember.isChecked());

        MainActivity opened = openMain(container("box.tar", "pw", "a.txt", "A"), "pw").get();
        // With remember off, the open itself must still succeed.
        assertTrue(opened.findViewById(R.id.dir_list).isEnabled());
        shadowOf(opened).clickMenuItem(R.id.prev_container);
        // prev_container falls back to the chooser, so the open did not save the container.
        assertEquals(ContainerChooser.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        About about = Robolectric.buildActivity(About.class, next()).setup().get();
        // The expected text is the app_name string, a newline, and "Version " followed by the
        // build's versionName.
        assertEquals("Jalmeto Disk Browser\nVersion 1.0", ((TextView) about.findViewById(R.id.about_text)).getText().toString());
    }
}
