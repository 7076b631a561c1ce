/*
 * Shows a contact's directory e-mail address. updateLayout reads the contact behind the given
 * details and shows the address only for a non-local ContactInfo with a non-empty address; until
 * then the view stays hidden. The click listener reads the address back from the text view, so it
 * always mails what is on screen.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.fragments.ContactUIDetails;
import com.belrito.android.common.listener.DirectoryInfoEventListener;
import com.belrito.android.util.IntentUtils;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.cellcom.cellapp.R;

/**
 * The directory block of a contact card: the e-mail address of a directory (not local) entry.
 * Tapping the address writes an e-mail to it. Hidden for any other contact.
 */
public class UserDirectoryInfo extends LinearLayout {

	private TextView emailText;

	private DirectoryInfoEventListener eventListener;

	public UserDirectoryInfo(Context context) {
		super(context);
		init(context);
	}

	public UserDirectoryInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.user_directory_info, this, true);
		emailText = (TextView) findViewById(R.id.directory_email_text);
		emailText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getContext().startActivity(IntentUtils.getEmailIntent(emailText.getText().toString(), ""));
			}
		});
		setVisibility(View.GONE);
	}

	public void setEventListener(DirectoryInfoEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public void updateLayout(ContactUIDetails contactDetails) {
		// Null details, or a contact of any other type, leave the e-mail null, which the check
		// below treats as empty.
		Object contact = contactDetails != null ? contactDetails.getOriginalContact() : null;
		String email = null;
		if (contact instanceof ContactInfo && !((ContactInfo) contact).isLocal()) {
			email = ((ContactInfo) contact).getEmailAddress();
		}

		if (TextUtils.isEmpty(email)) {
			// Clearing the text keeps a previous contact's address from staying in the hidden
			// view.
			emailText.setText("");
			setVisibility(View.GONE);
		} else {
			emailText.setText(email);
			setVisibility(View.VISIBLE);
		}
	}
}
