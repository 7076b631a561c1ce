package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.belrito.android.common.view.listener.SwitchToggleListener;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;
import com.cellcom.cellapp.R;

import java.util.ArrayList;

/**
 * Adapter for list view inside displaying all the call center queues
 *
 */
public class CallCenterQueueListAdapter extends BaseAdapter {

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView queueName;
		TextView queueNumber;
		Switch switchButton;
	}

	private ArrayList<CallCenterQueueData> mQueueList;

	private LayoutInflater mLayoutInflater;

	private SwitchToggleListener mSwitchListener;

	/**
	 * The list is held by reference, not copied. Changes to it show only after
	 * notifyDataSetChanged, for example through updateQueueList.
	 */
	public CallCenterQueueListAdapter(Context context, ArrayList<CallCenterQueueData> queuelist, SwitchToggleListener switchListener) {
		mQueueList = queuelist;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSwitchListener = switchListener;
	}

	@Override
	public int getCount() {
		return mQueueList.size();
	}

	@Override
	public long getItemId(int index) {
		// The row position serves as the id, so ids are not stable across list updates.
		return index;
	}

	@Override
	public Object getItem(int index) {
		return mQueueList.get(index);
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolder viewholder;
		if (convertView == null) {

			// The row is inflated with a null parent, so layout params from the row's root are not
			// applied.
			convertView = mLayoutInflater.inflate(R.layout.call_center_queue_row, null);
			viewholder = createViewHolder(convertView);
			convertView.setTag(viewholder);

		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}

		puplateViewHolder(index, viewholder);

		return convertView;
	}

	/**
	 * set the text values and other parameters of view holder using the provided index
	 *
	 * @param index
	 * @param viewholder
	 */
	private void puplateViewHolder(int index, ViewHolder viewholder) {
		CallCenterQueueData queueData = mQueueList.get(index);
		viewholder.queueName.setText(queueData.getName());
		viewholder.queueNumber.setText(queueData.getPhoneNumber());
		// The tag carries the position into the shared listener. It is rewritten every time
		// because rows are recycled.
		viewholder.switchButton.setTag(index);

		// set the switch state from the queue data without notifying the listener
		 viewholder.switchButton.setOnCheckedChangeListener(null);
		 viewholder.switchButton.setChecked(queueData.isAvailable());
		 viewholder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int position = (Integer) buttonView.getTag();
				if (mSwitchListener != null) {
					mSwitchListener.toggleSwitch(position);
				}
			}
		});

		 //set the value of switch button depending upon if the log off is allowed or not for this queue
		 if(mQueueList.get(index).isLogOffAllowed()) {
			 // When log off is not allowed the switch only shows the queue's state and cannot be
			 // changed.
			 viewholder.switchButton.setEnabled(true);
			 viewholder.switchButton.setClickable(true);
		 } else {
			 viewholder.switchButton.setEnabled(false);
			 viewholder.switchButton.setClickable(false);
		 }
	}

	/**
	 * created view holder that will be used to populate the view
	 *
	 * @param convertView
	 * @return
	 */
	private ViewHolder createViewHolder(View convertView) {
		ViewHolder viewholder = new ViewHolder();
		viewholder.queueName = (TextView) convertView.findViewById(R.id.queue_name);
		viewholder.queueNumber = (TextView) convertView.findViewById(R.id.queue_number);
		viewholder.switchButton = (Switch) convertView.findViewById(R.id.toggle_queue);
		return viewholder;
	}

	/**
	 *
	 * update the call center queue list
	 *
	 * @param queueList
	 */
	public void updateQueueList(ArrayList<CallCenterQueueData> queueList) {
		mQueueList = queueList;
		notifyDataSetChanged();
	}

}
