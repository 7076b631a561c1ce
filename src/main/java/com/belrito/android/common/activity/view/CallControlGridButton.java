package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.util.DynamicBranding;

import org.belrito.android.calling.R;

/**
 * One grid cell: icon, unread badge and toggle underbar, with a spoken description built from
 * title, description and count.
 */
public class CallControlGridButton extends RelativeLayout {
    private Context context;
    private StateListDrawable icon;
    private int count = 0;
    private boolean isToggle;
    private int function = -1;
    private String description = "";
    private String title = "";

    private ImageView iconHolder;
    private TextView badge;
    private View toggle;

    public CallControlGridButton(final Context context, int icon, int function, boolean isToggle, int title, int description) {
        super(context);
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.call_control_grid_button, this, true);

        initView();
        setIcon(icon);
        setFunction(function);
        setToggle(isToggle);
        setTitle(title);
        setDescription(description);
    }

    public CallControlGridButton(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.call_control_grid_button, this, true);

        loadAttributes(attrs);
        initView();
        updateOnUi();
    }

    private void loadAttributes(AttributeSet attrs)
    {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CallControlGridButton, 0, 0);
        // The drawable must be a StateListDrawable or the cast throws.
        icon = (StateListDrawable) array.getDrawable(R.styleable.CallControlGridButton_buttonIcon);
        isToggle = array.getBoolean(R.styleable.CallControlGridButton_buttonIsToggle, false);
        array.recycle();
    }

    private void initView()
    {
        iconHolder = (ImageView) findViewById(R.id.icon);
        badge = (TextView) findViewById(R.id.badge);
        toggle = findViewById(R.id.toggle);
        toggle.setBackground(DynamicBranding.getCallButtonUnderbar(context));
        setBackground(DynamicBranding.getCallControlButtonBackground(context));
    }

    @Override
    public void setContentDescription(CharSequence contentDescription)
    {
        // Stores the plain title, then speaks title and description on separate lines when a
        // description exists.
        title = contentDescription.toString();
        super.setContentDescription(contentDescription + (TextUtils.isEmpty(getDescription()) ? "" : "\n" + getDescription()));
    }

    /**
     * Also tags the view with the function, which the grid's find-by-tag lookups depend on.
     */
    public void update(int icon, boolean isToggle, int function, int title, int description, int id) {
        setIcon(icon);
        setToggle(isToggle);
        setFunction(function);
        setTag(function);

        if (title != -1)
            setTitle(title);

        if (description != -1)
            setDescription(description);

        if (id != -1)
            setId(id);

        updateOnUi();
    }

    public void update(int icon, boolean isToggle, int title, int description) {
        setIcon(icon);
        setToggle(isToggle);

        if (title != -1)
            setTitle(title);

        if (description != -1)
            setDescription(description);

        updateOnUi();
    }

    /**
     * The context must be an Activity, or the cast throws.
     */
    private void updateOnUi() {
        /*
        * UI components must only be updated on the main thread, otherwise the app crashes.
        * */
        ((Activity)context).runOnUiThread( new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    private void update() {
        // A null icon hides the holder but it is never made visible again here once an icon is
        // set.
        if(icon == null) {
            iconHolder.setVisibility(View.INVISIBLE);
        }

        iconHolder.setImageDrawable(icon);

        String countDescription = "";
        badge.setText(String.valueOf(count));

        // Negative counts also show the badge, but get no spoken count text.
        if (count != 0)
        {
            badge.setVisibility(View.VISIBLE);

            if (count >= 1)
            {
                countDescription += "\n";
                // Example: count 1 reads with the singular chat string, count 3 with the plural.
                countDescription = countDescription + context.getString(
                    R.string.accessibility_count_unread_items, "" + count,
                    count == 1
                        ? context.getString(
                            R.string.accessibility_chat)
                        : context.getString(
                            R.string.accessibility_chats));
            }

            badge.setContentDescription(countDescription);
        }
        else
        {
            badge.setVisibility(View.INVISIBLE);
            badge.setContentDescription("");
        }

        if(isToggle) {
            toggle.setVisibility(View.VISIBLE);
        }
        else {
            toggle.setVisibility(View.INVISIBLE);
        }

        // Runs the override above, which adds the description to the spoken text.
        setContentDescription(title);
    }

    public StateListDrawable getIcon() {
        return icon;
    }

    private void setIcon(int iconId) {
        // -1 keeps the current icon.
        if(iconId != -1)
        {
            StateListDrawable icon = (StateListDrawable) ContextCompat.getDrawable(context, iconId);
            this.icon = icon;
        }
    }

    public void updateCount(int count) {
        this.count = count;
        updateOnUi();
    }

    public boolean isToggle() {
        return isToggle;
    }

    private void setToggle(boolean isToggle) {
        this.isToggle = isToggle;
    }

    public int getFunction() {
        return function;
    }

    private void setFunction(int function) {
        this.function = function;
    }

    public String getTitle() {
        return title;
    }

    private void setTitle(int title) {
        // Throws for -1; callers skip -1 before calling.
        this.title = context.getString(title);
    }

    public String getDescription() {
        return description;
    }

    private void setDescription(int description) {
        if(description == -1)
            this.description = "";
        else {
            this.description = context.getString(description);
        }
    }

}
