/*
 * A tile that shows a state-list icon, a title and an optional toggle underbar, with branded
 * backgrounds from DynamicBranding. It can be built in code from resource ids or inflated from XML
 * attributes. Both paths inflate the layout, bind the child views in initView and keep the icon,
 * title, description, toggle flag and function code in fields. update() pushes those fields into
 * the views; it runs at the end of XML construction and again on every attach to a window.
 * setTitle and setDescription instead post their change to the UI thread through the owning
 * Activity.
 */
package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.util.DynamicBranding;

import org.belrito.android.calling.R;

public class IncallGridButton extends RelativeLayout {

	private StateListDrawable icon;

	private String title;

	/**
	 * Starts empty, so the spoken content description of a button without a description is the
	 * title followed by a newline.
	 */
	private String description = "";

	private boolean isToggle;

	/**
	 * Stays -1 until setFunction is called; the XML constructor never sets it.
	 */
	private int function = -1;

	private Context context;

	private ImageView iconHolder;

	private TextView titleHolder;

	private View toggle;

	/**
	 * Any resource id of -1 is ignored by the setters, which leaves that field unset.
	 */
	public IncallGridButton(Context c, int icon, int title, int function, boolean isToggle) {
		super(c);

		context = c;

		LayoutInflater inflater = LayoutInflater.from(c);
		inflater.inflate(R.layout.incall_grid_button, this, true);

		// Must follow the inflate call, because initView looks up the inflated children by id.
		initView();

		setIcon(icon);
		setTitle(title);
		setFunction(function);
		// The icon and toggle values are only stored here; they reach the views when update() runs
		// on attach.
		setToggle(isToggle);
	}

	public IncallGridButton(Context c, AttributeSet attrs) {
		super(c, attrs);

		context = c;

		LayoutInflater inflater = LayoutInflater.from(c);
		inflater.inflate(R.layout.incall_grid_button, this, true);

		// Attributes are read before update() so that it sees the XML values; function keeps -1
		// and description keeps "".
		loadAttributes(attrs);
		initView();
		update();
	}

	@Override
	protected void onAttachedToWindow() {
		// Re-applies the stored fields on every attach, which is how the values from the code
		// constructor become visible.
		update();
		super.onAttachedToWindow();
	}

	private void loadAttributes(AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IncallGridButton, 0, 0);

		// The drawable must be a StateListDrawable or the cast throws; a missing attribute yields
		// null, and update() then hides the icon.
		icon = (StateListDrawable) a.getDrawable(R.styleable.IncallGridButton_buttonIcon);
		title = a.getString(R.styleable.IncallGridButton_buttonTitle);
		isToggle = a.getBoolean(R.styleable.IncallGridButton_buttonIsToggle, false);
		a.recycle();
	}

	private void initView() {
		iconHolder = (ImageView) findViewById(R.id.icon);
		titleHolder = (TextView) findViewById(R.id.title);
		toggle = findViewById(R.id.toggle);

		toggle.setBackground(DynamicBranding.getCallButtonUnderbar(context));

		setBackground(DynamicBranding.getCallButtonBackground(context));
	}

	private void update() {

		// hide the title/icon containers if not used;
		if(icon == null) {
			iconHolder.setVisibility(View.INVISIBLE);
		}
		iconHolder.setImageDrawable(icon);

		if(title == null) {
			titleHolder.setVisibility(View.INVISIBLE);
		}
		titleHolder.setText(title);
		titleHolder.setContentDescription(title + "\n" + description);

		if(isToggle) {
			toggle.setVisibility(View.VISIBLE);
		} else {
			toggle.setVisibility(View.INVISIBLE);
		}
	}

	public StateListDrawable getIcon() {
		return icon;
	}

	/**
	 * Only stores the drawable; the ImageView shows it on the next update().
	 */
	public void setIcon(int icon) {
		if (icon != -1) {
			StateListDrawable drawable = (StateListDrawable) ContextCompat.getDrawable(context, icon);
			this.icon = drawable;
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(int title) {

		if (title != -1) {
			String t = getResources().getString(title);
			this.title = t;
		}
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(titleHolder != null) {
					titleHolder.setText(IncallGridButton.this.title);
					if(IncallGridButton.this.title != null) {
						titleHolder.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Passing -1 clears the description back to "", so the content description becomes the title
	 * plus a newline.
	 */
	public void setDescription(int description) {

		if (description != -1) {
			String t = getResources().getString(description);
			this.description = t;
		} else {
			this.description = "";
		}
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(titleHolder != null) {
					titleHolder.setContentDescription(IncallGridButton.this.title + "\n" + IncallGridButton.this.description);
				}
			}
		});
	}

	public boolean isToggle() {
		return isToggle;
	}

	public void setToggle(boolean isToggle) {
		// Stored only; the underbar's visibility changes on the next update().
		this.isToggle = isToggle;
	}

	public int getFunction() {
		return function;
	}

	public void setFunction(int function) {
		this.function = function;
	}


}
