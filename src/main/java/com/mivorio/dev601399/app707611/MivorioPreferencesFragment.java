/*
 * A preference fragment whose onCreatePreferences adds no preferences, so the screen stays empty.
 */
package com.mivorio.dev601399.app707611;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
