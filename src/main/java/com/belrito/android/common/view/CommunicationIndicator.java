/*
 * Builds one indicator dot from an inflated layout: the constructor finds the icon and badge
 * views, then puts the dot in its resting state with no badge and a dimmed icon; the page
 * indicator later changes it with setActive and setCount.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cellcom.cellapp.R;

/**
 * One page dot of the communication pager: the page icon, drawn dimmed unless active, with an
 * optional count badge (the unread messages of the chat page).
 */
public class CommunicationIndicator extends FrameLayout {

    private ImageView icon;

    private TextView badge;

    public CommunicationIndicator(Context context, int drawable) {
        super(context);
        // Inflating into this frame has to come before the lookups below, which find the icon and
        // badge among its new children.
        View.inflate(context, R.layout.communication_indicator, this);
        icon = (ImageView) findViewById(R.id.icon);
        badge = (TextView) findViewById(R.id.badge);
        setForegroundGravity(Gravity.CENTER);
        setIcon(drawable);
        setCount(0);
        setActive(false);
    }

    public void setActive(boolean active) {
        setSelected(active);
        icon.setAlpha(active ? 1.0f : 0.5f);
    }

    public void setIcon(int drawable) {
        icon.setImageResource(drawable);
    }

    /**
     * A count of 0 or less hides the badge.
     */
    public void setCount(int count) {
        if (count > 0) {
            badge.setText(Integer.toString(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }
}
