/*
 * Adds a tint to ImageView through a color filter, taking a ColorStateList from the tint attribute
 * or from the static setter. The tint is applied in SRC_IN mode, using the color that matches the
 * current drawable state. When that state changes, drawableStateChanged applies it again, but only
 * for a stateful list. The one-argument constructor reads no attributes, so such a view has no
 * tint until the setter gives it one.
 */
package com.mivorio.dev624199.app677722;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // If no state in the list matches, the default 0 is used, which is fully transparent
            // black.
            this.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

                // Get tint
                int tintId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tintId);
                }
                else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }

                a.recycle();

                applyTint();
            }
        }
        catch (Resources.NotFoundException rnfe) {
            // Incorrect property format or wrong ID
        }
    }

    /**
     * Sets the image drawable via resource ID on the given view and applies the tint
     */
    public static void setImageResourceWithTint(TintableImageView imageView, int drawableId, ColorStateList aTint) {

        if (imageView == null) {
            throw new IllegalArgumentException("target tintableImageView is null");
        }

        if (drawableId != 0)
            imageView.setImageResource(drawableId);
        else
            imageView.setImageDrawable(null);

        // Load new tint
        imageView.tintMode = PorterDuff.Mode.SRC_IN;
        imageView.tintList = aTint;
        if (aTint != null) {
            imageView.setColorFilter(aTint.getColorForState(imageView.getDrawableState(), 0), imageView.tintMode);
            imageView.invalidate();
        }
        else {
            // A null tint removes any color filter set earlier, so the drawable shows its own
            // colors.
            imageView.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A non-stateful list gives the same color for every state, so it needs no reapplying
        // here.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
