/*
 * Runs the add/edit contact form: the launching intent's extras pick the action and may prefill
 * the fields, and an edit loads the stored contact into them. Save checks the input and the
 * connection, then hands every field to a ContactTask. The task calls back into this fragment,
 * which closes the hosting activity.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.belrito.android.common.task.ContactTask;
import com.belrito.android.common.view.listener.OnContactAddListener;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.cellcom.cellapp.R;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Adds a contact to the personal address book, or edits one: a buddy with a chat address, a
 * contact with a phone number, or a conference with its dial-in number and PINs. The action
 * extra says which; ContactTask stores the contact.
 */
public class ContactAddFragment extends Fragment implements OnContactAddListener {

	/**
	 * Key of the intent extra holding one of the ACTION_ values; without it the form acts as
	 * ACTION_ADD_CONTACT.
	 */
	public static final String EXTRA_ACTION = "extra_action";

	/**
	 * Add a buddy (chat address); "extra_number" and "extra_name" may fill the form.
	 */
	public static final String ACTION_ADD_IM = "action_add_im";

	/**
	 * Add a contact with a phone number.
	 */
	public static final String ACTION_ADD_CONTACT = "action_add_contact";

	/**
	 * Add a conference dial-in.
	 */
	public static final String ACTION_ADD_CONFERENCE = "action_add_conference";

	/**
	 * Edit the contact of "extra_contact_id".
	 */
	public static final String ACTION_EDIT_CONTACT = "action_edit_contact";

	private String action;

	/**
	 * Stays -1 unless the action is edit and the extras carry an id; save passes it to ContactTask
	 * unchanged.
	 */
	private int contactId = -1;

	private EditText nameEdit, jidEdit, phoneEdit, confNumberEdit, pin1Edit, pin2Edit, webEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contact_add_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// getExtras() returns null for an intent without extras; the empty Bundle lets the
		// getString and getInt defaults below apply instead of failing.
		Bundle extras = getActivity().getIntent().getExtras() != null ? getActivity().getIntent().getExtras() : new Bundle();
		action = extras.getString(EXTRA_ACTION, ACTION_ADD_CONTACT);

		nameEdit = (EditText) view.findViewById(R.id.contact_add_name);
		jidEdit = (EditText) view.findViewById(R.id.contact_add_jid);
		phoneEdit = (EditText) view.findViewById(R.id.contact_add_phone);
		confNumberEdit = (EditText) view.findViewById(R.id.contact_add_conf_number);
		pin1Edit = (EditText) view.findViewById(R.id.contact_add_pin1);
		pin2Edit = (EditText) view.findViewById(R.id.contact_add_pin2);
		webEdit = (EditText) view.findViewById(R.id.contact_add_web);

		boolean conference = ACTION_ADD_CONFERENCE.equals(action);
		// Only the add-conference action shows the conference fields and hides the phone field;
		// fill can later show the conference fields for an edited contact.
		view.findViewById(R.id.contact_add_conf_layout).setVisibility(conference ? View.VISIBLE : View.GONE);
		phoneEdit.setVisibility(conference ? View.GONE : View.VISIBLE);

		nameEdit.setText(extras.getString("extra_name"));
		phoneEdit.setText(extras.getString("extra_number"));

		// Runs after the prefill, so a stored contact's values replace what the extras put in the
		// form.
		if (ACTION_EDIT_CONTACT.equals(action)) {
			contactId = extras.getInt("extra_contact_id", -1);
			ExtendedContact contact = ClientCommonApplication.getInstance().getXmppContactManager()
					.getAddressbook().getContactById(contactId);
			// For an unknown id the form keeps the prefill, while contactId still holds the id
			// that was asked for.
			if (contact != null) {
				fill(contact);
			}
		}

		view.findViewById(R.id.contact_add_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	/**
	 * Copies only the first chat address, home phone and conference number; the PINs come from
	 * that same first conference number.
	 */
	private void fill(ExtendedContact contact) {
		nameEdit.setText(contact.getName());
		if (!contact.getJidList().isEmpty()) {
			jidEdit.setText(contact.getJidList().get(0));
		}
		phoneEdit.setText(first(contact.getHomePhoneList()));
		confNumberEdit.setText(first(contact.getConfNumberList()));
		webEdit.setText(contact.getWeb());
		// The edit action hid the conference fields at creation, so they are shown here whenever
		// the contact has a conference number.
		if (!contact.getConfNumberList().isEmpty()) {
			getView().findViewById(R.id.contact_add_conf_layout).setVisibility(View.VISIBLE);
			pin1Edit.setText(contact.getConfNumberList().get(0).getPin1());
			pin2Edit.setText(contact.getConfNumberList().get(0).getPin2());
		}
	}

	private static String first(ArrayList<Communication> numbers) {
		// Null and empty lists both give "", so setText never gets a missing number.
		return numbers == null || numbers.isEmpty() ? "" : numbers.get(0).getNumber();
	}

	private void save() {
		String name = nameEdit.getText().toString().trim();
		String jid = jidEdit.getText().toString().trim();
		String phone = phoneEdit.getText().toString().trim();
		String confNumber = confNumberEdit.getText().toString().trim();

		// Rejects only when all four fields are empty. PINs or a web address alone count as empty,
		// so typing only pin1 shows the toast.
		if (TextUtils.isEmpty(name) && TextUtils.isEmpty(jid) && TextUtils.isEmpty(phone) && TextUtils.isEmpty(confNumber)) {
			Toast.makeText(getActivity(), R.string.invalidcontactname, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!ClientCommonApplication.getInstance().isXmppConnected()) {
			Toast.makeText(getActivity(), R.string.connectionlost, Toast.LENGTH_SHORT).show();
			return;
		}

		ContactTask task = new ContactTask(getActivity(), jid, name, phone, confNumber,
				pin1Edit.getText().toString().trim(), pin2Edit.getText().toString().trim(),
				webEdit.getText().toString().trim(), contactId,
				ACTION_ADD_CONFERENCE.equals(action) || !TextUtils.isEmpty(confNumber));
		task.setOnContactAddSuccessListener(this);
		task.execute();
	}

	@Override
	public void onContactSuccessfullyAdded() {
		// The task can finish after the activity is gone or already closing; finish is skipped
		// then.
		if (getActivity() != null && !getActivity().isFinishing()) {
			getActivity().finish();
		}
	}
}
