/*
 * Abstract activity base that adds nothing except requiring subclasses to handle AdapterView item
 * clicks.
 */
package com.mivorio.dev624199.app677722;

import android.widget.AdapterView;

@SuppressWarnings("unused")
public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
