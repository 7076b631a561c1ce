package com.belrito.android.common.module;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Manager for call functions that can be executed for current call.
 */
public class XsiCallFunctionManager implements ICallFunctionManager {

    /**
     * Tag for logging purpose.
     */
    private static final String TAG = Log.getTagClient(XsiCallFunctionManager.class);
    /**
     * Max visible functions count for single listView page.
     */
    public static final int MAX_VISIBLE_VOICE_FUNCTIONS_COUNT = 6;
    /**
     * Singleton instance.
     */
    private static XsiCallFunctionManager instance;
    /**
     * List of visible functions.
     */
    private ArrayList<Integer> visibleFunctions = new ArrayList<Integer>();
    /**
     * TreeMap of possible functions.
     */
    private TreeMap<Integer, Integer> possibleFunctionsMap = new TreeMap<Integer, Integer>();
    /**
     * TreeMap of visible functions.
     */
    private TreeMap<Integer, Integer> visibleFunctionsMap = new TreeMap<Integer, Integer>();

    /**
     * The constructor.
     */
    private XsiCallFunctionManager() {
        // Not thread-safe; getInstance is expected to be called from a single thread.
        Log.started(TAG, "CallFunctionManager()" + "#");
        initDefault();
    }

    /**
     * Initialize the manager with default values.
     */
    private void initDefault() {
        // key: position in the list, value: call function id
        possibleFunctionsMap.put(0, 1);
        possibleFunctionsMap.put(1, 6);
        possibleFunctionsMap.put(2, 7);
        possibleFunctionsMap.put(3, 10);
        possibleFunctionsMap.put(4, 9);
        possibleFunctionsMap.put(5, 8);
        initDefaultVisibleFunctions();
        updateVisibleFunctionsMap();
    }

    /**
     * Initialize manager with default visibleFunctions.
     */
    private void initDefaultVisibleFunctions() {
        // Function 1 is always shown; 10 and 9 depend on the XSI configuration. The configuration
        // must be present, or this throws.
        visibleFunctions.clear();
        visibleFunctions.add(1);
        UCConfiguration config = CallController.getInstance().getUCConfiguration();
        if (config.isXsiConferenceCallEnabled()) {
            visibleFunctions.add(10);
        }
        if (config.isXsiTransferCallEnabled()) {
            visibleFunctions.add(9);
        }
    }

    /**
     * @return instance for this manager.
     */
    public static XsiCallFunctionManager getInstance() {
        // Lazy creation without synchronization; concurrent first calls could create two
        // instances.
        if (instance == null) {
            instance = new XsiCallFunctionManager();
        }
        return instance;
    }

    /**
     * Updates visible functions depending on the current call session state.
     * 
     * @param hasConference indicates if there is a conference.
     * @param hasBackgroundCall indicates that there is segmented user.
     * @param hasCallControl indicates if current user is a call controller.
     */
    public void updateVisibleFunctions(final boolean hasConference, final boolean hasBackgroundCall,
            final boolean hasCallControl) {
        // The list is rebuilt from scratch each time, so functions from the previous call state
        // never persist.
        visibleFunctions.clear();
        UCConfiguration config = CallController.getInstance().getUCConfiguration();
        if (hasConference) {
            if (hasCallControl) {
                visibleFunctions.add(1);
            }
            if (hasBackgroundCall && config.isXsiTransferCallEnabled()) {
                visibleFunctions.add(9);
            }
            // Function 8 is shown in every conference state.
            visibleFunctions.add(8);
        } else if (hasBackgroundCall) {
            if (hasCallControl) {
                visibleFunctions.add(1);
                visibleFunctions.add(6);
            }
            if (config.isXsiConferenceCallEnabled()) {
                visibleFunctions.add(7);
            }
            if (config.isXsiTransferCallEnabled()) {
                visibleFunctions.add(9);
            }
        } else {
            initDefaultVisibleFunctions();
        }
        updateVisibleFunctionsMap();
    }

    /**
     * updates visibleFunctionsMap.
     */
    private void updateVisibleFunctionsMap() {
        // Only ids present in both the possible map and the visible list are kept, so an id
        // without a position is never shown.
        visibleFunctionsMap.clear();
        for (Map.Entry<Integer, Integer> entry : possibleFunctionsMap.entrySet()) {
            if (visibleFunctions.contains(entry.getValue())) {
                visibleFunctionsMap.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public TreeMap<Integer, Integer> getVoiceFunctions() {
        // The internal maps are returned directly; callers changing them alter the manager's
        // state.
        return possibleFunctionsMap;
    }

    @Override
    public TreeMap<Integer, Integer> getVisibleVoiceFunctions() {
        return visibleFunctionsMap;
    }
}
