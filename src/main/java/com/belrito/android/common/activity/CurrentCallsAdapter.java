/*
 * Adapts the call controller's list of current calls into list rows, each with a name, a status
 * line and hold, mute and end controls. The list is read from the controller in the constructor
 * and again in updateCalls, while getView looks up the live call object by ID each time a row is
 * drawn to set text, icons, enabled states and click actions. A call chosen through onSelectCall
 * gets a highlighted background until removeSelection clears it, and each of these changes calls
 * notifyDataSetChanged so rows are rebound.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrito.android.common.activity.view.CurrentCallMuteButton;
import com.belrito.android.common.activity.view.TintableImageView;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.DynamicBranding;

import java.util.ArrayList;

import org.belrito.android.calling.R;

/**
 * Rows are recycled through a Holder stored as the row view's tag, so the views are looked up only
 * once when a row is first inflated.
 */
public class CurrentCallsAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Compared with equals against each row's call in getView to pick the highlighted background;
	 * null means no row is highlighted.
	 */
	private Call selectedCall;

	private LayoutInflater mInflater;

	private ArrayList<CallItem> items;

	/**
	 * Instantiates a new current calls adapter.
	 * 
	 * @param context
	 *            the context
	 */
	public CurrentCallsAdapter(Context context) {
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = CallController.getInstance().getCurrentCalls();
	}

	private class Holder {
		TextView name;
		TextView mobile;
		TintableImageView hold;
		CurrentCallMuteButton mute;
		TintableImageView end;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.call_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.mobile = (TextView) convertView.findViewById(R.id.mobile);
			holder.hold = (TintableImageView) convertView.findViewById(R.id.hold);
			// The tint is applied only when the row is first inflated, because recycled rows
			// already carry it.
			holder.hold.setColorFilter(DynamicBranding.getTintableStateColor(context));
			holder.mute = (CurrentCallMuteButton) convertView.findViewById(R.id.mute);
			holder.end = (TintableImageView) convertView.findViewById(R.id.end);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final CallItem callItem = getItem(position);
		holder.name.setText(callItem.getCurrentName());

		// The row's call is looked up by ID on every bind, so the status reflects the controller's
		// state now, not the state when the list was read; if the lookup gives null, the row keeps
		// whatever the recycled view last showed.
		final Call call = CallController.getInstance().getCall(callItem.getCallId());
		final Call currentCall = CallController.getInstance().getCurrentCall();

		if (call != null) {
			// Status text precedence: local hold wins over an outgoing call that is still
			// unanswered, which wins over the plain ongoing text.
			int textId = R.string.ongoing_call;
			if (call.isOnHold()) {
				textId = R.string.onhold_uppercase;
			} else if (call.isOutgoing() && !call.isAccepted()) {
				textId = R.string.callingnull;
			}
			holder.mobile.setText(context.getString(textId));

			// A remote hold also shows the resume icon, although the button is disabled in that
			// state by the next line.
			if (call.isOnHold() || call.isRemoteHold()) {
				holder.hold.setImageResource(R.drawable.active_call_btn_resume_pressed);
			} else {
				holder.hold.setImageResource(R.drawable.active_call_btn_hold_pressed);
			}
			holder.hold.setEnabled(call.isAccepted() && !call.isRemoteHold() && !CallController.getInstance().isAddingVideo());

			// Tapping hold on a call that is not the current one swaps calls, while on the current
			// call it toggles hold; with no current call, no hold listener is set and no content
			// description is updated.
			if (currentCall != null) {
				if (currentCall.getId() != call.getId()) {
					holder.hold.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							CallController.getInstance().swapCalls(call);
						}
					});
				} else {
					holder.hold.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							CallController.getInstance().toggleHold();

						}
					});
				}
				
				holder.hold.setContentDescription(call.isOnHold() ? context.getString(R.string.btn_call_resume_value) : context.getString(R.string.btn_call_hold_value));
			}

			holder.mute.setToggle(call.isMuted());
			// Mute is enabled only for an accepted call that is held neither locally nor remotely;
			// for example, an unanswered outgoing call always has mute disabled.
			holder.mute.setEnabled(!call.isAccepted() ? false : !call.isOnHold() && !call.isRemoteHold());
			holder.mute.setContentDescription(call.isMuted() ? context.getString(R.string.btn_call_unmute_value) : context.getString(R.string.btn_call_mute_value));
			holder.mute.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CallController.getInstance().executeMute();
				}
			});

			holder.end.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CallController.getInstance().endCall(call.getId());
				}
			});

			// Tapping the row itself swaps to a background call, but for the current call it sends
			// a call-selected intent with that call's ID.
			if (currentCall != null) {
				if (currentCall.getId() != call.getId()) {
					convertView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							CallController.getInstance().swapCalls(call);
						}
					});
				} else {
					convertView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							CallController.getInstance().getCallIntentHelper().sendCallSelectedIntent(call.getId());
						}
					});
				}
			}
			
			if (call.equals(selectedCall)) {
				convertView.setBackground(ContextCompat.getDrawable(context, R.drawable.listitem_background_selected));
			} else {
				convertView.setBackground(ContextCompat.getDrawable(context, R.drawable.listitem_background));
			}
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public CallItem getItem(int position) {
		return items.get(position);
	}

	/**
	 * Update calls.
	 */
	public void updateCalls() {
		items = CallController.getInstance().getCurrentCalls();
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the ID, so IDs are not stable when the list changes.
		return position;
	}

	public ArrayList<CallItem> getItems() {
		return items;
	}

	public void onSelectCall(Call call) {
		selectedCall = call;
		notifyDataSetChanged();
	}
	
	public void removeSelection() {
		selectedCall = null;
		notifyDataSetChanged();
	}
}
