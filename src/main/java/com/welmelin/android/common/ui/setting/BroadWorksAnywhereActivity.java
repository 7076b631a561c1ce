/*
 * Lists the user's BroadWorks Anywhere locations read from the XSI server. A dialog adds a
 * location, and a LocationFragment pushed onto the back stack edits one. Network calls run on
 * plain background threads, the list is rebuilt on the UI thread, and XSI errors become toasts.
 * Adding posts the location, records it in CallSettings and reloads the list. Each checkbox change
 * in the fragment puts the whole location back to the server under its number.
 */
package com.welmelin.android.common.ui.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.XsiErrorToastUtil;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * BroadWorks Anywhere: the list of the user's Anywhere locations; a tapped location opens its
 * settings (active, call control, diversion inhibitor, answer confirmation), each saved to the
 * XSI server when changed. The menu adds a location.
 */
public class BroadWorksAnywhereActivity extends AppCompatActivity {

	/**
	 * Runs parallel to the adapter's strings: entry i is the location shown at row i. Both are
	 * changed together, only on the UI thread.
	 */
	private final ArrayList<BroadWorksAnywhereLocData> locations = new ArrayList<BroadWorksAnywhereLocData>();

	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.broadworks_anywhere);
		ListView list = (ListView) findViewById(R.id.anywhere_locations);
		list.setEmptyView(findViewById(R.id.anywhere_locations_empty));
		// The adapter holds display strings only; each string goes into text1 of the two-line row.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, android.R.id.text1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LocationFragment fragment = new LocationFragment();
				// The fragment gets the same object the list holds, so its setters change the list
				// entry too. It is handed over as a field, not as arguments, so it is lost if the
				// fragment is recreated.
				fragment.location = locations.get(position);
				// Because of replace plus addToBackStack, Back returns to the list.
				getFragmentManager().beginTransaction().replace(R.id.anywhere_content, fragment)
						.addToBackStack(null).commit();
			}
		});

		load();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.broadworks_anywhere, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.anywhere_add_location) {
			showAddLocationDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void load() {
		new Thread() {
			@Override
			public void run() {
				try {
					// This is a blocking XSI read, which is why the work runs on a worker thread.
					final BroadWorksAnywhereData data = ClientCommonApplication.getInstance().getXsiRequestManager()
							.getBroadWorksAnywhereServicesRequest();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Both collections are cleared and refilled together so the rows stay
							// aligned with locations. A null location list leaves both empty, and
							// the empty view shows.
							locations.clear();
							adapter.clear();
							if (data.getLocations() != null) {
								for (BroadWorksAnywhereLocData location : data.getLocations()) {
									locations.add(location);
									// For example, description "Office" and number "100" give
									// "Office (100)", while an empty description gives just "100".
									adapter.add(TextUtils.isEmpty(location.getDescription()) ? location.getTelephoneNumber()
											: location.getDescription() + " (" + location.getTelephoneNumber() + ")");
								}
							}
						}
					});
				} catch (XsiException e) {
					// The error is passed to the toast helper from the worker thread, and the list
					// keeps its old contents.
					XsiErrorToastUtil.showToast(BroadWorksAnywhereActivity.this, e);
				}
			}
		}.start();
	}

	/**
	 * Asks for the number, description and state of a new location, which is then added on the
	 * server and the list read again.
	 */
	private void showAddLocationDialog() {
		View content = getLayoutInflater().inflate(R.layout.broadworks_anywhere_location_dialog, null);
		final EditText number = (EditText) content.findViewById(R.id.anywhere_location_number);
		final EditText description = (EditText) content.findViewById(R.id.anywhere_location_description);
		final CheckBox active = (CheckBox) content.findViewById(R.id.anywhere_location_active);
		ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
		builder.setContentView(content).setTitle(R.string.anywhere_add_location)
				.setCancelable(true)
				.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty number gives the missing-number toast, and nothing is sent.
						if (TextUtils.isEmpty(number.getText())) {
							XsiErrorToastUtil.showToast(BroadWorksAnywhereActivity.this, new MissingNumberException());
							return;
						}
						BroadWorksAnywhereLocData location = new BroadWorksAnywhereLocData();
						// Separators are dropped before sending, so "555-12 34" becomes "5551234".
						location.setTelephoneNumber(PhoneNumberUtils.stripSeparators(number.getText().toString()));
						location.setDescription(description.getText().toString());
						location.setActive(active.isChecked());
						addLocation(location);
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.call_cancel, null);
		builder.build().show();
	}

	private void addLocation(final BroadWorksAnywhereLocData location) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The post comes first. Only if it succeeds is the location recorded in
					// CallSettings and the list reloaded, which starts another thread from this
					// one.
					ClientCommonApplication.getInstance().getXsiRequestManager().postBroadWorksAnywhereLocServicesRequest(location);
					CallSettings.getInstance().addLocation(location);
					load();
				} catch (XsiException e) {
					XsiErrorToastUtil.showToast(BroadWorksAnywhereActivity.this, e);
				}
			}
		}.start();
	}

	/**
	 * The settings of one location; each change is sent at once.
	 */
	public static class LocationFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

		private BroadWorksAnywhereLocData location;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The location is not kept in saved state, so after recreation it is null.
			if (location == null) {
				// Recreated without its location: back to the list.
				getFragmentManager().popBackStack();
				return;
			}
			addPreferencesFromResource(R.xml.broadworks_anywhere_location);
			init("alertloc_active", location.isActive());
			init("alertloc_call_control", location.hasCallControl());
			init("alertloc_diversion_inhibitor", location.useDiversionInhibitor());
			init("alertloc_answer_confirmation", location.hasAnswerConfirmation());
		}

		private void init(String key, boolean checked) {
			// Each key must name a CheckBoxPreference in the preference XML; the cast and
			// setChecked depend on it.
			CheckBoxPreference preference = (CheckBoxPreference) findPreference(key);
			preference.setChecked(checked);
			preference.setOnPreferenceChangeListener(this);
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// For a checkbox preference, newValue is a Boolean.
			boolean value = (Boolean) newValue;
			String key = preference.getKey();
			if ("alertloc_active".equals(key)) {
				location.setActive(value);
			} else if ("alertloc_call_control".equals(key)) {
				location.setCallControl(value);
			} else if ("alertloc_diversion_inhibitor".equals(key)) {
				location.setUseDiversionInhibitor(value);
			} else if ("alertloc_answer_confirmation".equals(key)) {
				location.setAnswerConfirmation(value);
			}
			// The whole location is sent, keyed by its telephone number, with only the one flag
			// changed.
			final BroadWorksAnywhereLocData changed = location;
			new Thread() {
				@Override
				public void run() {
					try {
						ClientCommonApplication.getInstance().getXsiRequestManager()
								.putBroadWorksAnywhereLocServicesRequest(changed.getTelephoneNumber(), changed);
					} catch (XsiException e) {
						// The application context is used here rather than the fragment's
						// activity.
						XsiErrorToastUtil.showToast(ClientCommonApplication.getInstance(), e);
					}
				}
			}.start();
			// Returning true lets the checkbox take its new value at once, before the server
			// answers. A failed put leaves both the checkbox and the location object changed.
			return true;
		}
	}
}
