/*
 * Base for list screens: it names the view to focus before the keyboard is hidden, and posts
 * runnables to the UI thread only while the fragment is attached.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.support.v4.app.ListFragment;
import android.view.View;

/**
 * List twin of BaseFragment, for list screens: the view that takes the focus before the keyboard
 * is hidden, and a safe way to post UI work from worker threads.
 */
public abstract class BaseListFragment extends ListFragment
{

  /**
   * View that receives focus before the keyboard is hidden; may be null.
   */
  protected abstract View getFocusPool();

  /**
   * Drops the runnable when the fragment has no activity or is detached, so late callbacks do not
   * touch a dead UI.
   */
  protected void runOnUiThreadIfAttached(final Runnable runnable)
  {
    Activity activity = getActivity();
    // isDetached is checked as well, because a fragment detached from its container can still
    // return its activity.
    if (activity != null && !isDetached()) {
      activity.runOnUiThread(runnable);
    }
  }
}
