/*
 * Adds MivorioPreferencesFragment to a themed AppCompatActivity and checks that it is resumed and
 * that its list view is shown.
 */
package com.mivorio.dev624199.app677722;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MivorioPreferencesFragmentTest {

  @Test
  public void fragmentIsShownInAnActivity() {
    ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
    // The theme is set on the activity before setup() builds it, so it is in place when the views
    // are inflated.
    controller.get().setTheme(R.style.AppTheme);
    AppCompatActivity activity = controller.setup().get();
    MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
    // commitNow runs the add at once, so the fragment is resumed when the asserts run.
    activity.getSupportFragmentManager().beginTransaction()
        .add(android.R.id.content, fragment).commitNow();
    assertTrue(fragment.isResumed());
    assertNotNull(fragment.getListView());
    assertTrue(fragment.getListView().isShown());
  }
}
