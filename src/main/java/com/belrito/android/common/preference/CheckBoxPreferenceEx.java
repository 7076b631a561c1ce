/*
 * A checkbox preference that, on binding, looks up a view id by the preference's key in a fixed
 * table. For mapped keys it then walks the bound view tree recursively. Keys missing from the
 * table get only the standard CheckBoxPreference binding.
 */
package com.belrito.android.common.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.cellcom.cellapp.R;

import java.util.HashMap;
import java.util.Map;

public class CheckBoxPreferenceEx extends CheckBoxPreference {
	/**
	 * A static table filled once in the initializer below and shared by every instance. Its keys
	 * have to match the preference keys exactly for a lookup to succeed.
	 */
	private static final Map<String, Integer> mapKeyToResId = new HashMap<String, Integer>();
	
	static {
		mapKeyToResId.put("logs_enabled_checkbox", R.id.preference_enable_logging);
		mapKeyToResId.put("logs_writing_enabled_checkbox", R.id.preference_enable_log_writing);
		mapKeyToResId.put("crash_reporting_enabled_checkbox", R.id.preference_crash_reporting);
		
		mapKeyToResId.put("packet_logs_enabled_checkbox", R.id.preference_xmpp_logging);
		
		mapKeyToResId.put("call_quality_info_enabled_checkbox", R.id.preference_diagnostic_info);
		
		mapKeyToResId.put("alertloc_active", R.id.anywhere_enable_location);
		mapKeyToResId.put("alertloc_call_control", R.id.anywhere_call_control);
		mapKeyToResId.put("alertloc_diversion_inhibitor", R.id.anywhere_prevent_diverting_calls);
		mapKeyToResId.put("alertloc_answer_confirmation", R.id.anywhere_answer_confirmation);
		
	}
	
	public CheckBoxPreferenceEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		String prefKey = getKey();
		
		Integer resId = mapKeyToResId.get(prefKey);
		// A null lookup means the key is unmapped or the preference has no key, so the recursive
		// walk is skipped.
		if (resId == null) {
			return;
		}
		
		visitView(view, resId);
	}
	
	/**
	 * Depth-first walk that passes viewRId unchanged into every child of each ViewGroup and ends
	 * at non-group views. A ViewGroup with no children simply ends that branch.
	 */
	protected void visitView(View v, Integer viewRId) {
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				visitView(vg.getChildAt(i), viewRId);
			}
		}
		else if (v instanceof CheckBox){
			CheckBox cb = (CheckBox)v;
		}
	}

}
