/*
 * Keeps its own ordered tag list and decides from it, at call time, which fragment to hide, show
 * or remove. The fragment transaction is wrapped in a Runnable that runs at once on the main
 * thread, is posted to the right panel from other threads, or waits in pending while paused.
 * Because the runnables may run later, each captures what it needs when the call is made. After
 * each transaction updatePanels sets which panel is visible on phones, and the public methods are
 * synchronized so all threads see one stack.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cellcom.cellapp.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the fragments of the main screen's right panel as a stack of tags: the communication
 * view, the contact card and the contact chooser. On phones (coverLeft) the panel covers the
 * tabs while it shows a fragment other than the chooser; on tablets it stays beside them and
 * shows the welcome page when nothing else is open. Changes asked for while paused are queued and
 * run on resume, since fragment transactions cannot run after the state is saved.
 */
public class PanelController {

	public static final String WELCOME_FRAGMENT_TAG = "WELCOME_FRAGMENT_TAG";
	public static final String COMMUNICATION_FRAGMENT_TAG = "COMMUNICATION_FRAGMENT_TAG";
	public static final String CONTACT_DETAIL_FRAGMENT_TAG = "CONTACT_DETAIL_FRAGMENT_TAG";
	public static final String CONTACT_CHOOSER_FRAGMENT_TAG = "CONTACT_CHOOSER_FRAGMENT_TAG";

	private final FragmentManager fragmentManager;

	private final int containerId;

	private final View leftPanel;

	private final View rightPanel;

	/**
	 * True on phones: the panel covers the tabs, and hideLastFragment has effect only then.
	 */
	private final boolean coverLeft;

	/**
	 * Tags of the fragments in the panel, the one shown last.
	 */
	private final ArrayList<String> stack = new ArrayList<String>();

	/**
	 * True while the last fragment is hidden so the tabs show (phones).
	 */
	private boolean lastHidden;

	/**
	 * While true, run queues transactions in pending instead of running them.
	 */
	private boolean paused;

	/**
	 * Runnables in the order they were asked for; resume runs them in that order.
	 */
	private final ArrayList<Runnable> pending = new ArrayList<Runnable>();

	/**
	 * Fragments given to showFragment, until they are removed; they are found here while their
	 * adding waits for a resume.
	 */
	private final HashMap<String, Fragment> pendingFragments = new HashMap<String, Fragment>();

	public PanelController(FragmentManager fragmentManager, int containerId, View leftPanel, View rightPanel,
			boolean coverLeft) {
		this.fragmentManager = fragmentManager;
		this.containerId = containerId;
		this.leftPanel = leftPanel;
		this.rightPanel = rightPanel;
		this.coverLeft = coverLeft;
	}

	/**
	 * Shows the fragment of the tag again and returns it; the welcome page is made on first use.
	 * Returns null for a tag not in the panel.
	 */
	public synchronized Fragment showFragment(String tag) {
		// The welcome page is the only fragment made here; any other tag must first have been
		// given a fragment by showFragment(tag, fragment).
		if (WELCOME_FRAGMENT_TAG.equals(tag) && !contains(tag)) {
			return showFragment(tag, new WelcomeFragment());
		}
		final Fragment fragment = findFragment(tag);
		if (fragment != null) {
			// Removing and adding again moves the tag to the end. Example: [WELCOME,
			// COMMUNICATION, CONTACT_DETAIL] with showFragment(COMMUNICATION) becomes [WELCOME,
			// CONTACT_DETAIL, COMMUNICATION]; the other two are hidden and COMMUNICATION is shown.
			stack.remove(tag);
			stack.add(tag);
			lastHidden = false;
			run(new Runnable() {
				@Override
				public void run() {
					FragmentTransaction ft = fragmentManager.beginTransaction();
					for (String other : stack) {
						Fragment f = fragmentManager.findFragmentByTag(other);
						if (f != null && f != fragment) {
							ft.hide(f);
						}
					}
					ft.show(fragment);
					ft.commit();
					updatePanels();
				}
			});
		}
		return fragment;
	}

