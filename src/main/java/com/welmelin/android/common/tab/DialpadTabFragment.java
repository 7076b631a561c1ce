/*
 * A dialer screen: a number field fed by an on-screen keypad and hardware keys, a backspace
 * button, voice and video call buttons, and an overflow menu shown as a child fragment above an
 * overlay that closes it. Behavior hangs on one of three states held in currentState: default
 * dialing, DTMF (a current call not on hold, where each key is also sent as a tone), and
 * contact-chooser mode, where the typed number goes back to the host activity instead of being
 * dialed. onCreate picks the first state from the host, onCreateView builds the views through
 * initView, and initView ends by calling updateState to set up the buttons; the host calls
 * updateState again when modes or calls change. Every state change empties the field through
 * onClear, which saves the typed number as last dialed except in DTMF, and a call-button tap on an
 * empty field brings that saved number back.
 */
package com.welmelin.android.common.tab;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.view.Dialpad;
import com.belrito.android.common.activity.view.TintableImageView;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.fragments.DialpadOverflowFragment;
import com.belrito.android.common.listener.DialpadNumberListener;
import com.belrito.android.util.DynamicBranding;
import com.belrito.android.utils.Log;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.ResUtils;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The fragment is itself the click listener for both call buttons and receives the TabAdapter
 * callbacks from its tab host.
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class DialpadTabFragment extends Fragment implements OnClickListener, TabAdapter {

	// -----------------------------------------------------
	// STATIC FIELD DECLARATIONS
	// -----------------------------------------------------
	public static final float ENABLED_BUTTON_OPACITY = 1.0f;

	/**
	 * Alpha given to the call buttons in DTMF state, together with setEnabled(false);
	 * ENABLED_BUTTON_OPACITY restores them.
	 */
	public static final float DISABLED_BUTTON_OPACITY = 0.5f;

	private static final String TAG = Log.getTagClient(DialpadTabFragment.class);

	/**
	 * State codes stored in currentState; they are only compared for equality, so they just need
	 * to differ.
	 */
	private static final int STATE_DEFAULT = 1;

	private static final int STATE_DTMF = 2;
	
	/**
	 * Entered when the host activity reports chooser mode, both in onCreate and through
	 * updateState(true).
	 */
	private static final int STATE_INCALL_CONTACT_CHOOSER = 3;

	/**
	 * Single tag used to add, find, toggle and remove the overflow menu fragment in the activity's
	 * fragment manager.
	 */
	private static final String MENU_OVERFLOW_FRAGMENT_DIALPAD = "MENU_OVERFLOW_FRAGMENT_DIALPAD";

	// -----------------------------------------------------
	// INSTANCE FIELD DECLARATIONS
	// -----------------------------------------------------

	// the dialing number state
	private int currentState = STATE_DEFAULT;

	/**
	 * Set to the host activity in onCreate; it receives the typed number in chooser mode.
	 */
	private DialpadNumberListener dialpadNumberListener;

	// the current typed number

	private EditText digitsText;

	// the dial pad keys
	private Dialpad dialPad;

	/**
	 * Clicks go to this fragment's onClick; long clicks open the ask-before-calling flow.
	 */
	private ImageButton btnCall;

	// the video call button
	private View btnVideoCall;

	private TintableImageView menuOverflowButton;

	/**
	 * Shown while the overflow menu is visible; tapping it removes the menu fragment.
	 */
	private RelativeLayout menuOverflowFragmentOverlay;

	// call allows to handle calls
	private CallHelper helper;

	/**
	 * The keypad layout and dialpadSwitch are shown in turn: when the root view shrinks to its
	 * minimum height the keypad is hidden and the switch takes its place.
	 */
	private RelativeLayout dialpadLayout;

	private LinearLayout dialpadSwitch;
	
	private TextView voipModeLabel;

	// -----------------------------------------------------
	// INSTANCE METHOD DECLARATIONS
	// -----------------------------------------------------

	@SuppressWarnings("boxing")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host must be a MainActivity; any other host makes this cast throw
		// ClassCastException.
		MainActivity parent = (MainActivity) getActivity();
		dialpadNumberListener = parent;
		if (parent.isModeChooser()) {
			currentState = STATE_INCALL_CONTACT_CHOOSER;
		} else {
			currentState = STATE_DEFAULT;
		}

		// Needed so onPrepareOptionsMenu is called, where the overflow menu is closed.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialer_activity, container, false);

		LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.dial_actions);
		// The header row behind the action buttons gets its background from the branding settings.
		linearLayout.setBackground(DynamicBranding.getDialpadHeaderBackground(getActivity()));

		initView(v);

		return v;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Closes this fragment's overflow menu whenever the options menu is prepared, so the two
		// menus are never open together.
		removeMenuOverflowFragment();
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// dialPad already exists here because initView ran in onCreateView.
		updateVMNotification();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		onRefresh();
	}

	@Override
	public void onPause() {
		removeMenuOverflowFragment();
		super.onPause();
	}

	/**
	 * Blinks the number field: alpha goes from 1 to 0 over 250 ms, then repeats once in reverse
	 * back to opaque, 500 ms in all. Does nothing before the views exist.
	 */
	public void animateDigitsTextView() {
		if (null != digitsText) {
			Animation anim = new AlphaAnimation(1f, 0f);
			anim.setDuration(250);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(1);
			anim.setRepeatMode(Animation.REVERSE);

			digitsText.startAnimation(anim);
		}
	}

	@SuppressWarnings("boxing")
	public void updateState(boolean isModeChooser) {
		if (null != digitsText) {
			int newState;
			if (isModeChooser) {
				newState = STATE_INCALL_CONTACT_CHOOSER;
				menuOverflowButton.setVisibility(View.INVISIBLE);
				btnVideoCall.setVisibility(View.INVISIBLE);
				if(ClientCommonApplication.getInstance().isTablet()) {
					btnCall.setVisibility(View.INVISIBLE);
				}
			} else {
				if (hasEnabledOverflowFunctions()) {
					menuOverflowButton.setVisibility(View.VISIBLE);
				} else {
					menuOverflowButton.setVisibility(View.INVISIBLE);
				}
				if (ClientCommonApplication.getInstance().getCallControllerBusinessLogic().isVideoEnabled()) {
					btnVideoCall.setVisibility(View.VISIBLE);
				} else {
					btnVideoCall.setVisibility(View.INVISIBLE);
				}
				btnCall.setVisibility(View.VISIBLE);

				Call currentCall = ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
						.getCurrentCall();

				// A held call counts as no call: the user can dial a new number rather than send
				// tones.
				if (currentCall != null && !currentCall.isOnHold()) {
					newState = STATE_DTMF;
					digitsText.setHint(R.string.enter_digits);
					btnCall.setEnabled(false);
					btnCall.setAlpha(DISABLED_BUTTON_OPACITY); // grey out
																// voice button
					btnVideoCall.setEnabled(false);
					btnVideoCall.setAlpha(DISABLED_BUTTON_OPACITY); // grey out
																	// video
																	// button
				} else {
					newState = STATE_DEFAULT;
					digitsText.setHint(R.string.enter_phone_number);
					btnCall.setEnabled(true);
					btnCall.setAlpha(ENABLED_BUTTON_OPACITY); // clear voice
																// button
					btnVideoCall.setEnabled(true);
					btnVideoCall.setAlpha(ENABLED_BUTTON_OPACITY); // clear
																	// video
																	// button
				}
			}
			// clear when state changes
			if (newState != currentState) {
				onClear();
				currentState = newState;
			}
		}
	}

	/**
	 * Called from onCreateView and again from onChangeViewOrientation with the same root; it looks
	 * up every view again and re-attaches all listeners. initDigitsEditText keeps the typed text
	 * across these calls.
	 */
	private void initView(View v) {

		dialpadSwitch = (LinearLayout) v.findViewById(R.id.dialpadSwitch);
		dialpadSwitch
				.setBackground(DynamicBranding.getButtonDialpadBackground(getContext()));

		dialpadLayout = (RelativeLayout) v.findViewById(R.id.dialpadLayout);

		dialpadSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the soft keyboard before showing the keypad, so the two do not compete for
				// space.
				ContextUtils.hideSoftInput(getActivity(), getActivity().getCurrentFocus());
				dialpadLayout.setVisibility(View.VISIBLE);
				dialpadSwitch.setVisibility(View.INVISIBLE);
			}
		});

		v.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
					int oldTop, int oldRight, int oldBottom) {
				// Acts only when the height actually changed, so layout passes that keep the same
				// height do not toggle anything.
				int oldHeight = oldBottom - oldTop;
				if (v.getHeight() != oldHeight) {
					// At or below the view's minimum height the keypad is swapped for the switch.
					// For example, with a minimum of 300 px and a new height of 280 px, the keypad
					// is hidden and the switch is shown.
					if (v.getHeight() <= ViewCompat.getMinimumHeight(v)) {
						dialpadLayout.setVisibility(View.INVISIBLE);
						dialpadSwitch.setVisibility(View.VISIBLE);
					} else {
						dialpadLayout.setVisibility(View.VISIBLE);
						dialpadSwitch.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		
		initDigitsEditText(v);

		initDialpad(v);
	
		initDeleteButton(v);
		
		menuOverflowButton = (TintableImageView) v.findViewById(R.id.menuOverflow);
		menuOverflowButton.setBackground(DynamicBranding.getPressableBackground(v.getContext()));

		// A new helper is created on each initView, so listeners set later use this instance.
		helper = new CallHelper(getActivity());

		voipModeLabel = (TextView) v.findViewById(R.id.voip_mode_label);

		// The mode label shows only when SIP is enabled and the configuration allows VoIP mode; it
		// also needs the same pair of flags to be present in hasEnabledOverflowFunctions.
		if(!ClientCommonApplication.getInstance().isSipEnabled() || !ClientCommonApplication.getInstance().getUCConfiguration().isVoipModeEnabled()) {
			voipModeLabel.setVisibility(View.GONE);
		}
		else {
			voipModeLabel.setVisibility(View.VISIBLE);
			handleVoipMode();
		}

		btnCall = (ImageButton) v.findViewById(R.id.voice_button);
		btnCall.setOnClickListener(this);

		// long click on call button initiate 'ask for call' dialog,
		// unless in the contact chooser state
		btnCall.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning false in chooser mode leaves the event unconsumed, so no ask-dialog is
				// opened there.
				if (currentState == STATE_INCALL_CONTACT_CHOOSER) {
					return false;
				} else {
					String number = digitsText.getText().toString();
					// The number is read before onClear empties the field; onClear also saves it
					// as last dialed unless in DTMF.
					onClear();
					helper.makeVoiceCallAsk(number);
					return true;
				}
			}

		});

		Drawable callDrawableRegular = ResUtils
				.generateReusableTintedDrawable(R.drawable.dialpad_voice_regular, R.color.CallButtonReverse);
		btnCall.setImageDrawable(callDrawableRegular);

		btnVideoCall = v.findViewById(R.id.video_button);
		btnVideoCall.setOnClickListener(this);
		btnVideoCall.setBackground(DynamicBranding.getPressableBackground(v.getContext()));

		menuOverflowFragmentOverlay = (RelativeLayout) v.findViewById(R.id.menuOverflowFragmentOverlay);
		// Starts hidden; the overflow listener and removeMenuOverflowFragment switch it
		// afterwards.
		menuOverflowFragmentOverlay.setVisibility(View.GONE);

		menuOverflowFragmentOverlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				removeMenuOverflowFragment();
			}
		});

		// The first tap adds the menu fragment. Later taps toggle it between hidden and shown, and
		// the overlay follows. Once removeMenuOverflowFragment has removed the fragment, the next
		// tap adds a new one.
		OnClickListener overflowListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();

				Fragment menuFragment = fm.findFragmentByTag(MENU_OVERFLOW_FRAGMENT_DIALPAD);

				if (null == menuFragment) {
					FragmentTransaction ft = fm.beginTransaction();
					ft.add(R.id.menuOverflowFragmentContainer, new DialpadOverflowFragment(),
							MENU_OVERFLOW_FRAGMENT_DIALPAD);
					ft.commit();

					menuOverflowFragmentOverlay.setVisibility(View.VISIBLE);
				} else {
					FragmentTransaction ft = fm.beginTransaction();

					if (menuFragment.isHidden()) {
						ft.show(menuFragment);
						menuOverflowFragmentOverlay.setVisibility(View.VISIBLE);
					} else {
						ft.hide(menuFragment);
						menuOverflowFragmentOverlay.setVisibility(View.GONE);
					}
					ft.commit();
				}
			}
		};

		menuOverflowButton.setOnClickListener(overflowListener);

		// ensure we update the UI to the current state after initializing our
		// views
		updateState(currentState == STATE_INCALL_CONTACT_CHOOSER);
	}

	/**
	 * Reads the stored preference on each call, so the label follows changes made elsewhere once
	 * updateVoipModeState runs.
	 */
	private void handleVoipMode() {
		if (UCSharedPreference.isVoipModeActive()) {
			voipModeLabel.setText(R.string.voip_mode_on);
		} else {
			voipModeLabel.setText(R.string.voip_mode_off);
		}
	}

	protected void initDeleteButton(View v) {
		//delete button
		View deleteButton = v.findViewById(R.id.deleteButton);
		deleteButton.setBackground(DynamicBranding.getPressableBackground(v.getContext()));

		// attach the 'clear' button being able to backspace
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.i(TAG, "deleteButton.OnClickListener()");
				// With no selection the character before the cursor is deleted: a cursor at 5
				// gives the range 4..5. A selection from 2 to 5 deletes just that range. A cursor
				// at 0 gives -1, and nothing is deleted.
				int startPosition = digitsText.getSelectionStart();
				int endPosition = digitsText.getSelectionEnd();
				if (startPosition == endPosition) {
					startPosition--;
				}
				if (startPosition > -1) {
					digitsText.getText().delete(startPosition, endPosition);
				}
				// Only tablets in chooser mode report the edited number to the host.
				if (STATE_INCALL_CONTACT_CHOOSER == currentState) {
					if(ClientCommonApplication.getInstance().isTablet()) {						
						dialpadNumberListener.onDialpadNumberUpdated(digitsText.getText().toString());
					}
				}
			}
		});

		// handle long press to clear
		deleteButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.i(TAG, "deleteButton.OnLongClickListener()");
				// Clears the whole field only when the cursor is past position 0. With the cursor
				// at 0, nothing is cleared even if text follows it.
				int startPosition = digitsText.getSelectionStart() - 1;
				if (startPosition > -1) {
					digitsText.getText().clear();
				}
				if (STATE_INCALL_CONTACT_CHOOSER == currentState) {
					if(ClientCommonApplication.getInstance().isTablet()) {						
						// Reports an empty string, which matches the cleared field.
						dialpadNumberListener.onDialpadNumberUpdated("");
					}
				}
				return true;
			}
		});
	}

	protected void initDialpad(View v) {
		//dialpad
		dialPad = (Dialpad) v.findViewById(R.id.dialPad);
		
		dialPad.setOnDialKeyListener(new Dialpad.OnDialKeyListener() {
			public void onDialpadKeyClicked(char dialCharacter) {
				Log.i(TAG, "dialPad.onDialpadKeyClicked()");
				// Inserts at the selection start; any selected text is kept, not replaced.
				int curPosition = digitsText.getSelectionStart();
				digitsText.getText().insert(curPosition, String.valueOf(dialCharacter));

				// a digit was pressed
				if (STATE_DTMF == currentState) {
					// In DTMF the character is both shown in the field and sent as a tone on the
					// current call.
					ClientCommonApplication.getInstance().getCallControllerBusinessLogic().sendDTMF(dialCharacter);
				} else {
					// in the contact chooser mode on tablets report the
					// typed number
					if (STATE_INCALL_CONTACT_CHOOSER == currentState) {
						if(ClientCommonApplication.getInstance().isTablet()) {							
							dialpadNumberListener.onDialpadNumberUpdated(digitsText.getText().toString());
						}
					}
				}
			}

			// In default state, long presses map as follows: 0 inserts '+', 1 calls voicemail, *
			// inserts ',' and # inserts ';'. Other keys are consumed with no action.
			public boolean onDialpadKeyLongClicked(char dialCharacter) {
				Log.i(TAG, "dialPad.onDialpadKeyLongClicked()");
				// handle long click
				if (STATE_DEFAULT == currentState) {
					// Lookup the long click mapping for this digit
					int curPosition = digitsText.getSelectionStart();

					if (dialCharacter == '0') {
						digitsText.getText().insert(curPosition, "+");
						return true;
					}
					if (dialCharacter == '1') {
						helper.makeVoicemailCall();
						return true;
					}
					if (dialCharacter == '*') {
						digitsText.getText().insert(curPosition, ",");
						return true;
					}
					if (dialCharacter == '#') {
						digitsText.getText().insert(curPosition, ";");
						return true;
					}
					return true;
				} else {
					// a long press on 0 inserts '+' in the contact chooser
					// mode
					if (STATE_INCALL_CONTACT_CHOOSER == currentState && dialCharacter == '0') {
						int curPosition = digitsText.getSelectionStart();
						digitsText.getText().insert(curPosition, "+");
						return true;
					}
					// If digit not handled return to Android
					return false;
				}
			}
		});
		// set the view focused above the dial pad
		dialPad.setFocusAbove(R.id.digitsText);
	}
	
	@SuppressLint("NewApi")
	private void initDigitsEditText(View v) {
		//digits
		String oldText = null;
		// On re-initialisation the previous field's text is kept and restored below with the
		// cursor at its end.
		if(null != digitsText) {
			oldText = digitsText.getText().toString();
		}
		
		digitsText = (EditText) v.findViewById(R.id.digitsText);
		// Phone input type limits the characters a soft keyboard would offer.
		digitsText.setInputType(InputType.TYPE_CLASS_PHONE);
		digitsText.setLongClickable(true);
		digitsText.setTextIsSelectable(true);

		// From API 21 the system keyboard is kept from opening when the field gets focus; the
		// focus listener below also hides it on every focus change.
		if (21 <= Build.VERSION.SDK_INT) {
			digitsText.setShowSoftInputOnFocus(false);
		}

		digitsText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				ContextUtils.hideSoftInput(getActivity(), digitsText);
			}
		});

		if(null != oldText) {
			digitsText.setText(oldText);
			digitsText.setSelection(oldText.length());
		}
		
		// forward dial characters typed on a hardware keyboard
		digitsText.setOnKeyListener(new OnKeyListener() {
			private void sendDigit( char dialCharacter) {
				if (STATE_DTMF == currentState) {
					ClientCommonApplication.getInstance().getCallControllerBusinessLogic().sendDTMF(dialCharacter);
				} else {
					if (STATE_INCALL_CONTACT_CHOOSER == currentState) {
						if(ClientCommonApplication.getInstance().isTablet()) {							
							dialpadNumberListener.onDialpadNumberUpdated(digitsText.getText().toString());
						}
					}
				}
			}
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacting only on ACTION_UP handles each key press once.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// Keys with no Unicode mapping give a character outside the switch and are
					// ignored.
					final char character = (char) event.getUnicodeChar();
					switch (character) {
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
						case '*':
						case '#':
							// sendDigit does not insert text: the listener returns false, so the
							// EditText's own key handling puts the character in the field.
							// sendDigit only sends the tone or reports the field's current text.
							sendDigit(character);
							break;
					}
				}
				//do not consume any key
				return false;
			}
		});
	}

	/**
	 * True if any overflow feature is active: call pull (only when a UC configuration is present),
	 * call park, or VoIP mode with SIP enabled.
	 */
	private boolean hasEnabledOverflowFunctions() {

		ClientCommonApplication application = ClientCommonApplication.getInstance();
		UCConfiguration ucConfiguration = application.getUCConfiguration();
		
		if ((application.hasUCConfiguration() && application.getCallControllerBusinessLogic().isCallPullEnabled())
				|| application.getCallControllerBusinessLogic().isCallParkEnabled() 
		
				|| ((ClientCommonApplication.getInstance().isSipEnabled() && ucConfiguration.isVoipModeEnabled()))) {
			return true;
		}

		return false;
	}

	// -----------------------------------------------------
	// INSTANCE METHODS FROM TabAdapter
	// -----------------------------------------------------

	@Override
	public void onClear() {
		Log.started(TAG, "onClear()#started");
		// A non-empty number is saved as last dialed unless in DTMF, where the field holds tones
		// typed during a call rather than a number to redial.
		String number = digitsText.getText().toString();
		if (!TextUtils.isEmpty(number) && currentState != STATE_DTMF) {
			UCSharedPreference.setLastDialedNumber(number);
		}
		digitsText.setText("");

		Log.finished(TAG, "onClear()#finished");
	}

	/**
	 * Updates the voicemail indicator on the dial pad.
	 */
	public void updateVMNotification() {
		// Guards against calls made before initView has created the keypad.
		if (null != dialPad) {
			// update the visual notification of VM
			dialPad.setHasVM(ClientCommonApplication.getInstance().getVMCount() > 0);
		}
	}

	/**
	 * Guards fragment transactions and UI posting, which need an attached activity that is not
	 * finishing.
	 */
	private boolean isParentActivityAlive() {
		return getActivity() != null && !getActivity().isFinishing();
	}

	@Override
	public void onTabSelected() {
		Log.started(TAG, "onTabSelected()#started");
		
		// keep the soft keyboard hidden
		ContextUtils.hideSoftInput(getActivity(), digitsText);

		Log.finished(TAG, "onTabSelected()#finished");
	}

	@Override
	public void onTabUnselected() {
		// Leaving the tab removes the overflow menu, so it is never left open on a hidden tab.
		removeMenuOverflowFragment();
	}

	@Override
	public void onRefresh() {
		Log.started(TAG, "onRefresh()#started");

		// Returns early when the fragment is not added or not in a layout; otherwise it only logs.
		if (!isAdded() || !isInLayout()) {
			return;
		}

		Log.finished(TAG, "onRefresh()#finished");
	}

	@Override
	public void onChangeViewOrientation(int viewPagerOrientation) {
		// reinitialize the views
		Log.started(TAG, "onChangeViewOrientation()#started");

		// Rebuilds listeners and state on the existing root view; typed text survives through
		// initDigitsEditText.
		initView(getView());

		Log.finished(TAG, "onChangeViewOrientation()#finished");
	}

	public boolean onSearch() {
		// Returns false without any other action.
		Log.finished(TAG, "onSearch()#finished");
		return false;
	}

	public boolean onKeyback() {
		// Returns false without any other action.
		Log.finished(TAG, "onKeyback()#finished");
		return false;
	}

	@Override
	public void onClick(View view) {
		Log.i(TAG, "onClick()#started   view=" + view);

		// An empty field never places a call: the first tap fills in the last dialed number with
		// the cursor at its end, so a second tap is needed. If no number was saved, a toast is
		// shown instead. This applies to both buttons.
		String number = digitsText.getText().toString();
		if (TextUtils.isEmpty(number)) {
			String lastCalledNumber = UCSharedPreference.getLastDialedNumber();
			if (lastCalledNumber != null && !TextUtils.isEmpty(lastCalledNumber)) {
				digitsText.setText(lastCalledNumber);
				digitsText.setSelection(lastCalledNumber.length());
			} else {
				Toast.makeText(getActivity(), R.string.numberremind, Toast.LENGTH_SHORT).show();
			}
			Log.i(TAG, "onClick()#finished#1");
			return;
		}


		if (R.id.voice_button == view.getId()) {
			// In chooser mode the voice button hands the number to the host instead of dialing it.
			if (currentState == STATE_INCALL_CONTACT_CHOOSER) {
				dialpadNumberListener.onDialpadNumberUpdated(number);
			} else {
				// onClear runs before dialing, so the number is saved as last dialed and the field
				// is emptied.
				onClear();
				helper.makeVoiceCall(number);
			}
		} else if (R.id.video_button == view.getId()) {
			onClear();
			helper.makeVideoCall(number);
		}

	}

	public void removeMenuOverflowFragment() {
		// Removes the menu fragment rather than hiding it, so the next overflow tap adds a fresh
		// one.
		if (isParentActivityAlive()) {
			FragmentManager fm = getActivity().getSupportFragmentManager();

			Fragment menuFragment = fm.findFragmentByTag(MENU_OVERFLOW_FRAGMENT_DIALPAD);

			if (null != menuFragment) {
				FragmentTransaction transaction = fm.beginTransaction();

				transaction.remove(menuFragment).commit();
			}

			// The overlay is null until initView has run, since this can be called from
			// onPrepareOptionsMenu or onPause.
			if (null != menuOverflowFragmentOverlay) {
				menuOverflowFragmentOverlay.setVisibility(View.GONE);
			}
		}
	}
	
	public void updateVoipModeState() {
		if (isParentActivityAlive()) {
			// handleVoipMode changes a view, so it is posted to the UI thread; this lets
			// updateVoipModeState be called from any thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleVoipMode();
				}
			});
		}
	}
}
