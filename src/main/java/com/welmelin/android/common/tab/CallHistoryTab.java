/*
 * Shows the call history as a list inside a LinearLayout, loading it through CallHistoryManager
 * and redrawing when a fetch finishes. initView inflates the layout, wires the switcher bar and
 * the list, and takes whatever call log data the manager already holds. onTabSelected or onRefresh
 * starts a fetch with this view as listener, and onCallLogsFetched posts the new data to the UI
 * thread, where showList picks the list for the bar's current filter and hands it to the nested
 * adapter. A long press opens a themed dialog whose commands go through
 * onSelectCallLogContextMenuItem, and delete requests run on their own threads, then call
 * onTabSelected to fetch again. The currentState field decides whether rows show a call button and
 * whether long presses open that dialog.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.DialogListAdapter;
import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.history.CallHistoryFetchListener;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.listener.OnDeleteCallLogsListener;
import com.belrito.android.common.listener.OnShowCallLogContactCardListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.view.CallLogTypeSwitcherBar;
import com.belrito.android.common.view.listener.OnFilterChangeEventListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.XsiErrorToastUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The UI component for call log tab.
 */
public class CallHistoryTab extends LinearLayout implements TabAdapter, View.OnCreateContextMenuListener, 
    OnFilterChangeEventListener, OnDeleteCallLogsListener, CallHistoryFetchListener  {
 

    /**
     * Command codes carried by the DialogListItem entries of the long-press dialog and matched in
     * onSelectCallLogContextMenuItem; the values must stay distinct for that switch to pick the
     * right action.
     */
    public static final int CONTACT_COMMAND_CALL = 1000;
    public static final int CONTACT_COMMAND_VIDEO_CALL = 1001;
    public static final int CONTACT_COMMAND_CONTACT_CARD = 1002;
    public static final int CONTACT_COMMAND_DELETE_LOGS = 1003;


    private static final String TAG = CallHistoryTab.class.getName();
    /* UI access helper, can be used to Ui's stuff share between UI and background threads */
    private Handler uiHandler = new Handler();
    /* UI elements */
    private ListView callLogListView = null;
    /**
     * Created by the first showList call and reused afterwards; it stays null until then, which
     * onSelection and onRemoveSelection check for.
     */
    private CallLogExListAdapter callLogExListAdapter = null;

    /**
     * The activity passed to the constructors; used to build dialogs, resolve strings, and create
     * the adapter and each CallHelper.
     */
    private Activity activity;

    /**
     * Supplies the current filter read by showList and by the delete-all thread, and reports
     * filter changes and delete-all requests back to this view.
     */
    private CallLogTypeSwitcherBar callLogTypeSwitcherBar;
    private TextView tv_loadingcallhistory;


    /**
     * Receives row taps and the call details command; both paths call it without a null check, so
     * it must be set.
     */
    private OnShowCallLogContactCardListener showContactCardListener ;

    /**
     * Data the list is built from. initView replaces this initial object with the manager's
     * current data, which may be null, and onCallLogsFetched replaces it on each successful fetch.
     */
    private CallLogData callLogData = new CallLogData();
    /**
     * Loading indicator: hidden in onInitControls, shown by showProgressBar when a fetch starts,
     * and hidden again when the fetch succeeds or fails.
     */
    private LinearLayout mProgressBarWidget  = null;
    
    private TextView callLogsEmptyText;

    
    /**
     * Stores the activity and listener before initView runs, because initView may start a fetch,
     * and the row handlers it installs use these fields.
     */
    public CallHistoryTab(Activity activity, OnShowCallLogContactCardListener onShowCallLogContactCardListener){
        super(activity);
        this.activity = activity;
        this.showContactCardListener = onShowCallLogContactCardListener;
        initView();
    }

    /**
     * Same as the other constructor, but also passes layout attributes to LinearLayout.
     */
    public CallHistoryTab(Activity activity, OnShowCallLogContactCardListener onShowCallLogContactCardListener, AttributeSet attrs){
        super(activity, attrs);
        this.activity = activity;
        this.showContactCardListener = onShowCallLogContactCardListener;
        initView();
    }


    /**
     * Returns whether the context menu is shown.
     * @return {@code true} if the context menu is shown,
     *     otherwise {@code false}.
     */
    private boolean hasContextMenu() {
        // False while no dialog has been built yet, and again once the last one is dismissed.
        return (contextMenu != null) && contextMenu.isShowing();
    }

    /** currently shown context menu, may be null */
    private ThemedAlertDialog contextMenu;

    /**
     * The field keeps pointing at the dismissed dialog, so afterwards hasContextMenu returns false
     * through isShowing rather than through the null check.
     */
    protected void dismissContextMenu() {
        if (hasContextMenu()) {
            contextMenu.dismiss();
        }
    }

    /**
     * Inflates R.layout.call_log_tab straight into this view, so the findViewById calls that
     * follow search its children. Every view field is looked up here or in onInitControls, so this
     * must run before anything else touches them.
     */
    private void initView()
    {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.call_log_tab, this, true);

        callLogsEmptyText = (TextView) findViewById(R.id.callLogsEmptyText);

        callLogTypeSwitcherBar = (CallLogTypeSwitcherBar) findViewById(R.id.call_log_type_switcher_bar);
        callLogTypeSwitcherBar.setFilterChangedListener(this);
        callLogTypeSwitcherBar.setDeleteCallLogsListener(this);

        callLogTypeSwitcherBar.hideRecievedFilter();

        callLogTypeSwitcherBar.hidePlacedFilter();


        // Gives the list cached data before any fetch; the value may be null, which the check
        // below and showList both handle.
        callLogData = CallHistoryManager.getInstance().getCurrentCallLogData();

        // Runs after callLogData is set and before the possible onTabSelected below, since the
        // fetch callbacks use the list view and progress widget found there.
        onInitControls();

        // If there is no call log data yet and the history tab is the one
        // selected on login, fetch the call history now.
        if ((callLogData == null || callLogData.getAllCallLogs().isEmpty()) &&
                "history".equals(ClientCommonApplication.getInstance()
                        .getUCConfiguration().getTabSelectedOnLogin())) {

            this.onTabSelected();
        }

    }
   
    /**
     * Wires the list: taps open the contact card, long presses go to onCreateContextMenu, and the
     * layout's empty view stands in whenever the adapter has no rows. It runs from initView during
     * construction.
     */
    protected void onInitControls()
    {

        callLogListView = (ListView) findViewById(R.id.callloglist);
        callLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // show the contact card, only if no context menu is shown
                if(!hasContextMenu()) {
                    // The item comes from the adapter, so it is the entry at that row of the list
                    // picked by the current filter.
                    CallLogInfo listDataEntry = (CallLogInfo) parent.getItemAtPosition(position);
                    if (listDataEntry != null) {
                        showContactCardListener.onShowCallLogContactCard(CallHistoryTab.this, listDataEntry);
                    }
                }
            }
        });

        callLogListView.setOnCreateContextMenuListener(this);

        View empty = findViewById(R.id.emptyCallLogs);
        // When the adapter count is zero the ListView shows this view instead, which covers both
        // null data and a filter with no entries.
        callLogListView.setEmptyView(empty);


        tv_loadingcallhistory = (TextView) findViewById(R.id.loadingcallhistory);

        mProgressBarWidget = (LinearLayout) findViewById(R.id.loadingprogressbarwidget);
        mProgressBarWidget.setVisibility(View.GONE);

    }

    /* 1 = call history, 3 = call history chooser */
    private int currentState = 1;

    /**
     * Takes effect for the call button only at the next showList, which copies the flag into the
     * adapter; onCreateContextMenu reads currentState at each long press.
     */
    public void updateState(boolean isChooser) {
        if (isChooser) {
            currentState = 3;
        } else {
            currentState = 1;
        }
    }

    /**
     * Also called from the delete threads after their requests, so its only UI change, the
     * progress bar, goes through uiHandler. The missed calls notification is cancelled only when
     * the app counts new missed calls.
     */
    public void onTabSelected() {
        Log.started(TAG, "onTabSelected()#" + "started");

        showProgressBar();

        if (ClientCommonApplication.getInstance()
                .getNewMissedCallsCount() > 0) {
            ClientCommonApplication.getInstance().
                    getCallControllerBusinessLogic().getAppNotificationManager().cancelMissedCallsNotification();
        }

        onRefresh();


        Log.finished(TAG, "onTabSelected()#" + "finished");
    }

    /**
     * Leaving the tab clears the missed calls notification under the same condition as
     * onTabSelected.
     */
    public void onTabUnselected() {
        Log.finished(TAG, "onTabUnselected");
        if (ClientCommonApplication.getInstance()
                .getNewMissedCallsCount() > 0) {
            ClientCommonApplication.getInstance().
                    getCallControllerBusinessLogic().getAppNotificationManager().cancelMissedCallsNotification();
        }
    }

    /**
     * Posting lets this work when called off the UI thread; the handler was created with the view,
     * on the thread that built it.
     */
    private void showProgressBar() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressBarWidget.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public void onClear() {
    }

    /**
     * Passes this view as listener, so the result comes back through onCallLogsFetched or
     * onCallLogsFetchFailed.
     */
    @Override
    public void onRefresh() {
        CallHistoryManager.getInstance().fetchLatestCallHistory(this);
    }

    @Override
    public void onChangeViewOrientation(int newOrientation) {
    }



    /**
     * Picks the list for a filter value: 32 takes missed logs, 128 placed, 64 received, and any
     * other value all logs. Null data or a null list becomes a new empty list, so the adapter
     * never holds null. Example: filter 64 with data holding two received logs shows those two
     * rows. The first call creates and attaches the adapter; later calls swap its list and notify,
     * so the ListView keeps one adapter.
     */
    private void showList(int filter1) {
        ArrayList<CallLogInfo> arrayList = null;
        if(callLogData != null) {

            int filter = filter1;

            if (filter == 32) {
                arrayList = callLogData.getMissedCallLogs();
            } else if (filter == 128){
                arrayList = callLogData.getPlacedCallLogs();
            } else if (filter == 64) {
                arrayList = callLogData.getReceivedCallLogs();
            } else { // all calls
                arrayList = callLogData.getAllCallLogs();
            }

        }
        if(arrayList == null) {
            arrayList = new ArrayList<CallLogInfo>();
        }

        if  (null == callLogExListAdapter)
        {
            callLogExListAdapter =  new CallLogExListAdapter(activity, arrayList);
            callLogExListAdapter.showCallOption(currentState
                    == 1);

            callLogListView.setAdapter(callLogExListAdapter);
        }
        else
        {
            callLogExListAdapter.showCallOption(currentState
                    == 1);
            // The outer class can reach the nested adapter's private field; notifyDataSetChanged
            // then makes the ListView redraw its rows from the new list.
            callLogExListAdapter.calllogArrayList = arrayList;
            callLogExListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds its own themed dialog and leaves the given ContextMenu untouched. It reacts only to
     * long presses on the call log list, and never while currentState is 3.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only handle context menus coming from the call log list.
        if ( (v == callLogListView) && ( menuInfo instanceof AdapterView.AdapterContextMenuInfo ) && currentState != 3) {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final CallLogInfo entry = (CallLogInfo) callLogListView.getItemAtPosition(info.position);
            if (entry != null) {
                final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
                // Call items need a non-null number that PhoneNumberUtils accepts as a global
                // phone number; voice call also needs the license to call, video needs video
                // enabled. Example: an entry whose number is null gets a dialog with only call
                // details and remove.
                String number = entry.getEnhancedNumber();
                if (number != null && PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                    if (LicenseManager.getInstance().canCall()) {
                        items.add(new DialogListItem(activity.getString(R.string.contextmenu_voicecall), CONTACT_COMMAND_CALL));
                    }

                    if (ClientCommonApplication.getInstance().getCallControllerBusinessLogic().isVideoEnabled()) {
                        items.add(new DialogListItem(activity.getString(R.string.contextmenu_videocall), CONTACT_COMMAND_VIDEO_CALL));
                    }
                }
                // Details and remove are added for every entry, after any call items, so they
                // always appear last.
                items.add(new DialogListItem(activity.getString(R.string.contextmenu_call_details), CONTACT_COMMAND_CONTACT_CARD));
                items.add(new DialogListItem(activity.getString(R.string.remove), CONTACT_COMMAND_DELETE_LOGS));

                final DialogListAdapter adapter = new DialogListAdapter(activity, items);
     
                ListView list = new ListView(activity);
                list.setDivider(ContextCompat.getDrawable(activity, R.color.Separators));
                list.setDividerHeight(1);
                list.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.ContentBackground));
                list.setAdapter(adapter);


                ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(activity);
                menuBuilder
                        .setTitle(ContactUtils.getCallLogName(entry))
                        .setContentView(list)
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true);
                    // Kept in the field so hasContextMenu and dismissContextMenu see it; each long
                    // press replaces the reference with a new dialog.
                    contextMenu = menuBuilder.build();

                list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    public void onItemClick(AdapterView< ? > parent, View view, int position, long id)
                    {
                        // The command is read before dismissing; dismissing first means
                        // hasContextMenu is already false when the command runs, so a tap on the
                        // list is no longer blocked.
                        int action = adapter.getItem(position).getCommand();
                        dismissContextMenu();
                        // handle deletion and selection from the list
                        onSelectCallLogContextMenuItem(entry, action);
                    }
                });
                contextMenu.show();
            }

        }

    }

    /**
     * Runs one command code against the entry with a fresh CallHelper; unknown codes do nothing.
     * The call commands use getEnhancedNumber unchecked here, while the dialog only offers them
     * after the number passed the checks in onCreateContextMenu.
     */
    public void onSelectCallLogContextMenuItem(final CallLogInfo entry, int command) {
        CallHelper callHelper = new CallHelper(activity);
        switch (command) {
            case CONTACT_COMMAND_CALL:
                callHelper.makeVoiceCall(entry.getEnhancedNumber());
                break;
            case CONTACT_COMMAND_VIDEO_CALL:
                callHelper.makeVideoCall(entry.getEnhancedNumber());
                break;
            case CONTACT_COMMAND_CONTACT_CARD:
                showContactCardListener.onShowCallLogContactCard(CallHistoryTab.this, entry);
                break;
            case CONTACT_COMMAND_DELETE_LOGS:
                onDeleteCallLog(entry);
                break;
        }
    }

    /**
     * Returns true only for the delete-all item, after opening the confirmation; any other item
     * returns false so the caller can handle it.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.delete_all_logs) {
            deleteAllCallLogs();
            return true;
        }
        return false;
    }

    /**
     * helper method to delete all call logs, performs backend request & ui update
     */
    private void deleteAllCallLogs() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.delete_call_history));
        builder.setMessage(
                getContext().getString(R.string.confirm_call_history_deletion));

        builder.setPositiveButton(R.string.call_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The progress dialog is shown on the UI thread before the request thread
                        // starts, and that thread dismisses it when it ends.
                        final ProgressDialog progressDialog = ProgressDialog.show(activity, "",
                                activity.getString(R.string.processing), true);
                        new Thread("Delete Call logs thread")
                        {
                            public void run()
                            {
                                ClientCommonApplication app = ClientCommonApplication.getInstance();
                                try
                                {
                                    // If enhanced call logs are not licensed, just clear the default call history
                                    if(LicenseManager.getInstance().isEnhancedCallogsLicensed()) {

                                        // With enhanced logs licensed, the bar's current filter
                                        // decides the request: 16 deletes all enhanced logs, 32,
                                        // 64 or 128 are passed on as the type, and any other value
                                        // passes -1. Example: filter 128 calls
                                        // deleteEnhancedCallLogRequest(128).
                                        int filter = callLogTypeSwitcherBar.getCurrentFilter();

                                        if(16 == filter){
                                            app.getXsiRequestManager().deleteAllEnhancedCallLogRequest();
                                        }else {
                                            int callLogType = -1;
                                            if(32 == filter){
                                                callLogType = 32;
                                            }else if (64 == filter){
                                                callLogType = 64;
                                            }else if(128 == filter){
                                                callLogType = 128;
                                            }
                                            app.getXsiRequestManager().deleteEnhancedCallLogRequest(callLogType);
                                        }

                                    }else{
                                        // Without that license a single request clears the call
                                        // history, whatever filter is selected.
                                        app.getXsiRequestManager().deleteCallLogRequest();
                                    }

                                } catch (XsiException e)
                                {
                                    // A failed request shows a toast, and the steps below still
                                    // run, so the list is fetched again and both dialogs close
                                    // either way.
                                    XsiErrorToastUtil.showToast(app, e);
                                }
                                // Fetching again after the request makes the list follow the
                                // server state; onTabSelected posts its own UI change through
                                // uiHandler.
                                onTabSelected();
                                dialog.dismiss();
                                progressDialog.dismiss();
                            }
                        }.start();
                    }
                }
        );

        // Cancel only closes the confirmation; no request is made.
        builder.setNegativeButton(R.string.call_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        ThemedAlertDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Redraws from the data already held; a filter change starts no fetch.
     */
    @Override
    public void onFilterChanged(int oldCallType, int newCallType) {
        // update ex list adapter => update list view data
        showList(newCallType);
    }

    @Override
    public void onDeleteAllCallLogs() {
        // Reached from the switcher bar; goes through the same confirmation as the options menu
        // item.
        deleteAllCallLogs();
    }

    /**
     * helper method to delete the given callLogInfo , performs backend request & ui update and refresh
     * @param callLogInfo the call log to delete
     */
    public void onDeleteCallLog(final CallLogInfo callLogInfo) {
        // Unlike delete-all, this asks for no confirmation. The request runs on a new thread; a
        // failure gives a toast, and in both cases the progress dialog closes and onTabSelected
        // fetches the list again.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.processing), true);

        new Thread() {
            public void run() {
                ClientCommonApplication app = ClientCommonApplication.getInstance();
                try {
                    app.getXsiRequestManager().deleteUserCallLogRequest(callLogInfo);
                }
    
                catch (XsiException e) {
                    XsiErrorToastUtil.showToast(app, e);
                }
                progressDialog.dismiss();
                // refresh the UI 'Call History'
                onTabSelected();
            }
        }.start();
    }

    /*** callLog list select handling ***/
    public void onSelection(CallLogInfo callLogInfo)
    {
        // Both selection methods do nothing until showList has created the adapter.
        if  (null != callLogExListAdapter)
        {
            callLogExListAdapter.setSelection(callLogInfo);
        }
    }
    public void onRemoveSelection() {
        if  (null != callLogExListAdapter)
        {
            callLogExListAdapter.removeSelection();
        }
    }

    /**
     * The data swap, hiding the progress bar and the redraw are posted together and run in that
     * order, so showList reads the new data on the handler's thread.
     */
    @Override
    public void onCallLogsFetched(final CallLogData callLogData) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                CallHistoryTab.this.callLogData = callLogData;
                mProgressBarWidget.setVisibility(View.GONE);
                showList(callLogTypeSwitcherBar.getCurrentFilter());
            }
        });
    }

    @Override
    public void onCallLogsFetchFailed(XsiException e) {
        // Only the progress bar change is posted; the previous callLogData and the rows on screen
        // stay as they were.
        XsiErrorToastUtil.showToast((Activity)activity, e);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressBarWidget.setVisibility(View.GONE);
            }
        });
    }



    /**
     * Adapter over one list of CallLogInfo; each row shows name, number with a type icon, time,
     * avatar and an optional call button. getCount and getItem use the list directly, so it must
     * not be null, which showList ensures.
     */
    public static class CallLogExListAdapter extends BaseAdapter {
        private Activity activity;
        /**
         * Replaced directly by showList; since getItemId returns the position, ids shift whenever
         * the list changes.
         */
        private ArrayList<CallLogInfo> calllogArrayList;
        private LayoutInflater mInflater;
        /*** icon drawables ***/
        private Drawable huntCallsDrawable;
        private Drawable missedCallsDrawable;
        private Drawable receivedCallsDrawable;
        private Drawable placedCallsDrawable;

        /**
         * The row drawn with the selected background, compared with equals in
         * populateItemSelection; null means no selection.
         */
        private CallLogInfo mSelectedCallLog;

        /**
         * Set by showList from currentState before each redraw; false hides the call button on
         * every row.
         */
        private boolean showCallOption = true;


        public CallLogExListAdapter(Activity activity, ArrayList<CallLogInfo> results) {
            this.activity = activity;
            calllogArrayList = results;
            mInflater = LayoutInflater.from(activity);

            // prepare icon drawables

            huntCallsDrawable = ResUtils.generateReusableTintedDrawable(R.drawable.hunt_group, R.color.SecondaryContentText);

            missedCallsDrawable = ResUtils.generateReusableTintedDrawable(R.drawable.missed, R.color.AccentMissedCalls);

            placedCallsDrawable = ResUtils.generateReusableTintedDrawable(R.drawable.outgoing, R.color.SecondaryContentText);

            receivedCallsDrawable = ResUtils.generateReusableTintedDrawable(R.drawable.incoming, R.color.SecondaryContentText);


        }

        @Override
        public int getCount() {
            return calllogArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return calllogArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row when given one, otherwise inflates one and stores its child views
         * in a ViewHolder as the tag. Every value that varies is set on each call, including text
         * color, icon, visibility and background, because a recycled row still carries the
         * previous row's values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;


            final String callLogName;
            String callLogNumber;


            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.call_log_entry, null);
                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nameTextView = (TextView) convertView.findViewById(R.id.call_log_name_text_view);
                holder.numberTextView = (TextView) convertView.findViewById(R.id.call_log_number_text_view);
                holder.dateTextView = (TextView) convertView.findViewById(R.id.call_log_date_text_view);
                holder.callVoiceImageView = (ImageView) convertView.findViewById(R.id.buttonCallVoice);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final CallLogInfo callLogInfo = calllogArrayList.get(position);

            // calculate call name
            callLogName = ContactUtils.getCallLogName(callLogInfo);
            holder.nameTextView.setText(callLogName);

            // Missed is checked first, so a missed hunt group call gets the missed color.
            if (callLogInfo.isMissed()) {
                holder.nameTextView.setTextColor(ContextCompat.getColor(activity, R.color.AccentMissedCalls));
            } else if (callLogInfo.isHuntGroup()) {
                holder.nameTextView.setTextColor(ContextCompat.getColor(activity, R.color.AccentText));
            } else {
                holder.nameTextView.setTextColor(ContextCompat.getColor(activity, R.color.PrimaryContentText));
            }

            callLogNumber = CallHistoryManager.getCallLogNumber(callLogInfo, activity, false);
            String numberTextValue = callLogNumber;
            // Hunt group rows append an arrow and the redirecting name to the number; the content
            // descriptions below reuse this combined text.
            if (callLogInfo.isHuntGroup()) {
                numberTextValue += " \u21E2 " + callLogInfo.getRedirectingName();
            }
            holder.numberTextView.setText(numberTextValue);
            holder.dateTextView.setText(formatTime(callLogInfo.getTime()));


            // Icon order: enhanced hunt group first, then missed, then placed, else received. A
            // hunt group entry that is not enhanced falls through to the other checks, and an
            // entry with none of these flags gets the received icon.
            if (callLogInfo.isEnhanced() && callLogInfo.isHuntGroup()) {
                holder.numberTextView.setCompoundDrawablesWithIntrinsicBounds(huntCallsDrawable, null, null, null);
                holder.numberTextView.setContentDescription(activity.getString(R.string.hunt_group) + " " + numberTextValue);
            } else if (callLogInfo.isMissed()) {
                holder.numberTextView.setCompoundDrawablesWithIntrinsicBounds(missedCallsDrawable, null, null, null);
                holder.numberTextView.setContentDescription(activity.getString(R.string.missed) + " " + numberTextValue);
            } else if (callLogInfo.isPlaced()){
                holder.numberTextView.setCompoundDrawablesWithIntrinsicBounds(placedCallsDrawable, null, null, null);
                holder.numberTextView.setContentDescription(activity.getString(R.string.placed) + " " + numberTextValue);
            } else {
                holder.numberTextView.setCompoundDrawablesWithIntrinsicBounds(receivedCallsDrawable, null, null, null);
                holder.numberTextView.setContentDescription(activity.getString(R.string.received) + " " + numberTextValue);
            }

            //  get and set avatar icon for this row
            CallHistoryManager.populateAvatar(callLogInfo, holder.avatar);

            // A new listener is set on each bind, so a recycled button calls the number of its
            // current row.
            holder.callVoiceImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallHelper callHelper = new CallHelper(activity);
                    callHelper.makeVoiceCall(callLogInfo.getEnhancedNumber());
                }
            });

            holder.callVoiceImageView.setContentDescription(activity.getString(R.string.text_call) + " " + callLogName);

            // The button shows only when showCallOption is on, the number is non-null and passes
            // isGlobalPhoneNumber, and the license allows calls; each other case sets GONE so a
            // recycled row does not keep a visible button.
            if (showCallOption) {
                String number = callLogInfo.getEnhancedNumber();
                if (number != null && PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                    if (LicenseManager.getInstance().canCall()) {
                        holder.callVoiceImageView.setVisibility(View.VISIBLE);
                    } else {
                        holder.callVoiceImageView.setVisibility(View.GONE);
                    }
                } else {
                    holder.callVoiceImageView.setVisibility(View.GONE);
                }
            } else {
                holder.callVoiceImageView.setVisibility(View.GONE);
            }
            // Must run on each bind, since a recycled row may still have the selected background.
            populateItemSelection(convertView, callLogInfo);
            return convertView;
        }

        private void populateItemSelection(View convertView, CallLogInfo callLogInfo) {
            // Compares with equals rather than identity.
            if (callLogInfo.equals(mSelectedCallLog)) {
                convertView.setBackgroundResource(R.drawable.listitem_background_selected);
            } else {
                convertView.setBackgroundResource(R.drawable.listitem_background);
            }
        }

        /**
         * Both selection methods redraw through notifyDataSetChanged so visible rows pick up the
         * new background.
         */
        public void setSelection(CallLogInfo callLogInfo) {
            mSelectedCallLog = callLogInfo;
            notifyDataSetChanged();
        }

        public void removeSelection() {
            mSelectedCallLog = null;
            notifyDataSetChanged();
        }
        /**
         * Only stores the flag; rows change at their next getView, which showList triggers by
         * notifying or attaching the adapter.
         */
        public void showCallOption(boolean bshow) {
            this.showCallOption = bshow;
        }

        /**
         * Child views of one row, kept as that row's tag.
         */
        static class ViewHolder {
            ImageView avatar;
            TextView nameTextView;
            TextView numberTextView;
            TextView dateTextView;
            ImageView callVoiceImageView;
        }

        /**
         * Today's entries use calllog_title_today with the time, other days
         * calllog_title_not_today with date and time, both in the default locale's formats. If
         * fetching the string with arguments throws, it is fetched again without them. A null date
         * gives an empty string.
         */
        private String formatTime(Date date) {
            StringBuilder result = new StringBuilder();

            if (date != null) {
                long time = date.getTime();
                if (DateUtils.isToday(time)) {
                    String todayMessage;
                    try {
                        todayMessage = activity.getString(R.string.calllog_title_today,
                                DateFormat.getTimeInstance().format(date));
                    } catch (Exception e) {
                        todayMessage = activity.getString(R.string.calllog_title_today);
                    }
                    result.append(todayMessage);
                } else {
                    String notTodayMessage;
                    try {
                        notTodayMessage = activity.getString(R.string.calllog_title_not_today,
                                DateFormat.getDateInstance().format(date), DateFormat.getTimeInstance().format(date));
                    } catch (Exception e) {
                        notTodayMessage = activity.getString(R.string.calllog_title_not_today);
                    }
                    result.append(notTodayMessage);
                }
            }

            return result.toString();
        }
    }


}
