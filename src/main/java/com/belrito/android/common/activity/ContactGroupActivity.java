/*
 * Shows a contact-group screen by placing a ContactsGroupFragment as the whole activity content.
 * When XMPP is disconnected it shows a short toast and backs out instead. The group id and the ids
 * of buddies already in the group come from the launch extras.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.belrito.android.common.fragments.ContactsGroupFragment;
import com.cellcom.cellapp.R;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class ContactGroupActivity extends ActivityBase {

	public final static String GROUP_ID_EXTRA = "GROUP_ID_EXTRA";
	public final static String IN_GROUP_BUDDIES = "IN_GROUP_BUDDIES";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an XMPP connection no fragment is added, and onBackPressed closes the screen.
		if(!ClientCommonApplication.getInstance().isXmppConnected()) {
			Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
			onBackPressed();
		} else {
			
			ContactsGroupFragment ft;
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction trans = fm.beginTransaction();
			Bundle b = getIntent().getExtras();
			if (b != null)
			{
				// -101 stands for an absent group id; in that case, or with no extras at all, the
				// fragment is built with its no-argument constructor and the buddy list is not
				// passed.
				int groupId = b.getInt(GROUP_ID_EXTRA, -101);
				ArrayList<Integer> buddiesInGroup = b.getIntegerArrayList(IN_GROUP_BUDDIES);
				if (groupId != -101)
					ft = new ContactsGroupFragment(groupId, buddiesInGroup);
				else
					ft = new ContactsGroupFragment();
			}
			else
				ft = new ContactsGroupFragment();
			trans.replace(android.R.id.content, ft);
			trans.commit();
			
		}
	}
	
}
