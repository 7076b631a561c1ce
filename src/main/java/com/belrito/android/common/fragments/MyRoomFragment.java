/*
 * Shows the user's own conference room: buttons to call, chat in, and join or leave the room, a
 * collapsible dial-in section, and a participant list with long-press options. The fragment reads
 * room state from the MockMSRPChatManager singleton, which it registers with in onCreateView and
 * leaves in onDestroy. onResume and onRefresh bring the myRoom bean in line with the manager's
 * joined flag. onRoomJoined stores the bean, rebuilds the participants and subscribes to contact
 * changes; onRoomLeft undoes this once the manager no longer reports the room as joined. View
 * changes made from these callbacks are posted with runOnUiThread, and only while the host
 * activity is alive.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.DialogListAdapter;
import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.listener.OnRoomListRetrievedListener;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xmpp.MyRoomParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ResUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

/**
 * Listens for contact changes, which it subscribes to only between onRoomJoined and onRoomLeft,
 * and for room-list events from the chat manager.
 */
public class MyRoomFragment extends Fragment implements
        OnContactChangedEventListener, OnRoomListRetrievedListener {

    private TextView callLabel;
    private TextView chatLabel;
    private TextView roomLabel;

    private TextView emptyText;
    private ListView participantList;

    /**
     * Replaced by a new adapter on every populateParticipants run, and set to null by
     * clearParticipants.
     */
    private MyRoomParticipantAdapter participantAdapter;

    /**
     * Row of call, chat and join/leave labels, hidden on tablets.
     */
    private LinearLayout room_actions;

    private TextView dialInTitleLabel;
    private TextView dialInNumberLabel;
    private TextView conferenceIDLabel;
    private TextView moderatorPinLabel;
    private TextView securityPinLabel;
    private TextView dial_in_number_value;
    private TextView conference_id_value;
    private TextView moderator_pin_value;
    private TextView security_pin_value;

    /**
     * Content of the dial-in section; tapping dial_in_info toggles it, and updateDialInState keeps
     * the arrow and header description in step with it.
     */
    private RelativeLayout dial_in_content;
    private ImageView dial_in_group_indicator;
    private LinearLayout dial_in_header;

    private LinearLayout dial_in_info;

    /**
     * Bean of the joined own room. onRefresh or onRoomJoined sets it, onRoomLeft clears it, and
     * the menu, chat, leave and participant code all read it.
     */
    private GroupChatBean myRoom;

    private MockMSRPChatManager chatManager;

    /**
     * Replaced with a new list on each populateParticipants run; the current adapter and the kick
     * handler both work on the list they were built with.
     */
    private ArrayList<ParticipantData> participants;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is fetched here, so onCreateView depends on onCreate having run first.
        chatManager = MockMSRPChatManager.getInstance();

        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rooms_myroom_fragment, container, false);

        // Balanced by the removal in onDestroy, not in onDestroyView.
        chatManager.addRoomListRetrievedListener(this);

        room_actions = (LinearLayout) view.findViewById(R.id.room_actions);

        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        if (app.isTablet()) {
            room_actions.setVisibility(View.GONE);
        }

        callLabel = (TextView)view.findViewById(R.id.callLabel);
        callLabel.setText(R.string.call_room);
        callLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoomBridgeData data = chatManager.getMyRoomInfoData();

                final String roomNumber = data.getConferenceNumber();
                // Audio-only applies only when the configuration asks for an audio-only room and
                // UVS audio is off.
                boolean audioOnly = app.getUCConfiguration().isMyRoomAudioOnly()
                        && !ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
                        .isUvsAudioEnabled();
                // With UVS audio off, the general video flag decides; with it on, the UVS video
                // flag decides. For example, UVS audio on and UVS video off gives false, so a
                // voice call is made.
                boolean videoAllowed = (!ClientCommonApplication.getInstance()
                        .getCallControllerBusinessLogic().isUvsAudioEnabled()
                        && ClientCommonApplication.getInstance()
                        .getCallControllerBusinessLogic().isVideoEnabled())
                        || (ClientCommonApplication.getInstance()
                        .getCallControllerBusinessLogic().isUvsAudioEnabled()
                        && ClientCommonApplication.getInstance()
                        .getCallControllerBusinessLogic().isUvsVideoEnabled());

                CallHelper callHelper = new CallHelper(getActivity());
                // A video-capable call needs video to be allowed and audio-only to be off; in
                // every other case a plain voice call is placed.
                if (videoAllowed && !audioOnly) {
                    callHelper.makeAudioOrVideoCall(roomNumber, data);
                } else {
                    callHelper.makeVoiceCall(roomNumber, data);
                }
            }
        });

        chatLabel = (TextView)view.findViewById(R.id.chatLabel);
        chatLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChat();
            }
        });

        roomLabel = (TextView)view.findViewById(R.id.roomLabel);
        roomLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins when there is no bean or its chat is not joined; otherwise leaves through
                // the host activity.
                if (myRoom == null || !myRoom.getXmppRoom().getChat().isJoined()) {
                    app.getXmppManager().joinOwnRoom();
                } else {
                    leaveRoom();
                }
            }
        });

        // Must come after the three labels are assigned, since updateRoomButtons sets their
        // drawables and enabled state.
        updateRoomButtons();

        dialInTitleLabel = (TextView) view.findViewById(R.id.dial_in_title);
        dialInNumberLabel = (TextView) view.findViewById(R.id.dial_in_number);
        conferenceIDLabel = (TextView) view.findViewById(R.id.conference_id);
        moderatorPinLabel = (TextView) view.findViewById(R.id.moderator_pin);
        securityPinLabel = (TextView) view.findViewById(R.id.security_pin);

        dial_in_header = (LinearLayout) view.findViewById(R.id.dial_in_header);
        dial_in_info = (LinearLayout) view.findViewById(R.id.dial_in_info);
        dial_in_info.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isShown is taken as the current state, so visible content is collapsed and
                // hidden content is expanded; the indicator is then refreshed to match.
                dial_in_content.setVisibility(dial_in_content.isShown() ? View.GONE : View.VISIBLE);
                updateDialInState();
            }
        });

        dial_in_group_indicator = (ImageView) view.findViewById(R.id.dial_in_group_indicator);
        dial_in_content = (RelativeLayout) view.findViewById(R.id.dial_in_content);
        // Tablets start with the dial-in section collapsed.
        if (app.isTablet()) {
            dial_in_content.setVisibility(View.GONE);
            dial_in_group_indicator.setImageResource(R.drawable.group_indicator_arrow);
        }
        // Dereferences the content, indicator, header and title views, so it must run after all
        // four are found.
        updateDialInState();

        dial_in_number_value = (TextView) view.findViewById(R.id.dial_in_number_value);
        conference_id_value = (TextView) view.findViewById(R.id.conference_id_value);
        moderator_pin_value = (TextView) view.findViewById(R.id.moderator_pin_value);
        security_pin_value = (TextView) view.findViewById(R.id.security_pin_value);

        View hideEmptyParticipantView = view.findViewById(R.id.participantEmptyView);
        participantList = (ListView) view.findViewById(R.id.participantList);
        // The empty view stays visible while the adapter is null or has no rows.
        participantList.setEmptyView(hideEmptyParticipantView);

        emptyText = (TextView) view.findViewById(R.id.emptyText);

        return view;
    }

    /**
     * Picks the expanded or collapsed arrow from the content visibility and sets the header's
     * accessibility description to the title, a newline, the expanded or collapsed string and a
     * final newline.
     */
    private void updateDialInState() {
        if (dial_in_content.getVisibility() == View.VISIBLE) {
            dial_in_group_indicator.setImageResource(R.drawable.group_indicator_arrow_expanded);
            dial_in_header.setContentDescription(dialInTitleLabel.getText() + "\n"
                    + getString(R.string.accessibility_expanded) + "\n");
        } else {
            dial_in_group_indicator.setImageResource(R.drawable.group_indicator_arrow);
            dial_in_header.setContentDescription(dialInTitleLabel.getText() + "\n"
                    + getString(R.string.accessibility_collapsed) + "\n");
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Both guest-link items depend on the guest client configuration flag and on a joined room
        // whose chat is non-null.
        boolean guestLinkEnabled = ClientCommonApplication.getInstance().
                                        getUCConfiguration().isGuestClientSupportEnabled() &&
                                        myRoom != null &&
                                        myRoom.getXmppRoom().getChat() != null &&
                                        myRoom.getXmppRoom().getChat().isJoined() ? true : false;

        MenuItem guestShareLinkCommand = menu.findItem(R.id.copy_guest_link);
        // Items may be absent from the inflated menu, so each lookup is null-checked.
        if (guestShareLinkCommand != null) {
            guestShareLinkCommand.setVisible(guestLinkEnabled);
        }

        MenuItem guestResetLinkCommand = menu.findItem(R.id.reset_guest_link);
        if (guestResetLinkCommand != null) {
            guestResetLinkCommand.setVisible(guestLinkEnabled);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;

        // Depends on the visibility rule above, which shows these items only when myRoom is
        // non-null. The link is requested for the room's session id, with 0 as the second
        // argument.
        if (item.getItemId() == R.id.copy_guest_link) {
            ClientCommonApplication.getInstance().getXmppManager().getRoomGuestClientLinkData(myRoom.getSessionId(), 0);
        } else if (item.getItemId() == R.id.reset_guest_link) {
            ClientCommonApplication.getInstance().getXmppManager().resetRoomGuestClientLinkData(myRoom.getSessionId());

            // The toast is shown right after the reset request is issued.
            BackgroundToast.show(getActivity(), getString(R.string.guest_link_reset));
        } else {
            // Only the two guest items are reported as handled here; the superclass decides for
            // the rest.
            retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the fragment resumes, the dial-in values are refreshed and the room state is
        // re-checked against the manager.
        updateDialInIfo();
        onRefresh();
    }

    @Override
    public void onDestroy() {
        chatManager.removeRoomsListRetrievedListener(this);
        super.onDestroy();
    }

    /**
     * Does nothing until the view exists (dial_in_info is assigned in onCreateView) or when the
     * manager has no bridge data; otherwise it fills the values on the UI thread.
     */
    private void updateDialInIfo() {
        if (dial_in_info != null) {
            final RoomBridgeData room = chatManager.getMyRoomInfoData();
            if (room != null) {
                final String dialNumber = room.getNumber();

                if (isParentActivityAlive()) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (dial_in_number_value != null) {
                                dial_in_number_value.setText(dialNumber);
                            }

                            if (conference_id_value != null) {
                                // Conference type is compared case-insensitively with "UVS".
                                // Non-UVS rooms take the conference id from the MeetMe bridge data
                                // and leave the field unchanged if that data is null; UVS rooms
                                // show the room id.
                                if (!"UVS".equalsIgnoreCase(room.getConfType())) {
                                    MeetMeConferenceRoomData myRoomBridgeData =
                                            ClientCommonApplication.getInstance().getMyRoomDataManager().getMyRoomBridgeData();

                                    if (myRoomBridgeData != null) {
                                        conference_id_value.setText(myRoomBridgeData.getConferenceId());
                                    }
                                } else {
                                    conference_id_value.setText(room.getRoomId());
                                }
                            }

                            // UVS rooms hide both PIN rows. Other rooms show them, with the room
                            // id as the moderator PIN and getPin as the security PIN.
                            if ("UVS".equalsIgnoreCase(room.getConfType())) {
                                if (moderatorPinLabel != null) {
                                    moderatorPinLabel.setVisibility(View.GONE);
                                }
                                if (moderator_pin_value != null) {
                                    moderator_pin_value.setVisibility(View.GONE);
                                }

                                if (securityPinLabel != null) {
                                    securityPinLabel.setVisibility(View.GONE);
                                }
                                if (security_pin_value != null) {
                                    security_pin_value.setVisibility(View.GONE);
                                }
                            } else {
                                if (moderatorPinLabel != null) {
                                    moderatorPinLabel.setVisibility(View.VISIBLE);
                                }
                                if (moderator_pin_value != null) {
                                    moderator_pin_value.setVisibility(View.VISIBLE);
                                    moderator_pin_value.setText(room.getRoomId());
                                }

                                if (securityPinLabel != null) {
                                    securityPinLabel.setVisibility(View.VISIBLE);
                                }
                                if (security_pin_value != null) {
                                    security_pin_value.setVisibility(View.VISIBLE);
                                    security_pin_value.setText(room.getPin());
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * When the manager reports the room as joined but no bean is held, the bean is looked up by
     * the own room id. A held bean then refreshes buttons and participants while joined, or goes
     * through onRoomLeft otherwise. With no bean and no joined room, nothing changes.
     */
    private void onRefresh() {
        if (chatManager.isOwnRoomJoined() && myRoom == null) {
            myRoom =
                    (GroupChatBean)chatManager
                            .findChatByXmppUri(chatManager.getOwnRoomId());
        }

        if (myRoom != null) {
            if (chatManager.isOwnRoomJoined()) {
                updateRoomButtons();
                populateParticipants();
            } else {
                onRoomLeft();
            }
        }
    }

    /**
     * Checked before any view or menu work that goes through getActivity, which is null once the
     * fragment is detached.
     */
    private boolean isParentActivityAlive() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    /**
     * Looks the room up again instead of using the field. It requires XMPP to be enabled and
     * connected and the chat to be joined, then passes the room to the host activity when it
     * implements ChatManagementListener.
     */
    private void startChat() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        GroupChatBean myRoom =
                (GroupChatBean)chatManager
                        .findChatByXmppUri(chatManager.getOwnRoomId());
        if (app.isXmppEnabled() && app.isXmppConnected()
            && myRoom != null
            && myRoom.getXmppRoom().getChat() != null
            && myRoom.getXmppRoom().getChat().isJoined()) {
            Activity activity = getActivity();

            if (activity instanceof ChatManagementListener) {
                ((ChatManagementListener)activity).initiateChat(myRoom);
            }
        }
    }

    /**
     * Leaving is delegated to the host activity, and only while that activity is alive and
     * implements ChatManagementListener.
     */
    private void leaveRoom() {
        if (myRoom != null &&
                myRoom.getXmppRoom().getChat().isJoined()) {
            FragmentActivity activity = getActivity();
            if (isParentActivityAlive()) {
                if (activity instanceof ChatManagementListener) {
                    ((ChatManagementListener) activity).leaveConversation(myRoom);
                }
            }
        }
    }

    @Override
    public void onRoomListRetrieved() {
    }

    /**
     * Stores the bean first so that the button update and the participant rebuild below both see
     * it.
     */
    public void onRoomJoined(GroupChatBean chatBean) {
        myRoom = chatBean;
        final Activity activity = getActivity();
        if (isParentActivityAlive() &&
            !isDetached()) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updateRoomButtons();
                }
            });
        }

        // Called outside the alive check because populateParticipants makes the same check before
        // touching views.
        populateParticipants();

        if (isParentActivityAlive()) {
            // Invalidating the menu reruns onPrepareOptionsMenu, so the guest-link items appear
            // now that the chat is joined.
            getActivity().supportInvalidateOptionsMenu();
        }

        ClientCommonApplication.getInstance().getXmppContactManager().addContactChangedEventListener(this);
    }

    /**
     * If the manager still reports the own room as joined, only the participant list is rebuilt.
     * Otherwise the bean is cleared and, while the activity is alive, the buttons are reset, the
     * list is emptied, the menu is invalidated and the contact listener is removed.
     */
    public void onRoomLeft() {
        if (!isDetached()) {
            MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
            if (chatManager.isOwnRoomJoined()) {
                populateParticipants();
            } else {
                myRoom = null;

                final FragmentActivity activity = getActivity();
                if (isParentActivityAlive()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            updateRoomButtons();
                            clearParticipants();
                        }
                    });

                    activity.supportInvalidateOptionsMenu();

                    ClientCommonApplication.getInstance().getXmppContactManager().removeContactChangedEventListener(this);
                }
            }
        }
    }

    @Override
    public void onOwnRoomIdRetrieved() {
        updateDialInIfo();
    }

    /**
     * Call is enabled only when the room is joined and the conference number is neither null nor
     * empty; chat is enabled whenever the room is joined. The room label switches between join and
     * leave and always keeps the primary color. For example, joined with no number gives a gray,
     * disabled call label and an enabled chat label.
     */
    protected void updateRoomButtons() {
        boolean roomJoined = chatManager.isOwnRoomJoined();

        RoomBridgeData data = chatManager.getMyRoomInfoData();
        String roomNumber = data.getConferenceNumber();

        boolean add = roomJoined && !TextUtils.isEmpty(roomNumber);

        callLabel.setEnabled(add);
        callLabel.setCompoundDrawablesWithIntrinsicBounds(null,
                ResUtils.generateReusableTintedDrawable(R.drawable.myroom_call, getColorId(add)), null, null);

        chatLabel.setEnabled(roomJoined);
        chatLabel.setCompoundDrawablesWithIntrinsicBounds(null,
                ResUtils.generateTintedDrawable(R.drawable.contactcard_chat, getColorId(roomJoined)), null, null);
        chatLabel.setText(R.string.chat);

        roomLabel.setCompoundDrawablesWithIntrinsicBounds(null,
                ResUtils.generateTintedDrawable(roomJoined ? R.drawable.myroom_leave : R.drawable.myroom_join, R.color.PrimaryButton), null, null);
        roomLabel.setText(roomJoined ? R.string.leave_room : R.string.join_room);
    }

    /**
     * Enabled actions use the primary button color; disabled ones use gray.
     */
    private int getColorId(boolean enable) {
        return enable ? R.color.PrimaryButton : R.color.SymbolicGray;
    }

    /**
     * Synchronized on the fragment and sorts the current participants list with ContactUtils.
     */
    public synchronized void sortParticipants() {
        ContactUtils.sortParticipants(participants);
    }

    /**
     * Copies the field into a local so that this run, and the long-click handler it installs, keep
     * the same room even if onRoomLeft nulls the field meanwhile. The user's own JID is skipped in
     * either source.
     */
    private void populateParticipants() {
        final GroupChatBean myRoom = this.myRoom;
        if (myRoom != null) {
            String user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
            MultiUserChat room = myRoom.getXmppRoom().getChat();
            Collection<Occupant> roomParticipants = null;
            // Any exception from the multi-user chat is swallowed and treated as having no
            // participants, so the bean's occupant list is used instead.
            try {
                roomParticipants = room.getParticipants();
            } catch (Exception e) {
            }

            // A fresh list each time; an adapter already set keeps its old list until it is
            // replaced on the UI thread.
            participants = new ArrayList<ParticipantData>();
            if (roomParticipants == null || roomParticipants.isEmpty()) {
                ArrayList<String> roomOcupants = myRoom.getOccupants();
                for (String jid: roomOcupants) {
                    if (!jid.equals(user)) {
                        ContactUtils.extractParticipantDataFromContact(myRoom, participants, jid);
                    }
                }
            } else
            {
                for (Occupant contact : roomParticipants) {
                    if (!contact.getJid().equals(user)) {
                        ContactUtils.extractParticipantDataFromContact(myRoom, participants, contact.getJid());
                    }
                }
            }

            // Sorting happens before the adapter is built, so rows appear in sorted order.
            sortParticipants();

            if (isParentActivityAlive() && !isDetached()) {
                final Activity activity = getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Pending guest clients from the XMPP manager are handed to each new
                        // adapter.
                        participantAdapter = new MyRoomParticipantAdapter(activity, participants, false);
                        participantAdapter.updateGuests(ClientCommonApplication.getInstance().getXmppManager().
                                                            getRoomPendingGuestClients());
                        participantList.setAdapter(participantAdapter);
                        participantList.setOnItemLongClickListener(
                                new AdapterView.OnItemLongClickListener()
                                {
                                    @Override
                                    public boolean onItemLongClick(
                                        AdapterView<?> parent,
                                        View view,
                                        int position,
                                        long id)
                                    {
                                        // Builds the options for the pressed row. Dismiss (id 0)
                                        // is always offered, and view profile (id 1) only for
                                        // occupants who are not guests.
                                        Object object = participantAdapter.getItem(position);
                                        if (object instanceof ParticipantData) {
                                            final ParticipantData participant = (ParticipantData) object;
                                            final String jid = participant.getContactUri();

                                            final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
                                            // Maps dialog positions to option ids, so position 1
                                            // means view profile only when that option was added.
                                            final ArrayList<Integer> itemIds = new ArrayList<Integer>();
                                            items.add(new DialogListItem(getString(R.string.group_chat_participant_dismiss), 0));
                                            itemIds.add(0);

                                            if (!myRoom.isGuestOccupant(jid)) {
                                                items.add(new DialogListItem(getString(R.string.view_profile), 1));
                                                itemIds.add(1);
                                            }

                                            if (items.size() < 1)
                                                return false;

                                            DialogListItem[] itemsArray = new DialogListItem[items.size()];
                                            for (int i = 0; i < itemsArray.length; i++) {
                                                itemsArray[i] = items.get(i);
                                            }

                                            final DialogListAdapter optionsAdapter = new DialogListAdapter(activity, items);

                                            final ListView optionsList = new ListView(activity);
                                            optionsList.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
                                            optionsList.setDividerHeight(1);
                                            optionsList.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.ContentBackground));
                                            optionsList.setAdapter(optionsAdapter);

                                            ThemedAlertDialog.Builder optionsBuilder = new ThemedAlertDialog.Builder(activity);
                                            optionsBuilder.setTitle(R.string.group_chat_participant_options)
                                                    .setNegativeButton(R.string.call_cancel, null)
                                                    .setContentView(optionsList)
                                                    .setCancelable(true)
                                                    .setCanceledOnTouchOutside(true);

                                            // The dialog is built before the click listener is
                                            // attached so that the listener can dismiss it.
                                            final ThemedAlertDialog optionsDialog = optionsBuilder.build();
                                            optionsList.setOnItemClickListener(new ListView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                                                    int id = itemIds.get(position);

                                                    if (id == 0) {
                                                        try {
                                                            // Kicks by the name part of the JID that Smack's
                                                            // parseName returns, with the reason "kicked". On
                                                            // success the row is removed and the adapter
                                                            // notified. On an exception the list stays as it
                                                            // was, and the dialog is still dismissed.
                                                            myRoom.getXmppRoom().getChat().kickParticipant(org.jivesoftware.smack.util.StringUtils.parseName(jid), "kicked");

                                                            participants.remove(participant);
                                                            participantAdapter.notifyDataSetChanged();
                                                        } catch (Exception e) {
                                                        }
                                                    } else if (id == 1) {
                                                        // When the JID has no known contact, a contact is
                                                        // created from the participant JID before it goes to
                                                        // the host activity.
                                                        AbstractContact contact =
                                                                ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jid);
                                                        if (contact == null) {
                                                            contact = ClientCommonApplication.getInstance().getXmppContactManager().
                                                                    createContactFromParticipant(jid);
                                                        }
                                                        if (activity instanceof ViewContactDetailsListener) {
                                                            ((ViewContactDetailsListener) activity).viewContactDetail(contact);
                                                        }
                                                    }

                                                    optionsDialog.dismiss();
                                                }
                                            });
                                            optionsDialog.show();
                                        }
                                        // Returning false leaves the long press unconsumed.
                                        return false;
                                    }
                                });
                    }
                });
            }
        }
    }

    /**
     * Removing the adapter brings back the list's empty view; the participants field itself is
     * left as it was.
     */
    private void clearParticipants() {
        participantList.setAdapter(null);
        participantAdapter = null;
    }

    @Override
    public void onContactChanged(XMPPContact contact) {
        // Plain XMPP contacts are matched by their URI.
        String contactJid = contact.getUri();
        onContactChanged(contactJid);
    }

    @Override
    public void onContactChanged(ExtendedContact contact) {
        // Extended contacts are matched by their first JID and ignored when they have none.
        if (!contact.getJidList().isEmpty()) {
            String contactJid = contact.getJidList().get(0);
            onContactChanged(contactJid);
        }
    }

    /**
     * Rebuilds the list only when the changed JID is in the room. It checks the same sources as
     * populateParticipants: the multi-user chat participants first, then the bean's occupants when
     * that call fails or returns none.
     */
    private void onContactChanged(String contactJid) {
        if (myRoom != null) {
            MultiUserChat room = myRoom.getXmppRoom().getChat();
            Collection<Occupant> roomParticipants = null;
            try {
                roomParticipants = room.getParticipants();
            } catch (Exception e) {
            }
            if (roomParticipants == null || roomParticipants.isEmpty()) {
                ArrayList<String> roomOcupants = myRoom.getOccupants();
                for (String jid: roomOcupants) {
                    if (jid.equals(contactJid)) {
                        populateParticipants();
                        return;
                    }
                }
            } else
            {
                for (Occupant participantData : roomParticipants) {
                    if (participantData.getJid().equals(contactJid)) {
                        populateParticipants();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Rebuilding creates a new adapter, which picks up the current pending guest clients.
     */
    public void onGuestClientRequestReceived(GuestIQ iqe) {
        populateParticipants();
    }
}
