/*
 * Builds a LinearLayout panel that reads an animation duration from its XML attributes, falling
 * back to 300, and preloads the fade animation when it is constructed. A listener hides the panel
 * with GONE when an animation that uses it ends. The nested SavedState carries one int after the
 * superclass state, reading it back in the same order it was written.
 */
package com.mivorio.dev624199.app677722;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Overwritten in the constructor by the duration attribute; the 300 here only covers the time
     * before that read.
     */
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read attributes
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first entry of R.styleable.SlidingPanel; a missing attribute
        // yields 300.
        duration = ta.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray is recycled right after the single read, so it must not be used after
        // this line.
        ta.recycle();

        // Preload fade
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * GONE, not INVISIBLE, so the panel also gives up its space in the parent layout once the
     * animation finishes.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation anim) {
        }

        @Override
        public void onAnimationRepeat(Animation anim) {
        }

        @Override
        public void onAnimationEnd(Animation anim) {
            // Hide view
            setVisibility(View.GONE);
        }
    };

    /**
     * Saved state of the panel
     */

    static class SavedState extends BaseSavedState {
        /**
         * Written after the superclass state in writeToParcel and read after it in the Parcel
         * constructor; both sides must keep that order or the int and the base state get mixed up.
         */
        int value;

        private SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        /**
         * Lets the framework rebuild SavedState from a Parcel; newArray only allocates slots and
         * fills none.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
