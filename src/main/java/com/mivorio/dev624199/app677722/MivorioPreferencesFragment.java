package com.mivorio.dev624199.app677722;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Overrides a with an empty body; final, so subclasses cannot change it.
     */
    @Override
    public final void a() {
    }
}
