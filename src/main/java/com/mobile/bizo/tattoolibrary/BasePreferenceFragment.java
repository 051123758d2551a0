package com.mobile.bizo.tattoolibrary;

import android.preference.PreferenceFragment;

/**
 * Base of the settings screen: a framework preference fragment, shown through getFragmentManager().
 */
public abstract class BasePreferenceFragment extends PreferenceFragment {
}
