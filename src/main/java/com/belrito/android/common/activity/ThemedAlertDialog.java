package com.belrito.android.common.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.SipUtils;

import org.belrito.android.calling.R;

/**
 * Dialog whose buttons send their click to optional listeners; a button with no listener just
 * dismisses the dialog.
 */
public class ThemedAlertDialog extends Dialog implements View.OnClickListener {

	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener neutralListener;
	private DialogInterface.OnClickListener negativeListener;
	private LinearLayout content;

	public ThemedAlertDialog(Context context) {
		super(context, R.style.Dialog_Alert_Light);
	}
	protected ThemedAlertDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
		this.negativeListener = negativeListener;
	}

	public void setNeutralListener(DialogInterface.OnClickListener neutralListener) {
		this.neutralListener = neutralListener;
	}

	public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
		this.positiveListener = positiveListener;
	}

	/**
	 * Wraps the given view in a LinearLayout at full width and wrapped height.
	 */
	protected ThemedAlertDialog(Context context, View view) {
		super(context, R.style.Dialog_Alert_Light);
		setView(view);
	}

	protected void setView(View view) {
		content = new LinearLayout(getContext());
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		content.addView(view, contentParams);
		setContentView(content);
	}

	@Override
	public void onClick(View v) {
		// The footer buttons have their view ids replaced by DialogInterface button constants,
		// which is why the id can be switched on here.
		int id = v.getId();
		switch (id) {
			case BUTTON_POSITIVE:
				if (positiveListener != null) {
					positiveListener.onClick(this, id);
				}
				else {
					//default behavior is to close dialog
					dismiss();
				}
				break;
			case BUTTON_NEUTRAL:
				if (neutralListener != null) {
					neutralListener.onClick(this, id);
				}
				else {
					//default behavior is to close dialog
					dismiss();
				}
				break;
			case BUTTON_NEGATIVE:
				if (negativeListener != null) {
					negativeListener.onClick(this, id);
				}
				else {
					//default behavior is to close dialog
					dismiss();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Creates a new instance of a themed alert dialog.
	 **/
	public static class  Builder {
		private Context ctx;
		private LinearLayout title;
		private CharSequence titleText;
		private TextView message;
		private String messageText;
		private OnCancelListener cancelListener;
		private RelativeLayout footer;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener neutralListener;
		private DialogInterface.OnClickListener negativeListener;
		private LinearLayout content;
		private View view;
		private boolean isCancelable = false;
		private boolean isCanceledOnTouchOutside = false;
		/**
		 * Defaults to the light alert style; the setTheme methods replace it and build() reads it.
		 */
		private int theme = R.style.Dialog_Alert_Light;
		//This flag is used to track whether a dark theme was set
		private boolean isThemeDark = false;
		private boolean useTwoLineButtons;
		/**
		 * -1 means no button; only ids above -1 make the matching button visible in createFooter.
		 */
		private int positiveResId = -1;
		private int positiveButtonTextColorId = -1;
		private int neutralResId = -1;
		private int negativeResId = -1;
		/**
		 * Stays null until build(); createFooter sets it as the buttons' click listener, so the
		 * footer must be built after the dialog exists.
		 */
		ThemedAlertDialog dialog = null;

		public Builder(Context ctx) {
			this.ctx = ctx;
		}

		/**
		 * Each call creates a new dialog and rebuilds the whole layout, in which the same content
		 * view is added again.
		 */
		public ThemedAlertDialog build() {
			dialog = new ThemedAlertDialog(ctx, theme);
			content = createContent();
			dialog.setContentView(content);
			dialog.setPositiveListener(positiveListener);
			dialog.setNeutralListener(neutralListener);
			dialog.setNegativeListener(negativeListener);
			dialog.setOnCancelListener(cancelListener);
			dialog.setCancelable(isCancelable);
			dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
			return dialog;
		}

		public Builder setContentView(View view) {
			this.view = view;
			return this;
		}

		public Builder setThemeDark() {
			theme = R.style.Dialog_Alert;
			isThemeDark = true;
			return this;
		}

		public Builder setThemeDefault() {
			theme = R.style.Dialog_Alert_Light;
			isThemeDark = false;
			return this;
		}

		public Builder setThemeIncoming() {
			theme = R.style.Dialog_Alert_IncomingCall;
			isThemeDark = false;
			return this;
		}

		public boolean isThemeDark() {
			// Also true when the dark style was set without the flag.
			return isThemeDark || theme == R.style.Dialog_Alert;
		}

		/**
		 * Set the title using the given text.
		 * 
		 * @return This Builder...
		 */
		public Builder setTitle(CharSequence title) {
			titleText = title;
			return this;
		}

		/**
		 * Set the title using the given resource id.
		 * 
		 * @return This Builder...
		 */
		public Builder setTitle(int titleId) {
			titleText = ctx.getString(titleId);
			return this;
		}

		public Builder setCancelable(boolean isCancelable) {
			this.isCancelable = isCancelable;
			return this;
		}

		public Builder setCanceledOnTouchOutside(boolean isCanceledOnTouchOutside) {
			this.isCanceledOnTouchOutside = isCanceledOnTouchOutside;
			return this;
		}

		/**
		 * Set the message using the given text.
		 * 
		 * @return This Builder...
		 */
		public Builder setMessage(String message) {
			messageText = message;
			return this;
		}

		/**
		 * Set the message using the given resource id.
		 * 
		 * @return This Builder...
		 */
		public Builder setMessage(int resId) {
			// A negative id leaves any earlier message text in place.
			if (resId > -1) {
				messageText = ctx.getString(resId);
			}
			return this;
		}

		/**
		 * Set the first button listener using the given button and listener. Callback version.
		 * 
		 * @param resid Resource id of the string for the button.
		 * @param colorId Resource id of the color for the button
		 * @param listener Caller's implementation of a {@see DialogInterface.OnClickListener} for button 1.
		 * @return This Builder...
		 */
		public Builder setPositiveButton(int resid, int colorId, DialogInterface.OnClickListener listener) {
			// Only affects the positive button; -1 keeps the color provider's primary button
			// color.
			positiveButtonTextColorId = colorId;
			return setPositiveButton(resid, listener);
		}

		/**
		 * Set the first button listener using the given button and listener. Callback version.
		 * 
		 * @param resid Resource id of the string for the button.
		 * @param listener Caller's implementation of a {@see DialogInterface.OnClickListener} for button 1.
		 * @return This Builder...
		 */
		public Builder setPositiveButton(int resid, DialogInterface.OnClickListener listener) {
			positiveResId = resid;
			positiveListener = listener;
			return this;
		}

		/**
		 * Set the second button listener using the given button and listener. Callback version.
		 * 
		 * @param resid Resource id of the string for the button.
		 * @param listener Caller's implementation of a {@see DialogInterface.OnClickListener} for button 2.
		 * @return This Builder...
		 */
		public Builder setNeutralButton(int resid, DialogInterface.OnClickListener listener) {
			neutralResId = resid;
			neutralListener = listener;
			return this;
		}

		/**
		 * Set the third button listener using the given button and listener. Callback version.
		 * 
		 * @param resid Resource id of the string for the button.
		 * @param listener Caller's implementation of a {@see DialogInterface.OnClickListener} for button 3.
		 * @return This Builder...
		 */
		public Builder setNegativeButton(int resid, DialogInterface.OnClickListener listener) {
			negativeResId = resid;
			negativeListener = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		/**
		 * Creates the layout for the dialog.
		 * @return layout for the dialog.
		 */
		private LinearLayout createContent() {
			LinearLayout content = new LinearLayout(ctx);
			content.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams params;
			// An empty or null title adds no title row.
			if (!TextUtils.isEmpty(titleText)) {
				title = new LinearLayout(ctx);
				title.setOrientation(LinearLayout.VERTICAL);
				TextView titleTextView = new TextView(ctx);
				titleTextView.setText(titleText);
				if (isThemeDark()) {
					titleTextView.setTextAppearance(ctx, R.style.TextAppearance_Inverse_DialogTitle);
				}
				else {
					titleTextView.setTextAppearance(ctx, R.style.TextAppearance_DialogTitle);
				}
				// Dimension resources are converted to pixels so padding scales with screen
				// density.
				int titleOffsetHorizontal = SipUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetXXLarge);
				int titleOffsetVertical = SipUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetLarge);
				titleTextView.setPadding(titleOffsetHorizontal, titleOffsetVertical, titleOffsetHorizontal, titleOffsetVertical);
				titleTextView.setTypeface(null, Typeface.BOLD);
				title.addView(titleTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				content.addView(title, params);
			}
			if (!TextUtils.isEmpty(messageText)) {
				message = new TextView(ctx);
				message.setText(messageText);
				if (isThemeDark()) {
					message.setTextAppearance(ctx, R.style.TextAppearance_Inverse_DialogMessage);
				}
				else {
					message.setTextAppearance(ctx, R.style.TextAppearance_DialogMessage);
				}
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				int offsetTop = SipUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetXLarge);
				int offsetBottom = SipUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetXXLarge);
				params.topMargin = offsetTop;
				params.bottomMargin = offsetBottom;
				// The side margins reuse the bottom offset, which matches the title's horizontal
				// padding.
				params.leftMargin = offsetBottom;
				params.rightMargin = offsetBottom;
				params.gravity = Gravity.TOP;
				content.addView(message, params);
			}
			if (view != null) {
				LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				viewParams.leftMargin = SipUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetSmall);
				viewParams.rightMargin = SipUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetSmall);
				// Weight 1 makes the custom view take the space left between the message and the
				// footer.
				viewParams.weight = 1.0f;

				if (view.getParent() instanceof ViewGroup) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				content.addView(view, viewParams);
			}
			footer = createFooter();
			if (footer != null) {
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.BOTTOM;
				content.addView(footer, params);
			}
			// prevent very small dialogs
			int width = SipUtils.translateDimensionToPixels(ctx, R.dimen.minDialogWidth);
			content.setMinimumWidth(width);
			return content;
		}

		/**
		 * Creates a RelativeLayout that displays the button bar
		 * @return RelativeLayout
		 */
		private RelativeLayout createFooter() {
			// No footer only when every button has neither text nor listener; a listener without
			// text still inflates an empty bar.
			if (positiveResId == -1 && positiveListener == null && neutralResId == -1 && neutralListener == null && negativeResId == -1 && negativeListener == null) {
				return null;
			}
			LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout result = (RelativeLayout) li.inflate(R.layout.dialog_button_bar, null);

			Button positive;
			if (positiveResId > -1) {
				positive = (Button) result.findViewById(R.id.button_positive);
				positive.setTextColor(CallController.getInstance().getColorProvider().getPrimaryButton(ctx));
				positive.setId(DialogInterface.BUTTON_POSITIVE);
				positive.setText(ctx.getString(positiveResId));
				//if color is chosen, change to that color
				if (positiveButtonTextColorId > -1) {
					// Replaces the provider color set just above, so the order of these two calls
					// matters.
					positive.setTextColor(ContextCompat.getColor(ctx, positiveButtonTextColorId));
				}
				positive.setVisibility(View.VISIBLE);
				positive.setOnClickListener(dialog);
				if (useTwoLineButtons) {
					setTwoLines(positive);
				}
			}
			Button neutral;
			if (neutralResId > -1) {
				neutral = (Button) result.findViewById(R.id.button_neutral);
				neutral.setTextColor(CallController.getInstance().getColorProvider().getPrimaryButton(ctx));
				neutral.setId(DialogInterface.BUTTON_NEUTRAL);
				neutral.setText(ctx.getString(neutralResId));
				neutral.setVisibility(View.VISIBLE);
				neutral.setOnClickListener(dialog);
				if (useTwoLineButtons) {
					setTwoLines(neutral);
				}
			}
			Button negative;
			if (negativeResId > -1) {
				negative = (Button) result.findViewById(R.id.button_negative);
				negative.setTextColor(CallController.getInstance().getColorProvider().getPrimaryButton(ctx));
				negative.setId(DialogInterface.BUTTON_NEGATIVE);
				negative.setText(ctx.getString(negativeResId));
				negative.setVisibility(View.VISIBLE);
				negative.setOnClickListener(dialog);
				if (useTwoLineButtons) {
					setTwoLines(negative);
				}
			}
			
			return result;
		}

		/**
		 * Sets whether the buttons on this dialog use two lines.
		 */
		public void useTwoLineButtons(boolean useTwoLineButtons) {
			this.useTwoLineButtons = useTwoLineButtons;
		}

		/**
		 * Sets the button so it has two lines.
		 * @param button
		 */
		private void setTwoLines(Button button) {
			button.setLines(2);
			button.setMaxLines(2);
			button.setSingleLine(false);
		}
	}
}
