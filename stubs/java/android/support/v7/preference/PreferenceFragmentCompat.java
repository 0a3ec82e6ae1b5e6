/*
 * Stands in for the support library's android.support.v7.preference.PreferenceFragmentCompat,
 * over the platform's PreferenceFragment. a() is its onCreatePreferences (the obfuscated name the
 * app's build gave it), where a subclass adds its preferences.
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
