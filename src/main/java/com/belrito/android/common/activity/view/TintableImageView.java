/*
 * ImageView that tints its drawable with a ColorStateList: each time the view's drawable state
 * changes, the colour for the new state is applied as a plain colour filter.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose icon takes the colour of a ColorStateList for its current state (pressed,
 * selected, disabled...).
 */
public class TintableImageView extends ImageView {

	/**
	 * Null until set; while null the image keeps any filter set directly.
	 */
	private ColorStateList tint;

	public TintableImageView(Context context) {
		super(context);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Overloads the int version of setColorFilter; it stores the list and applies it at once for
	 * the current state.
	 */
	public void setColorFilter(ColorStateList tint) {
		this.tint = tint;
		updateTintColor();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		updateTintColor();
	}

	private void updateTintColor() {
		if (tint != null) {
			// A state that the list does not cover uses its default colour.
			setColorFilter(tint.getColorForState(getDrawableState(), tint.getDefaultColor()));
		}
	}
}
