/*
 * Builds and runs the app's main tabbed screen. It sets up a toolbar with a tab strip and view
 * pager whose tabs are rebuilt from the server configuration, a left drawer headed by the user's
 * own presence row, and a panel controller that shows detail, chooser and communication fragments,
 * in a right panel on tablets or over the list on phones. Callbacks from the chat, connection,
 * presence and avatar managers and from the tab fragments arrive here; most are routed to a tab
 * fragment found by its string tag or through a pausable handler. A second, plain handler turns
 * notification events into tab badges. The mode field decides chooser mode, and every change to it
 * is followed by initTabs so the chat and rooms tabs are dropped or restored.
 */
package com.belrito.android.common.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapter.LeftDrawerAdapter;
import com.belrito.android.common.adapter.TabsAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.ChooserMode;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.configuration.OrderedTab;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.common.fragments.ChatFragment;
import com.belrito.android.common.fragments.ColorizedToolbar;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.fragments.DialpadOverflowFragment;
import com.belrito.android.common.fragments.GroupChatFragment;
import com.belrito.android.common.fragments.IncallContactChooserFragment;
import com.belrito.android.common.fragments.PanelController;
import com.belrito.android.common.fragments.ViewContactFragment;
import com.belrito.android.common.listener.AddNewContactListener;
import com.belrito.android.common.listener.AddParticipantsListener;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.CommunicationViewEventListener;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.listener.ContactListListener;
import com.belrito.android.common.listener.DialpadNumberListener;
import com.belrito.android.common.listener.GroupChatChooserListener;
import com.belrito.android.common.listener.GroupChatManagementListener;
import com.belrito.android.common.listener.GroupManagementListener;
import com.belrito.android.common.listener.GroupOverflowEventListener;
import com.belrito.android.common.listener.OnBackPressedListener;
import com.belrito.android.common.listener.OnDeleteCallLogsListener;
import com.belrito.android.common.listener.OnShowCallLogContactCardListener;
import com.belrito.android.common.listener.SingleChatChooserListener;
import com.belrito.android.common.listener.UMSMessageSyncListener;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.module.BackgroundEventListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.module.UrlSchemeEvent;
import com.belrito.android.common.notification.ApplicationNotificationManager;
import com.belrito.android.common.push.BWLocationUtils;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.service.ConnectionStateNotificationForegroundService;
import com.belrito.android.service.NativeCallOverlayService;
import com.belrito.android.util.IntentUtils;
import com.belrito.android.util.PauseHandler;
import com.belrito.android.util.StringUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.view.DrawableGenerator;
import com.belrito.android.xmpp.OnChatBeanDataChangedEventListener;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.android.xmpp.OwnPresenceChangedListener;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.android.xmpp.XMPPChatManagerUIListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.tab.CallLogTabFragment;
import com.welmelin.android.common.tab.ChatTabFragment;
import com.welmelin.android.common.tab.ContactTabFragment;
import com.welmelin.android.common.tab.DialpadTabFragment;
import com.welmelin.android.common.tab.RoomsTabFragment;
import com.welmelin.android.common.tab.TabAdapter;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;
import com.welmelin.android.common.ui.setting.PreferencesActivity;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.GuestClientUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.SmileyHelper;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * <code>MainActivity</code> is the main screen of the application showing the contacts, dialpad, chat,
 * history and rooms tabs.
 * <p/>
 * A <code>MainActivity</code> extends {@link ActivityBase}.
 * <p/>
 * This class represents the MainActivity for the UC application. It implements
 * <ul>
 * <li>{@link com.belrito.android.xmpp.OwnPresenceChangedListener}.</li>
 * <li>{@link ContactTabFragment.OnStartChatEventListener}.</li>
 * <li>{@link DialpadOverflowFragment.OnDialpadOverflowEventListener}.</li>
 * <li>{@link ChatTabFragment.OnChatEventListener}.</li>
 * <li>{@link ViewContactDetailsListener}.</li>
 * <li>{@link OnShowCallLogContactCardListener}.</li>
 * <li>{@link com.belrito.android.common.listener.ChatManagementListener}.</li>
 * <li>{@link com.belrito.android.common.listener.GroupChatChooserListener}.</li>
 * <li>{@link com.belrito.android.common.listener.SingleChatChooserListener}.</li>
 * <li>{@link AddParticipantsListener}.</li>
 * <li>{@link AddNewContactListener}.</li>
 * <li>{@link GroupOverflowEventListener}.</li>
 * <li>{@link com.belrito.android.common.listener.GroupChatManagementListener}.</li>
 * <li>{@link com.belrito.android.common.listener.GroupManagementListener}.</li>
 * <li>{@link com.belrito.android.xmpp.OwnAvatarChangedListener}.</li>
 * <li>{@link com.belrito.android.common.view.listener.SelectionListener}.</li>
 * <li>{@link com.belrito.android.common.listener.ContactListListener}.</li>
 * <li>{@link com.belrito.android.common.listener.CommunicationViewEventListener}.</li>
 * <li>{@link com.belrito.android.common.listener.ConnectionEventListener}.</li>
 * <li>{@link com.belrito.android.common.listener.DialpadNumberListener}.</li>
 * <li>{@link com.belrito.android.xmpp.OnChatBeanDataChangedEventListener}.</li>
 * <li>{@link com.belrito.android.common.activity.ICallActivity}.</li>
 * </ul>
 * </p>
 */
