/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads a ratio
 * mode, an optional ancestor ID and two scale factors from XML attributes once, and onMeasure uses
 * them on every pass. Available space is the incoming spec size minus padding, optionally capped
 * by a fraction of a named ancestor's size. The drawable is then scaled into that space in the
 * fixed dimension or dimensions, and the other dimension follows the drawable's proportions.
 * Without a drawable, a usable intrinsic size or a mode flag, measuring falls back to ImageView's
 * own.
 */
package com.mivorio.dev624199.app677722;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Set from bit 1 of ratioMode; when true the width comes from the incoming spec and the height
	 * is derived from the drawable's proportions.
	 */
	private final boolean fixWidthToRatio;
	/**
	 * Set from bit 2 of ratioMode; with both bits set (mode 3) the drawable is fitted inside the
	 * available box instead.
	 */
	private final boolean fixHeightToRatio;
	/**
	 * ID of the ancestor whose size caps the available space; View.NO_ID, the default, turns the
	 * cap off.
	 */
	private final int ratioParentId;
	/**
	 * Fractions of the ancestor's size used as the cap, each defaulting to 1.0; while both stay at
	 * 1.0 the ancestor is never looked up.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// Attribute 0 is the ratio mode flags: 1 fixes the width, 2 fixes the height.
		fixWidthToRatio = (a.getInt(R.styleable.AspectRatioImageView_ratioMode, 0) & 1) == 1;
		fixHeightToRatio = (a.getInt(R.styleable.AspectRatioImageView_ratioMode, 0) & 2) == 2;
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioX, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioY, 1.0f);
		// Recycled only after every value has been copied into the final fields, because the
		// TypedArray is returned to a shared pool.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Padding is removed before any ratio math and added back into the final specs, so the
		// ratio applies to the content area only.
		int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
		int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();

		double availableWidth = MeasureSpec.getSize(widthMeasureSpec)
				- horizontalPadding;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec)
				- verticalPadding;
		// The ancestor cap applies only when an ID is set and at least one ratio differs from 1.0.
		if (ratioParentId != View.NO_ID
				&& (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Get the ancestor with the ID specified by ratioParent, if any
			View ancestor = this.getParent() instanceof View ? (View) this.getParent() : null;
			// Walks up through View parents to the first one whose ID matches; the walk ends
			// without a cap once a parent is not a View, such as the view root.
			while (ancestor != null) {
				if (ancestor.getId() == ratioParentId) {
					ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
					if (lp != null) {
						// A positive layout size is an explicit pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so those fall back to the ancestor's last
						// measured size. Example: lp.width 400, widthRatio 0.5 and padding 20 give
						// a cap of 180.
						double constrainedWidth = lp.width > 0 ? lp.width
								* widthRatio - horizontalPadding : ancestor
								.getMeasuredWidth() * widthRatio
								- horizontalPadding;
						// Each cap is applied only if it is positive and smaller than the current
						// space, so the ancestor can shrink the available size but never grow it.
						double constrainedHeight = lp.height > 0 ? lp.height
								* heightRatio - verticalPadding : ancestor
								.getMeasuredHeight() * heightRatio
								- verticalPadding;
						// Do we have a height?
						availableHeight = constrainedHeight > 0
								&& availableHeight > constrainedHeight ? constrainedHeight
								: availableHeight;

						// Do we have a width?
						availableWidth = constrainedWidth > 0
								&& availableWidth > constrainedWidth ? constrainedWidth
								: availableWidth;
					}
					// Stops at the first matching ancestor even when it has no layout params.
					break;
				}
				ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
			}
		}
		Drawable toDraw = this.getDrawable();
		if (toDraw != null) {
			// Both flags: scales by the smaller of the width and height factors so the drawable
			// fits inside the box. Example: a 200x100 drawable in 300x300 gives factors 1.5 and 3,
			// so 1.5 and exact specs of 300x150 plus padding; the +.5 rounds to the nearest pixel.
			if (fixWidthToRatio && fixHeightToRatio) {
				double origWidth = toDraw.getIntrinsicWidth();
				double origHeight = toDraw.getIntrinsicHeight();
				// A drawable with no intrinsic size, reported as -1 or 0, gives no ratio, so the
				// incoming specs are used as they are.
				if (origWidth > 0 && origHeight > 0) {
					double widthRatio = Math.abs(availableWidth / origWidth);
					double heightRatio = Math.abs(availableHeight / origHeight);
					double bestRatio = Math.min(widthRatio, heightRatio);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) ((origWidth * bestRatio) + .5)
											+ horizontalPadding,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) ((origHeight * bestRatio) + .5)
											+ verticalPadding,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixWidthToRatio) {
				double intrinsicWidth = toDraw.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = toDraw.getIntrinsicHeight();
					// The width spec is passed on unchanged and only the height becomes EXACTLY.
					// Example: available width 300 and a 200x100 drawable give 300*100/200 + 0.5 =
					// 150.5, truncated to 150, plus vertical padding.
					double newHeight = (availableWidth * intrinsicHeight / intrinsicWidth) + 0.5;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int) newHeight + verticalPadding,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixHeightToRatio) {
				double intrinsicHeight = toDraw.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = toDraw.getIntrinsicWidth();
					// Mirror of the width case: the height spec is kept and the width is derived.
					// A 100x200 drawable with 300 available height gives 150 plus horizontal
					// padding.
					double newWidth = (availableHeight * intrinsicWidth / intrinsicHeight) + 0.5;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) newWidth
									+ horizontalPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// No mode flag is set, so the view measures like a plain ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
