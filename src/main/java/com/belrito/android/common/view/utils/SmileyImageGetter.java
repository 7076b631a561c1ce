/*
 * Looks up each HTML image source as a smiley key through SmileyHelper and, on a match, loads that
 * smiley's drawable from resources and gives it square bounds. The bounds size is read once, from
 * a dimension resource, in the constructor.
 */
package com.belrito.android.common.view.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;

import com.belrito.android.common.chat.Smiley;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.SmileyHelper;

public class SmileyImageGetter implements Html.ImageGetter
{
	private Context context = null;
	private int smileyBounds;
	
	public SmileyImageGetter(Context context) {
		this.context = context;
		smileyBounds = (int) context.getResources().getDimension(R.dimen.smiley_bounds);
	}
	
	@Override
	public Drawable getDrawable(String source) {
		Smiley smiley = SmileyHelper.findSimelyByKey(source);
		Drawable smileyDrawable = null;
		if (smiley != null) {
			smileyDrawable = ContextCompat.getDrawable(context, smiley.getDrawableResId());
			// Bounds must be set here, because a drawable's bounds start empty and it would
			// otherwise draw at zero size inside the text.
			smileyDrawable.setBounds(0, 0, smileyBounds, smileyBounds);
		}
		// Null when the key matches no smiley.
		return smileyDrawable;
    }

}
