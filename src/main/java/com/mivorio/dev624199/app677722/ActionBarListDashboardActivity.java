/*
 * Abstract DashboardActivity subclass that adds nothing except requiring subclasses to handle
 * AdapterView item clicks.
 */
package com.mivorio.dev624199.app677722;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
