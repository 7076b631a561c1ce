/*
 * Shows a single progress dialog inside its own activity, so any Context can show or hide it by
 * starting the activity with an action. The three static helpers send that action. onCreate, and
 * onNewIntent when an intent reaches an existing instance, both pass it to processIntent, which
 * shows, reuses or cancels the dialog. Cancelling the dialog clears the field and finishes the
 * activity, so a hide request ends the activity through the cancel listener.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.belrito.android.utils.Log;
import com.cellcom.cellapp.R;

public class ProgressActivity extends Activity {
	private static final String TAG = Log.getTagClient(ProgressActivity.class);
	public static final String ACTION_SHOW_PROGRESS_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_PROGRESS_DIALOG";
	public static final String ACTION_SHOW_PROGRESS_CHAT_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_PROGRESS_CHAT_DIALOG";
	public static final String ACTION_HIDE_PROGRESS_DIALOG = "com.belrito.android.common.activity.ACTION_HIDE_PROGRESS_DIALOG";
	protected ProgressDialog progressDialog;

	public static void showProgressChatDialog(Context ctx) {
		Intent progressIntent = new Intent(ctx, ProgressActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets the helpers be called with a non-Activity Context such as
		// the application.
		progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		progressIntent.setAction(ACTION_SHOW_PROGRESS_CHAT_DIALOG);
		ctx.startActivity(progressIntent);
	}

	public static void showProgressDialog(Context ctx) {
		Intent progressIntent = new Intent(ctx, ProgressActivity.class);
		progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		progressIntent.setAction(ACTION_SHOW_PROGRESS_DIALOG);
		ctx.startActivity(progressIntent);
	}

	/**
	 * Hiding also starts the activity; if no instance exists, the new one finds no dialog and
	 * finishes at once.
	 */
	public static void hideProgressDialog(Context ctx) {
		Intent progressIntent = new Intent(ctx, ProgressActivity.class);
		progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		progressIntent.setAction(ACTION_HIDE_PROGRESS_DIALOG);
		ctx.startActivity(progressIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "ProgressActivity:onCreate");
		processIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "ProgressActivity:onNewIntent");
		// Replacing the stored intent keeps getIntent() in step with the latest request.
		setIntent(intent);
		processIntent(intent);
	}

	private void processIntent(Intent intent) {
		String action = intent.getAction();
		if (ACTION_SHOW_PROGRESS_DIALOG.equalsIgnoreCase(action) || ACTION_SHOW_PROGRESS_CHAT_DIALOG.equalsIgnoreCase(action)) {
			// A live dialog is reused and only re-shown if hidden, so repeated show requests never
			// stack dialogs.
			if (progressDialog != null) {
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
			else {
				String message = getString(R.string.processing);
				if (ACTION_SHOW_PROGRESS_CHAT_DIALOG.equalsIgnoreCase(action)) {
					message = getString(R.string.preparing_room);
				}
				// Indeterminate and cancelable, so the back key cancels it and triggers the
				// listener below.
				progressDialog = ProgressDialog.show(this, "", message, true, true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clearing the field makes a later show request build a fresh dialog
						// instead of reusing the cancelled one.
						progressDialog = null;
						finish();
					}
				});
			}
		}
		else if (ACTION_HIDE_PROGRESS_DIALOG.equalsIgnoreCase(action)) {
			if (progressDialog != null) {
				// cancel() rather than dismiss() so the OnCancelListener runs, which nulls the
				// field and finishes the activity.
				progressDialog.cancel();
			}
			else {
				finish();
			}
		}
		else {
			// A null action also lands here, since equalsIgnoreCase(null) returns false.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "ProgressActivity:onDestroy");
		// Dismissing here keeps the dialog from outliving its activity window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
