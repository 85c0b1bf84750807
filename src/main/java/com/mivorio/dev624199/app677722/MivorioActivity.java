/*
 * Gives every screen one shared lifecycle. onCreate lets the subclass install its content, then
 * sets up the action bar from isToolbarEnabled and from whether a parent screen resolves, and
 * forwards create, resume and pause to FallbackChain. NavigationHelper.parentClass tries the
 * subclass's candidate parent names in order. That one lookup decides both whether the Up arrow
 * shows and where onOptionsItemSelected sends the user. onPostCreate reads the theme's primary
 * colour and hands it to onToolbarSwatchReady.
 */
package com.mivorio.dev624199.app677722;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: the screen sets its content in the setContentView() hook, which runs
 * inside onCreate, so the screen can look its views up right after super.onCreate. The action bar
 * shows the screen's title and, where the parent named by getParentClassNamesArray() can be
 * reached, Up to it.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether an activity's parent screen can be reached, so that Up can lead to it. */
    public static class NavigationHelper {

        /** The flavour names the UI variant of the parent; this app has one, so it is not consulted. */
        public boolean isReachable(Activity activity, String flavour) {
            // The flavour argument plays no part; reachability is only whether parentClass finds a
            // class.
            return parentClass(activity) != null;
        }

        public boolean isParentReachable(Activity activity, String flavour) {
            return isReachable(activity, flavour);
        }

        /** The first class of the activity's parent names that exists and is not the activity itself. */
        static Class<?> parentClass(Activity activity) {
            // Only a MivorioActivity can name candidate parents, so any other activity has no
            // parent.
            if (!(activity instanceof MivorioActivity)) return null;
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            if (names == null) return null;
            for (String name : names) {
                try {
                    Class<?> parent = Class.forName(name);
                    // A name that resolves to the activity's own class is skipped, so Up never
                    // leads a screen to itself; if the first name is this class and the second
                    // another existing class, the second is returned.
                    if (parent != activity.getClass()) return parent;
                } catch (ClassNotFoundException e) {
                    // not in this build; try the next name
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before the action bar is set up, so the subclass's content
        // is in place before its views are looked up.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar gives null when the theme has no action bar; then neither Up nor
        // hiding applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Called last, so FallbackChain sees the screen with its content and action bar already
        // set up.
        FallbackChain.dispatchCreate(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The action bar is drawn in the theme's primary colour: that is the swatch the screens
        // colour their own controls with.
        TypedArray attrs = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        // -1 is the default when the theme leaves colorPrimary unset, matching the no-colour value
        // onToolbarSwatchReady expects.
        int color = attrs.getColor(0, -1);
        // A TypedArray must be recycled after use, so the colour is read out first.
        attrs.recycle();
        onToolbarSwatchReady(color, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FallbackChain.dispatchResume(this);
    }

    @Override
    protected void onPause() {
        // Dispatched before super.onPause, the reverse of onResume, which dispatches after
        // super.onResume.
        FallbackChain.dispatchPause(this);
        super.onPause();
    }

    /** Sets the screen's content view; called from onCreate. */
    protected abstract void setContentView();

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The class names of the parent screen, in order of preference. */
    public String[] getParentClassNamesArray() {
        // An empty array means no parent, so the Up arrow stays off and the home item falls
        // through to the superclass.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return NavigationHelper.parentClass(this) != null;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The colour of the action bar and the text colour to use on it; -1 for either means none, and
     * the screen keeps its own.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called by a screen once it has inflated its own items into the menu; the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = NavigationHelper.parentClass(this);
            if (parent != null) {
                // CLEAR_TOP brings back the parent if it is already in the task and drops the
                // screens above it, instead of stacking a new copy; finish() then removes this
                // screen as well.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