public class MainActivity extends ActivityBase
        implements
        OwnPresenceChangedListener,
        ContactTabFragment.OnStartChatEventListener,
        DialpadOverflowFragment.OnDialpadOverflowEventListener,
        ChatTabFragment.OnChatEventListener,
        ViewContactDetailsListener,
        OnShowCallLogContactCardListener,
        ChatManagementListener,
        GroupChatChooserListener,
        SingleChatChooserListener,
        AddParticipantsListener,
        AddNewContactListener,
        GroupOverflowEventListener,
        GroupChatManagementListener,
        GroupManagementListener,
        OwnAvatarChangedListener,
        SelectionListener,
        ContactListListener,
        CommunicationViewEventListener,
        ConnectionEventListener,
        DialpadNumberListener,
        OnChatBeanDataChangedEventListener,
        ICallActivity,
        BackgroundEventListener
{
    /**
     * The TAG string used for logging.
     */
    private final static String TAG = Log.getTagClient(MainActivity.class);

    /**
     * The intent EXTRA used when starting the activity.
     */
    public static final String EXTRA_CONTACT_URI = "com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI";
    /**
     * Extra read by onNewIntent for the privileged call action; its string is handed unchanged to
     * CallHelper as the number to dial by voice or video.
     */
    public static final String EXTRA_REMOTE_CONTACT_URI = "com.belrito.android.common.activity.MainActivity.EXTRA_REMOTE_CONTACT_URI";
    public static final String EXTRA_CHOOSER_MODE = "extra_chooser_mode";

    /**
     * The request code used for picking group chat participants.
     */
    public static final int PICK_GROUP_CHAT_PARTICIPANTS = 2678;

    /**
     * The request code used for picking a single chat participant.
     */
    public static final int PICK_SINGLE_CHAT_PARTICIPANT = 3456;

    /**
     * Layouts and buttons for the main activity view.
     */
    private RelativeLayout connectivity_bar;
    /**
     * Label inside the connectivity bar; showConnectivityBar sets it from a string resource and
     * hideConnectivityBar empties it.
     */
    private TextView connectivity_label;

    /**
     * Created lazily by the first call-list update that finds at least one call, and only
     * refreshed with updateCalls after that; it stays null until then, which is why the call
     * selection callbacks check it for null.
     */
    CurrentCallsAdapter currentCallsAdapter;
    ListView current_calls;
    /**
     * Holds the current calls list; call-list updates show it only when calls exist outside
     * chooser mode, and enableChoosingOptions hides it.
     */
    LinearLayout current_calls_layout;

    /**
     * On tablets the tablet toolbar that receives the inflated tab and header view, on phones the
     * main toolbar; onPrepareOptionsMenu casts it to ColorizedToolbar, so both layouts must supply
     * that type.
     */
    private Toolbar toolbar;
    /**
     * Taken from the inflated toolbar header on tablets and from the main layout on phones;
     * initTabs empties and refills it on every rebuild.
     */
    private TabLayout tabLayout;
    /**
     * Pager whose pages are the tab fragments; TabsAdapter keeps it in step with the tab strip.
     */
    private ViewPager viewPager;


    /**
     * Tablet-only header inside the toolbar custom view; it and the header_ views below stay null
     * on phones, so the setHeader methods and the tablet branch of onPrepareOptionsMenu must only
     * run on tablets.
     */
    private RelativeLayout header;
    private TextView header_title;
    private TextView status_text;
    private ImageView header_badge;
    private TextView header_count;

    /**
     * Root drawer layout; its lock mode is switched by onPrepareOptionsMenu on phones and by
     * enableDrawer and disableDrawer.
     */
    private DrawerLayout drawerLayout;
    private View drawer;
    /**
     * Holds the integer item codes built by generateLeftDrawerContent; DrawerItemClickListener
     * reads them back after subtracting the list's header count from the clicked position.
     */
    private LeftDrawerAdapter leftDrawerAdapter;
    private ListView leftDrawerListView;
    /**
     * The sign out row below the drawer list; its click runs signOut and closes the drawer.
     */
    private View leftDrawerSignOutView;
    /**
     * Views from the inflated own presence row that heads the drawer list; updatePresenceIcon
     * fills all of them and onAvatarChanged refreshes the avatar.
     */
    private ImageView ownAvatarImageView;
    private TextView ownNameTextView;
    private TextView ownPresenceTextView;
    private TextView ownLocationTextView;
    private TextView ownMessageTextView;

    /**
     * Ties the drawer to the toolbar home button; onOptionsItemSelected offers it every menu item
     * before handling any other.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Keeps the stack of panel fragments addressed by string tags such as the communication,
     * contact detail and contact chooser tags; the last constructor argument is true on phones.
     */
    private PanelController panelController;

    /**
     * Intent actions for accepting or declining a pending guest.
     */
    public static final String ACTION_ACCEPT_PENDING_GUEST = "ACTION_ACCEPT_PENDING_GUEST";
    public static final String ACTION_DECLINE_PENDING_GUEST = "ACTION_DECLINE_PENDING_GUEST";

    /**
     * Extra for retrieving Pending Guest IQ from intent or adding Pending Guest IQ to intent
     */
    public static final String EXTRA_PENDING_GUEST_IQ = "EXTRA_PENDING_GUEST_IQ";

    /**
     * Intent used for request number
     */
    public static final String ACTION_REQUEST_NUMBER = "ACTION_REQUESTN_NUMBER";


    /**
     * Intent action for opening a chat from an XMPP message.
     */
    public static final String ACTION_XMPP_MESSAGE = "action_xmpp_message";
    public static final String ACTION_BG_EVENT = "action_bg_event";

    /**
     * Codes for the pausable handler; storeMessage answers false only for the call-update code and
     * true for every other code. The values only need to be distinct.
     */
    private static final int MESSAGE_TYPE_SHOWCHATS = 8;
    private static final int MESSAGE_TYPE_SHOWCHATS_INCALL = 10;
    private static final int MESSAGE_TYPE_UPDATE_CALLS = 13;
    private static final int MESSAGE_TYPE_STARTCHAT = 5;
    private static final int MESSAGE_TYPE_UPDATE_USS = 19;

    /**
     * Preference key telling whether the WiFi sleep policy dialog was shown.
     */
    private static final String IS_WIFI_POLICY_DIALOG_SHOWN = "IS_WIFI_POLICY_DIALOG_SHOWN";
    /**
     * The platform's privileged call action string; onNewIntent answers it with a voice call, or a
     * video call when the videocall boolean extra is true.
     */
    public static final String ACTION_NATIVE_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";

    /**
     * The estimated height for tab's toast.
     */
    private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

    // Notifications
    public static final int MESSAGE_ARRIVED = 0;
    /**
     * Codes for notificationHandler; each arrived and read pair leads to the same recount, because
     * the handler rereads the total from its source instead of adjusting a stored number.
     */
    public static final int MESSAGE_READ = 1;
    public static final int VOICEMAIL_ARRIVED = 2;
    public static final int VOICEMAIL_READ = 3;
    public static final int MISSED_CALL = 4;
    public static final int MISSED_CALL_READ = 5;

    /**
     * Thread initializing the smiley map.
     */
    class InitThread extends Thread
    {
        /**
         * Runs once from onCreate so building the smiley map does not hold up the UI thread.
         */
        @Override
        public void run()
        {
            try {
                // Any exception is logged and not rethrown, so a failed build ends the thread
                // quietly instead of with an uncaught exception.
                SmileyHelper.initSmileysMap(MainActivity.this);
            }
            catch (Exception e) {
                Log.e(Log.getTagClient(this.getClass()), "", e);
            }
        }
    }

    /**
     * Instance of {@link com.belrito.android.xmpp.OwnPresenceManager}.
     */
    private OwnPresenceManager ownPresenceManager = ClientCommonApplication.getInstance().getOwnPresenceManager();

    /**
     * Instance of {@link com.belrito.android.common.contacts.avatars.OwnAvatarManager}.
     */
    private OwnAvatarManager ownAvatarManager = ClientCommonApplication.getInstance().getOwnAvatarManager();

    /**
     * Instance of {@link org.belrito.common.application.ClientCommonApplication}.
     */
    private ClientCommonApplication app = ClientCommonApplication.getInstance();

    /**
     * Instance of {@link com.belrito.android.common.connection.ConnectionManager}.
     */
    private ConnectionManager connectionManager = app.getConnectionManager();

    /**
     * Each show method dismisses both dialogs before creating its own, so normally only one of
     * these is on screen at a time.
     */
    private ProgressDialog xmppConnectDialog;
    private ProgressDialog xmppDisconnectDialog;

    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            View v = MainActivity.this.getCurrentFocus();
            if(v != null)
                Log.e("CURRENT FOCUS", v.toString());
            focusHandler.postDelayed(focusRunnable, 1000);
        }
    };

    /**
     * Replaced on every initTabs; the previous adapter first has its listeners removed and its
     * fragments cleared.
     */
    private TabsAdapter tabsAdapter;

    /**
     * False while initTabs adds tabs; TabSwitchListener uses it to skip onTabSelected for a rooms
     * tab selected during that build unless rooms is the default tab.
     */
    private boolean areTabsInitialized;
    /**
     * Tag of the tab to open first: the configured login tab, or firstTagName when that is empty
     * or when the configured tab is not created.
     */
    private String defaultTagName;
    /**
     * Tag of the first tab actually created in the current initTabs pass; null until one is added.
     */
    private String firstTagName;

    /**
     * Chooser mode from the call controller, read in onCreate and requestNumber and replaced by a
     * new ChooserMode in resetModeChooser; isModeChooser treats null as not choosing.
     */
    private ICallRequestMode mode;
    /**
     * Receives the lifecycle, configuration and new-intent events that this activity forwards to
     * CallUIHelper.
     */
    private CallUIHelper uiHelper;
    /**
     * Tablet-only; it stays null on phones, so showDialpadTab checks isTablet before clicking it
     * and onPrepareOptionsMenu touches it only in its tablet branch.
     */
    private ImageButton fullScreenButton;

    /**
     * Pausable handler: onPause pauses it and onPostResume resumes it. processMessage routes each
     * code to a chat start, a tab switch, a screen sharing update or a call-list update.
     */
    private PauseHandler handler = new PauseHandler()
    {
        @Override
        protected boolean storeMessage(Message message)
        {
            // Call-list updates are the one code not kept; each of them rereads every call from
            // the call controller, so any later update recomputes the same state from scratch.
            boolean store = false;
            switch (message.what)
            {
                case MESSAGE_TYPE_UPDATE_CALLS:
                    store = false;
                    break;
                default:
                    store = true;
                    break;
            }
            return store;
        }

        @Override
        protected void processMessage(Message message)
        {
            // The start-chat message carries a session id or XMPP uri in obj, and
            // initiateChat(String) looks it up with findChatByXmppUri.
            if (message.what == MESSAGE_TYPE_STARTCHAT) {
                String remoteXmppUri = (String)message.obj;
                initiateChat(remoteXmppUri);
            }
            else if (message.what == MESSAGE_TYPE_SHOWCHATS) {
                switchToChatTab();
            }
            else if (message.what == MESSAGE_TYPE_SHOWCHATS_INCALL) {
                switchToChatTabIncall();
            }
            else if (message.what == MESSAGE_TYPE_UPDATE_USS) {
                String xmppUri = (String)message.obj;
                // A screen sharing update is dropped if XMPP is not connected at the moment the
                // message is processed, not when it was sent.
                if(app.isXmppConnected()) {
                    onUSSUpdated(xmppUri);
                }
            }
            else if (message.what == MESSAGE_TYPE_UPDATE_CALLS) {
                // runOnUiThread keeps all the view work below on the UI thread, and runs the block
                // at once when already there.
                MainActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        // Each tab fragment is told whether chooser mode is on; a tab whose
                        // fragment has not been created yet yields null and is skipped.
                        boolean isModeChooser = isModeChooser();
                        ContactTabFragment contactsFragment = (ContactTabFragment) tabsAdapter.getItemByTag("contacts");
                        if (contactsFragment != null) {
                            contactsFragment.updateState(isModeChooser);
                        }
                        DialpadTabFragment dialFragment = (DialpadTabFragment) tabsAdapter.getItemByTag("call");
                        if (dialFragment != null) {
                            dialFragment.updateState(isModeChooser);
                        }
                        CallLogTabFragment hisotryFragment = (CallLogTabFragment) tabsAdapter.getItemByTag("history");
                        if (hisotryFragment != null) {
                            hisotryFragment.updateState(isModeChooser);
                        }

                        ArrayList<Call> callList = app.getCallControllerBusinessLogic().getAllCalls();

                        // With calls present the adapter is created on first use and refreshed
                        // afterwards; the list is hidden in chooser mode, and hidden whenever the
                        // call list is empty.
                        if (!callList.isEmpty()) {
                            if (currentCallsAdapter == null) {
                                currentCallsAdapter = new CurrentCallsAdapter(MainActivity.this);
                                current_calls.setAdapter(currentCallsAdapter);
                            }
                            else {
                                currentCallsAdapter.updateCalls();
                            }

                            if (isModeChooser) {
                                current_calls_layout.setVisibility(View.GONE);
                            }
                            else {
                                current_calls_layout.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            current_calls_layout.setVisibility(View.GONE);
                        }

                        // Only for a chooser of call type 2 is staleness checked: a request of
                        // type 1 now facing more than one call, or any other request whose call is
                        // no longer current. Example: request type 1 with two calls listed sets
                        // newCallRequestWithMoreThanOneCall and leaves chooser mode.
                        if (isModeChooser && mode.getCallType() == 2) {

                            boolean newCallRequestWithMoreThanOneCall = (mode.getRequestType() == 1 && callList.size() > 1);
                            boolean otherRequestAndNotCurrentCall = (mode.getRequestType() != 1 && !app.getCallControllerBusinessLogic().isCurrentCall(mode.getCallId()));
                            // The chooser no longer applies, so leave chooser mode
                            if (newCallRequestWithMoreThanOneCall || otherRequestAndNotCurrentCall) {
                                // resetModeChooser also rebuilds the tabs, so chat and rooms come
                                // back if configured.
                                resetModeChooser();
                                // Tablets drop the chooser panel; phones dismiss the chooser
                                // dialog and, if a call is still current, set the in-call flags
                                // and show that call again.
                                if (app.isTablet()) {
                                    panelController.removeFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                                }
                                else {
                                    IncallContactChooserFragment.dismissDialog();
                                    Call currentCall = app.getCallControllerBusinessLogic().getCurrentCall();
                                    if (currentCall != null) {
                                        uiHelper.setInCallFlags();
                                        showCall(currentCall, false);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    };

    private ApplicationNotificationManager.MessageNotifiable messageNotifiable;

    /**
     * Plain handler for tab badges: each message refetches its total from the chat manager or the
     * application, so the count some senders place in obj is not read here.
     */
    private Handler notificationHandler = new Handler()
    {

        @Override
        public void handleMessage(Message message) {
            if (message.what == MESSAGE_ARRIVED || message.what == MESSAGE_READ) {
                MockMSRPChatManager manager = MockMSRPChatManager.getInstance();
                int newCount = manager.getNotificationUrisSize();
                updateNewMessageCount(newCount);
            }
            else if (message.what == VOICEMAIL_ARRIVED || message.what == VOICEMAIL_READ) {
                int newCount = app.getVMCount();
                updateVMCount(newCount);
            }
            else if (message.what == MISSED_CALL || message.what == MISSED_CALL_READ) {
                int newCount = app.getNewMissedCallsCount();
                updateMissedCallsCount(newCount);
            }
        }
    };


    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Logged first, before any login check, so every creation attempt is traced even when it
        // ends early.
        Log.i(TAG, "onCreate()#started this=" + this.toString());

        super.onCreate(savedInstanceState);

        // Check if logged in
        if (app.isLoggedIn() && app.hasUCConfiguration()) {
            // A saved state while logged in means the system recreated this activity; instead of
            // restoring it, the activity finishes and starts a fresh single-top copy, returning
            // before any view setup.
            if (savedInstanceState != null) {
                finish();
                startActivity(IntentUtils.createSingleTopActivityIntent(ClientCommonApplication.getInstance(), MainActivity.class));
                return;
            }
        }
        else {
            // Without login or configuration: with no restore info the launcher is started and
            // this activity ends; with restore info it listens for connection events, starts login
            // and goes on to build its views meanwhile.
            if (!UCSharedPreference.hasRestoreInfo()) {
                // Start the first screen
                final Intent launcherIntent = IntentUtils.createSingleTopActivityIntent(this, LauncherActivity.class);

                startActivity(launcherIntent);

                // We are done
                finish();
                return;
            }
            connectionManager.addConnectionEventListener(this);
            connectionManager.login();
        }

        getWindow().setFormat(PixelFormat.RGBX_8888);

        // Register self as listener for connection events.
        connectionManager.addConnectionEventListener(this);

        // Makes this activity the chat management listener for onCreateChat and the group chat
        // callbacks; onDestroy removes it.
        app.getXmppManager().setChatManagementListener(this);

        // Smileys load on their own thread, so onCreate does not wait for the map.
        InitThread smailyInitThread = new InitThread();
        smailyInitThread.start();

        // Dialogs queued for DialogActivity are shown in that activity on top; the new task flag
        // is set with single top so an existing instance is reused.
        if (DialogActivity.hasDialogs()) {
            Log.d(TAG, "MainActivity:start dialog activity");
            Intent intent = new Intent(this, DialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        setContentView(R.layout.main);

        // mode is read once here; requestNumber rereads it and resetModeChooser replaces it.
        uiHelper = new CallUIHelper(this);
        mode = app.getCallControllerBusinessLogic().getChooserMode();

        // The controller gets the container id of the right panel plus both panel views; the final
        // flag, true on phones, selects its phone behaviour.
        panelController = new PanelController(getSupportFragmentManager(),
                R.id.right_panel,
                findViewById(R.id.left_panel),
                findViewById(R.id.right_panel),
                !ClientCommonApplication.getInstance().isTablet());

        // Tablets show the right panel with a welcome fragment; phones hide the right panel and
        // its separator so the left panel fills the screen.
        if (app.isTablet()) {
            findViewById(R.id.right_panel).setVisibility(View.VISIBLE);
            panelController.showFragment("WELCOME_FRAGMENT_TAG");
        }
        else {
            findViewById(R.id.right_separator).setVisibility(View.GONE);
            findViewById(R.id.right_panel).setVisibility(View.GONE);
        }



        // Register as listener for new messages
        MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
        // Chat modification callbacks such as onChatBeanDataChanged reach this activity from here
        // on; onDestroy removes the listener.
        chatManager.addChatModificationListener(this);

        connectivity_bar = (RelativeLayout) findViewById(R.id.connectivity_bar);
        connectivity_label = (TextView) findViewById(R.id.connectivity_label);

        current_calls_layout = (LinearLayout)findViewById(R.id.current_calls_layout);
        current_calls = (ListView)findViewById(R.id.current_calls);
        View header = null;
        // Tablets hide the phone toolbar and tab strip and instead inflate one custom view into
        // the tablet toolbar that holds the tabs, the full screen button and the chat header
        // views.
        if (app.isTablet()) {

            findViewById(R.id.main_tool_bar).setVisibility(View.GONE);
            findViewById(R.id.tab_layout).setVisibility(View.GONE);
            toolbar = (Toolbar) findViewById(R.id.main_tablet_tool_bar);
            toolbar.setVisibility(View.VISIBLE);

            //Add Tabs and Status to Toolbar
            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            header = mInflater.inflate(R.layout.tablet_action_bar_custom_view, null);
            Toolbar.LayoutParams parm_tab =
                    new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                                             Toolbar.LayoutParams.MATCH_PARENT);

            toolbar.addView(header, parm_tab);
            tabLayout = (TabLayout) header.findViewById(R.id.tab_layout);
            fullScreenButton = (ImageButton) header.findViewById(R.id.full_screen_button);

            // The button's description reflects the left panel: visible means full screen is off,
            // hidden means it is on.
            if (findViewById(R.id.left_panel).getVisibility() == View.VISIBLE) {
                fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen) + "\n" + getString(R.string.accessibility_off));
            }
            else {
                fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen) + "\n" + getString(R.string.accessibility_on));
            }

            fullScreenButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Each click flips the left panel and its separator and swaps icon and
                    // description; onPrepareOptionsMenu sets the same icon and description pairs,
                    // so both places must keep matching pairs.
                    final View leftPanel = findViewById(R.id.left_panel);
                    if (leftPanel.getVisibility() == View.VISIBLE) {
                        leftPanel.setVisibility(View.GONE);
                        findViewById(R.id.right_separator).setVisibility(View.GONE);
                        fullScreenButton.setImageResource(R.drawable.action_shrink_left_selector);
                        fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen) + "\n" + getString(R.string.accessibility_on));
                    }
                    else {
                        leftPanel.setVisibility(View.VISIBLE);
                        findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
                        fullScreenButton.setImageResource(R.drawable.action_expand_left_selector);
                        fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen) + "\n" + getString(R.string.accessibility_off));
                    }
                }
            });

            fullScreenButton.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // A long press gives haptic feedback and a toast with the button's name, the
                    // same pattern the tabs use.
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    showTabTitleToast(v, getString(R.string.accessibility_fullscreen));
                    return true;
                }
            });

            // Setting up action bar status
            this.header = (RelativeLayout) header.findViewById(R.id.header);
            // These header views exist only in the tablet layout; setHeaderIcon, setHeaderBadge,
            // setHeaderTitle and setHeaderCount write to them.
            status_text = (TextView) this.header.findViewById(R.id.status_text);
            header_badge = (ImageView) this.header.findViewById(R.id.header_badge);
            header_title = (TextView) this.header.findViewById(R.id.header_title);
            header_count = (TextView) this.header.findViewById(R.id.header_count);
        }
        else {
            // Retrieve the action bar
            toolbar = (Toolbar) findViewById(R.id.main_tool_bar);

            // Phones use fixed tabs stretched across the full width instead of a scrolling strip.
            tabLayout=(TabLayout) findViewById(R.id.tab_layout);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }

        // TabSwitchListener keeps the view pager and the tab fragments' selection callbacks in
        // step with the strip.
        tabLayout.addOnTabSelectedListener(new TabSwitchListener());

        // The toolbar becomes the support action bar with the home button enabled;
        // updatePresenceIcon later sets its navigation icon to the drawer or back icon.
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer = findViewById(R.id.left_drawer);

        // Setup sign out view
        findViewById(R.id.left_drawer_sigout_view).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // signOut returns at once, since its checks run on a worker thread and end in a
                // dialog, so the drawer closes without waiting.
                signOut();
                drawerLayout.closeDrawer(drawer);
            }
        });


        // Looked up again to style the row as the sign out entry, with its own background, icon
        // and text colors.
        leftDrawerSignOutView = findViewById(R.id.left_drawer_sigout_view);

        leftDrawerSignOutView.setBackgroundResource(R.drawable.drawer_signout_background);

        ImageView iconView = (ImageView) leftDrawerSignOutView.findViewById(R.id.icon);
        iconView.setImageResource(R.drawable.sidebar_sign_out);

        TextView titleView = (TextView) leftDrawerSignOutView.findViewById(R.id.title);
        titleView.setTextColor(ContextCompat.getColorStateList(this, R.drawable.drawer_signout_text_color));
        titleView.setText(R.string.signout);

        // Add the presence edit row
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The own presence row is inflated without a parent and later wrapped into the drawer
        // list's header.
        View ownPresenceLayout = inflater.inflate(R.layout.own_presence_row, null);


        ownAvatarImageView = (ImageView) ownPresenceLayout.findViewById(R.id.avatar);
        ownNameTextView = (TextView) ownPresenceLayout.findViewById(R.id.name_view);
        ownPresenceTextView = (TextView) ownPresenceLayout.findViewById(R.id.status_text);
        ownLocationTextView = (TextView) ownPresenceLayout.findViewById(R.id.location_text);
        ownLocationTextView.setCompoundDrawablesWithIntrinsicBounds(ResUtils.generateReusableTintedDrawable(R.drawable.profile_location, R.color.SecondaryText), null, null, null);
        ownMessageTextView = (TextView) ownPresenceLayout.findViewById(R.id.own_message);
        View ownTriangle = ownPresenceLayout.findViewById(R.id.buddy_triangle);
        ownTriangle.setVisibility(View.INVISIBLE);


        // Without XMPP the row shows only name and avatar and gets no click listener; with XMPP, a
        // click opens presence editing and closes the drawer.
        if (!app.isXmppEnabled()) {
            ownPresenceTextView.setVisibility(View.GONE);
            ownLocationTextView.setVisibility(View.GONE);
            ownMessageTextView.setVisibility(View.GONE);
        }
        else {
            // Make row act as button
            ownPresenceLayout.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    handlePresenceButton();
                    drawerLayout.closeDrawer(drawer);
                }
            });

            // Fills the row and puts the menu icon with the presence badge into the toolbar.
            updatePresenceIcon(true);
        }
        // Avatar changes call onAvatarChanged; onDestroy removes the listener.
        ownAvatarManager.addOwnAvatarChangedListener(this);

        // Building layout for the list header

        final LinearLayout ownPresenceManagerLayoutWrapper = new LinearLayout(this);
        // AbsListView.LayoutParams are used because the wrapper becomes a ListView header and a
        // list requires that type.
        ownPresenceManagerLayoutWrapper.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ownPresenceManagerLayoutWrapper.setOrientation(LinearLayout.VERTICAL);

        ownPresenceManagerLayoutWrapper.addView(ownPresenceLayout);

        View separator = new View(this);
        // toPx(4) gives the separator's height in pixels; it is colored with the primary button
        // color.
        separator.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, new DrawableGenerator(this).toPx(4)));
        separator.setBackgroundColor(ContextCompat.getColor(this, R.color.PrimaryButton));
        ownPresenceManagerLayoutWrapper.addView(separator);

        // Set the adapter for the list view
        leftDrawerListView = (ListView) findViewById(R.id.left_drawer_list_view);

        // The header is selectable only under a chat licence, matching DrawerItemClickListener,
        // which reacts to position 0 only under the same licence. getRootView on a view with no
        // parent is that view itself.
        leftDrawerListView.addHeaderView(ownPresenceManagerLayoutWrapper.getRootView(), null, LicenseManager.getInstance().isChatLicensed());

        leftDrawerListView.setItemsCanFocus(true);
        leftDrawerListView.setHeaderDividersEnabled(true);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // The adapter receives integer item codes; the click listener switches on the same codes.
        leftDrawerAdapter = new LeftDrawerAdapter(this, generateLeftDrawerContent());

        leftDrawerListView.setOnItemClickListener(new DrawerItemClickListener());
        leftDrawerListView.setAdapter(leftDrawerAdapter);

        /**
         * Set up the {@link android.support.v7.app.ActionBarDrawerToggle}.
         */
        drawerToggle = new ActionBarDrawerToggle(this, /* host activity */
                                                 drawerLayout, /* DrawerLayout object */
                                                 R.string.drawer_open, /* "open drawer" description for accessibility */
                                                 R.string.drawer_close /* "close drawer" description for accessibility */)
        {
            @Override
            public void onDrawerClosed(View view)
            {
                super.onDrawerClosed(view);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(final View drawerView)
            {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
                // Opening the drawer hides the soft keyboard so it does not cover the drawer.
                ContextUtils.hideSoftInput(MainActivity.this, drawerLayout);

                // A short-lived thread sleeps 300 ms and then, on the UI thread, sends a focus
                // accessibility event from the presence header so accessibility focus moves to the
                // own presence row after the drawer opens; an interrupt only cuts the wait short.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        try {
                            sleep(300);
                        }
                        catch (InterruptedException e) {
                        }

                        MainActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ownPresenceManagerLayoutWrapper.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            }
                        });
                    }
                }.start();
            }
        };

        // The toggle receives the drawer's open, close and slide callbacks, which keep the
        // indicator and options menu current.
        drawerLayout.setDrawerListener(drawerToggle);

        // Keyboard focus order: on tablets left of the header goes to the home button and right to
        // the toolbar; on phones left of the tab strip goes to the home button.
        if (app.isTablet() && header != null) {
            header.setNextFocusLeftId(android.R.id.home);
            header.setNextFocusRightId(R.id.main_tablet_tool_bar);
        }
        else {
            tabLayout.setNextFocusLeftId(android.R.id.home);
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        // Keeps four pages on each side of the current one, so with five tabs no tab fragment is
        // torn down when switching between them.
        viewPager.setBackgroundResource(R.color.white);
        viewPager.setOffscreenPageLimit(4);

        // Must run after tabLayout and viewPager are set, since it fills both.
        initTabs();
        // Own presence changes call onPresenceChanged, which rebuilds the options menu and with it
        // the drawer icon.
        app.getOwnPresenceManager().addOwnPresenceChangedListener(this);

        // Tablets are held in sensor landscape and phones in portrait; the layouts above assume
        // that split.
        if (app.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Shown only if the build enables it and the stored flag is unset; showSleepPolicyDialog
        // sets the flag as it shows, so the dialog appears once.
        boolean isWiFiPolicyDialogShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(IS_WIFI_POLICY_DIALOG_SHOWN, false);
        if (UCBuildTimeProperties.SHOULD_SHOW_WIFI_POLICY_DIALOG && !isWiFiPolicyDialogShown) {
            try {
            // A missing sleep policy setting is treated the same as a policy other than never.
            if (Settings.System.WIFI_SLEEP_POLICY_NEVER != Settings.System.getInt(this.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY)) {
                    showSleepPolicyDialog();
                }
            }
            catch (Settings.SettingNotFoundException e) {
                showSleepPolicyDialog();
            }
        }

        // Startup counts seed the badges through the same handler messages as live notifications,
        // and only when nonzero, so a zero count sends nothing.
        int vmCount = app.getVMCount();
        if (vmCount > 0) {
            Message m = new Message();
            m.what = VOICEMAIL_ARRIVED;
            m.obj = vmCount;
            notificationHandler.sendMessage(m);
        }

        int missedCallsCount = app.getNewMissedCallsCount();
        if (missedCallsCount > 0) {
            notificationHandler.sendEmptyMessage(MISSED_CALL);
        }

        int count = MockMSRPChatManager.getInstance().getNotificationUrisSize();
        if (count > 0) {
            notificationHandler.sendEmptyMessage(MESSAGE_ARRIVED);
        }

        messageNotifiable = new ApplicationNotificationManager.MessageNotifiable()
        {
            @Override
            public void onMessageArrived()
            {
                Log.d(TAG, "onMessageArrived()");
                notificationHandler.sendEmptyMessage(MESSAGE_ARRIVED);
            }

            @Override
            public void onTabletMessageArrived(ChatBean bean)
            {
                // If the communication fragment is visible with its chat showing, only its message
                // count updates; otherwise the session is added to the notification uris and the
                // chat tab badge is recounted. A missing fragment or null bean does nothing.
                CommunicationFragment fragment = getCommunicationFragment();

                if (fragment == null || bean == null) {
                    return;
                }

                if (fragment.isVisible() && fragment.isChatFragmentVisible()) {
                    fragment.updateChatMessageCount();
                }
                else {
                    MockMSRPChatManager.getInstance().addNotificationUri(bean.getSessionId());
                    notificationHandler.sendEmptyMessage(MESSAGE_ARRIVED);
                }
            }

            @Override
            public void onMessageRead()
            {
                Log.d(TAG, "onMessageRead()");
                notificationHandler.sendEmptyMessage(MESSAGE_READ);
            }

            @Override
            public void onVoicemailArrived(int incomingVMCount)
            {
                Log.d(TAG, "onVoicemailArrived()");
                Message m = new Message();
                m.what = VOICEMAIL_ARRIVED;
                m.obj = incomingVMCount;
                notificationHandler.sendMessage(m);
            }

            @Override
            public void onVoicemailRead()
            {
                Log.d(TAG, "onVoicemailRead()");
                notificationHandler.sendEmptyMessage(VOICEMAIL_READ);
            }

            @Override
            public void onMissedCall()
            {
                Log.d(TAG, "onMissedCall()");
                notificationHandler.sendEmptyMessage(MISSED_CALL);
            }

            @Override
            public void onMissedCallRead()
            {
                Log.d(TAG, "onMissedCallRead()");
                notificationHandler.sendEmptyMessage(MISSED_CALL_READ);
            }
        };
        // Registered here so notifications reach this activity; onDestroy removes it.
        app.addMessageNotifiable(messageNotifiable);

        // Do init in onNewIntent as well
        onNewIntent(getIntent());
    }

    /**
     * One listener at a time; registering replaces the previous one. onBackPressed asks it first
     * and does its own handling only when none is set or it returns false.
     */
    private OnBackPressedListener backPressedListener;

    public void registerBackPressedListener(OnBackPressedListener listener)
    {
        this.backPressedListener = listener;
    }

    public void unregisterBackPressedListener()
    {
        backPressedListener = null;
    }

    /**
     * Initialize the tabs. Moved into its own method as we might re-init the tabs if we get notified about settings updates.
     */
    private void initTabs()
    {
        // Cleared while tabs are added because adding the first tab selects it; TabSwitchListener
        // then skips onTabSelected for a rooms tab until the flag is set again at the end.
        areTabsInitialized = false;
        UCConfiguration config = app.getUCConfiguration();

        // Old tabs go first; the old adapter loses its listeners, and clear posts onClear to each
        // of its fragments on the UI thread.
        tabLayout.removeAllTabs();
        if (tabsAdapter != null) {
            tabsAdapter.removeListener();
            clear(tabsAdapter);
        }

        tabsAdapter = new TabsAdapter(this, tabLayout, viewPager);
        // The configured login tab; the handle methods may swap it for firstTagName when its own
        // tab is not created.
        defaultTagName = config.getTabSelectedOnLogin();
        firstTagName = null;

        // Build tabs based on server ordering; use the default ordering when none is configured.
        ArrayList<OrderedTab> orderedTabs = config.getOrderedTabsList();
        // Tab order follows the server list; unknown names are ignored, and chat and rooms are
        // left out in chooser mode. Without a server list the fixed order contacts, call, chat,
        // history, rooms is used.
        if (orderedTabs != null) {
            for (OrderedTab tab : orderedTabs) {
                if ("contacts".equals(tab.getName())) {
                    handleContactsTab();
                }
                else if ("call".equals(tab.getName())) {
                    handleDialpadTab();
                }
                else if ("im".equals(tab.getName())) {
                    if (!isModeChooser()) // chatting is off in chooser mode
                    {
                        handleChatTab();
                    }
                }
                else if ("history".equals(tab.getName())) {
                    handleCallLogsTab();
                }
                else if ("rooms".equals(tab.getName())) {
                    if (!isModeChooser()) {// chatting is off in chooser mode
                        handleMyRoomTab();
                    }
                }
            }
        }
        else {
            handleContactsTab();
            handleDialpadTab();
            if (!isModeChooser()) {// chatting is off in chooser mode
                handleChatTab();
            }
            handleCallLogsTab();
            if (!isModeChooser()) {// chatting is off in chooser mode
                handleMyRoomTab();
            }
        }
        areTabsInitialized = true;

        // With no usable default the first created tab opens. Example: order history then
        // contacts, no default and a history licence gives history. If chat came first with XMPP
        // off, the handler set the default to a still null firstTagName, and this check replaces
        // it.
        if (TextUtils.isEmpty(defaultTagName)) {
            defaultTagName = firstTagName;
        }

        // setInitialTab runs only after every tab exists, so the default can be any of them.
        tabsAdapter.setInitialTab(defaultTagName);

        // The adapter's listeners are attached last, after the tab set and initial tab are final.
        tabsAdapter.setListeners();
    }

    private void showSleepPolicyDialog()
    {
        // Settings first tries the WiFi IP settings screen and falls back to the plain WiFi
        // settings screen; if neither activity exists the dialog simply closes. Skip only closes
        // it.
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        builder.setTitle(getString(R.string.wifi_sleep_policy));
        builder.setMessage(getString(R.string.wifi_sleep_policy_body_message));

        builder.setPositiveButton(R.string.settings_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try {
                    startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
                }
                catch (ActivityNotFoundException e) {
                    try {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                    catch (ActivityNotFoundException e1) {
                    }
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        ThemedAlertDialog dialog = builder.build();
        dialog.show();
        // The flag is written as soon as the dialog is shown, whichever button is pressed later;
        // commit writes it synchronously.
        SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        preferenceEditor.putBoolean(IS_WIFI_POLICY_DIALOG_SHOWN, true);
        preferenceEditor.commit();
    }

    /**
     * @see android.support.v4.app.FragmentActivity#onPostCreate(android.os.Bundle)
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (app.isLoggedIn() || UCSharedPreference.hasRestoreInfo()) {
            drawerToggle.syncState();
        }
    }

    /**
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        uiHelper.onConfigurationChanged(newConfig);
    }

    private void handleContactsTab()
    {
        createTab("contacts", R.string.tabname_contact, R.string.accessibility_contact_tab_label, R.id.id_tab_contact, ContextCompat.getDrawable(this, R.drawable.tab_contacts), ContactTabFragment.class);
        // firstTagName keeps only the first tab created in this pass; later handlers leave it
        // alone.
        if (firstTagName == null) {
            firstTagName = "contacts";
        }
    }

    private void handleDialpadTab()
    {
        createTab("call", R.string.tabname_call, R.string.accessibility_call_tab_label, R.id.id_tab_call, ContextCompat.getDrawable(this, R.drawable.tab_dialpad), DialpadTabFragment.class);
        if (firstTagName == null) {
            firstTagName = "call";
        }
    }

    private void handleChatTab()
    {
        // The chat tab needs XMPP; without it, a chat default falls back to the first tab created
        // so far, which may still be null at this point.
        if (app.isXmppEnabled()) {
            createTab("im", R.string.tabname_chat, R.string.accessibility_chat_tab_label, R.id.id_tab_chat, ContextCompat.getDrawable(this, R.drawable.tab_chat), ChatTabFragment.class);
            if (firstTagName == null) {
                firstTagName = "im";
            }
        }
        else if ("im".equals(defaultTagName)) {
            defaultTagName = firstTagName;
        }
    }

    private void handleCallLogsTab()
    {
        // Either licence creates the history tab; which one applies is only logged here.
        final boolean hasBasicCallLogsLicence = LicenseManager.getInstance().isBasicCallogsLicensed();
        final boolean hasEnhancedCallLogsLicence = LicenseManager.getInstance().isEnhancedCallogsLicensed();

        if (hasEnhancedCallLogsLicence) {
            Log.d(TAG, "[call-logs] Enhanced call logs will be used.");
        }
        else if (hasBasicCallLogsLicence) {
            Log.d(TAG, "[call-logs] Basic call logs will be used.");
        }
        else {
            Log.d(TAG, "[call-logs] No call logs.");
        }

        if (hasBasicCallLogsLicence || hasEnhancedCallLogsLicence) {
            createTab("history", R.string.tabname_history, R.string.accessibility_history_tab_label, R.id.id_tab_history, ContextCompat.getDrawable(this, R.drawable.tab_calllog), CallLogTabFragment.class);
            if (firstTagName == null) {
                firstTagName = "history";
            }
        }
        else if ("history".equals(defaultTagName)) {
            defaultTagName = firstTagName;
        }
    }

    private void handleMyRoomTab()
    {
        UCConfiguration config = app.getUCConfiguration();
        // Needs my room or project rooms enabled and a nonzero title id; getRoomsTitleId returns 0
        // when XMPP is off, and then no rooms tab is created.
        if (config.isMyRoomEnabled() || config.areProjectRoomsEnabled()) {
            int resId = getRoomsTitleId();
            if (resId != 0) {
                createTab("rooms", resId, R.string.accessibility_my_room_tab_label, R.id.id_tab_myroom, ContextCompat.getDrawable(this, R.drawable.tab_rooms), RoomsTabFragment.class);
                if (firstTagName == null) {
                    firstTagName = "rooms";
                }
            }
        }
        else if ("rooms".equals(defaultTagName)) {
            defaultTagName = firstTagName;
        }
    }

    private int getRoomsTitleId()
    {
        // Project rooms take precedence for the title: with both enabled the search chat rooms
        // title is used, with only my room the my room title, and with XMPP off 0.
        UCConfiguration config = app.getUCConfiguration();
        int resId = 0;
        if (app.isXmppEnabled()) {
            if (config.areProjectRoomsEnabled()) {
                resId = R.string.search_chat_rooms;
            }
            else if (config.isMyRoomEnabled()) {
                resId = R.string.my_room;
            }
        }
        return resId;
    }

    private void createTab(String tag, final int tabNameId, final int contentNameId, int viewId, Drawable icon, Class<?> clss)
    {

        // The page is registered with the adapter before the matching tab is added to the strip,
        // so the adapter knows the tag when the tab appears.
        tabsAdapter.addTab(tag, icon, clss);

        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout tabView = (RelativeLayout)mInflater.inflate(R.layout.tabcontent, null);
        tabView.setId(viewId);
        // The view's tag holds the translated tab name and its description the accessibility
        // label; the TabLayout.Tab tag holds the string key that getTabByTag and the listeners
        // match.
        tabView.setTag(getString(tabNameId));
        tabView.setContentDescription(getString(contentNameId));
        ImageView img = (ImageView)tabView.findViewById(R.id.tab_icon);
        img.setImageDrawable(icon);
        tabView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        final TabLayout.Tab tab = tabLayout.newTab().setTag(tag).setCustomView(tabView);
        // Listener for action to the tabView.
        tab.getCustomView().setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                showTabTitleToast(v, MainActivity.this.getString(contentNameId));
                return true;
            }
        });

        tab.getCustomView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An unselected tab is selected and scrolled into view; a selected rooms tab on a
                // tablet gets onTabSelected again so the rooms fragment can react to the repeat
                // tap.
                if (!tab.isSelected())
                {
                    tab.select();
                    tabLayout.setScrollPosition(tab.getPosition(),0,true);
                }
                else {
                    if (app.isTablet() && "rooms".equals(tab.getTag())) {
                        TabAdapter adapter = (TabAdapter)tabsAdapter.getItem(tab.getPosition());
                        if (adapter != null)
                            adapter.onTabSelected();
                    }
                }
                // Marks the custom view selected in every case so its selector state shows the
                // tap.
                v.setSelected(true);
            }
        });
        tabLayout.addTab(tab);
    }

    /**
     * Shows a short toast with the title next to the view and returns true; an empty or null title
     * shows nothing and returns false.
     */
    public static boolean showTabTitleToast(View tabView, CharSequence translatedTitle)
    {
        final boolean handled;

        if (TextUtils.isEmpty(translatedTitle))
        {
            handled = false;
        }
        else
        {

            final int[] screenPos = new int[2]; // origin is device display
            final Rect displayFrame = new Rect(); // includes decorations (e.g. status bar)
            tabView.getLocationOnScreen(screenPos);
            tabView.getWindowVisibleDisplayFrame(displayFrame);

            final Context context = tabView.getContext();
            final int width = tabView.getWidth();
            final int height = tabView.getHeight();
            // midy is the view's left edge plus half its width, its horizontal centre on screen;
            // with CENTER_HORIZONTAL the x offset is measured from the screen centre. Example:
            // left 100, width 200, screen 1080 gives 200 - 540 = -340.
            final int midy = (int)(screenPos[0] + width / 2);
            final int screenWidth = (int) context.getResources().getDisplayMetrics().widthPixels;
            // 48 dips scaled by density; at density 2.0 the toast is assumed to be 96 px tall.
            final int estimatedToastHeight = (int)(ESTIMATED_TOAST_HEIGHT_DIPS * context.getResources().getDisplayMetrics().density);

            Toast cheatSheet = Toast.makeText(context, translatedTitle, Toast.LENGTH_SHORT);
            // Below when the view's top is closer to the screen top than one toast height. Example
            // at 96 px: a top at 50 goes below, a top at 300 goes above.
            final boolean showBelow = screenPos[1] < estimatedToastHeight;
            if (showBelow)
            {
                // Show below
                // Offsets are after decorations (e.g. status bar) are factored in
                cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midy - screenWidth / 2, screenPos[1] - displayFrame.top + height);
            }
            else
            {
                // Show above
                // Offsets are after decorations (e.g. status bar) are factored in
                cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midy - screenWidth / 2, screenPos[1] - displayFrame.top - estimatedToastHeight);
            }

            cheatSheet.show();
            handled = true;
        }
        return handled;
    }

    /**
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        // Repeats the login check from onCreate because this method also runs for intents
        // delivered to an existing instance.
        super.onNewIntent(intent);
        if (!app.isLoggedIn() || !app.hasUCConfiguration()) {
            if (!UCSharedPreference.hasRestoreInfo()) {
                // Start the first screen
                final Intent launcherIntent = IntentUtils.createSingleTopActivityIntent(this, LauncherActivity.class);

                startActivity(launcherIntent);

                // We are done
                finish();
                return;
            }
            connectionManager.addConnectionEventListener(this);
            connectionManager.login();
        }

        final String action = intent.getAction();

        // CallUIHelper sees every intent before the actions below are handled.
        uiHelper.onNewIntent(intent);

        if (ACTION_XMPP_MESSAGE.equals(action)) {
            Log.d(TAG, "onNewIntent#ACTION_MESSAGE");
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String xmppUri = extras.getString(EXTRA_CONTACT_URI);
                // On tablets the chat start is sent through the pausable handler after 100 ms,
                // where storeMessage keeps it; phones start the chat directly.
                if (app.isTablet()) {
                    Message msg = handler.obtainMessage(MESSAGE_TYPE_STARTCHAT);
                    msg.obj = xmppUri;
                    handler.sendMessageDelayed(msg, 100);
                }
                else {
                    initiateChat(xmppUri);
                }
            }
        }
        else if ("view_pending_list".equals(action) || ACTION_ACCEPT_PENDING_GUEST.equals(action)) {
            // Pending-guest actions open my room, then a thread pops panel fragments one by one,
            // 100 ms apart, until popFragment returns false.
            switchToMyRoomTab();

            // Pop all fragments from the panel
            new Thread() {
                @Override
                public void run() {
                    while(panelController.popFragment()){
                        try {
                            sleep(100);
                        }
                        catch (InterruptedException e) {
                        }
                    }
                }
            }.start();
        }
        else if (ACTION_REQUEST_NUMBER.equals(action)) {
            // Enters chooser mode for picking a number.
            requestNumber();
        }
        else if (ACTION_NATIVE_CALL_PRIVILEGED.equals(action)) {
            // The privileged call is dialed at once as video or voice depending on the videocall
            // extra.
            if (intent.getBooleanExtra("videocall", false)) {
                new CallHelper(this).makeVideoCall(intent.getStringExtra(EXTRA_REMOTE_CONTACT_URI));
            } else {
                new CallHelper(this).makeVoiceCall(intent.getStringExtra(EXTRA_REMOTE_CONTACT_URI));
            }
        }
    }

    /**
     * Sign out from the application
     */
    public void signOut()
    {
        // The progress dialog covers the network checks; handleLogOut hides it on the UI thread
        // when the checks are done.
        ProgressActivity.showProgressDialog(this);
        new Thread()
        {

            @Override
            public void run()
            {
                BroadWorksAnywhereLocData duplicateLoc = null;
                boolean bwaState = false;
                BroadWorksMobilityData bwMobilityData = null;
                BroadWorksMobileIdentity mobileIdentity = null;
                boolean bwmState = false;
                boolean roState = false;
                CallForwardData data = null;

                // Checks run only with push notifications enabled, or VoIP mode configured and
                // active, and only with an own phone number; otherwise all three flags stay false
                // and the plain exit confirmation is shown.
                if (app.getUCConfiguration().arePushNotificationsEnabled() ||
                        app.getUCConfiguration().isVoipModeEnabled() && UCSharedPreference.isVoipModeActive()) {
                    String ownNum = CallSettings.getInstance().getOwnPhoneNumber();
                    if (!TextUtils.isEmpty(ownNum)) {
                        // Each check needs network connectivity and logs its own errors, so one
                        // failed request leaves its flag false without skipping the others.
                        if (app.getConnectionManager().hasNetworkConnectivity()) {
                            try {
                                duplicateLoc = BWLocationUtils.getDuplicateBWALocation(ownNum);
                                if (duplicateLoc != null && !duplicateLoc.isActive()) {
                                    // The anywhere flag is set when a location for the own number
                                    // exists but is inactive, so sign-out can offer to switch it
                                    // on.
                                    bwaState = true;
                                }
                            }
                            catch (XsiException e) {
                                Log.e(TAG, "", e);
                            }
                        }

                        if (app.getConnectionManager().hasNetworkConnectivity()) {
                            try {
                                // When CallSettings reports the newer server version, mobility
                                // services are read first; if they are missing or active, the own
                                // number's mobile identity is flagged when alerting is off. Older
                                // servers flag inactive mobility data directly.
                                if (CallSettings.getInstance().isBroadWorksVersionAbove21()) {
                                    bwMobilityData = ClientCommonApplication.getInstance().getXsiRequestManager().getBroadWorksMobilityServicesRequest(CallSettings.getInstance().isBroadWorksVersionAbove20());
                                    if (bwMobilityData == null || bwMobilityData.isActive()) {
                                        mobileIdentity = BWLocationUtils.getDuplicateMobileIdentity(ownNum);
                                        if (mobileIdentity != null && !mobileIdentity.isEnableAlerting()) {
                                            bwmState = true;
                                        }
                                    }
                                }
                                else {
                                    // get specified duplicated location data set
                                    bwMobilityData = BWLocationUtils.getDuplicateBWMData(ownNum);
                                    if (bwMobilityData != null && !bwMobilityData.isActive()) {
                                        bwmState = true;
                                    }
                                }
                            }
                            catch (Exception e) {
                                Log.e(TAG, "", e);
                            }
                        }

                        if (app.getConnectionManager().hasNetworkConnectivity()) {
                            try {
                                data = BWLocationUtils.getDuplicateROLocation(ownNum);
                                // Remote office also needs a forward number, because the enabling
                                // request later reuses it.
                                if (data != null && !data.isActive() && !TextUtils.isEmpty(data.getForwardNumber())) {
                                    roState = true;
                                }
                            }
                            catch (XsiException e) {
                                Log.e(TAG, "", e);
                            }
                        }
                    }
                }
                // Runs on the worker thread; handleLogOut moves to the UI thread itself.
                handleLogOut(bwaState, bwmState, roState, duplicateLoc, bwMobilityData, mobileIdentity, data);
            }
        }.start();
    }

    private void handleLogOut(final boolean bwaState,
                              final boolean bwmState,
                              final boolean roState,
                              final BroadWorksAnywhereLocData bwaData,
                              final BroadWorksMobilityData bwmData,
                              final BroadWorksMobileIdentity bwmIdentity,
                              final CallForwardData roData)
    {

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The three flags pick a template with three, two, one or no setting names.
                // Example: anywhere and remote office set gives the two-name template with those
                // names. If formatting with names throws, the same template without arguments is
                // used.
                ProgressActivity.hideProgressDialog(MainActivity.this);
                StringBuilder exitconfirm = new StringBuilder();

                if (bwaState && bwmState && roState) {
                    try {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_all, getString(R.string.callsettings_broadworks_anywhere), getString(R.string.mobility_enabled), getString(R.string.callsettings_remote_office)));
                    }
                    catch (Exception e) {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_all));
                    }
                }
                else if (bwaState && bwmState) {
                    try {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_both, getString(R.string.callsettings_broadworks_anywhere), getString(R.string.mobility_enabled)));
                    }
                    catch (Exception e) {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_both));
                    }
                }
                else if (bwaState && roState) {
                    try {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_both, getString(R.string.callsettings_broadworks_anywhere), getString(R.string.callsettings_remote_office)));
                    }
                    catch (Exception e) {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_both));
                    }
                }
                else if (bwmState && roState) {
                    try {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_both, getString(R.string.mobility_enabled), getString(R.string.callsettings_remote_office)));
                    }
                    catch (Exception e) {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_both));
                    }
                }
                else if (bwaState) {
                    try {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_one, getString(R.string.callsettings_broadworks_anywhere)));
                    }
                    catch (Exception e) {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_one));
                    }
                }
                else if (bwmState) {
                    try {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_one, getString(R.string.mobility_enabled)));
                    }
                    catch (Exception e) {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_one));
                    }
                }
                else if (roState) {
                    try {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_one, getString(R.string.callsettings_remote_office)));
                    }
                    catch (Exception e) {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_one));
                    }
                }
                else {
                    exitconfirm.append(getString(R.string.exitconfirm));
                }

                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(MainActivity.this);
                // Signs out without touching any setting; it is the OK button when nothing is
                // flagged and the deny button otherwise.
                final DialogInterface.OnClickListener oldLogoutListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        disconnectFromServer();
                    }
                };

                if (!(bwaState || bwmState || roState)) {
                    builder.setPositiveButton(R.string.call_ok, oldLogoutListener).setNegativeButton(R.string.call_cancel, null);
                }
                else {
                    // Confirm re-enables each flagged setting on a worker thread, logging
                    // failures, and then disconnects whether or not those requests worked.
                    final DialogInterface.OnClickListener pushNotificationOffLogoutListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                            new Thread()
                            {
                                @Override
                                public void run()
                                {
                                    XsiRequestManager xsiManager = ClientCommonApplication.getInstance().getXsiRequestManager();
                                    if (bwaState) {
                                        try {
                                            bwaData.setActive(true);
                                            xsiManager.putBroadWorksAnywhereLocServicesRequest(bwaData.getTelephoneNumber(), bwaData);
                                        }
                                        catch (Exception e) {
                                            Log.e(TAG, "", e);
                                        }
                                    }
                                    if (bwmState) {
                                        try {
                                            if (CallSettings.getInstance().isBroadWorksVersionAbove21()) {
                                                // Newer servers switch on alerting for the found
                                                // identity; older ones send back the fetched
                                                // mobility data marked active.
                                                xsiManager.putMobilityAlerting(bwmIdentity.getIdentityUri(), true);
                                            }
                                            else {
                                                bwmData.setActive(true);
                                                xsiManager.putBroadWorksMobilityServicesRequest(bwmData, CallSettings.getInstance().isBroadWorksVersionAbove20());
                                            }
                                        }
                                        catch (Exception e) {
                                            Log.e(TAG, "", e);
                                        }
                                    }
                                    if (roState) {
                                        try {
                                            // A new active forward record copies number, ring
                                            // splash flag and ring count from the fetched remote
                                            // office data.
                                            CallForwardData enabledData = new CallForwardData(true, roData.getForwardNumber(), roData.isRingSplashEnabled(), roData.getNbRings());

                                            // 205: remote office service
                                            xsiManager.putCallForwardServicesRequest(205, enabledData);
                                        }
                                        catch (XsiException e) {
                                            Log.e(TAG, "Can't handle remote office data", e);
                                        }
                                    }
                                    disconnectFromServer();

                                }
                            }.start();
                            dialog.dismiss();
                        }
                    };
                    // Three buttons: confirm re-enables and signs out, deny only signs out, cancel
                    // keeps the session.
                    builder.setPositiveButton(R.string.push_notification_enable_confirm, pushNotificationOffLogoutListener).setNegativeButton(R.string.push_notification_enable_deny, oldLogoutListener).setNeutralButton(R.string.call_cancel, null);
                }

                builder.setMessage(exitconfirm.toString()).setTitle(R.string.signout);

                // The dialog is skipped if the activity is already finishing, since the checks can
                // outlast it.
                if (!(isFinishing())) {
                    builder.build().show();
                }
            }
        });
    }

    /**
     * Clear the tabs and go to the login screen to log out.
     */
    private void disconnectFromServer()
    {
        // Clears the tab fragments, starts LoginActivity with the logout action as a single-top
        // intent, then finishes this activity.
        Log.d(TAG, "[reconnect] disconnectFromServer");
        if (tabsAdapter != null)
            clear(tabsAdapter);
        Intent intent = IntentUtils.createSingleTopActivityIntent(this, LoginActivity.class);
        intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT");
        startActivity(intent);
        finish();
        Log.d(TAG, "[reconnect] disconnectFromServer finish");
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle is asked first so the home button opens the drawer; the two new-chat
        // items are handled here and every other item goes to the superclass.
        boolean result = false;

        if (drawerToggle.onOptionsItemSelected(item)) {
            result = true;
        }
        else {
            if (item.getItemId() == R.id.new_chat_single) {
                startNewSingleChat();
                result = true;
            }
            else if (item.getItemId() == R.id.new_chat_group) {
                startNewGroupChatChooser(null);
                result = true;
            }
            else {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    @Override
    public void startNewSingleChat()
    {
        // The chosen buddy returns through onActivityResult under PICK_SINGLE_CHAT_PARTICIPANT.
        startActivityForResult(new Intent(this, SingleChatChooserActivity.class), PICK_SINGLE_CHAT_PARTICIPANT);
    }

    /**
     * Start the handle About button.
     */
    private void handleAboutButton()
    {
        final Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Start the handle Settings button.
     */
    private void handleSettingsButton()
    {
        final Intent intent = new Intent(this, PreferencesActivity.class);
        startActivity(intent);
    }

    /**
     * Open the edit group screen.
     */
    @Override
    public void onUpdateGroup(int group, ArrayList<Integer> inGroupBuddies)
    {
        // Open edit group activity
        Intent intent = new Intent(this, ContactGroupActivity.class);
        // The edit screen receives the group id and the ids of its current members.
        intent.putExtra("GROUP_ID_EXTRA", group);
        intent.putExtra("IN_GROUP_BUDDIES", inGroupBuddies);
        startActivity(intent);
    }

    /**
     * Open the create group screen.
     */
    @Override
    public void onCreateNewGroup()
    {
        Intent intent = new Intent(this, ContactGroupActivity.class);
        startActivity(intent);
    }

    /**
     * Open the group chat participant chooser.
     */
    @Override
    public void startNewGroupChatChooser(ChatBean currentChatBean)
    {
        // The menu passes null and onAddParticipantChooser passes the open chat; the result
        // returns under PICK_GROUP_CHAT_PARTICIPANTS, where an empty room id starts a new group.
        Intent intent = GroupChatChooserActivity.newIntent(this, currentChatBean);
        startActivityForResult(intent, PICK_GROUP_CHAT_PARTICIPANTS);
    }

    /**
     * Re-initialize the tabs when the configuration was updated.
     */
    @Override
    public void onConfigurationUpdated()
    {
        // Rebuilding the tabs touches views, so it is posted to the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                initTabs();
            }
        });
    }

    /**
     * Start the handle Presence button.
     */
    private void handlePresenceButton()
    {
        final Intent intent = new Intent(this, PresenceEditActivity.class);
        startActivity(intent);
    }

    /**
     * Handle back button presses similar to old menu button behavior if the drawer is open.
     */
    @Override
    public void onBackPressed()
    {

        // Order: the registered listener, then an open drawer, then the panel stack; only if
        // nothing was popped does it move to the first tab, and back on the first tab sends the
        // task to the background unless the contacts fragment refuses.
        if (backPressedListener == null || backPressedListener.onBackPressed() == false) {
            if (drawerLayout.isDrawerOpen(drawer)) {
                drawerLayout.closeDrawer(drawer);
            }
            else if (panelController.popFragment() == false) {
                if (canGoToBackground()) {
                    // If the contacts fragment is absent or not added, nothing prevents going to
                    // the background.
                    Fragment fragment = tabsAdapter.getItemByTag("contacts");
                    if (fragment != null && fragment.isAdded()) {
                        if (((ContactTabFragment)fragment).canGoBackground())
                            moveTaskToBack(true);
                    }
                    else {
                        moveTaskToBack(true);
                    }
                }
            }
            // Chooser mode is left on any back press the listener did not consume, even one that
            // only closed the drawer or popped a panel.
            if (isModeChooser()) {
                resetModeChooser();
                uiHelper.updateCurrentCalls();
            }
            this.supportInvalidateOptionsMenu();
            //Making hide softKeyboard
            ContextUtils.hideSoftInput(this, getCurrentFocus());
        }
    }

    private void resetModeChooser()
    {
        // Replaces the mode with a new ChooserMode and rebuilds the tabs so the tab set follows
        // it.
        mode = new ChooserMode();
        initTabs();
    }

    public boolean canGoToBackground()
    {
        // Back from any tab but the first selects tab 0 and returns false. Example: on tab 2, one
        // back selects tab 0; a second back can move the app to the background.
        boolean result = true;

        if(tabLayout.getSelectedTabPosition() > 0){
            tabLayout.getTabAt(0).select();
            tabLayout.setScrollPosition(0, 0, true);
            result = false;
        }
        return result;
    }

    /**
     * The query executed when the activity is destroyed.
     *
     * @see android.app.Activity#onDestroy()
     */
    protected void onDestroy()
    {
        Log.d(TAG, "[reconnect] onDestroy");
        // Undoes the registrations made in onCreate, stops the native call overlay service and
        // drops any progress dialog; exceptions from the superclass are swallowed.
        if(uiHelper != null)
        {
            uiHelper.onDestroy();
        }

        MockMSRPChatManager.getInstance().removeChatModificationListener(this);

        Intent serviceIntent = new Intent(this, NativeCallOverlayService.class);
        stopService(serviceIntent);

        // Dismissed so a connect or disconnect progress dialog does not outlive the window.
        dismissDialogs();

        app.getXmppManager().unregisterChatListener(XMPPChatManagerUIListener.getInstance());
        app.getXmppManager().removeChatManagementListener(this);

        app.removeMessageNotifiable(messageNotifiable);

        connectionManager.removeConnectionEventListener(this);
        ownAvatarManager.removeOwnAvatarChangedListener(this);
        app.getOwnPresenceManager().removeOwnPresenceChangedListener(this);
        try {
            super.onDestroy();
        }
        catch(Exception e) {
        }
    }

    /**
     * @see android.app.Activity#onResume()
     */
    protected void onResume()
    {
        super.onResume();

        // Marks the app as in the foreground and takes background events; onPause reverses both.
        app.setAppRunAtBackground(false);
        app.getBackgroundEventManager().setListener(this);

        // Check if logged in
        if (!app.isLoggedIn() || !app.hasUCConfiguration()) {
            // Same login check as onCreate, since the session can end while the activity sits in
            // the background.
            if (!UCSharedPreference.hasRestoreInfo()) {
                // Start the first screen
                final Intent launcherIntent = IntentUtils.createSingleTopActivityIntent(this, LauncherActivity.class);

                startActivity(launcherIntent);

                // We are done
                finish();
                return;
            }
            connectionManager.addConnectionEventListener(this);
            connectionManager.login();
        }

        // CallUIHelper resumes before the tab refresh below.
        uiHelper.onResume();

        // Update items with change
        refresh();

        // The rooms icon and pending guest badge can change while away, so they are rebuilt.
        updateRoomsTab();

        // Check if contacts need to be updated
        MockMSRPChatManager.getInstance().checkContactDisplaySettingsChanged();

        // Avoid the keyboard to be shown when the activity starts
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Refresh the network state
        connectionManager.forceUpdateNetworkState();

        // check if we need to make call from url scheme
        UrlSchemeEvent urlSchemeEvent = app.getPendingUrlSchemeEvent();
        // A pending URL scheme call is taken and cleared before dialing, so it runs only once.
        if (urlSchemeEvent != null) {
            app.setPendingUrlSchemeEvent(null);
            CallHelper callHelper = new CallHelper(this);
            callHelper.makeUrlSchemeCall(urlSchemeEvent.getNumber(), urlSchemeEvent.getCallOption());
        }
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Each one-time dialog flag is cleared before its dialog opens, so it shows once; both
        // also need their configuration switch.
        if (UCSharedPreference.shouldShowAnywhereReminder() && app.getUCConfiguration().isBroadworksAnywhereMandatory()) {
            UCSharedPreference.setShowAnywhereReminder(false);
            createAnywhereRemindDialog();
        }

        if (UCSharedPreference.shouldShowWelcomeDialog() && app.getUCConfiguration().isWelcomeDialogEnabled()) {
            UCSharedPreference.setShowWelcomeDialog(false);
            createWelcomeDialog();
        }
    }

    /**
     * @see android.app.Activity#onPostResume()
     */
    protected void onPostResume()
    {
        super.onPostResume();

        // Same condition as onPostCreate; panel controller and handler resume here, pairing with
        // pause in onPause.
        if (app.isLoggedIn() || UCSharedPreference.hasRestoreInfo()) {
            uiHelper.onPostResume();
            panelController.resume();

            handler.resume();

            // Make sure connection bar is displayed correctly
            switchConnectivityBar();

            // The emergency calling check runs on every resume while logged in or restorable.
            Call911Manager.checkEmergencyCalling(this);
        }
    }

    /**
     * @see android.app.Activity#onPause()
     */
    protected void onPause()
    {
        // Pauses the helper, panel controller and handler before marking the app as running in the
        // background.
        uiHelper.onPause();

        panelController.pause();

        handler.pause();

        app.setAppRunAtBackground(true);
        app.getBackgroundEventManager().setListener(null);
        
        super.onPause();
    }

    /**
     * A buddy request or room invitation waits: its dialog shows over this screen.
     */
    @Override
    public void onNewEvent()
    {
        // Asks the background event manager to show any waiting event on this screen.
        app.getBackgroundEventManager().checkForEvents(this);
    }

    /**
     * Called when screen sharing info was received for a chat.
     */
    @Override
    public void onScreenSharingInfoReceived(ChatBean chatBean) {
        // Routed through the pausable handler with the chat's session id; storeMessage keeps this
        // code.
        Message msg = handler.obtainMessage(MESSAGE_TYPE_UPDATE_USS);
        msg.obj = chatBean.getSessionId();
        handler.sendMessage(msg);
    }

    private void onUSSUpdated(String xmppUri){
        // Acts only when the communication fragment is on top of the panel stack and exists; a
        // chat not found is passed on as null.
        ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(xmppUri);
        Log.d(TAG, "[screen-sharing] onScreenSharingInfoReceived " + xmppUri);
        if(panelController.isLast("COMMUNICATION_FRAGMENT_TAG")) {
            CommunicationFragment communicationFragment = getCommunicationFragment();
            if (communicationFragment != null) {
                panelController.showFragment("COMMUNICATION_FRAGMENT_TAG");
                communicationFragment.handleScreenSharingInfoReceived(chatBean);
            }
        }
    }

    private void createAnywhereRemindDialog()
    {
        // Started from the application context, which requires the new task flag.
        Intent intent = new Intent(app, DialogActivity.class);
        intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "ANYWHERE DIALOG");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
        app.startActivity(intent);
    }

    private void createWelcomeDialog()
    {
        Intent intent = new Intent(app, DialogActivity.class);
        intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "WELCOME_DIALOG");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
        app.startActivity(intent);
    }

    /**
     * Handler which shows alert dialog with "connecting" label.
     */
    private void showXmppConnectDialog()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Any earlier connect or disconnect dialog is dismissed first so they never stack.
                dismissDialogs();
                xmppConnectDialog = new ProgressDialog(MainActivity.this);
                xmppConnectDialog.setCancelable(false);
                xmppConnectDialog.setMessage(getString(R.string.connecting));
                xmppConnectDialog.show();
            }
        });
    }

    /**
     * Handler which shows alert dialog with "disconnecting" label.
     */
    private void showXmppDisconnectDialog()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dismissDialogs();
                xmppDisconnectDialog = new ProgressDialog(MainActivity.this);
                xmppDisconnectDialog.setCancelable(false);
                xmppDisconnectDialog.setMessage(getString(R.string.disconnecting));
                xmppDisconnectDialog.show();
            }
        });
    }

    /**
     * Dismis connect and disconnect dialogs.
     */
    private void dismissDialogs()
    {
        // Only dialogs still showing are dismissed and their references cleared.
        if (xmppConnectDialog != null && xmppConnectDialog.isShowing()) {
            xmppConnectDialog.dismiss();
            xmppConnectDialog = null;
        }

        if (xmppDisconnectDialog != null && xmppDisconnectDialog.isShowing()) {
            xmppDisconnectDialog.dismiss();
            xmppDisconnectDialog = null;
        }
    }

    /**
     * Handle a connectivity change by updating the connectivity bar, dialogs and rooms tab.
     */
    private void handleConnectivityChange()
    {
        // Posted to the UI thread because it updates the bar, dialogs and the rooms tab.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Switch to appropriate bar
                switchConnectivityBar();

                //Dismiss dialogs if any of them still exists
                dismissDialogs();

                // Tell the rooms tab the own room was left when XMPP is disconnected
                Fragment fragment = tabsAdapter.getItemByTag("rooms");
                // With XMPP down, the rooms tab is told the own room was left.
                if (fragment != null && fragment.isAdded() && !app.isXmppConnected()) {
                    ((RoomsTabFragment)fragment).onOwnRoomLeft();
                }
            }
        });
    }

    /**
     * @see com.belrito.android.common.listener.ConnectionEventListener#onConnectivityChange()
     */
    public void onConnectivityChange()
    {
        handleConnectivityChange();
    }

    /**
     * Show a dialog to inform user about xmpp disconnect procedure.
     *
     * @see com.belrito.android.common.listener.ConnectionEventListener#onLogoutXmppOnlyStarted()
     */
    public void onLogoutXmppOnlyStarted()
    {
        showXmppDisconnectDialog();
    }

    /**
     * Show a dialog to inform user about xmpp connect procedure.
     *
     * @see com.belrito.android.common.listener.ConnectionEventListener#onLoginXmppOnlyStarted()
     */
    public void onLoginXmppOnlyStarted()
    {
        showXmppConnectDialog();
    }

    /**
     * Toast to inform user about failure of xmpp connect procedure.
     *
     * @see com.belrito.android.common.listener.ConnectionEventListener#onXmppOnlyConnectFailed()
     */
    @Override
    public void onXmppOnlyConnectFailed()
    {
        // Both XMPP results refresh the bar and dialogs before the toast.
        handleConnectivityChange();
        BackgroundToast.show(this, getString(R.string.xmpp_failed_to_connect));
    }

    /**
     * Toast to inform user about successful xmpp connect procedure.
     *
     * @see com.belrito.android.common.listener.ConnectionEventListener#onXmppOnlyConnect()
     */
    @Override
    public void onXmppOnlyConnect()
    {
        handleConnectivityChange();
        BackgroundToast.show(this, getString(R.string.xmpp_connected));
    }

    /**
     * Switch the connectivity bar
     */
    private void switchConnectivityBar()
    {
        Intent serviceIntent = new Intent(app, ConnectionStateNotificationForegroundService.class);

        boolean hasNetwork = app.getConnectionManager().hasNetworkConnectivity();

        // With network and a push-connected client there is nothing to report: the bar is hidden
        // and the notification service stopped.
        if (hasNetwork && app.isPNConnectedClient())
        {
            hideConnectivityBar();
            stopService(serviceIntent);
            return;
        }

        // Voice calls: network is required, and SIP must be connected when active
        // Chat: network is required, and XMPP or PN for chat must be connected when XMPP is enabled
        boolean callsUnavailable = (!hasNetwork || (app.isSipActive() && !app.isSipConnected()));
        // Incoming calls are flagged only when outgoing calls work, push notifications are enabled
        // and push is disconnected.
        boolean incomingCallsUnavailable = (!callsUnavailable) && app.getUCConfiguration().arePushNotificationsEnabled() && app.arePNDisconnected();
        boolean chatUnavailable = !hasNetwork || (app.isXmppEnabled() && !app.isXmppConnected() && !app.arePNForChatConnected());
        int messageResId = 0;

        // Priority: calls and chat, calls, incoming calls and chat, incoming calls, chat, then all
        // fine. Example: network up, SIP active but not connected, XMPP connected gives calls
        // unavailable only.
        if (callsUnavailable && chatUnavailable) {
            messageResId = R.string.chat_calls_unavailable;
            serviceIntent.setAction("ACTION_CHAT_AND_CALLS_UNAVAILABLE");
        }
        else if (callsUnavailable) {
            messageResId = R.string.calls_unavailable;
            serviceIntent.setAction("ACTION_CALLS_UNAVAILABLE");
        }
        else if (incomingCallsUnavailable && chatUnavailable) {
            messageResId = R.string.chat_incoming_calls_unavailable;
            serviceIntent.setAction("ACTION_CHAT_AND_INCOMING_CALLS_UNAVAILABLE");
        }
        else if (incomingCallsUnavailable) {
            messageResId = R.string.incoming_calls_unavailable;
            serviceIntent.setAction("ACTION_INCOMING_CALLS_UNAVAILABLE");
        }
        else if (chatUnavailable) {
            messageResId = R.string.chat_unavailable;
            serviceIntent.setAction("ACTION_CHAT_UNAVAILABLE");
        }
        else {
            messageResId = 0;
            serviceIntent.setAction("ACTION_CHAT_AND_CALLS_AVAILABLE");
        }

        // Update the connection state notification unless this is a PN enabled client
        if (!app.isPNEnabledClient())
        {
            app.startService(serviceIntent);
        }
        // A zero message id means everything works and the bar is hidden.
        if (messageResId == 0) {
            hideConnectivityBar();
        }
        else {
            showConnectivityBar(messageResId);
        }
    }

    /**
     * Show alternative connectivity text with the given resource id.
     *
     * @param messageResId The resouce id for the message
     */
    private void showConnectivityBar(int messageResId)
    {
        connectivity_bar.setVisibility(View.VISIBLE);
        connectivity_label.setText(messageResId);
    }

    /**
     * Hide alternative connectivity text.
     */
    private void hideConnectivityBar()
    {
        connectivity_bar.setVisibility(View.GONE);
        connectivity_label.setText("");
    }

    /**
     * Clear all tab fragments.
     *
     * @param tabsAdapter FragmentAdapter for getting fragment
     */
    private void clear(final TabsAdapter tabsAdapter)
    {
        // Posted to the UI thread; a failing onClear is ignored so the other fragments still get
        // cleared.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                for (String key : tabsAdapter.getTabs().keySet()) {
                    TabAdapter adapter = (TabAdapter)tabsAdapter.getItemByTag(key);
                    if(adapter != null) {
                        try {
                            adapter.onClear();
                        }
                        catch(Exception e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Refresh the active fragment.
     */
    public void refresh()
    {
        // Only the selected tab's fragment is refreshed, found through the string tag stored on
        // its tab.
        String tag = (String)tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
        if (tabsAdapter.getTabByTag(tag) != null) {
            TabAdapter adapter = (TabAdapter)tabsAdapter.getItemByTag(tag);
            if(adapter != null) {
                adapter.onRefresh();
            }
        }
    }

    /**
     * Change view orientation.
     */
    public void changeViewOrientation(int rotation)
    {
        // Passes the rotation to every created tab fragment; failures are ignored per fragment.
        for (String key : tabsAdapter.getTabs().keySet()) {
            TabAdapter adapter = (TabAdapter)tabsAdapter.getItemByTag(key);
            if(adapter != null){
                try {
                    adapter.onChangeViewOrientation(rotation);
                }
                catch(Exception e) {
                }
            }
        }
    }

    /**
     * @see android.support.v7.app.AppCompatActivity#supportInvalidateOptionsMenu
     */
    public void supportInvalidateOptionsMenu()
    {
        // Posts the real invalidation to the pager's queue so it runs after the current UI work;
        // before the pager exists the call does nothing.
        if (viewPager != null) {
            viewPager.post(new Runnable()
            {
                public void run()
                {
                    MainActivity.super.supportInvalidateOptionsMenu();
                }
            });
        }
    }

    /**
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returning false hides the menu while not logged in and without restore info.
        if (app.isLoggedIn() || UCSharedPreference.hasRestoreInfo()) {
            // Colorize icons
            ((ColorizedToolbar) toolbar).colorize();

            if (app.isTablet()) {
                // On tablets the full screen button appears only when the communication fragment
                // is on top, and the header shows unless a call is visible; otherwise the left
                // panel is forced back and the header hidden.
                if (panelController.isLast("COMMUNICATION_FRAGMENT_TAG") && getCommunicationFragment() != null) {
                    fullScreenButton.setVisibility(View.VISIBLE);

                    final View leftPanel = findViewById(R.id.left_panel);
                    if (leftPanel.getVisibility() == View.VISIBLE) {
                        fullScreenButton.setImageResource(R.drawable.action_expand_left_selector);
                        fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen) + "\n" + getString(R.string.accessibility_off));
                    }
                    else {
                        fullScreenButton.setImageResource(R.drawable.action_shrink_left_selector);
                        fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen) + "\n" + getString(R.string.accessibility_on));
                    }

                    if (getCommunicationFragment().isCallFragmentVisible()) {
                        header.setVisibility(View.GONE);
                    }
                    else {
                        header.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    fullScreenButton.setVisibility(View.GONE);
                    findViewById(R.id.left_panel).setVisibility(View.VISIBLE);
                    findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
                    header.setVisibility(View.GONE);
                }
            }
            else {
                // Phones lock the drawer closed while the panel has fragments and either a visible
                // communication fragment or chooser mode.
                if (panelController.hasFragments() && (getCommunicationFragment() != null && getCommunicationFragment().isVisible() || isModeChooser())) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
                else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }

            // In chooser mode the navigation icon becomes a back arrow.
            updatePresenceIcon(!isModeChooser());
            
            return super.onPrepareOptionsMenu(menu);
        }
        return false;
    }

    public void setHeaderIcon(XMPPContact contact)
    {
        // A null contact hides the status; so does a contact for which populateXMPPStatusResId
        // sets nothing.
        if (contact == null) {
            status_text.setVisibility(View.GONE);
            return;
        }

        boolean result = ResUtils.populateXMPPStatusResId(contact, status_text, 1, true);
        if (!result) {
            status_text.setVisibility(View.GONE);
        }
    }

    public void setHeaderBadge(int badge)
    {
        // -1 means no badge; any other value is used as a drawable resource.
        if (badge != -1) {
            header_badge.setVisibility(View.GONE);

            header_badge.setImageResource(badge);
            header_badge.setVisibility(View.VISIBLE);
        }
        else {
            header_badge.setVisibility(View.GONE);
        }
    }

    public void setHeaderTitle(String title)
    {
        header_title.setVisibility(View.GONE);

        header_title.setText(title);
        header_title.setVisibility(View.VISIBLE);
    }

    public void setHeaderCount(String count)
    {

        // An empty string hides the count; the count must not be null, as isEmpty is called on it.
        if (count.isEmpty()) {
            header_count.setVisibility(View.GONE);
        }
        else {
            header_count.setVisibility(View.GONE);

            header_count.setText(count);
            header_count.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update presence icon contents from the status cache.
     *
     * @param showPresenceIcon if true shows presence icon, otherwise shows Back arrow instead
     */
    private void updatePresenceIcon(boolean showPresenceIcon)
    {
        // The navigation icon is the menu icon with a presence badge when XMPP is on, a plain menu
        // icon without XMPP, or the back arrow when asked; the own presence row is refreshed in
        // every case.
        int status = app.getOwnPresenceManager().getStatus();
        Drawable drawable = null;

        if (showPresenceIcon) {
            if (app.isXmppEnabled()) {
                drawable = createDrawerIcon(status);
            }
            else {
                drawable = createDrawerIcon();
            }
            toolbar.setNavigationIcon(drawable);
        }
        else {
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        }

        UserProfileData profile = app.getUserProfileData();
        // Without profile data the name is blanked instead of keeping an old value.
        if (profile != null) {
            ownNameTextView.setText(ContactUtils.getDisplayName(profile));
        }
        else {
            ownNameTextView.setText("");
        }

        ownAvatarManager.setOwnAvatar(ownAvatarImageView);

        //Update text status message on presence
        ownPresenceTextView.setText(ResUtils.getXMPPStatusText(this, status));
        ownPresenceTextView.setCompoundDrawablesWithIntrinsicBounds(ResUtils.getPresenceDrawable(status, 1), null, null, null);

        //Update location
        String ownPresenceLocation = ownPresenceManager.getLocation();
        // Location and message lines are hidden when empty; otherwise their descriptions prefix a
        // spoken label.
        if (TextUtils.isEmpty(ownPresenceLocation)) {
            ownLocationTextView.setVisibility(View.GONE);
        }
        else {
            ownLocationTextView.setVisibility(View.VISIBLE);
            ownLocationTextView.setText(ownPresenceLocation);
            ownLocationTextView.setContentDescription(getString(R.string.personal_location) + "\n" + ownLocationTextView.getText());
        }

        //Update message
        String ownPresenceMessage = ownPresenceManager.getMessage();
        if (TextUtils.isEmpty(ownPresenceMessage)) {
            ownMessageTextView.setVisibility(View.GONE);
        }
        else {
            ownMessageTextView.setVisibility(View.VISIBLE);
            ownMessageTextView.setText(ownPresenceMessage);
            ownMessageTextView.setContentDescription(getString(R.string.personal_message) + "\n" + ownMessageTextView.getText());
        }
    }

    private LayerDrawable createDrawerIcon(int status)
    {
        // The presence badge is layered over the menu icon, both built from resources.
        Drawable presenceDrawable = ResUtils.getPresenceDrawable(status, 1);
        Drawable hamburgerDrawable = ResUtils.generateReusableTintedDrawable(R.drawable.sidebar_menu_button, R.color.PrimaryMenuButton);

        Drawable[] layers = {hamburgerDrawable, presenceDrawable};

        LayerDrawable draw = new LayerDrawable(layers);

        int shadowRadius = ContextUtils.translateDimensionToPixels(this, R.dimen.viewOffsetMicro);
        int presenceHeight = ContextUtils.translateDimensionToPixels(this, R.dimen.viewOffsetSmall);
        int drawerIconOffset = ContextUtils.translateDimensionToPixels(this, R.dimen.viewOffsetLarge);

        // Layer 1, the badge, is inset by the shadow radius on the left, by the small offset plus
        // shadow on top and by the large offset on the right and bottom.
        draw.setLayerInset(1, shadowRadius, //left
                           presenceHeight + shadowRadius, //top
                           drawerIconOffset, //right
                           drawerIconOffset); //bottom

        return draw;
    }

    private Drawable createDrawerIcon()
    {
        // Used when XMPP is off, so no presence badge is shown.
        return ResUtils.generateReusableTintedDrawable(R.drawable.sidebar_fullmenu_button, R.color.PrimaryMenuButton);
    }

    /**
     * @see DialpadOverflowFragment.OnDialpadOverflowEventListener#onDialpadOverflowEvent(int)
     */
    @Override
    public void onDialpadOverflowEvent(int eventId)
    {
        // Remove any visible dialpad overflow fragments when the action is selected
        DialpadTabFragment dFragment = (DialpadTabFragment) tabsAdapter.getItemByTag("call");
        // The overflow menu is removed before dispatching; unknown event ids do nothing more.
        if (dFragment != null) {
            dFragment.removeMenuOverflowFragment();
        }

        switch (eventId) {
            case 0: // call pull
                CallHelper callHelper = new CallHelper(this);
                callHelper.handleCallPull();
                break;
            case 1: // call park retrieve
                callHelper = new CallHelper(this);
                callHelper.handleCallParkRetrieve();
                break;
            case 2: // VoIP mode switch
                // The VoIP switch runs on a worker thread, then asks the dialpad to refresh its
                // VoIP state.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        uiHelper.handleSwitchVoipMode();
                        DialpadTabFragment fragment = (DialpadTabFragment) tabsAdapter.getItemByTag("call");
                        if (fragment != null) {
                            fragment.updateVoipModeState();
                        }
                    }

                }.start();
                break;
        }
    }

    /**
     * @see ContactTabFragment.OnStartChatEventListener#onStartChatEvent(AbstractContact)
     */
    @Override
    public void onStartChatEvent(AbstractContact contact)
    {
        // XMPP contacts chat directly; extended contacts use their first JID, reusing a known XMPP
        // contact or creating a temporary one; null contacts, contacts without JIDs and other
        // types start nothing.
        if (contact != null) {
            if (contact instanceof XMPPContact) {
                onCreateChat((XMPPContact) contact);
            }
            else if (contact instanceof ExtendedContact) {
                XMPPContact xmppContact = null;
                ArrayList<String> jidList = ((ExtendedContact) contact).getJidList();

                if (jidList.isEmpty() == false) {
                    xmppContact = app.getXmppContactManager().findContactByXmppUri(jidList.get(0));
                    if (xmppContact == null) {
                        xmppContact = app.getXmppContactManager().createTempXmppContact((ExtendedContact) contact);
                    }
                }
                // xmppContact must be not null to work properly. but it is possible if it failed to create temp_xmppContact.
                if (xmppContact != null) {
                    onCreateChat(xmppContact);
                }
            }
        }
    }

    /**
     * @see ChatTabFragment.OnChatEventListener#onChatEvent()
     */
    @Override
    public void onChatEvent()
    {
        switchToChatTab();
    }

    /**
     * Called when the own presence has changed.
     */
    @Override
    public void onPresenceChanged()
    {
        // Presence can change off the UI thread, so the menu rebuild is posted; it reapplies the
        // badged drawer icon.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * Update new message count.
     *
     * @param count The count for new unopened messages
     */
    public void updateNewMessageCount(int count)
    {
        //Update tab badge icon
        TabLayout.Tab chatTab = tabsAdapter.getTabByTag("im");
        // Count above zero shows the badge; otherwise it turns invisible but keeps its text, e.g.
        // 0. The description adds an unread line, singular for 1 and plural above, and ends with a
        // line break.
        if (chatTab != null)
        {
            TextView badge = (TextView) chatTab.getCustomView().findViewById(R.id.tab_badge);
            if (badge != null)
            {
                if (count > 0) {
                    badge.setVisibility(View.VISIBLE);
                }
                else {
                    badge.setVisibility(View.INVISIBLE);
                }
                String countString = Integer.toString(count);
                badge.setText(countString);
                //Adding update notification to Chat tab
                String tabAccessibilityText = getString(R.string.accessibility_chat_tab_label);
                if (count >= 1)
                {
                    tabAccessibilityText += "\n";
                    tabAccessibilityText += getString(R.string.accessibility_count_unread_items, countString, (count == 1 ? getString(R.string.accessibility_chat) : getString(R.string.accessibility_chats)));
                }

                tabAccessibilityText += "\n";
                chatTab.getCustomView().setContentDescription(tabAccessibilityText);
            }
        }

        // Update in-call controls
        CommunicationFragment communicationFragment = getCommunicationFragment();
        // In-call controls also refresh their message count if a call fragment exists.
        if (communicationFragment != null && communicationFragment.getCallFragment() != null) {
            communicationFragment.getCallFragment().updateMessageCount();
        }
    }

    public void updateVMCount(int count)
    {
        // Same badge rules as the chat tab, for voicemails on the dialpad tab.
        TabLayout.Tab dialpadTab = tabsAdapter.getTabByTag("call");
        if (dialpadTab != null)
        {
            TextView badge = (TextView) dialpadTab.getCustomView().findViewById(R.id.tab_badge);
            if (badge != null)
            {
                if (count > 0)
                {
                    badge.setVisibility(View.VISIBLE);
                }
                else
                {
                    badge.setVisibility(View.INVISIBLE);
                }
                String countString = Integer.toString(count);
                badge.setText(countString);
                String tabAccessibilityText = getString(R.string.accessibility_call_tab_label);
                //Add tab information to accessibility
                if (count >= 1)
                {
                    tabAccessibilityText += "\n";
                    tabAccessibilityText += getString(R.string.accessibility_count_new_items, countString, (count == 1 ? getString(R.string.accessibility_voicemail) : getString(R.string.accessibility_voicemails)));
                }
                dialpadTab.getCustomView().setContentDescription(tabAccessibilityText);
            }
            // The dialpad refresh happens only when the dialpad tab exists.
            DialpadTabFragment dFragment = (DialpadTabFragment) tabsAdapter.getItemByTag("call");
            if (dFragment != null)
            {
                dFragment.updateVMNotification();
            }
        }
    }

    public void updateMissedCallsCount(int count)
    {
        // Same badge rules, counting missed calls on the history tab.
        TabLayout.Tab calllogsTab = tabsAdapter.getTabByTag("history");
        if (calllogsTab != null)
        {
            TextView badge = (TextView) calllogsTab.getCustomView().findViewById(R.id.tab_badge);
            if (badge != null)
            {
                if (count > 0)
                {
                    badge.setVisibility(View.VISIBLE);
                }
                else
                {
                    badge.setVisibility(View.INVISIBLE);
                }
                String countString = Integer.toString(count);
                badge.setText(countString);

                String tabAccessibilityText = getString(R.string.accessibility_history_tab_label);
                if (count >= 1)
                {
                    tabAccessibilityText += "\n";
                    tabAccessibilityText += getString(R.string.accessibility_count_missed_items, countString, (count == 1 ? getString(R.string.accessibility_call) : getString(R.string.accessibility_calls)));
                }
                tabAccessibilityText += "\n";
                calllogsTab.getCustomView().setContentDescription(tabAccessibilityText);
            }
        }
    }

    /**
     * Select the chat tab
     */
    public void switchToChatTab()
    {
        // Selects the chat tab by its string tag.
        tabsAdapter.setCurrentTab("im");
    }

    /**
     * Select the chat tab
     */
    public void switchToChatTabIncall()
    {
        tabsAdapter.setCurrentTab("im");
    }

    /**
     * Select the call log tab
     */
    public void switchToCallLogTab()
    {
        tabsAdapter.setCurrentTab("history");
    }

    private void switchToMyRoomTab()
    {
        // Only when the rooms fragment exists is the rooms tab selected and told to show my room.
        Fragment tabFragment = tabsAdapter.getItemByTag("rooms");
        if (tabFragment != null && tabFragment instanceof RoomsTabFragment) {
            tabsAdapter.setCurrentTab("rooms");
            ((RoomsTabFragment)tabFragment).switchToMyRoom();
        }
    }

    /**
     * Updates Dialer Number
     * <p>
     * {@link com.belrito.android.common.listener.DialpadNumberListener#onDialpadNumberUpdated(String)}
     * </p>
     */
    @Override
    public void onDialpadNumberUpdated(String newNumber)
    {
        // Outside chooser mode dialpad edits are ignored here.
        if (isModeChooser()) {
            updateContactChooserFragmentNumber(newNumber);
        }
    }

    /**
     * Show preview from contact list
     *
     * {@inheritDoc}
     */
    @Override
    public void viewContactDetail(AbstractContact item)
    {
        // In chooser mode the contact feeds the chooser; otherwise an existing detail fragment is
        // brought forward and updated, or a new one is pushed.
        if (isModeChooser()) {
            updateContactChooserFragmentContactInfo(item);
        }
        else {
            if (panelController.contains("CONTACT_DETAIL_FRAGMENT_TAG")) {
                ViewContactFragment fragment = (ViewContactFragment) panelController.showFragment("CONTACT_DETAIL_FRAGMENT_TAG");
                fragment.updateContact(item);
            }
            else {
                panelController.showFragment("CONTACT_DETAIL_FRAGMENT_TAG", ViewContactFragment.newInstance(item, this));
            }
        }
    }

 /**
     * Show preview from directory.
     *
     * @see ViewContactDetailsListener#viewDirectoryContactDetail(ContactInfo)
     */
    @Override
    public void viewDirectoryContactDetail(ContactInfo listDataEntry)
    {
        // Same pattern as viewContactDetail, for directory entries.
        if (isModeChooser()) {
            updateContactChooserFragmentContactInfo(listDataEntry);
        }
        else {
            if (panelController.contains("CONTACT_DETAIL_FRAGMENT_TAG")) {
                ViewContactFragment fragment = (ViewContactFragment) panelController.showFragment("CONTACT_DETAIL_FRAGMENT_TAG");
                fragment.updateContactInfo(listDataEntry);
            }
            else {
                panelController.showFragment("CONTACT_DETAIL_FRAGMENT_TAG", ViewContactFragment.newInstance(listDataEntry, this));
            }
        }
    }

    /**
     * Show preview from call log.
     *
     * {@link com.belrito.android.common.listener.OnShowCallLogContactCardListener#onShowCallLogContactCard(OnDeleteCallLogsListener, CallLogInfo)}
     */
    @Override
    public void onShowCallLogContactCard(OnDeleteCallLogsListener callLogChangedListener, CallLogInfo dataEntry)
    {
        // Same pattern, for call log entries with their delete listener.
        if (isModeChooser()) {
            updateContactChooserFragmentContactInfo(dataEntry);
        }
        else {
            if (panelController.contains("CONTACT_DETAIL_FRAGMENT_TAG")) {
                ViewContactFragment fragment = (ViewContactFragment) panelController.showFragment("CONTACT_DETAIL_FRAGMENT_TAG");
                fragment.updateCallLogInfo(dataEntry, callLogChangedListener);
            }
            else {
                panelController.showFragment("CONTACT_DETAIL_FRAGMENT_TAG", ViewContactFragment.newInstance(dataEntry, callLogChangedListener, this));
            }
        }
    }

    /**
     * Start a chat session with the given contact
     *
     * @see com.belrito.android.common.listener.ChatManagementListener#onCreateChat(XMPPContact)
     */
    @Override
    public void onCreateChat(XMPPContact contact)
    {
        MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
        // Gets or creates the contact's chat; a null result starts nothing, and initiateChat then
        // goes through the pausable handler.
        ChatBean chatBean = chatManager.retrieveContactChat(contact, null);

        if (chatBean != null) {
            initiateChat(chatBean);
        }
    }

    /**
     * Show an error when joining a group chat failed
     *
     * @see com.belrito.android.common.listener.GroupChatManagementListener#onGroupChatJoinFailed(boolean)
     */
    @Override
    public void onGroupChatJoinFailed(final boolean isRestricted)
    {
        // Hides the progress dialog and shows the private-room error or the general error.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                ProgressActivity.hideProgressDialog(app);

                Toast msg;
                if (isRestricted) {
                    msg = Toast.makeText(MainActivity.this, R.string.group_chat_join_private_error, Toast.LENGTH_LONG);
                }
                else {
                    msg = Toast.makeText(MainActivity.this, R.string.group_chat_join_general_error, Toast.LENGTH_LONG);
                }
                msg.show();
            }
        });
    }

    /**
     * @see com.belrito.android.common.listener.GroupChatManagementListener#onLeaveAllGroupChatRooms()
     */
    @Override
    public void onLeaveAllGroupChatRooms()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Both tabs are updated only when their fragments are added.
                Fragment fragment = tabsAdapter.getItemByTag("im");
                if (fragment != null && fragment.isAdded()) {
                    ChatTabFragment chatF = (ChatTabFragment) fragment;
                    chatF.onRefresh();
                }

                Fragment roomFragment = tabsAdapter.getItemByTag("rooms");
                if (roomFragment != null && roomFragment.isAdded()) {
                    RoomsTabFragment myRoomFragment = (RoomsTabFragment) roomFragment;
                    myRoomFragment.onOwnRoomLeft();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // data is read only for RESULT_OK; the superclass sees every result afterwards.
        if (requestCode == PICK_GROUP_CHAT_PARTICIPANTS) {
            if (resultCode == RESULT_OK) {
                String roomSessionId = data.getStringExtra("SESSION_ID_EXTRA");
                ArrayList<String> buddies = data.getStringArrayListExtra("SELECTED_BUDDIES_EXTRA");

                onMultipleParticipantsChosen(roomSessionId, buddies);
            }
        }
        else if (requestCode == PICK_SINGLE_CHAT_PARTICIPANT) {
            if (resultCode == RESULT_OK) {
                String buddy = data.getStringExtra("SELECTED_BUDDY_EXTRA");
                startSingleChat(buddy);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onMultipleParticipantsChosen(String roomJid, ArrayList<String> buddies)
    {
        // An empty room id starts a new group chat; otherwise the buddies are invited to the room
        // found under that id, and inviteParticipantsToGroupChat skips a room not found.
        if (StringUtils.isEmpty(roomJid)) {
            startGroupChat(buddies);
        }
        else {
            MockMSRPChatManager manager = MockMSRPChatManager.getInstance();
            GroupChatBean currentXMPPRoom = (GroupChatBean) manager.findChatByXmppUri(roomJid);

            inviteParticipantsToGroupChat(buddies, currentXMPPRoom);
        }
    }

    public static void startGroupChat(ArrayList<String> buddies)
    {
        // Without an XMPP connection a connection lost toast is shown; otherwise an unnamed room
        // is created with the buddies.
        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
            Toast.makeText(ClientCommonApplication.getInstance(), R.string.connectionlost, Toast.LENGTH_SHORT).show();
        }
        else {
            ClientCommonApplication.getInstance().getXmppManager().createGroupChat("", buddies);
        }
    }

    public static void inviteParticipantsToGroupChat(ArrayList<String> buddies, GroupChatBean currentXMPPRoom)
    {
        if (currentXMPPRoom != null) {
            // One invitation extension is reused; each non-empty buddy gets its own message
            // through the room's chat, and a send failure is logged while the loop goes on.
            GroupChatInvitation invitation = new GroupChatInvitation(currentXMPPRoom.getXmppRoom().getRoomJid());

            for (String buddy : buddies) {
                if (!TextUtils.isEmpty(buddy)) {
                    org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(buddy);
                    m.addExtension(invitation);

                    try {
                        currentXMPPRoom.getXmppRoom().getChat().sendMessage(m);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        }
    }

    @Override
    public void onParticipantChosen(String buddy)
    {
        startSingleChat(buddy);
    }

    private void startSingleChat(String uri)
    {
        // Empty uris and contacts not found start nothing.
        if (StringUtils.isEmpty(uri) == false) {
            XMPPContact contact = app.getXmppContactManager().findContactByXmppUri(uri);
            if (contact != null) {
                onCreateChat(contact);
            }
        }
    }

    @Override
    public void onAddParticipantChooser(ChatBean chatBean)
    {
        startNewGroupChatChooser(chatBean);
    }


    @Override
    public void onAddContact(String action)
    {
        // The action string passes through to the add contact screen.
        Intent intent = new Intent(this, ContactAddActivity.class);
        intent.putExtra(ContactAddFragment.EXTRA_ACTION, action);
        startActivity(intent);
    }

    /**
     * Update current calls
     */
    @Override
    public void updateCurrentCalls()
    {
        // Sent through the handler; storeMessage returns false for this code.
        Message msg = handler.obtainMessage(MESSAGE_TYPE_UPDATE_CALLS);
        handler.sendMessage(msg);
    }

    @Override
    public void showXsiCall()
    {
        // Ignored in chooser mode; an existing communication fragment is brought forward,
        // otherwise one is created with a handle_xsi_call argument.
        if (isModeChooser() == false) {
            CommunicationFragment fragment = getCommunicationFragment();
            if (fragment != null) {
                panelController.showFragment("COMMUNICATION_FRAGMENT_TAG");
                fragment.handleXsiCall();
            }
            else {
                Bundle args = new Bundle();
                args.putBoolean("handle_xsi_call", true);
                panelController.showFragment("COMMUNICATION_FRAGMENT_TAG", args);
            }
        }
    }

    @Override
    public void showCall(Call call, boolean isFocusOnCall)
    {
        // An existing communication fragment handles the current call; a new one gets the call id
        // and focus flag as arguments.
        CommunicationFragment fragment = getCommunicationFragment();
        if (fragment != null) {
            panelController.showFragment("COMMUNICATION_FRAGMENT_TAG");
            fragment.handleCurrentCall(isFocusOnCall);
        }
        else {
            Bundle args = new Bundle();
            args.putBoolean("handle_current_call", true);
            args.putBoolean("is_all_focus", isFocusOnCall);
            args.putInt("EXTRA_CALL_ID", call.getId());
            panelController.showFragment("COMMUNICATION_FRAGMENT_TAG", args);
        }
    }

    /**
     * Update the group chat view and chat message count
     */
    @Override
    public void onChatBeanDataChanged()
    {
        // Group chat views are redrawn, and the message count is refreshed for any chat type.
        if (getCommunicationFragment() != null) {
            if (getCommunicationFragment().getChatFragment() != null && getCommunicationFragment().getChatFragment() instanceof GroupChatFragment) {
                ((GroupChatFragment) getCommunicationFragment().getChatFragment()).updateView();
            }
            getCommunicationFragment().updateChatMessageCount();
        }
    }

    private CommunicationFragment getCommunicationFragment()
    {
        return (CommunicationFragment) panelController.getFragment("COMMUNICATION_FRAGMENT_TAG");
    }

    /**
     * Present the dialpad tab
     *
     * @see com.belrito.android.common.listener.CommunicationViewEventListener#showDialpadTab()
     */
    @Override
    public void showDialpadTab()
    {
        // On tablets in full screen the button click restores the left panel so the dialpad is
        // seen.
        tabsAdapter.setCurrentTab("call");
        if(ClientCommonApplication.getInstance().isTablet() && findViewById(R.id.left_panel).getVisibility() != View.VISIBLE) {
            fullScreenButton.performClick();
        }

        DialpadTabFragment fragment = (DialpadTabFragment)tabsAdapter.getItemByTag("call");
        if(fragment != null) {
            fragment.animateDigitsTextView();
        }
    }

    /**
     * Does nothing.
     *
     * @see com.belrito.android.common.listener.CommunicationViewEventListener#hideDialpadTab()
     */
    @Override
    public void hideDialpadTab()
    {
    }

    /**
     * Present the call log tab
     *
     * @see com.belrito.android.common.listener.CommunicationViewEventListener#showCallLogTab()
     */
    @Override
    public void showCallLogTab()
    {
        switchToCallLogTab();
    }

    /**
     * Present the chat tab
     *
     * @see com.belrito.android.common.listener.CommunicationViewEventListener#showChatTab()
     */
    @Override
    public void showChatTab()
    {
        // The last panel fragment is hidden first; the tab switch follows through the handler
        // after 200 ms.
        ChatBean chatBean = MockMSRPChatManager.getInstance().getCurrentChat();

        // Close an empty non-group chat on phones
        if (app.isTablet() == false && chatBean != null && chatBean.getChatType() != 2 && MockMSRPChatManager.getInstance().getChatHistory(chatBean).isEmpty()) {
            MockMSRPChatManager.getInstance().closeChat(chatBean);
        }
        panelController.hideLastFragment();
        Message msg = handler.obtainMessage(MESSAGE_TYPE_SHOWCHATS_INCALL);
        handler.sendMessageDelayed(msg, 200);
    }

    /**
     * Close the chat fragment
     * 1) close the call for the chat if we had one, after confirmation
     * 2) remove the chat transcript
     * 3) remove the chat view area if the one closed was loaded.
     */
    @Override
    public void closeChatFragment(final ChatBean chatBean)
    {
        // Single and group chats follow one pattern: with a call or active share, a confirmation
        // ends the call first; otherwise the chat is removed at once. Other bean types are
        // ignored.
        final CommunicationFragment communicationFragment = getCommunicationFragment();

        if (chatBean instanceof SingleChatBean) {

            if (hasConversation(chatBean)) {

                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle(R.string.leaving_conversation_title);
                builder.setMessage(R.string.leaving_conversation_confirmation);
                builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        closeCallForChat(chatBean);

                        if (communicationFragment == null) {
                            removeSingleChat(chatBean);
                        }
                        else {
                            communicationFragment.closeConversation(chatBean);
                            removeSingleChat(chatBean, communicationFragment);
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.call_cancel, null);
                builder.build().show();
            }
            else {
                if (communicationFragment == null) {
                    removeSingleChat(chatBean);
                }
                else {
                    removeSingleChat(chatBean, communicationFragment);
                }
            }
        }
        else if (chatBean instanceof GroupChatBean) {
            if (hasConversation(chatBean)) {
                // show alert confirmation dialog
                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle(R.string.leaving_conversation_title);
                builder.setMessage(R.string.leaving_conversation_confirmation);
                builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        closeCallForChat(chatBean);

                        if (communicationFragment == null) {
                            removeGroupChat(chatBean);
                        }
                        else {
                            communicationFragment.closeConversation(chatBean);
                            removeGroupChat(chatBean, communicationFragment);
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.call_cancel, null);
                builder.build().show();
            }
            else {
                if (communicationFragment == null) {
                    removeGroupChat(chatBean);
                }
                else {
                    removeGroupChat(chatBean, communicationFragment);
                }
            }
        }
    }

    private void closeCallForChat(ChatBean chatBean)
    {
        // Ends only the call linked to this chat, if any.
        Call call = ClientCommonApplication.getInstance().getCommunicationManager().getCallForChat(chatBean);
        if (call != null) {
            ClientCommonApplication.getInstance().getCallControllerBusinessLogic().endCall(call.getId());
        }
    }

    private boolean hasConversation(ChatBean chatBean)
    {
        // A chat counts as a conversation when it has a call or an active share.
        return ClientCommonApplication.getInstance().getCommunicationManager().getCallForChat(chatBean) != null || chatBean.hasActiveSharing();
    }

    private void removeSingleChat(final ChatBean chatBean, final CommunicationFragment communicationFragment)
    {
        // Removes the chat, then the panel only if it showed this chat.
        removeSingleChat(chatBean);

        removeCommunicationFragmentIfCurrentChat(chatBean, communicationFragment);
    }

    private void removeSingleChat(final ChatBean chatBean)
    {
        // With push for chat connected, the message log is synced first and the chat removed in
        // the callback; otherwise it is removed at once.
        if (ClientCommonApplication.getInstance().arePNForChatConnected()) {
            ProgressActivity.showProgressDialog(this);

            new Thread()
            {
                @Override
                public void run()
                {
                    MockMSRPChatManager.getInstance().getUMSMessageChangeLog(new UMSMessageSyncListener()
                    {
                        @Override
                        public void onMessageLogSynced()
                        {
                            removeLocalSingleChat(chatBean);

                            ProgressActivity.hideProgressDialog(MainActivity.this);
                        }
                    });
                }
            }.start();
        }
        else {
            removeLocalSingleChat(chatBean);
        }
    }

    private void removeLocalSingleChat(ChatBean chatBean)
    {
        // Clears stored history before closing the chat.
        ClientCommonApplication.getInstance().getXmppManager().clearHistory(chatBean.getSessionId());
        MockMSRPChatManager.getInstance().closeChat(chatBean);
    }

    private void removeGroupChat(final ChatBean chatBean, final CommunicationFragment communicationFragment)
    {
        removeGroupChat(chatBean);

        removeCommunicationFragmentIfCurrentChat(chatBean, communicationFragment);
    }

    private void removeCommunicationFragmentIfCurrentChat(final ChatBean chatBean, final CommunicationFragment communicationFragment)
    {
        // Remove the view if we closed the currently loaded chat area
        ChatFragment chatView = communicationFragment.getChatFragment();
        // communicationFragment must not be null; the panel closes only if its chat view shows
        // this chat.
        boolean isCurrentChat = chatView != null && chatView.getCurrentChatBean() != null && chatView.getCurrentChatBean().equals(chatBean);
        if (isCurrentChat) {
            // just close this fragment
            panelController.removeFragment("COMMUNICATION_FRAGMENT_TAG");
        }
    }

    private void removeGroupChat(final ChatBean chatBean)
    {
        // Leaving the own room is announced before removal.
        if(chatBean.getSessionId().equals(MockMSRPChatManager.getInstance().getOwnRoomId())){
            MockMSRPChatManager.getInstance().notifyOwnRoomLeft(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName());
        }
        if (ClientCommonApplication.getInstance().arePNForChatConnected()) {
            ProgressActivity.showProgressDialog(this);

            new Thread()
            {
                @Override
                public void run()
                {
                    MockMSRPChatManager.getInstance().getUMSMessageChangeLog(new UMSMessageSyncListener()
                    {
                        @Override
                        public void onMessageLogSynced()
                        {
                            removeLocalGroupChat(chatBean);

                            ProgressActivity.hideProgressDialog(MainActivity.this);
                        }
                    });
                }
            }.start();
        }
        else {
            removeLocalGroupChat(chatBean);
        }
    }

    private void removeLocalGroupChat(final ChatBean chatBean)
    {
        // Deletes the room's messages and chat; the own room refreshes the rooms tab.
        ClientCommonApplication.getInstance().getXmppManager().deleteMessagesForRoom(((GroupChatBean) chatBean).getXmppRoom().getRoomJid());
        MockMSRPChatManager.getInstance().removeGroupChat(chatBean);

        if(((GroupChatBean) chatBean).getXmppRoom().getRoomJid().equals(MockMSRPChatManager.getInstance().getOwnRoomId())){
            updateRoomsTab();
        }
    }

    @Override
    public void leaveConversation(final GroupChatBean chatBean)
    {
        // Same confirmation flow as closeChatFragment, but leaves the room instead of removing it.
        final CommunicationFragment communicationFragment = getCommunicationFragment();

        if (hasConversation(chatBean)) {
            // show alert confirmation dialog
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle(R.string.leaving_conversation_title);
            builder.setMessage(R.string.leaving_conversation_confirmation);
            builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    closeCallForChat(chatBean);
                    if (communicationFragment == null) {
                        leaveGroupChat(chatBean);
                    }
                    else {
                        communicationFragment.closeConversation(chatBean);
                        leaveGroupChat(chatBean, communicationFragment);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.call_cancel, null);
            builder.build().show();
        }
        else {
            if (communicationFragment == null) {
                leaveGroupChat(chatBean);
            }
            else {
                leaveGroupChat(chatBean, communicationFragment);
            }
        }
    }

    private void leaveGroupChat(final GroupChatBean chatBean, final CommunicationFragment communicationFragment)
    {
        // After leaving, the chat list and menu are refreshed.
        leaveGroupChat(chatBean);

        // Remove the view if we closed the currently loaded chat area
        ChatFragment chatView = communicationFragment.getChatFragment();
        boolean isCurrentChat = chatView != null && chatView.getCurrentChatBean() != null && chatView.getCurrentChatBean().equals(chatBean);
        if (isCurrentChat) {
            // just close this fragment
            panelController.removeFragment("COMMUNICATION_FRAGMENT_TAG");
        }

        refreshChatList();

        supportInvalidateOptionsMenu();
    }

    public void refreshChatList()
    {
        Fragment fragment = tabsAdapter.getItemByTag("im");
        if (fragment != null && fragment instanceof ChatTabFragment) {
            ((ChatTabFragment) fragment).refreshChatList();
        }
    }

    private void leaveGroupChat(final GroupChatBean chatBean)
    {
        // Leaves only a joined room with a chat object; the own room also announces leaving.
        MultiUserChat chat = chatBean.getXmppRoom().getChat();
        if (chat != null && chat.isJoined()) {
            chatBean.leaveRoom();
            if(chatBean.getSessionId().equals(MockMSRPChatManager.getInstance().getOwnRoomId())){
                MockMSRPChatManager.getInstance().notifyOwnRoomLeft(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName());
            }
        }
    }

    private ArrayList<Integer> generateLeftDrawerContent()
    {
        // Items appear in the order added; settings and about are always present. Example: call
        // settings shown, no extras, no help URL gives 4, 5, 7.
        final ArrayList<Integer> content = new ArrayList<Integer>();

        // Call Control Options
        if (shouldShowCallSettings()) {
            content.add(4);
        }

        // "Settings"
        content.add(5);

        //add update location
        if (Call911Manager.shouldShowEmergencyLocationUpdateAtWill()) {
            content.add(9);
        }

        // "Call Center"
        if (app.getUCConfiguration().isCallCenterEnabled() && LicenseManager.getInstance().isCallCenterLicensed()) {
            content.add(6);
        }

        // "Test Call"
        if (app.getUCConfiguration().isTestCallsEnabled()) {
            content.add(3);
        }

        // "External Link"
        if (app.getUCConfiguration().isExternalLinkShown()) {
            content.add(10);
        }

        // "About"
        content.add(7);

        //Add help
        if (!TextUtils.isEmpty(UCSharedPreference.getHelpUrl())) {
            content.add(8);
        }
        return content;
    }

    private boolean shouldShowCallSettings()
    {
        // Any single visible call setting, or my room enabled, shows the entry.
        UCConfiguration config = app.getUCConfiguration();
        return config.isBroadworksAnywhereShown() || config.isBroadworksMobilityShown() || config.isDefaultCallTypeShown()
                || config.isRemoteOfficeShown() || config.isCallForwardingAlwaysShown() || config.isCallForwardingBusyShown()
                || config.isCallForwardingNotReachableShown() || config.isCallForwardingNoAnswerShown() || config.isCallingLineIdDeliveryBlockingShown()
                || config.isDoNotDisturbShown() || config.isSimultaneousRingPersonalShown() || config.isConnectedLineIdentificationPresentationShown() || config.isConnectedLineIdentificationRestrictionShown() || config.isMyRoomEnabled();
    }

    private void handleExternalLink()
    {
        // With no app to open the link, a not supported toast appears.
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse(app.getUCConfiguration().getExternalLink()));
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.feature_not_supported, Toast.LENGTH_LONG).show();
        }
    }

    private void initiateChat(String remoteXmppUri)
    {
        // Retrieve the chat bean
        MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
        // Unknown uris do nothing. Unless rooms is selected, the chat tab is selected first; the
        // chat then becomes current and is started, creating the fragment with init_chat if
        // missing.
        ChatBean chatBean = chatManager.findChatByXmppUri(remoteXmppUri);

        if (chatBean != null) {

            if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().equals("rooms") == false) {
                // Start chat tab
                onChatEvent();
            }

            // Set the chat to be current
            chatManager.setCurrentChat(chatBean);

            CommunicationFragment fragment = getCommunicationFragment();
            if (fragment != null) {
                panelController.showFragment("COMMUNICATION_FRAGMENT_TAG");
                fragment.initiateChat();
            }
            else {
                Bundle args = new Bundle();
                args.putBoolean("init_chat", true);
                panelController.showFragment("COMMUNICATION_FRAGMENT_TAG", args);
            }
        }
    }

    @Override
    public void initiateChat(ChatBean chatBean)
    {
        // Goes through the pausable handler with the session id.
        Message msg = handler.obtainMessage(MESSAGE_TYPE_STARTCHAT);
        msg.obj = chatBean.getSessionId();
        handler.sendMessage(msg);
    }

    @Override
    public void onGroupChatCreated(final XmppRoom room)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // A pending room resumes in place. Otherwise it opens unless it is the own room on
                // a phone with another tab than chat selected; only non-own rooms switch to the
                // chat tab.
                boolean ownRoomChat = room.getRoomJid().equals(MockMSRPChatManager.getInstance().getOwnRoomId());
                GroupChatBean currentChat = MockMSRPChatManager.getInstance().createGroupChatBean(room);

                if (currentChat != null) {
                    ArrayList<GroupChatBean> pendingChats = MockMSRPChatManager.getInstance().getPendingChatBeans();

                    ProgressActivity.hideProgressDialog(app);

                    if (pendingChats.contains(currentChat)) {
                        MockMSRPChatManager.getInstance().removePendingChatBean(currentChat);
                        currentChat.resumeSession();
                        if (ownRoomChat) {
                            updateRoomsTab();
                        }
                    }
                    else if (ownRoomChat == false || (ownRoomChat && app.isTablet()) || tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().equals("im")) {
                        if (ownRoomChat == false) {
                            onChatEvent();
                        }
                        initiateChat(currentChat);
                    }
                }
            }
        });
    }

    /**
     * @see com.belrito.android.xmpp.OwnAvatarChangedListener#onAvatarChanged()
     */
    @Override
    public void onAvatarChanged()
    {
        // Posted to the UI thread because it updates the drawer avatar.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ownAvatarManager.setOwnAvatar(ownAvatarImageView);
            }
        });
    }

    /**
     * @see com.belrito.android.common.listener.GroupManagementListener#onStartGroupChat(Group)
     */
    @Override
    public void onStartGroupChat(Group group)
    {
        // Only extended contacts with a JID contribute, one first JID each.
        ArrayList<String> uris = new ArrayList<String>();

        for (AbstractContact contact : group.getContacts()) {
            if (contact instanceof ExtendedContact && ((ExtendedContact) contact).getJidList().isEmpty() == false) {
                uris.add(((ExtendedContact) contact).getJidList().get(0));
            }
        }
        // Start an ad hoc group chat
        ClientCommonApplication.getInstance().getXmppManager().createGroupChat("", uris);
    }

    /**
     * @see com.belrito.android.common.listener.GroupManagementListener#onEditGroup(Group)
     */
    @Override
    public void onEditGroup(Group group)
    {
        // Collects member ids for the edit screen.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (AbstractContact contact : group.getContacts()) {
            ids.add(contact.getId());
        }
        onUpdateGroup(group.getId(), ids);
    }

    /**
     * @see com.belrito.android.common.listener.GroupManagementListener#onRemoveGroup(Group)
     */
    @Override
    public void onRemoveGroup(Group group)
    {
        // Removes the group locally, then through the XMPP manager.
        Addressbook addressbook = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook();
        addressbook.removeGroup(group);
        ClientCommonApplication.getInstance().getXmppManager().removeGroup(group, addressbook);
    }

    @Override
    public void onSelectContact(AbstractContact contact)
    {
        // Forwards to the contacts fragment when it exists.
        if (tabsAdapter != null) {
            Fragment contactFragment = tabsAdapter.getItemByTag("contacts");
            if (contactFragment instanceof ContactTabFragment) {
                ((ContactTabFragment) contactFragment).onSelectContact(contact);
            }
        }
    }

    @Override
    public void onSelectContact(ContactInfo contact)
    {
        if (tabsAdapter != null) {
            Fragment contactFragment = tabsAdapter.getItemByTag("contacts");
            if (contactFragment instanceof ContactTabFragment) {
                ((ContactTabFragment) contactFragment).onSelectContact(contact);
            }
        }
    }

    @Override
    public void onRemoveContactSelection()
    {
        if (tabsAdapter != null) {
            Fragment contactFragment = tabsAdapter.getItemByTag("contacts");

            if (contactFragment instanceof ContactTabFragment) {
                ((ContactTabFragment) contactFragment).onRemoveSelection();
            }
        }
    }

    @Override
    public void onSelectChat(ChatBean chatBean)
    {
        if (tabsAdapter != null) {
            Fragment contactFragment = tabsAdapter.getItemByTag("im");
            if (contactFragment instanceof ChatTabFragment) {
                ((ChatTabFragment) contactFragment).onSelectChat(chatBean);
            }
        }
    }

    @Override
    public void onRemoveChatSelection()
    {
        if (tabsAdapter != null) {
            Fragment chatFragment = tabsAdapter.getItemByTag("im");
            if (chatFragment instanceof ChatTabFragment) {
                ((ChatTabFragment) chatFragment).onRemoveSelection();
            }
        }
    }

    @Override
    public void onSelectCurrentCall(Call call)
    {
        // No effect before any call adapter exists.
        if (currentCallsAdapter != null) {
            currentCallsAdapter.onSelectCall(call);
            currentCallsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRemoveCallSelection()
    {
        if (currentCallsAdapter != null) {
            currentCallsAdapter.removeSelection();
        }
    }

    @Override
    public void onSelectCallLog(CallLogInfo info)
    {
        if (tabsAdapter != null) {
            Fragment fragment = tabsAdapter.getItemByTag("history");
            if (fragment instanceof CallLogTabFragment) {
                ((CallLogTabFragment) fragment).onSelection(info);
            }
        }
    }

    @Override
    public void onRemoveCallLogSelection()
    {
        if (tabsAdapter != null) {
            Fragment fragment = tabsAdapter.getItemByTag("history");
            if (fragment instanceof CallLogTabFragment) {
                ((CallLogTabFragment) fragment).onRemoveSelection();
            }
        }
    }

    @Override
    public void onGroupChatDismissed(GroupChatBean chatBean)
    {
        // No confirmation: any linked call ends at once.
        final CommunicationFragment communicationFragment = getCommunicationFragment();

        if (hasConversation(chatBean)) {
            closeCallForChat(chatBean);
        }
        if (communicationFragment != null) {
            communicationFragment.closeConversation(chatBean);
            removeCommunicationFragmentIfCurrentChat(chatBean, communicationFragment);
        }
        if(chatBean.getXmppRoom().getRoomJid().equals(MockMSRPChatManager.getInstance().getOwnRoomId())){
            updateRoomsTab();
        }
    }

    @Override
    public void onContactRemoved(AbstractContact contact)
    {
        // Closes the panel only when the removed contact's JID equals the current chat's session
        // id.
        String contactJid = "";
        if (contact instanceof ExtendedContact) {
            if (((ExtendedContact) contact).getJidList().isEmpty() == false) {
                contactJid = ((ExtendedContact) contact).getJidList().get(0);
            }
        }
        else if (contact instanceof XMPPContact) {
            contactJid = ((XMPPContact) contact).getUri();
        }

        ChatBean currentChat = MockMSRPChatManager.getInstance().getCurrentChat();

        if (TextUtils.isEmpty(contactJid) == false && currentChat != null && contactJid.equals(currentChat.getSessionId())) {
            panelController.removeFragment("COMMUNICATION_FRAGMENT_TAG");
        }
    }

    @Override
    public void onRoomsGuestLinkDataRetrieved(final String response, final String userName, final String roomId, final int action){
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Posted to the UI thread for the link dialog.
                GuestClientUtils.handleLink(MainActivity.this, roomId, userName, response, action);
            }
        });
    }

    @Override
    public void onEmptyCommunicationFragment() {
        // Menu rebuilt after the panel empties.
        panelController.removeFragment("COMMUNICATION_FRAGMENT_TAG");
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onGuestClientRequestReceived(GuestIQ iq) {
        // Badge first, then the rooms fragment if added.
        updateRoomsTab();
        Fragment fragment = tabsAdapter.getItemByTag("rooms");
        if(fragment != null && fragment.isAdded()) {
            RoomsTabFragment roomsFragment = (RoomsTabFragment) fragment;
            roomsFragment.onGuestClientRequestReceived(iq);
        }
    }

    public void updateRoomsTab() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Icon shows joined state; the badge counts pending guests, with description lines
                // like the other tabs.
                TabLayout.Tab roomTab = tabsAdapter.getTabByTag("rooms");
                if (roomTab != null){
                    View view = roomTab.getCustomView();
                    if(view != null) {
                        // Init icon
                        ImageView img = (ImageView)view.findViewById(R.id.tab_icon);
                        String tabAccessibilityText = getString(R.string.accessibility_my_room_tab_label);

                        if(MockMSRPChatManager.getInstance().isOwnRoomJoined() == true) {
                            img.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_rooms_joined));
                            tabAccessibilityText += "\n" + getString(R.string.accessibility_myroom_joined);
                        }
                        else {
                            img.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_rooms));
                        }

                        int count = ClientCommonApplication.getInstance().getXmppManager().getRoomPendingGuestClients().size();
                        TextView badge = (TextView) roomTab.getCustomView().findViewById(R.id.tab_badge);
                        String countString = Integer.toString(count);
                        if (badge != null) {
                            if (count > 0) {
                                badge.setVisibility(View.VISIBLE);
                            }
                            else {
                                badge.setVisibility(View.INVISIBLE);
                            }
                            badge.setText(countString);
                        }
                        if (count >= 1) {
                            tabAccessibilityText += "\n";
                            tabAccessibilityText += getString(R.string.accessibility_count_pending_guest_items, countString,
                                                      (count == 1 ? getString(R.string.accessibility_guest_request) : getString(R.string.accessibility_guest_requests)));
                        }
                        tabAccessibilityText += "\n";
                        view.setContentDescription(tabAccessibilityText);
                    }
                }
            }
        });
    }

    private void requestNumber() {
        // Rereads the mode, rebuilds tabs for it and shows the chooser.
        mode = app.getCallControllerBusinessLogic().getChooserMode();
        initTabs();
        enableChoosingOptions();
    }

    private void enableChoosingOptions() {
        showContactChooserFragment();
        // Calls list is hidden while choosing.
        current_calls_layout.setVisibility(View.GONE);
    }

    public boolean isModeChooser() {
        return mode != null && mode.isModeChooser();
    }

    private void showContactChooserFragment() {
        // Reuses an existing chooser fragment or pushes a new one.
        if (panelController.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
            IncallContactChooserFragment fragment = (IncallContactChooserFragment) panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
            fragment.updateMode(mode);
        }
        else {
            panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG", IncallContactChooserFragment.newInstance(mode));
        }
    }

    private void updateContactChooserFragmentContactInfo(AbstractContact contact) {
        // Tablets update or push the chooser panel; phones open a number picker.
        if(app.isTablet()) {

            if (panelController.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                IncallContactChooserFragment fragment = (IncallContactChooserFragment) panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                fragment.updateContact(contact);
            }
            else {
                panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG", IncallContactChooserFragment.newInstance(mode, contact));
            }
        }
        else {
            IncallContactChooserFragment.chooseNumberForContactInfo(this, contact);
        }
    }

    private void updateContactChooserFragmentContactInfo(CallLogInfo contact) {
        if(app.isTablet()) {

            if (panelController.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                IncallContactChooserFragment fragment = (IncallContactChooserFragment) panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                fragment.updateContact(contact);
            }
            else {
                panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG", IncallContactChooserFragment.newInstance(mode, contact));
            }
        }
        else {
            IncallContactChooserFragment.chooseNumberForContactInfo(this, contact);
        }
    }

    private void updateContactChooserFragmentContactInfo(ContactInfo contact) {
        if(app.isTablet()) {

            if (panelController.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                IncallContactChooserFragment fragment = (IncallContactChooserFragment) panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                fragment.updateContact(contact);
            }
            else {
                panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG", IncallContactChooserFragment.newInstance(mode, contact));
            }
        }
        else {
            IncallContactChooserFragment.chooseNumberForContactInfo(this, contact);
        }
    }

    private void updateContactChooserFragmentNumber(String newNumber) {
        if(app.isTablet()) {

            if (panelController.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                IncallContactChooserFragment fragment = (IncallContactChooserFragment) panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                fragment.updateNumber(newNumber);
            }
            else {
                panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG", IncallContactChooserFragment.newInstance(mode, newNumber));
            }
        }
        else {
            IncallContactChooserFragment.chooseNumberFromDialpad(this, newNumber);
        }
    }

    public void enableDrawer() {
        // The presence icon is set before the lock and indicator change.
        updatePresenceIcon(true);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_IDLE);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.syncState();
    }

    public void disableDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_DRAGGING);
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.syncState();
        // Applied after syncState, so the back arrow is the last icon set.
        updatePresenceIcon(false);
    }

    /**
     * <code>OnItemClickListener</code> class that handles clicking on a menu item in the drawer.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Position 0 is the presence header; others subtract the header count to index the
            // adapter.
            if (position == 0) {
                if (LicenseManager.getInstance().isChatLicensed()) {
                    handlePresenceButton();
                    drawerLayout.closeDrawer(drawer);
                }
            }
            else {
                final Integer item = leftDrawerAdapter.getItem(position - leftDrawerListView.getHeaderViewsCount());

                // Codes match generateLeftDrawerContent; unknown codes only close the drawer.
                switch (item) {
                    case 7: // about
                        handleAboutButton();
                        break;
                    case 3: // test call
                        CallHelper helper = new CallHelper(MainActivity.this);
                        helper.handleTestCall();
                        break;
                    case 4: // call settings
                        Intent intent = new Intent(MainActivity.this, CallSettingsActivity.class);
                        startActivity(intent);
                        break;
                    case 5: // settings
                        handleSettingsButton();
                        break;
                    case 9: // update location
                        Call911Manager.updateEmeregencyLocationOnDemand(MainActivity.this, UCSharedPreference.getLastLoggedInUser(), UCSharedPreference.getLastLoggedInPassword());
                        break;
                    case 6: { // call center
                        startActivity(new Intent(MainActivity.this, CallCenterActivity.class));
                        break;
                    }
                    case 10: // external link
                        handleExternalLink();
                        break;
                    case 8: // help
                        ContextUtils.launchHelpLink(MainActivity.this);
                        break;
                    default:
                        // Unknown item selected
                        break;
                }
                drawerLayout.closeDrawer(drawer);
            }
        }
    }

    public final class TabSwitchListener<T extends Fragment> implements TabLayout.OnTabSelectedListener
    {

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Reselecting syncs the pager to the tab.
            tabsAdapter.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Picking a tab on tablets leaves full screen.
            if (app.isTablet()) {
                View leftPanel = findViewById(R.id.left_panel);
                if (leftPanel.getVisibility() == View.GONE) {
                    leftPanel.setVisibility(View.VISIBLE);
                    findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
                }
            }
            drawerLayout.closeDrawers();
            tabsAdapter.setCurrentItem(tab.getPosition());
            // Example: during initTabs with default contacts, a rooms selection skips
            // onTabSelected, while contacts still gets it.
            if (areTabsInitialized || !tab.getTag().equals("rooms") || "rooms".equals(defaultTagName)) {
                TabAdapter adapter = (TabAdapter)tabsAdapter.getItem(tab.getPosition());
                if (adapter != null)
                    adapter.onTabSelected();
            }

           }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

            // Tells the tab's fragment it left.
            TabAdapter adapter = (TabAdapter)tabsAdapter.getItem(tab.getPosition());
            if (adapter != null)
                adapter.onTabUnselected();
        }
    }
}
