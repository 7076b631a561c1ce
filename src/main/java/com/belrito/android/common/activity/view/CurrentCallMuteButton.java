/*
 * A composite mute control. It inflates current_call_mute_button into itself, tints the icon with
 * the theme's state colors, and shows an underbar. setToggle swaps the underbar's background
 * between a branded active drawable and the default drawable.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrito.android.util.DynamicBranding;

import org.belrito.android.calling.R;

public class CurrentCallMuteButton extends RelativeLayout {
    private Context context;
    private TintableImageView icon;
    private View toggle;

    public CurrentCallMuteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;


        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.current_call_mute_button, this, true);

        // initView has to run after inflation because it finds the icon and the toggle among the
        // inflated children.
        initView();
    }

    public CurrentCallMuteButton(Context context, int icon, int title, int function, boolean isToggle){
        super(context);
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.current_call_mute_button, this, true);

        initView();
    }

    private void initView()
    {
        icon = (TintableImageView) findViewById(R.id.icon);
        // Tint the mute icon according to theme color.
        icon.setColorFilter(DynamicBranding.getTintableStateColor(context));
        toggle = findViewById(R.id.toggle);
    }

    /**
     * true applies the branded active underbar and false restores the plain drawable resource.
     * Repeating the same value just reapplies the same background.
     */
    public void setToggle(boolean toState) {
        if (toState)
        {
            toggle.setBackground(DynamicBranding.getCallButtonUnderbarActiveBackground(context));
        }
        else
        {
            toggle.setBackgroundResource(R.drawable.current_call_button_underbar);
        }
    }
};
