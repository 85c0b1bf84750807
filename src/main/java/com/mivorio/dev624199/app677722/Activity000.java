/*
 * Builds a one-column list from the TITLES string resources and, on a tap, starts the activity
 * found at the same position in SCREENS.
 */
package com.mivorio.dev624199.app677722;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Activity 000, the home screen: lists the app's audio screens by their titles and opens the one
 * tapped. It is the parent that every audio screen goes Up to.
 */
public class Activity000 extends ActionBarListDashboardActivity {

    /** The audio screens, and their titles at the same index. */
    static final Class<?>[] SCREENS = {Audio202567.class, Audio202571.class, Audio202580.class, Audio202582.class};
    static final int[] TITLES = {R.string.Audio202567_activity_title, R.string.Audio202571_activity_title,
            R.string.Audio202580_activity_title, R.string.Audio202582_activity_title};

    @Override
    protected void setContentView() {
        // Each title is fetched from resources on every build, so the list has exactly
        // TITLES.length rows.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) titles[i] = getString(TITLES[i]);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's position indexes SCREENS directly, so SCREENS and TITLES must keep the
        // same length and order; a title with no matching class would throw
        // ArrayIndexOutOfBoundsException here.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
