/*
 * Hosts the group chat participant chooser fragment and passes the user's choice back to the
 * calling activity. newIntent encodes the current chat: a single chat puts its session ID under
 * the buddy JID key, while a group chat puts its session ID and occupants. onCreate reads those
 * extras to build the fragment, and the fragment reports back through
 * onMultipleParticipantsChosen, which sets the result and finishes.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.fragments.GroupChatChooserFragment;
import com.belrito.android.common.listener.GroupChatChooserListener;
import com.belrito.android.util.StringUtils;
import com.cellcom.cellapp.R;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class GroupChatChooserActivity extends ActivityBase implements GroupChatChooserListener {

	public static final String BUDDY_JID_EXTRA = "BUDDY_JID_EXTRA";

	public static final String SESSION_ID_EXTRA = "SESSION_ID_EXTRA";

	public static final String IN_CHAT_BUDDIES = "IN_CHAT_BUDDIES";

	public static final String SELECTED_BUDDIES_EXTRA = "SELECTED_BUDDIES_EXTRA";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without an XMPP connection no fragment is added; a lost-connection toast is shown and
		// the activity backs out.
		if (ClientCommonApplication.getInstance().isXmppConnected()) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			GroupChatChooserFragment fragment = null;
			
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				String buddyJID = bundle.getString(BUDDY_JID_EXTRA);
				String sessionId = bundle.getString(SESSION_ID_EXTRA);
				ArrayList<String> buddiesInChat = bundle.getStringArrayList(IN_CHAT_BUDDIES);
				
				// A buddy JID takes precedence over a session ID; when neither is present, or
				// there are no extras at all, an empty chooser is shown.
				if (!StringUtils.isEmpty(buddyJID)) {
					fragment = GroupChatChooserFragment.newInstance(buddyJID);
				} else if (!StringUtils.isEmpty(sessionId)) {
					fragment = GroupChatChooserFragment.newInstance(sessionId, buddiesInChat);
				} else {
					fragment = new GroupChatChooserFragment();
				}
				
				
			} else {
				fragment = new GroupChatChooserFragment();
			}
			// The listener is set before commit so the fragment's callback reaches this activity.
			fragment.setGroupChatChooserListener(this);
			ft.replace(android.R.id.content, fragment);
			ft.commit();
		} else {
			Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
			onBackPressed();
		}

	}

	@Override
	public void onMultipleParticipantsChosen(String sessionId, ArrayList<String> buddies) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(SESSION_ID_EXTRA, sessionId);
		resultIntent.putExtra(SELECTED_BUDDIES_EXTRA, buddies);
		// The caller reads the session ID and the chosen buddies from the result intent under
		// SESSION_ID_EXTRA and SELECTED_BUDDIES_EXTRA.
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	public static Intent newIntent(Context ctx, ChatBean currentChatBean) {
		Intent intent = new Intent(ctx, GroupChatChooserActivity.class);

		// Chat beans of any other type add no extras, which later yields an empty chooser.
		if (currentChatBean instanceof SingleChatBean) {
			intent.putExtra(BUDDY_JID_EXTRA, currentChatBean.getSessionId());
		} else if (currentChatBean instanceof GroupChatBean) {
			intent.putExtra(SESSION_ID_EXTRA, currentChatBean.getSessionId());
			intent.putExtra(IN_CHAT_BUDDIES, ((GroupChatBean)currentChatBean).getOccupants());
		}

		return intent;
	}

}
