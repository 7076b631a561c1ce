/*
 * A twelve-key dial pad inflated from the dialpad layout. When inflation finishes, each key gets a
 * branded background and this view as its click listener. The 0, 1, # and * keys also get this
 * view as their long-click listener. Clicks and long clicks are forwarded to an optional
 * OnDialKeyListener as the first character of the key's String tag.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.util.DynamicBranding;

import org.belrito.android.calling.R;

public class Dialpad extends LinearLayout implements android.view.View.OnClickListener, android.view.View.OnLongClickListener {
    private OnDialKeyListener onDialKeyListener;

    public Dialpad(Context context, AttributeSet attrs){
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.dialpad, this, true);
    }

    /**
     * Button setup happens here rather than in the constructor, and this callback runs only when
     * the Dialpad itself is inflated from XML.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initButtons();
    }

    protected void initButtons() {
        applyClickAndKeyListenersAndBackground(R.id.button1);
        applyClickAndKeyListenersAndBackground(R.id.button2);
        applyClickAndKeyListenersAndBackground(R.id.button3);
        applyClickAndKeyListenersAndBackground(R.id.button4);
        applyClickAndKeyListenersAndBackground(R.id.button5);
        applyClickAndKeyListenersAndBackground(R.id.button6);
        applyClickAndKeyListenersAndBackground(R.id.button7);
        applyClickAndKeyListenersAndBackground(R.id.button8);
        applyClickAndKeyListenersAndBackground(R.id.button9);
        applyClickAndKeyListenersAndBackground(R.id.buttonstar);
        applyClickAndKeyListenersAndBackground(R.id.button0);
        applyClickAndKeyListenersAndBackground(R.id.buttonpound);

        findViewById(R.id.button0).setOnLongClickListener(this);
        findViewById(R.id.button1).setOnLongClickListener(this);
        findViewById(R.id.buttonpound).setOnLongClickListener(this);
        findViewById(R.id.buttonstar).setOnLongClickListener(this);
    }

    /**
     * Each key fetches its background from DynamicBranding separately, so this runs once for each
     * of the twelve keys.
     */
    private void applyClickAndKeyListenersAndBackground(int resourceId) {
        View view = findViewById(resourceId);
        view.setBackground(DynamicBranding.getButtonDialpadBackground(getContext()));
        view.setOnClickListener(this);
    }

    /**
     * Sets the selected state of key 1 to hasVM, which a state-based drawable on that key can
     * reflect.
     */
    public void setHasVM(boolean hasVM) {
        findViewById(R.id.button1).setSelected(hasVM);
    }

    public void setOnDialKeyListener(OnDialKeyListener listener) {
        onDialKeyListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (onDialKeyListener != null) {
            // Each key's tag must be a non-empty String, and its first character is the key
            // reported: a tag of "5" sends '5'. With no listener set, the click is dropped.
            onDialKeyListener.onDialpadKeyClicked(((String)view.getTag()).charAt(0));
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int view_id = view.getId();
        // Only the four keys registered in initButtons are accepted. Any other view, or a missing
        // listener, returns false, so the long click counts as unhandled.
        if (view_id == R.id.button0 || view_id == R.id.button1 || view_id == R.id.buttonpound || view_id == R.id.buttonstar) {
            if (onDialKeyListener != null) {
                // The listener's return value tells the system whether it consumed the long click.
                return onDialKeyListener.onDialpadKeyLongClicked(((String)view.getTag()).charAt(0));
            }
        }

        return false;
    }

    public void setFocusAbove(int buttonId)
    {
        // Only the top row of 1, 2 and 3 gets the up-focus target, so pressing up from those keys
        // moves focus to buttonId.
        findViewById(R.id.button1).setNextFocusUpId(buttonId);
        findViewById(R.id.button2).setNextFocusUpId(buttonId);
        findViewById(R.id.button3).setNextFocusUpId(buttonId);
    }

    public interface OnDialKeyListener {
        void onDialpadKeyClicked(char key);

        boolean onDialpadKeyLongClicked(char key);
    }
}
