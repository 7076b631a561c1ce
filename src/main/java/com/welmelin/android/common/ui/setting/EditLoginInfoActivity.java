/*
 * Shows the edit-login layout. When the server or number is saved, it fetches the server's SSO
 * identity providers on a background thread. It then returns to LoginActivity with a single-top
 * intent carrying that list and whether the server changed, and finishes.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.fragments.LoginServerNumberFragment;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.util.CommonFunction;
import com.belrito.android.util.IntentUtils;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.sso.SsoIdp;
import com.cellcom.cellapp.R;

import java.util.ArrayList;

/**
 * Edits the login server and own number from the login screen's options. When they are saved,
 * the sign-in options (SSO) of the server are read again and the login screen shows its
 * credentials page with them.
 */
public class EditLoginInfoActivity extends AppCompatActivity implements LoginServerNumberFragment.OnServerChangedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_login_info_activity);
	}

	@Override
	public void onServerChanged(final boolean hasServerChange) {
		new Thread("getSsoThread") {
			@Override
			public void run() {
				// The list starts empty, so a failed fetch still sends an empty list rather than
				// null.
				ArrayList<SsoIdp> ssoIdps = new ArrayList<SsoIdp>();
				try {
					ssoIdps = XsiRequestManager.getSsoIdpList(EditLoginInfoActivity.this,
							CommonFunction.generateUserAgent(EditLoginInfoActivity.this),
							UCSharedPreference.getServerUrl(), UCBuildTimeProperties.SSO_CONTEXT);
				} catch (XsiException e) {
					// no SSO options for this server
				}
				// This runs on the worker thread after the blocking fetch. The activity then
				// finishes so it is left out of the back stack.
				Intent intent = IntentUtils.createSingleTopActivityIntent(EditLoginInfoActivity.this, LoginActivity.class);
				intent.setAction(LoginActivity.ACTION_EDIT_LOGIN_INFO);
				intent.putExtra(LoginActivity.EXTRA_SSO_LIST, ssoIdps);
				intent.putExtra(LoginActivity.EXTRA_HAS_SERVER_CHANGE, hasServerChange);
				startActivity(intent);
				finish();
			}
		}.start();
	}
}
