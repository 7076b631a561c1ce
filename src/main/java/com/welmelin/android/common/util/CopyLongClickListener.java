/*
 * Long-press listener that puts a text view's text on the clipboard and confirms with a toast.
 */
package com.welmelin.android.common.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cellcom.cellapp.R;

/**
 * Copies the text of a long-pressed text view to the clipboard.
 */
public class CopyLongClickListener implements View.OnLongClickListener {

    @Override
    public boolean onLongClick(View view) {
        // Any other view gets false, so the long press is left to other handling.
        if (!(view instanceof TextView)) {
            return false;
        }
        Context context = view.getContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is copied as shown, with no clip label.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, ((TextView) view).getText()));
        Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
        // True consumes the long press, so no context menu follows.
        return true;
    }
}
