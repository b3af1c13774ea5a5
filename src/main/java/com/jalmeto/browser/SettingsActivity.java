/*
 * Shows the app's preferences on a PreferenceActivity through the nested MainPreferenceFragment,
 * which loads them from R.xml.preferences.
 */
package com.jalmeto.browser;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

/**
 * The settings screen: shows MainPreferenceFragment
 */
public class SettingsActivity extends PreferenceActivity
{
    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        // Any fragment class name the intent asks for is refused unless it is
        // MainPreferenceFragment.
        return MainPreferenceFragment.class.getName().equals(fragmentName);
    }

    public static class MainPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            /* Show the preferences: remember the container's path and password */
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
