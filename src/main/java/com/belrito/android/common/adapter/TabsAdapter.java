/*
 * Supplies the main screen's ViewPager with pages and keeps them in step with a TabLayout. Tabs
 * are kept twice: by tag in a map, and by pager position in a list filled in addTab order. The
 * constructor installs the adapter on the pager at once and removes the fragments of any
 * TabsAdapter the pager had before. Tag lookups go through the TabLayout's own tabs, and
 * setInitialTab uses a tab's TabLayout position as the page, so the activity must add TabLayout
 * tabs in the same order as addTab.
 */
package com.belrito.android.common.adapter;

import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.belrito.android.common.activity.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pager adapter of the main screen's tabs. Each tab has a tag ("contacts", "call", "im",
 * "history", "rooms"), the TabLayout tab with the same tag, and one fragment of its class, made
 * when the pager first needs it. The pager follows the TabLayout selection and the other way
 * round.
 */
public class TabsAdapter extends FragmentPagerAdapter {

	/**
	 * A tab of the adapter.
	 */
	static final class TabInfo {
		private final String tag;
		private final Class<?> clss;
		/**
		 * Filled by whichever of getItem or instantiateItem runs first. instantiateItem then
		 * overwrites it with the fragment the manager actually attached, which may be one restored
		 * with the activity.
		 */
		private Fragment fragment;

		TabInfo(String tag, Class<?> clss) {
			this.tag = tag;
			this.clss = clss;
		}
	}

	private final MainActivity activity;

	private final TabLayout tabLayout;

	private final ViewPager viewPager;

	/**
	 * tabs and tabList hold the same TabInfo objects. If a tag is added twice, the map keeps the
	 * later entry while the list keeps both, so getItemByTag finds only the later one.
	 */
	private final LinkedHashMap<String, TabInfo> tabs = new LinkedHashMap<String, TabInfo>();

	private final ArrayList<TabInfo> tabList = new ArrayList<TabInfo>();

	private ViewPager.OnPageChangeListener pageChangeListener;

	public TabsAdapter(MainActivity activity, TabLayout tabLayout, ViewPager viewPager) {
		super(activity.getSupportFragmentManager());
		this.activity = activity;
		this.tabLayout = tabLayout;
		this.viewPager = viewPager;
		// The earlier adapter is read before setAdapter replaces it, so its tab list is still
		// reachable for the removal below.
		PagerAdapter earlier = viewPager.getAdapter();
		viewPager.setAdapter(this);
		// A new set of tabs makes its own fragments: the earlier set's go, so that none of them
		// shows again in the state of the earlier mode.
		if (earlier instanceof TabsAdapter) {
			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			for (TabInfo info : ((TabsAdapter) earlier).tabList) {
				// Only fragments still attached to a manager are removed; a fragment made by
				// getItem but never added has nothing to remove.
				if (info.fragment != null && info.fragment.getFragmentManager() != null) {
					transaction.remove(info.fragment);
				}
			}
			// Committed at once, before this adapter makes its own pages. It is allowed after
			// state saving, so a switch late in the activity's life does not throw.
			transaction.commitNowAllowingStateLoss();
		}
	}

	/**
	 * The icon is shown by the tab's own view, which the activity makes.
	 */
	public void addTab(String tag, Drawable icon, Class<?> clss) {
		TabInfo info = new TabInfo(tag, clss);
		tabs.put(tag, info);
		tabList.add(info);
		// The pager learns that the count grew, so it can create the new page.
		notifyDataSetChanged();
	}

	public Map<String, TabInfo> getTabs() {
		return tabs;
	}

	@Override
	public int getCount() {
		return tabList.size();
	}

	/**
	 * Returns the tab's fragment, making it on first use.
	 */
	@Override
	public Fragment getItem(int position) {
		TabInfo info = tabList.get(position);
		if (info.fragment == null) {
			// Fragment.instantiate builds the class by name through its no-argument constructor.
			info.fragment = Fragment.instantiate(activity, info.clss.getName());
		}
		return info.fragment;
	}

	/**
	 * The id is the tag's, so a fragment that the fragment manager restored with the activity is
	 * only reused by the tab of the same tag.
	 */
	@Override
	public long getItemId(int position) {
		return tabList.get(position).tag.hashCode();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The superclass first looks for a fragment already in the manager under getItemId's id
		// and calls getItem only if none is found, so the stored fragment follows the one really
		// in use.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		tabList.get(position).fragment = fragment;
		return fragment;
	}

	/**
	 * The tab's fragment, or null if the tab does not exist.
	 */
	public Fragment getItemByTag(String tag) {
		// For an unknown tag, tabs.get gives null and indexOf(null) gives -1, hence the null
		// result.
		int position = tabList.indexOf(tabs.get(tag));
		return position < 0 ? null : getItem(position);
	}

	public TabLayout.Tab getTabByTag(String tag) {
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			// A null tag never matches, so the method returns null.
			if (tab != null && tag != null && tag.equals(tab.getTag())) {
				return tab;
			}
		}
		return null;
	}

	/**
	 * Selects the tab of the given tag without an animation; an unknown tag leaves the first tab.
	 */
	public void setInitialTab(String tag) {
		TabLayout.Tab tab = getTabByTag(tag);
		if (tab != null) {
			// The pager moves first and without smooth scrolling; the tab is then selected so the
			// TabLayout shows the same position.
			viewPager.setCurrentItem(tab.getPosition(), false);
			tab.select();
		}
	}

	/**
	 * Makes the TabLayout follow the pages swiped to.
	 */
	public void setListeners() {
		pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				TabLayout.Tab tab = tabLayout.getTabAt(position);
				// The isSelected check skips tabs already selected, for example by the user's own
				// tap.
				if (tab != null && !tab.isSelected()) {
					tab.select();
				}
			}
		};
		viewPager.addOnPageChangeListener(pageChangeListener);
	}

	/**
	 * Does nothing when no listener is set, so it may be called more than once.
	 */
	public void removeListener() {
		if (pageChangeListener != null) {
			viewPager.removeOnPageChangeListener(pageChangeListener);
			pageChangeListener = null;
		}
	}

	/**
	 * Moves only the pager; the TabLayout follows through the page listener once setListeners has
	 * run.
	 */
	public void setCurrentItem(int position) {
		viewPager.setCurrentItem(position);
	}

	/**
	 * Selects only the TabLayout tab; an unknown tag does nothing.
	 */
	public void setCurrentTab(String tag) {
		TabLayout.Tab tab = getTabByTag(tag);
		if (tab != null) {
			tab.select();
		}
	}
}
