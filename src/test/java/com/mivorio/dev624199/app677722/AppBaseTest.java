/*
 * Robolectric tests of the shared screen base: how Up picks a parent screen, and how the ad layout
 * behaves when no ad can be shown. ChildScreen stands in for an audio screen. Its list of parent
 * class names starts with one that names no class in the build, which shows that Up skips names
 * that cannot be loaded. A test can replace the list after setup to see the case where no usable
 * parent is left.
 */
package com.mivorio.dev624199.app677722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppBaseTest {

    /** A screen whose parent is the home screen, as the audio screens' are. */
    public static class ChildScreen extends MivorioActivity {
        /**
         * Not final, so a test can swap the list after setup; getParentClassNamesArray returns
         * whatever array is set when it is called.
         */
        String[] parents = {"com.example.Missing", Activity000.class.getName()};

        @Override
        protected void setContentView() {
            // A bare View is enough; the tests need a running screen, not a real layout.
            setContentView(new View(this));
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    @Test
    public void upGoesToTheFirstParentThatExists() {
        ChildScreen screen = Robolectric.buildActivity(ChildScreen.class).setup().get();
        // Reachable because the second entry, Activity000, exists even though the first does not.
        assertTrue(new MivorioActivity.NavigationHelper().isParentReachable(screen, "material"));

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        // Up starts the parent with CLEAR_TOP and finishes this screen, so the back stack returns
        // to the existing parent instead of stacking a new one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noUpWithoutAParentInTheBuild() {
        ChildScreen screen = Robolectric.buildActivity(ChildScreen.class).setup().get();
        // Now both entries fail: the first names no class, and the second is this screen's own
        // class, which the assertions below show is not accepted as a parent.
        screen.parents = new String[] {"com.example.Missing", ChildScreen.class.getName()};
        assertFalse(new MivorioActivity.NavigationHelper().isReachable(screen, "material"));
        // With no parent the home item is not consumed and the screen stays open.
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void adLayoutIsHiddenWhenNoNetworkCanShowAnAd() {
        ChildScreen screen = Robolectric.buildActivity(ChildScreen.class).setup().get();
        // Ads are initialised before showing one; in this build no network can show an ad, so the
        // layout is expected to be hidden.
        AdManager.init();
        LinearLayout layout = new LinearLayout(screen);
        AdManager.showContentAd(screen, layout);
        assertEquals(View.GONE, layout.getVisibility());
        // No assertion follows: the test only requires that a load with a null second argument
        // returns without throwing.
        AdManager.loadAd(screen, null);
    }
}
