/*
 * Wraps a display name in a Spannable and colours every case-insensitive occurrence of the search
 * string with the accent text colour, which the constructor resolves once.
 */
package com.belrito.android.common.view.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.cellcom.cellapp.R;

public class TextHighlighter
{
	private int matchSearchColor;
	
	public TextHighlighter(Context ctx) {
		matchSearchColor = ContextCompat.getColor(ctx, R.color.AccentText);
	}
	
	public Spannable getHighlightedName(String  displayName, String searchStr) {
		Spannable wordToSpan = new SpannableString(displayName);
		// A null or empty search string returns the name uncoloured.
		if( !TextUtils.isEmpty(searchStr))
		{
			// Spans are placed by index on the original text, so matching is done on it directly,
			// ignoring case.
			searchStr = searchStr.toLowerCase();
			int searchStrLength = searchStr.length();
			// The last start index that can still fit the whole search string is name length minus
			// search length. For example, "Banana" and "an" check i = 0..4 and colour [1,3) and
			// [3,5). Overlapping hits each get their own span ("aaa" and "aa" give spans at 0 and
			// 1). A search longer than the name gives a bound of 0 or less, so nothing is checked.
			for(int i=0, length = displayName.length()-searchStrLength+1;
					i < length;
					i++) {
				
				if (displayName.regionMatches(true, i, searchStr, 0, searchStrLength)) {
					ForegroundColorSpan colorSpan = new ForegroundColorSpan(matchSearchColor);
					wordToSpan.setSpan(colorSpan, i, i+searchStrLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		
		return wordToSpan;
	}
}
