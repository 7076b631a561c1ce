/*
 * Base for fragments that need soft-keyboard helpers which only act while the fragment is attached
 * to an activity. Subclasses supply getFocusPool, a view that takes focus while the keyboard is
 * hidden, and updateToolbar. Hiding runs through runOnUiThreadIfAttached. Showing is delayed 200
 * ms through a Handler that checks attachment again before it acts.
 */
package com.belrito.android.common.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belrito.android.util.SipUtils;

public abstract class BaseFragment extends Fragment
{

  /**
   * View that takes focus while the keyboard is hidden; returning null makes hideKeyboard fall
   * back to the activity's currently focused view.
   */
  protected abstract View getFocusPool();

  public abstract void updateToolbar();

  /**
   * Drops the runnable without running it when there is no activity or the fragment is detached.
   */
  protected void runOnUiThreadIfAttached(final Runnable runnable)
  {
    Activity activity = getActivity();
    if (activity != null && !isDetached()) {
      activity.runOnUiThread(runnable);
    }
  }

  protected void hideKeyboard()
  {
    final Activity activity = getActivity();

    if (getFocusPool() != null) {
      runOnUiThreadIfAttached(new Runnable()
      {

        @Override
        public void run()
        {
          getFocusPool().requestFocus();
          SipUtils.hideSoftInput(activity, getFocusPool());
        }
      });
    } else if (activity != null) {
      // try hiding if the current focused view if available
      View view = activity.getCurrentFocus();
      if (view != null) {
        SipUtils.hideSoftInput(activity, view);
      }
    }
  }

  protected void hideKeyboard(final View view)
  {
    if (view != null) {
      runOnUiThreadIfAttached(new Runnable()
      {

        @Override
        public void run()
        {
          view.requestFocus();
          SipUtils.hideSoftInput(getActivity(), view);
        }
      });
    }
  }

  protected void showKeyboard(View view)
  {
    if (view != null) {
      view.requestFocus();
      Message m = new Message();
      m.obj = view;
      // Sent with a 200 ms delay; if the fragment is detached by the time the message arrives, no
      // keyboard is shown.
      showKeybaordHandler.sendMessageDelayed(m, 200);
    }
  }

  /**
   * A no-argument Handler runs on the looper of the thread that created the fragment; msg.obj
   * carries the view to open the keyboard for.
   */
  private Handler showKeybaordHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      Activity activity = getActivity();
      if (activity != null && !isDetached()) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput((View) msg.obj, InputMethodManager.SHOW_FORCED);
      }
    }
  };

}
