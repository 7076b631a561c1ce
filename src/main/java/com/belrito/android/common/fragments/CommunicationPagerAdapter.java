/*
 * Keeps the communication pager's fragments in a list of its own, which holds the pages of one
 * conversation. The load methods set the chat, call, XSI call and sharing fields. addPage and
 * removePage keep the list in order and tell the listener. update then refreshes the pager and
 * jumps to the page chosen by the last setFocusOn* call. Fragments are added, attached, detached
 * and removed directly through the FragmentManager, in place of the base adapter's position-based
 * handling.
 */
package com.belrito.android.common.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.belrito.android.common.activity.fragment.CallFragment;
import com.belrito.android.common.activity.fragment.XsiCallFragment;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.listener.CommunicationPagerListener;
import com.belrito.android.common.sharing.ScreenSharingFragment;
import com.belrito.uss.IUssCallbacksListener;

import java.util.ArrayList;

/**
 * The pages of the communication view, in the order chat, call (or XSI call), screen sharing.
 * loadCommunication makes the pages match one conversation: a chat page for its chat, a call page
 * while it has a call, a sharing page while a sharing is shown. Added and removed pages are
 * reported to the listener; after a load the pager moves to the page asked for with setFocusOn*.
 */
public class CommunicationPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Focus requests; the next update uses one request and then resets focus to FOCUS_NONE.
	 */
	private static final int FOCUS_NONE = 0;
	private static final int FOCUS_CHAT = 1;
	private static final int FOCUS_CALL = 2;
	private static final int FOCUS_CALL_FROM_BACKGROUND = 3;

	private final FragmentManager fragmentManager;

	private final ViewPager viewPager;

	private final CommunicationPagerListener listener;

	/**
	 * The pages in pager order. getItemPosition reads positions from this list, so the pager drops
	 * a fragment that is no longer in it.
	 */
	private final ArrayList<Fragment> pages = new ArrayList<Fragment>();

	private ChatFragment chatFragment;

	private CallFragment callFragment;

	private XsiCallFragment xsiCallFragment;

	private ScreenSharingFragment screenSharingFragment;

	private int focus = FOCUS_NONE;

	public CommunicationPagerAdapter(FragmentManager fragmentManager, ViewPager viewPager,
			CommunicationPagerListener listener) {
		super(fragmentManager);
		this.fragmentManager = fragmentManager;
		this.viewPager = viewPager;
		this.listener = listener;
		// The adapter attaches itself to the pager when it is constructed.
		viewPager.setAdapter(this);
	}

	public CallFragment getCallFragment() {
		return callFragment;
	}

	public ChatFragment getChatFragment() {
		return chatFragment;
	}

	public ScreenSharingFragment getScreenSharingFragment() {
		return screenSharingFragment;
	}

	public XsiCallFragment getXsiCallFragment() {
		return xsiCallFragment;
	}

	/**
	 * The page shown, or null when there is none.
	 */
	public Fragment getCurrentItem() {
		int position = viewPager.getCurrentItem();
		// Guards the empty list, where there is no page at the pager's position.
		return position >= 0 && position < pages.size() ? pages.get(position) : null;
	}

	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}

	/**
	 * Each page keeps its own fragment, so that pages can be added and removed at any place (the
	 * base adapter keeps fragments by position). A page that the pager lets go is detached while
	 * it is still a page, and removed once it is not.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment page = pages.get(position);
		// A page that the pager let go while it stayed in the list was detached in destroyItem,
		// and is attached again here. A new page starts with its menu and user-visible hint off,
		// so it does not show its menu before the pager selects it. commitNow puts the fragment in
		// place before the pager uses it.
		if (page.isDetached()) {
			fragmentManager.beginTransaction().attach(page).commitNowAllowingStateLoss();
		} else if (!page.isAdded()) {
			page.setMenuVisibility(false);
			page.setUserVisibleHint(false);
			fragmentManager.beginTransaction().add(container.getId(), page).commitNowAllowingStateLoss();
		}
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// A page still in the list is only detached, which keeps its fragment for reuse; a page no
		// longer in the list is removed from the manager.
		Fragment page = (Fragment) object;
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		(pages.contains(page) ? transaction.detach(page) : transaction.remove(page)).commitNowAllowingStateLoss();
	}

	@Override
	public int getItemPosition(Object object) {
		int position = pages.indexOf(object);
		// POSITION_NONE makes the pager destroy the page, and destroyItem then removes it because
		// it is no longer in the list.
		return position < 0 ? POSITION_NONE : position;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	public void setFocusOnChat() {
		focus = FOCUS_CHAT;
	}

	public void setFocusOnCall() {
		focus = FOCUS_CALL;
	}

	public void setFocusOnCallFromBackground() {
		focus = FOCUS_CALL_FROM_BACKGROUND;
	}

	/**
	 * Loads the chat and the call of a conversation; a sharing page that is shown stays.
	 */
	public void loadCommunication(ChatBean chatBean, Call call) {
		loadChat(chatBean);
		loadCall(call);
		update();
	}

	/**
	 * Loads the chat and the call of a conversation, and shows its screen sharing through the
	 * given callbacks; null callbacks close the sharing page.
	 */
	public void loadCommunication(final ChatBean chatBean, Call call, final IUssCallbacksListener screenSharingListener) {
		loadChat(chatBean);
		loadCall(call);
		// A sharing page needs both the callbacks and a chat; without either, the page is closed.
		if (screenSharingListener == null || chatBean == null) {
			if (screenSharingFragment != null) {
				removePage(screenSharingFragment);
				screenSharingFragment = null;
			}
		} else {
			if (screenSharingFragment == null) {
				screenSharingFragment = new ScreenSharingFragment();
				addPage(screenSharingFragment);
			}
			// Captured so that a later load which replaces or removes the sharing page stops this
			// retry.
			final ScreenSharingFragment sharingFragment = screenSharingFragment;
			// The sharing view exists only once the pager has added the page.
			viewPager.post(new Runnable() {
				@Override
				public void run() {
					if (sharingFragment != screenSharingFragment) {
						return;
					}
					if (sharingFragment.getView() != null) {
						sharingFragment.showSharing(screenSharingListener, chatBean);
					} else {
						// Tries again every 100 ms until the sharing page has its view.
						viewPager.postDelayed(this, 100);
					}
				}
			});
		}
		update();
	}

	/**
	 * Shows the XSI call page in place of a call page.
	 */
	public void handleXsiCall() {
		// An existing XSI call page is reused; focus goes to the call page, and update prefers the
		// XSI page.
		if (xsiCallFragment == null) {
			xsiCallFragment = new XsiCallFragment();
			addPage(xsiCallFragment);
		}
		focus = FOCUS_CALL;
		update();
	}

	public void removeXsiCallFragment() {
		if (xsiCallFragment != null) {
			removePage(xsiCallFragment);
			xsiCallFragment = null;
			update();
		}
	}

	private void loadChat(ChatBean chatBean) {
		// A different chat bean, or none, replaces the chat page; the same bean object, compared
		// by identity, keeps it.
		if (chatFragment != null && (chatBean == null || chatFragment.getCurrentChatBean() != chatBean)) {
			removePage(chatFragment);
			chatFragment = null;
		}
		if (chatFragment == null && chatBean != null) {
			// A room gets a GroupChatFragment; any other chat gets a plain ChatFragment.
			chatFragment = chatBean instanceof GroupChatBean ? GroupChatFragment.newInstance(chatBean)
					: ChatFragment.newInstance(chatBean);
			addPage(chatFragment);
		}
	}

	private void loadCall(Call call) {
		if (call == null && callFragment != null) {
			removePage(callFragment);
			callFragment = null;
		} else if (call != null && callFragment == null) {
			callFragment = new CallFragment();
			addPage(callFragment);
		}
	}

	/**
	 * Adds the page at its place in the order chat, call, XSI call, sharing.
	 */
	private void addPage(Fragment page) {
		int position = 0;
		// Counts the pages that come before this one in the fixed order and are now in the list.
		// The page's field must be set before the call so the loop stops at it. Example: with chat
		// and sharing pages present, adding the call page gives position 1, between them.
		Fragment[] order = {chatFragment, callFragment, xsiCallFragment, screenSharingFragment};
		for (Fragment f : order) {
			if (f == page) {
				break;
			}
			if (f != null && pages.contains(f)) {
				position++;
			}
		}
		pages.add(position, page);
		notifyDataSetChanged();
		if (listener != null) {
			listener.pageAdded(page);
		}
	}

	private void removePage(Fragment page) {
		// Removing a page that is not in the list does nothing and does not call the listener.
		if (pages.remove(page)) {
			notifyDataSetChanged();
			if (listener != null) {
				listener.pageRemoved(page);
			}
		}
	}

	/**
	 * Moves the pager to the page asked for by the last setFocusOn* call.
	 */
	private void update() {
		// Refreshes first, so indexOf and the pager agree on the new positions.
		notifyDataSetChanged();
		Fragment target = null;
		boolean smooth = true;
		switch (focus) {
			case FOCUS_CHAT:
				target = chatFragment;
				break;
			case FOCUS_CALL_FROM_BACKGROUND:
				// A call brought up from the background is shown at once, without the scroll
				// animation.
				smooth = false;
				// fall through
			case FOCUS_CALL:
				// The XSI call page takes precedence over the call page.
				target = xsiCallFragment != null ? xsiCallFragment : callFragment;
				break;
		}
		// Each request is used once; a later update without a new setFocusOn* call stays on the
		// current page.
		focus = FOCUS_NONE;
		if (target != null) {
			viewPager.setCurrentItem(pages.indexOf(target), smooth);
		}
	}
}
