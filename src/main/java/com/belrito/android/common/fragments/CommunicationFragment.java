/*
 * Hosts a paged view of one conversation, with chat, call and screen-sharing pages, and keeps the
 * page indicator, toolbar, screen orientation and activity selection in step with the page being
 * shown. onViewCreated builds the pager adapter and indicator, subscribes to call events, then
 * picks a start mode from the arguments bundle: open a chat, show the current call, show an XSI
 * call, or go back. Call, chat and sharing events are passed to the adapter through
 * loadCommunication, which first asks the sharing controller. The indicator numbers its pages 0
 * for chat, 1 for call and 2 for sharing, and every page-switch and add or remove path uses that
 * mapping.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.activity.fragment.BaseFragment;
import com.belrito.android.common.activity.fragment.CallFragment;
import com.belrito.android.common.activity.fragment.XsiCallFragment;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.calls.controller.ICallController;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.CommunicationPagerListener;
import com.belrito.android.common.listener.CommunicationViewEventListener;
import com.belrito.android.common.sharing.ScreenSharingController;
import com.belrito.android.common.sharing.ScreenSharingFragment;
import com.belrito.android.common.sharing.ScreenSharingUIListener;
import com.belrito.android.common.view.CommunicationPageIndicator;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.Log;
import com.belrito.uss.IUssCallbacksListener;
import com.cellcom.cellapp.R;

import java.lang.reflect.Field;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

public class CommunicationFragment extends BaseFragment implements CommunicationEventsListener,
		CallFragment.CallControlManagementEventListener, ScreenSharingUIListener {

	/**
	 * Argument keys read in onViewCreated. initiateChat and handleCurrentCall rewrite them, so the
	 * bundle always records the mode in use.
	 */
	public static final String HANDLE_CURRENT_CALL = "handle_current_call";

	public static final String HANDLE_XSI_CALL = "handle_xsi_call";

	public static final String CHAT_BEAN_EXTRA = "chat_bean_extra";

	public static final String INIT_CHAT_EXTRA = "init_chat";

	public static final String IS_CALL_FOCUS = "is_all_focus";

	private static final String TAG = CommunicationFragment.class.getSimpleName();

	/**
	 * Created in onViewCreated. Almost every method dereferences it, so none of them may run
	 * before the view is created.
	 */
	private CommunicationPagerAdapter mPagerAdapter;

	/**
	 * May be null before onViewCreated; some paths check for that and others do not.
	 */
	private CommunicationPageIndicator communicationPageIndicator;

	private ICallController callControllerBusinessLogic;

	private ScreenSharingController screenSharingController;

	/**
	 * Turns off the hide timer, so the indicator stays shown until something hides it.
	 */
	public void showPageIndicators() {
		if (this.communicationPageIndicator != null) {
			this.communicationPageIndicator.setHasHideTimer(false);
			this.communicationPageIndicator.updateVisibility(true);
		}
	}

	public void hidePageIndicators() {
		if (this.communicationPageIndicator != null) {
			this.communicationPageIndicator.setHasHideTimer(false);
			this.communicationPageIndicator.updateVisibility(false);
		}
	}

	/**
	 * Phones always show the indicator, and so does a tablet showing chat or a voice call. On a
	 * tablet with a video call or sharing page, the indicator toggles: if it was visible, both
	 * flags stay false and it hides; if hidden, it shows with a hide timer. Any other page, or a
	 * call page with no call, ends with both flags false and hides it.
	 */
	private void updatePageIndicatorVisibility() {
		boolean pageIndicatorsVisible = this.communicationPageIndicator.getVisibility() == View.VISIBLE;
		boolean showPageIndicators = false;
		boolean hasHideTimer = false;
		Fragment selectedFragment = this.mPagerAdapter.getCurrentItem();

		if (!ClientCommonApplication.getInstance().isTablet()) {
			showPageIndicators();
			return;
		}

		if (selectedFragment instanceof ChatFragment) {
			showPageIndicators();
			return;
		}

		if (selectedFragment instanceof CallFragment) {
			if (this.getCurrentCall() != null && !this.getCurrentCall().isVideo()) {
				showPageIndicators();
				return;
			}
			if (this.getCurrentCall() != null && this.getCurrentCall().isVideo()) {
				hasHideTimer = !pageIndicatorsVisible;
				showPageIndicators = !pageIndicatorsVisible;
			}
		}

		if (selectedFragment instanceof ScreenSharingFragment) {
			hasHideTimer = !pageIndicatorsVisible;
			showPageIndicators = !pageIndicatorsVisible;
		}
		if (this.communicationPageIndicator != null) {
			this.communicationPageIndicator.setHasHideTimer(hasHideTimer);
			this.communicationPageIndicator.updateVisibility(showPageIndicators);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.communication_view_layout, container, false);
	}

	/**
	 * Phones only: portrait unless a call fragment is attached and the current call is video, in
	 * which case the user may rotate. The work is posted to the UI thread because onPageSelected
	 * calls this from a background thread.
	 */
	private void handleScreenOrientation() {

		if (!ClientCommonApplication.getInstance().isTablet()) {
			// explicitly request screen orientation rotation only if
			// not a tablet
			Activity activity = getActivity();
			if (activity != null && !this.isDetached()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Fragment fragment = mPagerAdapter.getCallFragment();
						
						Call call = callControllerBusinessLogic.getCurrentCall();
						Fragment xsiCallFragment = mPagerAdapter.getXsiCallFragment();

						if (fragment == null || fragment.isDetached() || call == null || !call.isVideo()) {
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						} else {
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
						}
					}
				});
			}
		}
	}

	/**
	 * Used to close the screen when there is nothing to show. It does nothing while detached or
	 * without an activity.
	 */
	private void pressBack() {
		Activity activity = getActivity();
		if (activity != null && !this.isDetached()) {
			activity.onBackPressed();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The call listener is registered before the adapter exists, so events arriving early
		// would reach a null mPagerAdapter.
		final ViewPager mPager = (ViewPager) view.findViewById(R.id.pager);
		this.callControllerBusinessLogic = ClientCommonApplication.getInstance().getCallControllerBusinessLogic();
		this.callControllerBusinessLogic.setCommunicationEventsListener(this);

		ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Works out which fragment was selected, then updates the indicator, keyboard,
				// call fragment state, orientation and selection, and finally the toolbar.
				Fragment selectedFragment = mPagerAdapter.getItem(position);
				final boolean isCallFragmentSelected = selectedFragment instanceof CallFragment;
				final boolean isXsiCallFragmentSelected = selectedFragment instanceof XsiCallFragment;
				boolean isChatFragmentSelected = selectedFragment instanceof ChatFragment;

				if (ClientCommonApplication.getInstance().isTablet()) {
					// Selecting a tablet video call or sharing page always shows the indicator
					// with a hide timer rather than toggling it.
					if ((isCallFragmentSelected && getCurrentCall() != null && getCurrentCall().isVideo())
							|| selectedFragment instanceof ScreenSharingFragment) {
						CommunicationFragment.this.communicationPageIndicator.setHasHideTimer(true);
						CommunicationFragment.this.communicationPageIndicator.updateVisibility(true);
					} else {
						updatePageIndicatorVisibility();
					}
				} else {
					updatePageIndicatorVisibility();
				}

				if (isCallFragmentSelected || isXsiCallFragmentSelected) {
					hideKeyboard();
				}

				// The call fragment is told it is hidden whenever any other page is selected.
				if (mPagerAdapter.getCallFragment() != null) {
					mPagerAdapter.getCallFragment().onHiddenChanged(!isCallFragmentSelected);
				}

				if (!ClientCommonApplication.getInstance().isTablet()) {

					// The background thread only posts the orientation change back to the UI
					// thread.
					new Thread() {
						public void run() {
							handleScreenOrientation();
						}
					}.start();

					if (isChatFragmentSelected) {
						ChatBean currentChatBean = ((ChatFragment) selectedFragment).getCurrentChatBean();
						if (currentChatBean != null) {
							// Any non-null chat triggers a change notification, not only a new
							// one.
							MockMSRPChatManager.getInstance().notifyChatChanged();
						}
						if (isCallFragmentAvailable()) {
							getCallFragment().onChatFragmentSelected();
						}
					}

				} else {
					if (isChatFragmentSelected) {
						ChatBean currentChatBean = ((ChatFragment) selectedFragment).getCurrentChatBean();
						if (currentChatBean != null) {
							MockMSRPChatManager.getInstance().notifyChatChanged();
						}
						if (isCallFragmentAvailable()) {
							getCallFragment().onChatFragmentSelected();
						}
						// Keeps the indicator's current page in line with the pager: 0 chat, 1
						// call, and anything else counts as sharing, 2.
						communicationPageIndicator.setCurrentPage(0);
						handleChatSelection(currentChatBean);
					} else if (isCallFragmentSelected) {
						if (isCallFragmentAvailable()) {
							getCallFragment().onCallFragmentSelected();
						}
						communicationPageIndicator.setCurrentPage(1);
						handleCallSelection();
					} else {
						if (isCallFragmentAvailable()) {
							getCallFragment().onSharingFragmentSelected();
						}
						communicationPageIndicator.setCurrentPage(2);
					}
				}
				updateToolbar();
			}

			// On tablets, moves the activity's selection from chat and call log to the current
			// call.
			public void handleCallSelection() {
				if (ClientCommonApplication.getInstance().isTablet()) {
					final Activity activity = getActivity();
					if (activity instanceof SelectionListener) {
						SelectionListener listener = (SelectionListener) activity;
						listener.onRemoveChatSelection();
						listener.onRemoveCallLogSelection();
						listener.onSelectCurrentCall(getCurrentCall());
					}
				}
			}

			// On tablets, the chat's call stays selected while a call fragment exists, then the
			// chat selection is reset and set to this chat.
			public void handleChatSelection(ChatBean currentChatBean) {
				if (ClientCommonApplication.getInstance().isTablet()) {
					final Activity activity = getActivity();
					if (activity instanceof SelectionListener) {
						SelectionListener listener = (SelectionListener) activity;
						listener.onRemoveCallSelection();
						if (isCallFragmentAvailable()) {
							listener.onSelectCurrentCall(getCurrentCall());
						}
						listener.onRemoveChatSelection();
						listener.onSelectChat(currentChatBean);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};

		mPager.addOnPageChangeListener(pageChangeListener);

		CommunicationPagerListener pagerListener = new CommunicationPagerListener() {
			@Override
			public void switchPage(int page) {
				Fragment newPage = null;
				switch (page) {
				case 0:
					newPage = getChatFragment();
					break;
				case 1:
					newPage = getCallFragment();
					break;
				case 2:
					newPage = getScreenSharingFragment();
					break;
				default:
					break;
				}
				if (newPage != null) {
					int position = mPagerAdapter.getItemPosition(newPage);
					mPager.setCurrentItem(position, true);
				}
			}

			@Override
			public void pageAdded(Fragment page) {
				// Tablets only. The chat's indicator margin is shown unless a single page is left.
				// Once there are two or more pages, chat page 0 is added, and call page 1 too if a
				// call fragment exists and is not already listed.
				if (ClientCommonApplication.getInstance().isTablet()) {
					if (mPagerAdapter.getChatFragment() != null) {
						mPagerAdapter.getChatFragment().setPageIndicatorMarginVisiblity(mPagerAdapter.getCount() != 1);
					}
					if (mPagerAdapter.getCount() > 1) {
						communicationPageIndicator.addPage(0);
						if (mPagerAdapter.getCallFragment() != null
								&& !communicationPageIndicator.hasPage(1)) {
							communicationPageIndicator.addPage(1);
						}
					}

					// A newly added call page sets the call fragment to its chat-selected state,
					// since the call fragment is not the page shown at that point.
					if (page instanceof CallFragment) {
						if (mPagerAdapter.getChatFragment() != null) {
							communicationPageIndicator.addPage(1);
						}
						if (isCallFragmentAvailable()) {
							getCallFragment().onChatFragmentSelected();
						}
					} else if (page instanceof ScreenSharingFragment) {
						communicationPageIndicator.addPage(2);
					}
				}
			}

			@Override
			public void pageRemoved(Fragment page) {
				// Removes the indicator entry for the page that went away. When one page is left,
				// entry 0 is removed as well. For example, ending a call with chat open drops
				// entries 1 and 0.
				if (ClientCommonApplication.getInstance().isTablet()) {
					if (mPagerAdapter.getChatFragment() != null) {
						mPagerAdapter.getChatFragment().setPageIndicatorMarginVisiblity(mPagerAdapter.getCount() != 1);
					}
					if (page instanceof ChatFragment) {
						communicationPageIndicator.removePage(0);
					} else if (page instanceof CallFragment) {
						communicationPageIndicator.removePage(1);
					} else if (page instanceof ScreenSharingFragment) {
						communicationPageIndicator.removePage(2);
					}
					if (mPagerAdapter.getCount() == 1) {
						communicationPageIndicator.removePage(0);
					}
				}
			}
		};
		// The adapter, indicator controller and sharing controller must exist before the start
		// mode below runs, because each mode reaches them through loadCommunication.
		this.mPagerAdapter = new CommunicationPagerAdapter(this.getChildFragmentManager(), mPager, pagerListener);

		this.communicationPageIndicator = (CommunicationPageIndicator) view
				.findViewById(R.id.communicationPageIndicator);
		this.communicationPageIndicator.setCommunicationPagerListener(pagerListener);
		this.communicationPageIndicator.setViewPager(mPager);
		handleScreenOrientation();

		screenSharingController = new ScreenSharingController(this);

		Bundle arguments = this.getArguments();
		// Arguments must be non-null here. Checked in order: chat start, current call, XSI call;
		// if none is set, the screen closes.
		if (arguments.getBoolean(INIT_CHAT_EXTRA)) {
			if (!initiateChat()) {
				pressBack();
			}
		} else if (arguments.getBoolean(HANDLE_CURRENT_CALL)) {
			handleCurrentCall(arguments.getBoolean(IS_CALL_FOCUS));
		} else if (arguments.getBoolean(HANDLE_XSI_CALL)) {
			handleXsiCall();
		} else {
			// close communication fragment if no chat bean exists
			pressBack();
		}
	}

	/**
	 * Uses the chat manager's current chat, or else looks one up by the XMPP URI in
	 * CHAT_BEAN_EXTRA. On success the arguments are rewritten to chat mode, and CHAT_BEAN_EXTRA is
	 * replaced with the session id. Returns false with no activity, no arguments or no matching
	 * chat.
	 */
	public boolean initiateChat() {
		boolean initiated = false;
		Bundle arguments = this.getArguments();
		if (this.getActivity() != null && arguments != null) {
			ChatBean chatBean = MockMSRPChatManager.getInstance().getCurrentChat();
			if (chatBean == null) {
				chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(arguments.getString(CHAT_BEAN_EXTRA));
			}
			if (chatBean == null) {
				arguments.putBoolean(INIT_CHAT_EXTRA, false);
			} else {
				arguments.putBoolean(INIT_CHAT_EXTRA, true);
				arguments.putString(CHAT_BEAN_EXTRA, chatBean.getSessionId());
				arguments.putBoolean(HANDLE_CURRENT_CALL, false);

				Call call = getCurrentCall();
				ChatBean chatForCurrentCall = ClientCommonApplication.getInstance().getCommunicationManager()
						.getChatBeanForCall(call);
				// Reference comparison: the current call is shown with the chat only when the
				// call's chat is this same instance; otherwise just the chat loads.
				if (chatBean != chatForCurrentCall) {
					call = null;
				}

				this.mPagerAdapter.setFocusOnChat();
				loadCommunication(chatBean, call);
				initiated = true;
			}
		}
		return initiated;
	}

	/**
	 * The adapter and toolbar change only when the sharing controller returns true for this chat.
	 */
	private void loadCommunication(ChatBean chatBean, Call call) {
		if (screenSharingController.handleScreenSharingOnCurrentChat(chatBean)) {
			mPagerAdapter.loadCommunication(chatBean, call);
			updateToolbar();
		}
	}

	/**
	 * Does nothing when there is no current call. Otherwise it switches the arguments to call
	 * mode, sets the adapter's focus on the call (directly or from the background), and loads the
	 * call's chat with the call.
	 */
	public void handleCurrentCall(boolean isFocusOnCall) {
		Call currentCall = getCurrentCall();

		if (currentCall != null) {
			ChatBean currentCallChatBean = ClientCommonApplication.getInstance().getCommunicationManager()
					.getChatBeanForCall(currentCall);
			this.getArguments().putBoolean(INIT_CHAT_EXTRA, false);
			this.getArguments().putBoolean(HANDLE_CURRENT_CALL, true);

			if (isFocusOnCall) {
				this.mPagerAdapter.setFocusOnCall();
			} else {
				this.mPagerAdapter.setFocusOnCallFromBackground();
			}

			loadCommunication(currentCallChatBean, currentCall);
		}
	}

	public CallFragment getCallFragment() {
		return this.mPagerAdapter.getCallFragment();
	}

	public ChatFragment getChatFragment() {
		return this.mPagerAdapter.getChatFragment();
	}

	public ScreenSharingFragment getScreenSharingFragment() {
		return this.mPagerAdapter.getScreenSharingFragment();
	}

	/**
	 * Falls back to the call whose id is in the activity intent's EXTRA_CALL_ID; with no extra, -1
	 * is passed to getCall. Returns null if the activity is missing or finishing.
	 */
	private Call getCurrentCall() {
		Call currentCall = callControllerBusinessLogic.getCurrentCall();
		if (currentCall == null) {
			final Activity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
				final int callId = activity.getIntent().getIntExtra("EXTRA_CALL_ID", -1);
				currentCall = callControllerBusinessLogic.getCall(callId);
			}
		}
		return currentCall;
	}

	@Override
	public void onDetach() {
		// Unsubscribes from call events, then uses reflection to set the support Fragment's
		// private mChildFragmentManager field to null before the normal detach. If the field is
		// not found or cannot be set, a RuntimeException is thrown.
		this.callControllerBusinessLogic.removeCommunicationEventsListener(this);
		String f = "mChildFragmentManager";
		try {
			Field childFragmentManager;
			childFragmentManager = Fragment.class.getDeclaredField(f);
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException ieae) {
			throw new RuntimeException(ieae);
		}

		super.onDetach();
	}

	public boolean isChatFragmentAvailable() {
		return this.mPagerAdapter.getChatFragment() != null;
	}

	@Override
	public boolean isChatFragmentVisible() {
		return isChatFragmentAvailable() && this.mPagerAdapter.getCurrentItem() instanceof ChatFragment;
	}

	public boolean isCallFragmentAvailable() {
		return this.mPagerAdapter.getCallFragment() != null;
	}
	
	private boolean isXsiCallFragmentAvailable() {
		return this.mPagerAdapter.getXsiCallFragment() != null;
	}

	/**
	 * True when either a regular call page or an XSI call page exists and is the shown item.
	 */
	public boolean isCallFragmentVisible() {
		return (isCallFragmentAvailable() 
				&& this.mPagerAdapter.getCurrentItem() instanceof CallFragment)
				||
				(isXsiCallFragmentAvailable()
				&& this.mPagerAdapter.getCurrentItem() instanceof XsiCallFragment);
	}

	/**
	 * Call-controller events may arrive off the UI thread, so each one is posted and dropped once
	 * the fragment is detached.
	 */
	@Override
	public void onCallsUpdated() {
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				handleCurrentCall(false);
			}
		});
	}

	@Override
	public void onCallEnded() {
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				// The XSI call page is dropped first, so the empty-adapter check below counts only
				// the remaining pages.
				mPagerAdapter.removeXsiCallFragment();
				
				Call currentCall = getCurrentCall();
				ChatBean chatBean = MockMSRPChatManager.getInstance().getCurrentChat();
				
				// If another call is still active, its chat is loaded with it; otherwise the
				// manager's current chat is loaded with no call.
				if (currentCall != null) {
					chatBean = ClientCommonApplication.getInstance().getCommunicationManager()
                            .getChatBeanForCall(currentCall);
				}
				
				loadCommunication(chatBean, currentCall);
				
				FragmentActivity activity = getActivity();
				
				// if the previous call was the last one
		       	if (mPagerAdapter.getCount() == 0 
		        		&& activity != null && !isDetached() && !activity.isFinishing()
		        		&& activity instanceof CommunicationViewEventListener) {
		        		
		           	((CommunicationViewEventListener) activity).onEmptyCommunicationFragment();
				}
			}
		});
	}

	/**
	 * Passes the result on to each child fragment that is neither detached nor being removed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FragmentManager childManager = this.getChildFragmentManager();
		if (childManager != null) {
			List<Fragment> fragments = childManager.getFragments();
			if ((fragments != null) && (fragments.size() != 0)) {
				for (Fragment fragment : fragments) {
					if (fragment != null && !fragment.isDetached()
							&& !fragment.isRemoving()) {
						fragment.onActivityResult(requestCode, resultCode, data);
					}
				}
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {

		// All orientation and selection work below needs an activity that implements
		// SelectionListener, but the call fragment is notified in every case.
		Activity activity = this.getActivity();
		if (activity != null && !isDetached() && activity instanceof SelectionListener) {

			if (hidden) {
				// Hiding clears the tablet chat selection and the manager's current chat, then
				// locks orientation to sensor landscape on tablets and portrait on phones.
				if (ClientCommonApplication.getInstance().isTablet() && getActivity() instanceof SelectionListener) {
					((SelectionListener) getActivity()).onRemoveChatSelection();
				}

				ChatFragment chatFragment = getChatFragment();
				if (chatFragment != null) {
					chatFragment.onHiddenChanged(hidden);
				}
				MockMSRPChatManager.getInstance().setCurrentChat(null);

				if (ClientCommonApplication.getInstance().isTablet()) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}

			} else {

				// Showing again restores the chat fragment's chat as the current one and selects
				// it on tablets, then reapplies the phone orientation rule.
				ChatFragment fragment = getChatFragment();
				if (fragment != null) {
					ChatBean currentChatBean = fragment.getCurrentChatBean();
					if (currentChatBean != null) {
						MockMSRPChatManager.getInstance().setCurrentChat(currentChatBean);

						if (ClientCommonApplication.getInstance().isTablet()
								&& getActivity() instanceof SelectionListener) {
							((SelectionListener) getActivity()).onSelectChat(currentChatBean);
						}
					}
				}
				handleScreenOrientation();
			}
		}
		CallFragment callFragment = getCallFragment();
		if (callFragment != null) {
			callFragment.onHiddenChanged(hidden);
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	protected View getFocusPool() {
		return null;
	}

	/**
	 * Handles an incoming xsi call by update the adapter, and then updating the
	 * toolbar shown so it can respond to the xsi call being visible.
	 */
	public void handleXsiCall() {
		// Handles an incoming XSI call: the adapter is updated first, then the toolbar, so it can
		// respond to the XSI call being shown.
		mPagerAdapter.handleXsiCall();
		updateToolbar();
	}

	/**
	 * Tablets only: sharing starts only when the incoming chat has the same session id as the chat
	 * page currently shown. Other cases are ignored.
	 */
	public void handleScreenSharingInfoReceived(ChatBean chatBean) {
		Log.started(TAG, "[screen-sharing] handleScreenSharingInfoReceived");
		ChatFragment fragment = getChatFragment();
		if (ClientCommonApplication.getInstance().isTablet()) {
			if (fragment != null) {
				ChatBean currentChatBean = fragment.getCurrentChatBean();
				if (chatBean != null && currentChatBean != null
						&& chatBean.getSessionId().equals(currentChatBean.getSessionId())) {
					screenSharingController.initSharingForChat(chatBean);
				}
			}
		}
	}

	@Override
	public void handleCurrentScreenSharing(final IUssCallbacksListener screenSharingListener, final ChatBean chatBean) {
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				Call call = getCurrentCall();
				ChatBean chatForCurrentCall = null;
				chatForCurrentCall = ClientCommonApplication.getInstance().getCommunicationManager()
						.getChatBeanForCall(call);
				if (chatBean != chatForCurrentCall) {
					call = null;
				}

				mPagerAdapter.loadCommunication(chatBean, call, screenSharingListener);
				updateToolbar();
			}
		});
	}

	@Override
	public void onRatioUpdated(final double ratio, String room) {
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				ScreenSharingFragment sharingFragment = mPagerAdapter.getScreenSharingFragment();
				if (sharingFragment != null) {
					sharingFragment.onRatioUpdated(ratio);
				}
			}
		});
	}

	@Override
	public void onSharingError(int errorCode, ChatBean chatBean) {
		if (ClientCommonApplication.getInstance().isXmppConnected()) {
			chatBean.addSystemMessage("" + errorCode);
		}
	}

	@Override
	public void updateToolbar() {
		Fragment currentFragment = mPagerAdapter.getCurrentItem();
		if (currentFragment instanceof BaseFragment)
			((BaseFragment) currentFragment).updateToolbar();
		else if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onCallControlShown(final boolean isVideo) {
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				if (communicationPageIndicator != null) {
					communicationPageIndicator.setVisibility(View.VISIBLE);
					communicationPageIndicator.updateCallIndicator(isVideo);
				}
			}
		});
	}

	@Override
	public void onCallControlDetached() {
		Fragment selectedFragment = mPagerAdapter.getCurrentItem();

		if (this.getCurrentCall() != null) {
			this.communicationPageIndicator.updateCallIndicator(this.getCurrentCall().isVideo());
		}

		if (!callControllerBusinessLogic.isTablet()) {
			showPageIndicators();
			return;
		}

		if (selectedFragment instanceof ChatFragment) {
			showPageIndicators();
			return;
		}

		if (selectedFragment instanceof CallFragment
				&& this.getCurrentCall() != null && !this.getCurrentCall().isVideo()) {
			showPageIndicators();
			return;
		}

		hidePageIndicators();
	}

	@Override
	public void updateCallControlVisibility() {
		// An accepted call keeps the indicator visible, with a hide timer on every page except
		// chat; otherwise the usual toggle rules apply.
		if (this.getCurrentCall() != null && this.getCurrentCall().isAccepted()) {
			this.communicationPageIndicator.setHasHideTimer(!(this.mPagerAdapter.getCurrentItem() instanceof ChatFragment));
			this.communicationPageIndicator.updateVisibility(true);
		} else {
			updatePageIndicatorVisibility();
		}
	}

	@Override
	public int getCallControlViewId() {
		return R.id.callControlParentFragmentContainer;
	}

	/**
	 * Shows the open chat's new-message count on the indicator, posted to the UI thread and
	 * skipped when there is no chat page, no chat or no indicator.
	 */
	public void updateChatMessageCount() {
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				if (getChatFragment() != null && getChatFragment().getCurrentChatBean() != null
						&& communicationPageIndicator != null) {
					communicationPageIndicator.updateChatMessageCount(getChatFragment().getCurrentChatBean()
							.getNewMessageCount());
				}
			}
		});
	}

	/**
	 * Sharing for the chat is stopped only while a sharing page exists; otherwise nothing happens.
	 */
	public void closeConversation(ChatBean chatBean) {

		if (getScreenSharingFragment() != null) {
			screenSharingController.stopSharingforChat(chatBean);
		}

	}

}
