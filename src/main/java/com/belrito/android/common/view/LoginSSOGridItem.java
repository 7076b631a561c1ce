/*
 * A text button for a grid of login options. Callers construct it and then call init once to apply
 * its layout, margins, background, optional leading icon, text color, size and label.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContextUtils;

public class LoginSSOGridItem extends AppCompatTextView {
	private Context context;

	public LoginSSOGridItem(Context context) {
		super(context);
		this.context = context;
	}
	
	public LoginSSOGridItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public LoginSSOGridItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public void init(int drawable, String text) {
		// Weight 1 lets sibling items in the parent LinearLayout split the remaining space along
		// its orientation.
		android.widget.LinearLayout.LayoutParams params =  
				new android.widget.LinearLayout.LayoutParams(
						android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
						android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
						1.0f);
		int margin = ContextUtils.translateDimensionToPixels(context, R.dimen.viewOffsetSmallPlus);
		params.setMargins(margin, margin, margin, margin);
		this.setLayoutParams(params);
		this.setBackgroundResource(R.drawable.sso_button_background);
		// A value of -1 means no icon; otherwise the drawable is shown left of the text at its
		// intrinsic size, with padding between them.
		if (drawable != -1) {
			this.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
			this.setCompoundDrawablePadding(ContextUtils.translateDimensionToPixels(context, R.dimen.viewOffsetMedium));
		}
		this.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		this.setTextColor(ContextCompat.getColor(context, R.color.PrimaryContentText));
		// getDimension already returns pixels, so the size is set in pixel units to avoid scaling
		// it a second time.
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.AdaptiveBodyStyle));
		this.setText(text);
	}

}
