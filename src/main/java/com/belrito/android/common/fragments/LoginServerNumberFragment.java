/*
 * Collects the login server, the XSI actions path and, where the app uses one, the user's phone
 * number, then saves them to shared preferences. The server comes from a region list when it has
 * several entries, from the single entry when there is one, or from typed text otherwise. The
 * chosen LoginInfo is kept as the server field's tag, and the continue handler reads it back. Text
 * watchers keep the continue button enabled only while the needed fields are filled. On continue a
 * valid URL is stored and the hosting activity is told, through OnServerChangedListener, whether
 * the server text was changed.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapter.LoginInfoAdapter;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.module.LoginInfo;
import com.belrito.android.common.utils.LoginUtils;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContextUtils;

import java.util.List;

public class LoginServerNumberFragment extends Fragment {

	/**
	 * Becomes true once the server text differs from the stored URL, ignoring case, and never goes
	 * back to false.
	 */
	private boolean hasServerChange;

	public interface OnServerChangedListener {
		public void onServerChanged(boolean xsiSet);
	}

	/**
	 * Empty constructor, as the platform needs to recreate the fragment.
	 */
	public LoginServerNumberFragment() {
	}

	// Returns a new instance of this fragment.
	public static LoginServerNumberFragment newInstance(String title,
			String status) {
		LoginServerNumberFragment fragment = new LoginServerNumberFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.login_server_number_layout, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// When true the phone field and its tooltip are hidden and the phone plays no part in
		// enabling continue.
		final boolean noPhone = !ContextUtils.hasLoginPhoneField(getActivity());

		final Spinner regionSelector = (Spinner) view
				.findViewById(R.id.region_selector);

		final List<LoginInfo> loginMenuItems = LoginUtils.getLoginMenuItems();
		final LoginInfoAdapter loginInfoAdapter = new LoginInfoAdapter(
				getActivity(), loginMenuItems);

		regionSelector.setAdapter(loginInfoAdapter);

		final String serverUrl = UCSharedPreference.getXsiURL();
		final String xsiPath = UCSharedPreference.getXsiActionsPath();

		// Built only to find the spinner position that matches the stored server URL and path.
		LoginInfo loginInfoSharedPref = new LoginInfo();
		loginInfoSharedPref.setLoginUrl(serverUrl);
		loginInfoSharedPref.setXsiPath(xsiPath);

		final EditText serverEdit = (EditText) view
				.findViewById(R.id.login_server_address);

		final EditText xsiPathEdit = (EditText) view
				.findViewById(R.id.login_xsi_actions_path);

		final EditText phoneEdit = (EditText) view
				.findViewById(R.id.login_phone_number);

		final Button continueButton = (Button) view
				.findViewById(R.id.login_continue);

		final TextView tooltip = (TextView) view
				.findViewById(R.id.login_enter_number_tooltip);

		regionSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				LoginInfo loginInfo = loginInfoAdapter.getItem(position);

				// The tag carries the selected entry to the continue handler, which saves its
				// domain and, for entries that are not manual, its URL and path.
				serverEdit.setTag(loginInfo);
				serverEdit.setText(loginInfo.getLoginUrl());
				xsiPathEdit.setText(loginInfo.getXsiPath());

				if (loginInfo.isManual()) {
					serverEdit.setVisibility(View.VISIBLE);
					xsiPathEdit.setVisibility(View.VISIBLE);
				} else {
					serverEdit.setVisibility(View.GONE);
					xsiPathEdit.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// With no menu items the tag is never set and continue uses the typed server and path.
		if (loginMenuItems.size() > 1) {
			regionSelector.setVisibility(View.VISIBLE);
			// Selects whatever position the adapter reports for a LoginInfo made from the stored
			// URL and path.
			regionSelector.setSelection(loginInfoAdapter
					.getPosition(loginInfoSharedPref));
		} else if (loginMenuItems.size() == 1) {
			regionSelector.setVisibility(View.GONE);
			LoginInfo loginInfo = loginMenuItems.get(0);
			serverEdit.setTag(loginInfo);
			serverEdit.setText(loginInfo.getLoginUrl());
			xsiPathEdit.setText(loginInfo.getXsiPath());
		}

		// A single entry that is not manual needs no typing, so both server fields are hidden and
		// the phone alone decides whether continue is enabled.
		if (loginMenuItems.size() == 1 && !loginMenuItems.get(0).isManual()) {
			serverEdit.setVisibility(View.GONE);
			xsiPathEdit.setVisibility(View.GONE);
		} else {
			serverEdit.setVisibility(View.VISIBLE);
			// A stored URL replaces whatever the entry put in the field, and the stored path goes
			// with it.
			String serverBaseUrl = UCSharedPreference.getXsiURL();
			if (!TextUtils.isEmpty(serverBaseUrl)) {
				serverEdit.setText(serverBaseUrl);
				xsiPathEdit.setText(xsiPath);
			}

			serverEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Empty server text always disables continue; non-empty text also needs a
					// phone number that is not blank, unless the phone is not used.
					if (s.length() == 0) {
						continueButton.setEnabled(false);
					} else {
						if (noPhone) {
							continueButton.setEnabled(true);
						} else {
							String phoneNum = phoneEdit.getText().toString();

							if (!TextUtils.isEmpty(phoneNum.trim())) {
								continueButton.setEnabled(true);
							} else {
								continueButton.setEnabled(false);
							}
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Compared with the URL stored when the view was built, so typing back the
					// same URL in other letter case does not count as a change.
					if (!serverUrl
							.equalsIgnoreCase(serverEdit.getText().toString()))
						hasServerChange = true;
				}
			});
		}

		if (noPhone) {
			phoneEdit.setVisibility(View.GONE);
			tooltip.setVisibility(View.GONE);
		} else {
			String ownPhoneNumber = UCSharedPreference.getOwnPhoneNumber();
			phoneEdit.setText(ownPhoneNumber);
			phoneEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					boolean shouldEnable = false;
					if (s.length() == 0) {
						shouldEnable = false;
						tooltip.setVisibility(View.VISIBLE);
					} else {
						shouldEnable = true;
						tooltip.setVisibility(View.GONE);
					}
					if (shouldEnable) {
						// For a single non-manual entry the server is fixed, so a phone number
						// alone enables continue; otherwise the trimmed server text must also be
						// non-empty.
						if (loginMenuItems.size() == 1
								&& !loginMenuItems.get(0).isManual()) {
							continueButton.setEnabled(true);
						} else {
							String serverBaseUrl = serverEdit.getText()
									.toString();
							if (!TextUtils.isEmpty(serverBaseUrl.trim())) {
								continueButton.setEnabled(true);
							} else {
								continueButton.setEnabled(false);
							}
						}
					} else {
						continueButton.setEnabled(false);
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			if (TextUtils.isEmpty(ownPhoneNumber)) {
				// Auto display the tooltip if the `saved/pre-filled` phone
				// number is empty
				tooltip.setVisibility(View.VISIBLE);
			} else {
				tooltip.setVisibility(View.GONE);
			}
		}

		continueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null tag means no entry was ever selected or set, so a LoginInfo is built from
				// the typed server and path.
				LoginInfo loginInfo = (LoginInfo) serverEdit.getTag();
				if (loginInfo == null) {
					loginInfo = new LoginInfo();
					loginInfo.setLoginUrl(serverEdit.getText().toString());
					loginInfo.setXsiPath(xsiPathEdit.getText().toString());
				}
				String loginUrl = loginInfo.getLoginUrl();
				String pathUrl = loginInfo.getXsiPath();

				// Manual entries take the typed values instead of the entry's own URL and path.
				if (loginInfo.isManual()) {
					loginUrl = serverEdit.getText().toString();
					pathUrl = xsiPathEdit.getText().toString();
				}

				loginUrl = loginUrl.trim();
				// Nothing is saved unless the trimmed URL passes isValidURL; a failing URL only
				// shows a short toast.
				if (XsiRequestManager.isValidURL(loginUrl)) {
					UCSharedPreference.setXsiURL(loginUrl);
					UCSharedPreference.setXsiActionsPath(pathUrl);
					UCSharedPreference.setXsiDomain(loginInfo.getDomain());

					String phoneNum = phoneEdit.getText().toString();
					UCSharedPreference.setOwnPhoneNumber(phoneNum.trim());

					ContextUtils.hideSoftInput(getActivity(), continueButton);

					Activity loginNumberActivity = getActivity();
					((LoginServerNumberFragment.OnServerChangedListener) loginNumberActivity)
							.onServerChanged(hasServerChange);
				} else {
					Toast.makeText(getActivity(), R.string.invalidcontactname,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Sets the first state before any typing: a phone number is needed unless noPhone, and the
		// server text must not be empty. For a single non-manual entry that text is the entry's
		// own URL.
		continueButton.setEnabled((noPhone || !TextUtils
				.isEmpty(phoneEdit.getText().toString()))
				&& !TextUtils.isEmpty(serverEdit.getText().toString()));
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
