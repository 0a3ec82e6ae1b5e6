/*
 * Stands in for the support library's android.support.v7.preference.PreferenceFragmentCompat,
 * over the platform's PreferenceFragment: a subclass adds its preferences in onCreatePreferences.
 * No root key is handed in, so a subclass builds its whole screen.
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The library reads rootKey from the fragment's arguments rather than passing null.
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