	/**
	 * Puts the fragment in the panel under the tag, in place of any fragment of that tag, and
	 * shows it over the others.
	 */
	public synchronized Fragment showFragment(final String tag, final Fragment fragment) {
		// Looked up before the tag moves, so a fragment already under this tag is removed in the
		// same transaction that adds the new one.
		final Fragment old = findFragment(tag);
		stack.remove(tag);
		stack.add(tag);
		// Kept so findFragment and showFragment(tag) can reach the fragment while its add waits
		// for resume.
		pendingFragments.put(tag, fragment);
		lastHidden = false;
		// A copy of the stack as it is now, since the runnable may run after later calls have
		// changed it.
		final ArrayList<String> others = new ArrayList<String>(stack);
		run(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				if (old != null) {
					ft.remove(old);
				}
				for (String other : others) {
					Fragment f = fragmentManager.findFragmentByTag(other);
					if (f != null && f != old) {
						ft.hide(f);
					}
				}
				ft.add(containerId, fragment, tag);
				ft.commit();
				updatePanels();
			}
		});
		return fragment;
	}

	/**
	 * Opens a new communication view (chat, call, sharing) with the given arguments.
	 */
	public Fragment showFragment(String tag, Bundle args) {
		CommunicationFragment fragment = new CommunicationFragment();
		fragment.setArguments(args);
		return showFragment(tag, fragment);
	}

	public synchronized boolean contains(String tag) {
		return stack.contains(tag);
	}

	/**
	 * The fragment of the tag once it is added; null while its adding waits (its views are not
	 * made yet) and for a tag not in the panel.
	 */
	public synchronized Fragment getFragment(String tag) {
		Fragment fragment = findFragment(tag);
		// isAdded stays false until the queued add has run, so callers can tell a fragment whose
		// views are not made yet.
		return fragment != null && fragment.isAdded() ? fragment : null;
	}

	/**
	 * The fragment of the tag, also while its adding waits; null if none.
	 */
	private Fragment findFragment(String tag) {
		if (!stack.contains(tag)) {
			return null;
		}
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		return fragment != null ? fragment : pendingFragments.get(tag);
	}

	public synchronized boolean isLast(String tag) {
		return !stack.isEmpty() && stack.get(stack.size() - 1).equals(tag);
	}

	/**
	 * True when a fragment other than the welcome page is in the panel.
	 */
	public synchronized boolean hasFragments() {
		for (String tag : stack) {
			if (!WELCOME_FRAGMENT_TAG.equals(tag)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the fragment shown last and shows the one before it. Returns false when there was
	 * none to remove (only the welcome page, or the last fragment is hidden behind the tabs).
	 */
	public synchronized boolean popFragment() {
		if (stack.isEmpty() || lastHidden) {
			return false;
		}
		String tag = stack.get(stack.size() - 1);
		if (WELCOME_FRAGMENT_TAG.equals(tag)) {
			return false;
		}
		removeFragment(tag);
		return true;
	}

	public synchronized void removeFragment(final String tag) {
		final Fragment fragment = findFragment(tag);
		// A tag not in the stack is ignored; the fragment is looked up first because findFragment
		// needs the tag still in the stack.
		if (!stack.remove(tag)) {
			return;
		}
		pendingFragments.remove(tag);
		// The new top is fixed now and shown only if the last fragment was not hidden, so removing
		// on a phone while the tabs show keeps them showing. An empty stack resets lastHidden.
		final String top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (top == null) {
			lastHidden = false;
		}
		final boolean showTop = !lastHidden;
		run(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				// When nothing was found at call time, it looks again by tag when the transaction
				// runs.
				Fragment removed = fragment != null ? fragment : fragmentManager.findFragmentByTag(tag);
				if (removed != null) {
					ft.remove(removed);
				}
				Fragment next = top != null ? fragmentManager.findFragmentByTag(top) : null;
				if (next != null && showTop) {
					ft.show(next);
				}
				ft.commit();
				updatePanels();
			}
		});
	}

	/**
	 * Hides the fragment shown last, so the tabs show again on phones; it stays in the panel and
	 * showFragment(tag) brings it back.
	 */
	public synchronized void hideLastFragment() {
		// Does nothing on tablets, where the panel never covers the tabs.
		if (stack.isEmpty() || !coverLeft) {
			return;
		}
		final String tag = stack.get(stack.size() - 1);
		lastHidden = true;
		run(new Runnable() {
			@Override
			public void run() {
				Fragment fragment = fragmentManager.findFragmentByTag(tag);
				if (fragment != null) {
					fragmentManager.beginTransaction().hide(fragment).commit();
				}
				updatePanels();
			}
		});
	}

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
		// Copied and cleared first, so pending is empty before the queued work runs.
		ArrayList<Runnable> queued = new ArrayList<Runnable>(pending);
		pending.clear();
		for (Runnable runnable : queued) {
			runOnUiThread(runnable);
		}
	}

	private void run(Runnable runnable) {
		if (paused) {
			pending.add(runnable);
		} else {
			runOnUiThread(runnable);
		}
	}

	private void runOnUiThread(Runnable runnable) {
		// On the main thread the runnable runs at once, inside the caller's synchronized block;
		// from any other thread it is posted to the right panel's view.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			rightPanel.post(runnable);
		}
	}

	/**
	 * On phones the panel covers the tabs while a fragment is shown in it, except the contact
	 * chooser: it shows nothing on phones, and the number is picked from the tabs.
	 */
	private void updatePanels() {
		if (coverLeft) {
			// Example on a phone: [WELCOME, CONTACT_CHOOSER] gives hasFragments true but the
			// chooser is last, so the panel is gone and the tabs show; [WELCOME] alone also shows
			// the tabs.
			boolean showPanel = hasFragments() && !lastHidden && !isLast(CONTACT_CHOOSER_FRAGMENT_TAG);
			rightPanel.setVisibility(showPanel ? View.VISIBLE : View.GONE);
			leftPanel.setVisibility(showPanel ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * The tablet's right panel when no chat, call or contact is open.
	 */
	public static class WelcomeFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.welcome_fragment, container, false);
		}
	}
}
