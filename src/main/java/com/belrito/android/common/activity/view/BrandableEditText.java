/*
 * A themed AppCompat edit text whose three constructors all apply the same styling. That styling
 * is a branded background from DynamicBranding, the primary call text color, equal padding on
 * every side, and wrap-content LinearLayout parameters with zero margins.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.belrito.android.util.DynamicBranding;

import org.belrito.android.calling.R;

public class BrandableEditText extends AppCompatEditText
{
    public BrandableEditText(Context context)
    {
        super(context);
        init(context);
    }

    public BrandableEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public BrandableEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context)
    {
        setBackground(DynamicBranding.getEditTextBackground(context));
        setTextColor(ContextCompat.getColor(context, R.color.CallPrimaryText));
        // getDimensionPixelOffset truncates the dimension to whole pixels, and that one offset
        // pads all four sides.
        int viewOffsetMedium = getResources().getDimensionPixelOffset(R.dimen.viewOffsetMedium);
        setPadding(viewOffsetMedium, viewOffsetMedium, viewOffsetMedium, viewOffsetMedium);
        // Replaces any layout parameters the view held at this point with wrap-content in both
        // directions.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        setLayoutParams(layoutParams);
    }
}
