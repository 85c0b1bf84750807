package com.mivorio.dev624199.app677722;

/**
 * The base of the dashboard screens, which lead on to the app's other screens.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
