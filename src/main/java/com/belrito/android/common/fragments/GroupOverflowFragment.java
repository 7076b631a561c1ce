/*
 * Shows a small frameless popup list of group actions (start group chat, edit group, remove group)
 * next to a tapped list item and passes the chosen action to the hosting activity. The caller sets
 * the group with setGroup and passes the item's screen edges as LOC_* arguments before showing the
 * popup. onCreateView reads those edges and builds the list, and onResume then measures the popup
 * and places it against the item. A click reaches the activity through GroupOverflowEventListener,
 * and removal first asks for confirmation.
 */
package com.belrito.android.common.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.OverflowListAdapter;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.listener.GroupOverflowEventListener;
import com.belrito.xmpp.android.extended.Group;
import com.cellcom.cellapp.R;

import java.util.ArrayList;
import java.util.List;

public class GroupOverflowFragment extends DialogFragment {
	/** Request code for edit group */
	private static final int ACTIVITY_REQUESTCODE_EDIT_GROUP = 0;
	/** Request code for remove group */
	private static final int ACTIVITY_REQUESTCODE_REMOVE_GROUP = 1;
	/** Request code for start multiuser chat with group, */
	protected static final int ACTIVITY_REQUESTCODE_START_GROUP_CHAT = 2;
	
	// Argument keys for the location data
	public static final String LOC_TOP = "LOC_TOP";
	public static final String LOC_BOTTOM = "LOC_BOTTOM";
	public static final String LOC_LEFT = "LOC_LEFT";
	public static final String LOC_RIGHT = "LOC_RIGHT";
	
	// UI location data
	private int top, bottom, left, right;

	// Group that operation works on
	private Group group = null;

	// Listener for group events
	private GroupOverflowEventListener groupOverflowEventListener = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Frameless style, so the popup is drawn only by the panel style and the popup background
		// set on the inflated view.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Panel_PopupMenu);
		// The group is not kept when the system makes the popup anew, so such a popup closes
		// instead of acting on no group.
		if (group == null) {
			dismiss();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(1);
		// A tap outside the list closes the popup without any action.
		getDialog().setCanceledOnTouchOutside(true);

		// Read in location data
		Bundle args = getArguments();
		// Without arguments the four edges keep their earlier values, which are 0 on first use.
		if (args != null) {
			// Bundle.getInt returns 0 for a key that is absent.
			top = args.getInt(LOC_TOP);
			bottom = args.getInt(LOC_BOTTOM);
			left = args.getInt(LOC_LEFT);
			right = args.getInt(LOC_RIGHT);
		}

		View view = inflater.inflate(R.layout.menu_popup_dialog, container,
				false);
		view.setBackgroundResource(R.drawable.abc_popup_background_mtrl_mult);

		// Items appear in the order they are added, and each carries the request code that the
		// click handler switches on.
		List<DialogListItem> list = new ArrayList<DialogListItem>();

		list.add(new DialogListItem(getString(R.string.contact_start_chat_with_group),
				ACTIVITY_REQUESTCODE_START_GROUP_CHAT, true));

		list.add(new DialogListItem(getString(R.string.contact_edit_group),
				ACTIVITY_REQUESTCODE_EDIT_GROUP, true));

		list.add(new DialogListItem(getString(R.string.contact_remove_group),
				ACTIVITY_REQUESTCODE_REMOVE_GROUP, true));

		final OverflowListAdapter adapter = new OverflowListAdapter(
				getActivity(), list, false);

		final ListView listView = (ListView) view
				.findViewById(android.R.id.list);

		// WRAP_CONTENT lets the list take its natural width, which setDialogPosition later
		// measures to size and place the window.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		listView.setLayoutParams(layoutParams);

		listView.setDivider(ContextCompat.getDrawable(getActivity(), R.color.Separators));
		listView.setDividerHeight(1);
		listView.setSelector(android.R.color.transparent);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The hosting activity must implement GroupOverflowEventListener or this cast
				// throws; when the fragment is detached the activity is null, no action runs and
				// the popup just closes.
				final GroupOverflowEventListener groupOverflowEventListener = (GroupOverflowEventListener) getActivity();
				if(groupOverflowEventListener != null) {
					int clickId = adapter.getItem(position).getCommand();
					switch (clickId) {

					case ACTIVITY_REQUESTCODE_START_GROUP_CHAT:
						groupOverflowEventListener.onStartGroupChat(group);
						break;
					case ACTIVITY_REQUESTCODE_EDIT_GROUP:
						groupOverflowEventListener.onEditGroup(group);
						break;
					case ACTIVITY_REQUESTCODE_REMOVE_GROUP:
						// Removal is not done at once; onRemoveGroup runs only when the user
						// confirms with OK, and Cancel or a tap outside leaves the group
						// untouched.
						ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(
								getActivity());
						builder.setMessage(
								getString(
										R.string.custom_group_deletion_text,
										group.getName()))
								.setTitle(R.string.confirm_deletion)
								.setPositiveButton(
										R.string.call_ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												groupOverflowEventListener
														.onRemoveGroup(group);
											}
										})
								.setNegativeButton(R.string.call_cancel, null)
								.setCancelable(true)
								.setCanceledOnTouchOutside(true).build().show();
						break;
					default:
						break;
					}
				}
				// The popup closes after every click, and the confirmation dialog is shown on its
				// own, tied to the activity.
				dismiss();
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Placement waits for onResume because the window and its content must exist before they
		// can be measured.
		setDialogPosition();
	}

	/**
	 * Position popup dialog based on contact item location data
	 */
	private void setDialogPosition() {
		Window window = getDialog().getWindow();
		// With BOTTOM|LEFT gravity, params.x counts from the left edge and params.y from the
		// bottom edge of the screen.
		window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		WindowManager.LayoutParams params = window.getAttributes();

		params.dimAmount = 0.0f;

		// Measuring with UNSPECIFIED specs gives the content's natural size, with no limit from
		// the screen.
		getDialog()
				.getWindow()
				.getDecorView()
				.measure(
						View.MeasureSpec.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED));
		params.width = getDialog().getWindow().getDecorView()
				.getMeasuredWidth();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// Lines the popup's right edge up with the item's right edge, e.g. right 1000 and width
		// 400 give x 600.
		params.x = right
				- getDialog().getWindow().getDecorView()
						.getMeasuredWidth();

		// The tapped item's height.
		int deltaRect = bottom - top;

		int screenHeight = getActivity().getWindow().getDecorView()
				.getMeasuredHeight();

		// The measured height is already in pixels, so it is used as is.
		int h = getDialog()
				.getWindow().getDecorView().getMeasuredHeight();

		// Offset from the screen bottom that places the dialog below the button
		params.y = screenHeight - bottom - h - deltaRect / 2;

		// In case not enough space show above button
		if (screenHeight <= bottom + h + deltaRect) {
			params.y = screenHeight - bottom + deltaRect;
		}

		window.setAttributes(params);
	}

	/**
	 * Set handler for events.
	 * 
	 * @param ctx
	 *            handler
	 */
	public void setGroupOverflowListener(GroupOverflowEventListener ctx) {
		groupOverflowEventListener = ctx;
	}

	/**
	 * Set group to operate on
	 * 
	 * @param aGroup
	 *            group to operate on
	 */
	public void setGroup(Group aGroup) {
		// Must be called before the popup is shown, since onCreate closes a popup whose group is
		// null.
		group = aGroup;
	}
	
	/**
	 * @return Returns the group.
	 */
	public Group getGroup() {
		return group;
	}
}
