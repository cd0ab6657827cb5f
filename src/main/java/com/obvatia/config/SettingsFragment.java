/*
 * Settings screen built from the settings XML. For premium packages the promo_code entry is
 * removed; otherwise each value entered there starts a PromoCheckTask instead of being saved. The
 * app_version entry is titled with the app label and its version string.
 */
package com.obvatia.config;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.obvatia.vr.R;

public class SettingsFragment extends PreferenceFragment {

    private static final String TAG = "SettingsFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        Preference pref = getPreferenceManager().findPreference("promo_code");
        if (Version.isPremium(getActivity())) {
            getPreferenceScreen().removePreference(pref);
        }
        else {
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String value = newValue.toString();
                    Log.i(TAG, "value=" + value);
                    // The task gets no listener, so its toast is the only feedback here; a success
                    // persists through the task's own preference writes.
                    PromoCheckTask task = new PromoCheckTask(value, getActivity(), null);
                    task.execute();
                    // Returning false tells the framework not to store the entered code in the
                    // preference.
                    return false;
                }
            });
        }

        Preference appVersionPreference = getPreferenceManager().findPreference("app_version");
        String appName = getString(getActivity().getApplicationInfo().labelRes);
        String appVersion = com.mivonor.config.Version.getVersionString(getActivity());
        String appString = appName + " " + appVersion;
        appVersionPreference.setTitle(appString);
    }
}
