/*
 * Array adapter for overflow popup rows: each row shows the item's text and, if the item's id
 * matches a call control, that control's icon. The in-call flag passed at construction picks the
 * text and background colours for every row.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.belrito.android.calling.R;

/**
 * Rows of an overflow popup. An item whose id is one of the call control ids gets that control's
 * icon; in-call rows use the dark call colours.
 */
public class OverflowListAdapter extends ArrayAdapter<DialogListItem> {

	private LayoutInflater mInflater;

	/**
	 * Fixed for the adapter's life; it chooses the dark call colours when true and the normal
	 * content colours when false.
	 */
	private boolean mInCall;

	public OverflowListAdapter(Context context, List<DialogListItem> items, boolean inCall) {
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
		mInCall = inCall;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused; every property below is set on each bind, so nothing from a
		// previous row stays behind.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.overflow_list_row, parent, false);
		}
		DialogListItem item = getItem(position);

		TextView title = (TextView) convertView.findViewById(R.id.title);
		title.setText(item.getText());
		title.setEnabled(item.isEnabled());
		// The colour is set directly, so it is the same for enabled and disabled rows; the enabled
		// flag on the view still controls dimming if the layout supports it.
		title.setTextColor(ContextCompat.getColor(getContext(), mInCall ? R.color.CallPrimaryText : R.color.PrimaryContentText));

		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		// Items whose id is not a call control get -1 and a row without an icon, with no space
		// kept for it.
		int iconId = getIconId(item.getId());
		if (iconId == -1) {
			icon.setVisibility(View.GONE);
		} else {
			icon.setImageResource(iconId);
			// The icon follows the item's enabled flag, just like the text.
			icon.setEnabled(item.isEnabled());
			icon.setVisibility(View.VISIBLE);
		}
		// Set on every bind because a recycled row may come from an adapter with the other in-call
		// setting.
		convertView.setBackgroundColor(ContextCompat.getColor(getContext(), mInCall ? R.color.CallContentBackground : R.color.ContentBackground));
		return convertView;
	}

	/**
	 * False makes the list check isEnabled row by row, so disabled items cannot be clicked.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position).isEnabled();
	}

	/**
	 * The icon of a call control id, or -1 when the id has none.
	 */
	private static int getIconId(int id) {
		// The video and audio variants of a control share one drawable; for example,
		// audio_call_control_hold and video_call_control_hold both give call_btn_hold.
		if (id == R.id.video_call_control_mute || id == R.id.audio_call_control_mute) {
			return R.drawable.call_btn_mute;
		} else if (id == R.id.video_call_control_merge || id == R.id.audio_call_control_merge) {
			return R.drawable.call_btn_merge;
		} else if (id == R.id.video_call_control_swapcall || id == R.id.audio_call_control_swapcall) {
			return R.drawable.call_btn_swapcall;
		} else if (id == R.id.video_call_control_dialpad || id == R.id.audio_call_control_dialpad) {
			return R.drawable.call_btn_dialpad;
		} else if (id == R.id.video_call_control_add_participant || id == R.id.audio_call_control_add_participant
				|| id == R.id.video_call_control_conference || id == R.id.audio_call_control_conference) {
			return R.drawable.call_btn_conference;
		} else if (id == R.id.video_call_control_participants || id == R.id.audio_call_control_participants) {
			return R.drawable.call_btn_participants;
		} else if (id == R.id.video_call_control_speaker || id == R.id.audio_call_control_speaker
				|| id == R.id.call_control_audio_source_speaker) {
			return R.drawable.call_btn_speaker;
		} else if (id == R.id.call_control_audio_source_handset) {
			return R.drawable.call_btn_handset;
		} else if (id == R.id.call_control_audio_source_bluetooth) {
			return R.drawable.call_btn_bluetooth;
		} else if (id == R.id.video_call_control_hold || id == R.id.audio_call_control_hold) {
			return R.drawable.call_btn_hold;
		} else if (id == R.id.video_call_control_transfer || id == R.id.audio_call_control_transfer) {
			return R.drawable.call_btn_transfer;
		} else if (id == R.id.video_call_control_newcall || id == R.id.audio_call_control_newcall) {
			return R.drawable.call_btn_add;
		} else if (id == R.id.video_call_control_addvideo || id == R.id.audio_call_control_addvideo) {
			return R.drawable.call_btn_addvideo;
		} else if (id == R.id.video_call_control_voiceonly || id == R.id.audio_call_control_voiceonly) {
			return R.drawable.call_btn_novideo;
		} else if (id == R.id.video_call_control_chat) {
			return R.drawable.incall_chat;
		} else if (id == R.id.video_call_control_overflow) {
			return R.drawable.incall_overflow;
		}
		// Any other id, including ids that are not call controls, has no icon.
		return -1;
	}
}
