/*
 * Tracks which numbered call functions are offered during a call for three groups (voice, video
 * and tablet call control), and splits each group into visible and overflow maps. The constructor
 * builds an ordered list of allowed ids per group from the transfer and conference configuration.
 * setAvailableFunctions then filters a position-to-id map against those lists into three group
 * maps. Each update method copies its group map, removes ids that the given call's state and
 * CallController flags rule out, and divides the rest by ascending key into visible and overflow
 * maps. The getters are synchronized and return copies, so callers cannot change these maps.
 */
package com.belrito.android.common.module;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Class designed to keep track of all functions available for dynamic usage during the call.
 *
 */
public class CallFunctionManager implements ICallFunctionManager {
	private static final String TAG = Log.getTagClient(CallFunctionManager.class);
	/**
	 * Single shared instance, created on the first getInstance call and never reset by this class.
	 */
	private static CallFunctionManager instance;

	// maps that containing available functions, keyed by position and holding function ids
	private TreeMap<Integer, Integer> availableFunctionsMap = new TreeMap<Integer, Integer>();
	/**
	 * Ids allowed in the voice group, filled only in the constructor, so a later change to the
	 * transfer or conference setting does not change which ids can appear.
	 */
	private ArrayList<Integer> possibleVoiceFunctions = new ArrayList<Integer>();
    /**
     * Ids allowed in the video group, in priority order: setAvailableFunctions keys each kept id
     * by its index in this list, so the add order decides which ids come first and which can spill
     * to overflow.
     */
    private ArrayList<Integer> possibleVideoFunctions = new ArrayList<Integer>();
    /**
     * Ids allowed in the tablet call control group; as with the video list, an id's index here
     * becomes its key, so the first four kept ids in this order become visible.
     */
    private ArrayList<Integer> possibleTabletCallControlFunctions = new ArrayList<Integer>();
	/**
	 * Voice ids kept by setAvailableFunctions, keyed by the caller's positions;
	 * updateVoiceFunctions filters this per call.
	 */
	private TreeMap<Integer, Integer> voiceFunctions = new TreeMap<Integer, Integer>();
	/**
	 * Video ids kept by setAvailableFunctions, keyed by index in possibleVideoFunctions.
	 */
	private TreeMap<Integer, Integer> videoFunctions = new TreeMap<Integer, Integer>();
	/**
	 * Tablet ids kept by setAvailableFunctions, keyed by index in
	 * possibleTabletCallControlFunctions.
	 */
	private TreeMap<Integer, Integer> tabletCallControlFunctions = new TreeMap<Integer, Integer>();
    /**
     * Output of updateVoiceFunctions: at most six entries here and the rest in the overflow map,
     * both keeping the keys of voiceFunctions.
     */
    private TreeMap<Integer, Integer> visibleVoiceFunctions = new TreeMap<Integer, Integer>();
    private TreeMap<Integer, Integer> visibleVoiceOverflowFunctions = new TreeMap<Integer, Integer>();
    /**
     * Output of updateVideoFunctions: filled up to five entries or until id 13 is placed, with the
     * entries after 13 in the overflow map.
     */
    private TreeMap<Integer, Integer> visibleVideoFunctions = new TreeMap<Integer, Integer>();
    private TreeMap<Integer, Integer> visibleVideoOverflowFunctions = new TreeMap<Integer, Integer>();
    /**
     * Output of updateTabletCallControlFunctions: the first four entries by key here and the rest
     * in the overflow map below.
     */
    private TreeMap<Integer, Integer> visibleTabletCallControlFunctions = new TreeMap<Integer, Integer>();
    private TreeMap<Integer, Integer> visibleTabletOverflowMenuFunctions = new TreeMap<Integer, Integer>();
	
	// counts of maximum visible functions
	public static final int MAX_VISIBLE_VOICE_FUNCTIONS_COUNT = 6;
	/**
	 * The video cap applies only until id 13 is placed, so fewer than five entries can be visible
	 * when 13 comes early.
	 */
	public static final int MAX_VISIBLE_VIDEO_FUNCTIONS_COUNT = 5;
	public static final int MAX_VISIBLE_CALL_CONTROL_FUNCTIONS_COUNT = 4;

	/**
	 * Private, so instances come only from getInstance. The three allowed-id lists are built
	 * before setAvailableFunctions runs, because it filters against them; this order of steps must
	 * hold.
	 */
	private CallFunctionManager() {
		Log.started(TAG, "CallFunctionManager()#");
		
		// Configuration is read once here; the update methods read the transfer flag again on each
		// call, but the allowed lists keep what was set now.
		boolean isTransferEnabled = CallController.getInstance().getUCConfiguration().isTransferEnabled();
		boolean isConferenceEnabled = CallController.getInstance().getUCConfiguration().isConferenceEnabled();

        // For voice this list is used only for membership, because voice keys come from the
        // available map, so the add order here has no effect on voice ordering.
        possibleVoiceFunctions.add(0);
        possibleVoiceFunctions.add(1);
        possibleVoiceFunctions.add(2);
        possibleVoiceFunctions.add(4);
        possibleVoiceFunctions.add(3);
        possibleVoiceFunctions.add(6);
        possibleVoiceFunctions.add(5);

        if (isTransferEnabled) {
            possibleVoiceFunctions.add(9);
        }

        if (isConferenceEnabled) {
            possibleVoiceFunctions.add(10);
            possibleVoiceFunctions.add(11);
            possibleVoiceFunctions.add(8);
            possibleVoiceFunctions.add(7);
        }

        // The index here becomes the video key: with both settings enabled, 18 sits at key 0, 13
        // at key 4 and 11 at key 13, which puts 13 fifth, matching the five-entry video cap.
        possibleVideoFunctions.add(18); // Chat
        possibleVideoFunctions.add(1);
        possibleVideoFunctions.add(0);
        possibleVideoFunctions.add(2);
        possibleVideoFunctions.add(13);
        possibleVideoFunctions.add(6);
        possibleVideoFunctions.add(4);
        possibleVideoFunctions.add(12);
        possibleVideoFunctions.add(5);

        // Conference ids 7 and 8 are added before transfer id 9, and 10 and 11 after it, so id 9
        // sits at index 11 with both settings enabled and at index 9 with transfer alone.
        if (isConferenceEnabled) {
            possibleVideoFunctions.add(7);
            possibleVideoFunctions.add(8);
        }

        if (isTransferEnabled) {
            possibleVideoFunctions.add(9);
        }

        if (isConferenceEnabled) {
            possibleVideoFunctions.add(10);
            possibleVideoFunctions.add(11);
        }

		for (Entry<Integer, Integer> pair : availableFunctionsMap.entrySet()) {
            if (possibleVideoFunctions.contains(pair.getValue())) {
                videoFunctions.put(pair.getKey(), pair.getValue());
            }
		}

        // The tablet order has no 18 or 13. The update keeps at most one of 3 (non-video call) and
        // 12 (video call), so whichever survives sits fourth after 1, 0 and 2 when those are
        // available.
        possibleTabletCallControlFunctions.add(1);
        possibleTabletCallControlFunctions.add(0);
        possibleTabletCallControlFunctions.add(2);
        possibleTabletCallControlFunctions.add(3);
        possibleTabletCallControlFunctions.add(12);
        possibleTabletCallControlFunctions.add(4);
        possibleTabletCallControlFunctions.add(6);
        possibleTabletCallControlFunctions.add(5);

        if (isTransferEnabled) {
            possibleTabletCallControlFunctions.add(9);
        }

        if (isConferenceEnabled) {
            possibleTabletCallControlFunctions.add(10);
            possibleTabletCallControlFunctions.add(11);
            possibleTabletCallControlFunctions.add(8);
            possibleTabletCallControlFunctions.add(7);
        }

		// Null input makes setAvailableFunctions fall back to initDefaultFunctions, so the group
		// maps hold defaults before getInstance returns.
		setAvailableFunctions(null);
	}

	/**
	 * Creates the instance on first use, which is also when the configuration flags are read into
	 * the allowed lists.
	 */
	public static CallFunctionManager getInstance() {
		if (instance == null) {
			instance = new CallFunctionManager();
		}
		return instance;
	}

	/**
	 * Builds the default position-to-id map and passes it to setAvailableFunctions; the map is
	 * non-empty, so that call rebuilds the groups instead of coming back here.
	 */
	private void initDefaultFunctions() {
		TreeMap<Integer, Integer> tempMap = new TreeMap<Integer, Integer>();
        // Key is position and value is function id; ids absent from a group's allowed list are
        // dropped from that group, for example 18, 13 and 12 from voice.
        tempMap.put(0, 18);
        tempMap.put(1, 0);
        tempMap.put(2, 1);
        tempMap.put(3, 2);
        tempMap.put(4, 13);
        tempMap.put(5, 6);
        tempMap.put(6, 4);
        tempMap.put(7, 3);
        tempMap.put(8, 12);
        tempMap.put(9, 5);
        tempMap.put(10, 7);
        tempMap.put(11, 8);
        tempMap.put(12, 9);
        tempMap.put(13, 10);
        tempMap.put(14, 11);
		setAvailableFunctions(tempMap);
	}

	/**
	 * Method designed to notify order of available functions for current call
	 */
	public synchronized void setAvailableFunctions(TreeMap<Integer, Integer> availableCallFunction) {
		// Null or empty input means no order was supplied, so defaults are installed instead of
		// leaving the groups empty.
		if (availableCallFunction != null && !availableCallFunction.isEmpty()) {
			// Keeps the caller's map itself, not a copy.
			availableFunctionsMap = availableCallFunction;
			// The loops below only add entries, so the old group contents must be cleared first or
			// stale ids would remain.
			voiceFunctions.clear();
			videoFunctions.clear();
			tabletCallControlFunctions.clear();

			// rebuilding voice available functions
            for (Entry<Integer, Integer> pair : availableFunctionsMap.entrySet()) {
                if (possibleVoiceFunctions.contains(pair.getValue())) {
                    if (pair.getValue() != 11) {
                        voiceFunctions.put(pair.getKey(), pair.getValue());
                    }
                }
            }

			// rebuilding video available functions
			for (int i = 0; i < possibleVideoFunctions.size(); i++) {
				if (availableFunctionsMap.containsValue(possibleVideoFunctions.get(i))) {
					videoFunctions.put(i, possibleVideoFunctions.get(i));
				}
			}

            // rebuilding tablet call control functions
            for (int i = 0; i < possibleTabletCallControlFunctions.size(); i++) {
                if (availableFunctionsMap.containsValue(possibleTabletCallControlFunctions.get(i))) {
                    tabletCallControlFunctions.put(i, possibleTabletCallControlFunctions.get(i));
                }
            }
		} else {
			initDefaultFunctions();
		}
	}

    @Override
	public synchronized TreeMap<Integer, Integer> getVoiceFunctions() {
		// Returns a copy so callers cannot alter the stored group; each getter below does the
		// same.
		return new TreeMap<Integer, Integer>(voiceFunctions);
	}

	@Override
	public synchronized TreeMap<Integer, Integer> getVisibleVoiceFunctions() {
        return new TreeMap<Integer, Integer>(visibleVoiceFunctions);
	}

    public synchronized TreeMap<Integer, Integer> getVisibleVoiceOverflowFunctions() {
        return new TreeMap<Integer, Integer>(visibleVoiceOverflowFunctions);
    }

	public synchronized TreeMap<Integer, Integer> getVideoFunctions() {
		return new TreeMap<Integer, Integer>(videoFunctions);
	}

    public synchronized TreeMap<Integer, Integer> getVisibleVideoFunctions() {
        return new TreeMap<Integer, Integer>(visibleVideoFunctions);
    }

    public synchronized TreeMap<Integer, Integer> getVisibleVideoOverflowFunctions() {
        return new TreeMap<Integer, Integer>(visibleVideoOverflowFunctions);
    }

    public synchronized TreeMap<Integer, Integer> getTabletCallControlFunctions() {
        return new TreeMap<Integer, Integer>(tabletCallControlFunctions);
    }

    public synchronized TreeMap<Integer, Integer> getVisibleCallControlFunctions() {
        return new TreeMap<Integer, Integer>(visibleTabletCallControlFunctions);
    }

    public synchronized TreeMap<Integer, Integer> getVisibleCallControlOverflowFunctions() {
        return new TreeMap<Integer, Integer>(visibleTabletOverflowMenuFunctions);
    }

	/**
	 * Recomputes the visible and overflow voice maps for the given call. Ids with no case in the
	 * switches stay unconditionally. Listed ids are kept or removed according to the call's
	 * conference, transfer-talk-first and FAC state, the hasBackgroundCalls argument, and
	 * CallController and SIP call manager flags.
	 */
	public synchronized void updateVoiceFunctions(Call currentCall, boolean hasBackgroundCalls) {
		// Two copies: the loop iterates over allVoiceFunctions while removing from
		// tempVoiceFunctions, because removing from a TreeMap during its own iteration would throw
		// ConcurrentModificationException.
		TreeMap<Integer, Integer> tempVoiceFunctions = new TreeMap<Integer, Integer>(getVoiceFunctions());
		TreeMap<Integer, Integer> allVoiceFunctions = new TreeMap<Integer, Integer>(getVoiceFunctions());
        // With no current call nothing changes, and the visible maps keep their previous contents.
        if (currentCall != null) {
            CallController callController = CallController.getInstance();
            if (currentCall.isConference()) {
                // if call is conference
                for (Entry<Integer, Integer> pair : allVoiceFunctions.entrySet()) {
                    boolean toPut = false;
                    boolean toRemove = false;

                    switch (pair.getValue()) {
                        // Id 3 stays only while canAddVideo is true, in conference and
                        // non-conference calls alike.
                        case 3:
                            if (callController.canAddVideo()) {
                                toPut = true;
                            }
                            else {
                                toRemove = true;
                            }
                            break;
                        // In a conference, id 5 depends only on background calls; the
                        // non-conference case also drops it during transfer talk first.
                        case 5:
                            if (!hasBackgroundCalls) {
                                toPut = true;
                            }
                            else {
                                toRemove = true;
                            }
                            break;
                        // Id 6 needs background calls and a non-FAC call, the same test in every
                        // branch of every update method.
                        case 6: {
                            if (hasBackgroundCalls && !currentCall.isFAC()) {
                                toPut = true;
                            }
                            else {
                                toRemove = true;
                            }
                            break;
                        }
                        // In a conference, ids 7, 9 and 10 are always removed and ids 8 and 11
                        // always kept when present.
                        case 7:
                            toRemove = true;
                            break;
                        case 8:
                            toPut = true;
                            break;
                        case 9:
                            toRemove = true;
                            break;
                        case 10:
                            toRemove = true;
                            break;
                        case 11:
                            toPut = true;
                            break;
                    }

                    if (toPut) {
                        tempVoiceFunctions.put(pair.getKey(), pair.getValue());
                    }

                    if (toRemove) {
                        tempVoiceFunctions.remove(pair.getKey());
                    }
                }
            }
            else{
                // if call is not conference
                boolean isTransferEnabled = callController.getUCConfiguration().isTransferEnabled();
                for (Entry<Integer, Integer> pair : allVoiceFunctions.entrySet()) {
                    boolean toPut = false;
                    boolean toRemove = false;

                    switch (pair.getValue()) {
                        case 3:
                            if (callController.canAddVideo()) {
                                toPut = true;
                            }
                            else {
                                toRemove = true;
                            }
                            break;
                        // Non-conference id 5 also needs the call not to be in transfer talk
                        // first.
                        case 5:
                            if (!currentCall.isTransferTalkFirst() && !hasBackgroundCalls) {
                                toPut = true;
                            }
                            else {
                                toRemove = true;
                            }
                            break;
                        case 6: {
                            if (hasBackgroundCalls && !currentCall.isFAC()) {
                                toPut = true;
                            }
                            else {
                                toRemove = true;
                            }
                            break;
                        }
                        // Id 7 needs conference enabled, a non-FAC call, and a background
                        // conference or background call as reported by the SIP call manager, not
                        // by the hasBackgroundCalls argument.
                        case 7:
                            // do not enable manage bridging in case if conferencing is disabled or it is a FAC
                            if (callController.getUCConfiguration().isConferenceEnabled() && !currentCall.isFAC()) {
                                if (callController.getSipCallManager().hasBackgroundConference()) {
                                    toPut = true;
                                }
                                else if (callController.getSipCallManager().hasBackgroundCalls()) {
                                    toPut = true;
                                }
                                else {
                                    toRemove = true;
                                }
                            }
                            else {
                                toRemove = true;
                            }
                            break;
                        case 8:
                            toRemove = true;
                            break;
                        case 9:
                            // only if transfer flag is true && never apply in case if it is in transfer
                            // talk first - that is transfer in process
                            if (isTransferEnabled && !callController.getSipCallManager().hasTransferTalkFirstCalls()) {
                                toPut = true;
                            }
                            else {
                                toRemove = true;
                            }
                            break;
                        // Removal is the default here; it is reversed only when the call is not in
                        // transfer talk first, conference is enabled and hasBackgroundCalls is
                        // false.
                        case 10:
                            toRemove = true;
                            // do not apply in case if it is in transfer talk first that is transfer
                            // in process
                            if (!currentCall.isTransferTalkFirst()) {
                                if (callController.getUCConfiguration().isConferenceEnabled()) {
                                    if (!hasBackgroundCalls) {
                                        toPut = true;
                                        toRemove = false;
                                    }
                                }
                            }
                            break;
                        case 11:
                            toRemove = true;
                            break;
                    }

                    if (toPut) {
                        tempVoiceFunctions.put(pair.getKey(), pair.getValue());
                    }

                    if (toRemove) {
                        tempVoiceFunctions.remove(pair.getKey());
                    }
                }
            }

            // update voice call visible functions
            visibleVoiceFunctions.clear();
            visibleVoiceOverflowFunctions.clear();
            // Up to six entries all become visible and overflow stays empty; the local map can be
            // assigned directly because nothing else refers to it.
            if (tempVoiceFunctions.size() <= MAX_VISIBLE_VOICE_FUNCTIONS_COUNT) {
                visibleVoiceFunctions = tempVoiceFunctions;
            }
            else {
                // Otherwise the first six keys in ascending order are visible and the rest
                // overflow. Example: a non-conference call with no background calls or conference,
                // no transfer talk first, canAddVideo true and both settings enabled reduces the
                // default map to keys 1, 2, 3, 6, 7, 9, 12 and 13. Keys 1 to 9 are visible, and 12
                // (id 9) and 13 (id 10) overflow.
                Iterator<Integer> iterator = tempVoiceFunctions.keySet().iterator();
                while (iterator.hasNext()) {
                    int key = iterator.next();
                    if (visibleVoiceFunctions.size() < MAX_VISIBLE_VOICE_FUNCTIONS_COUNT) {
                        visibleVoiceFunctions.put(key, tempVoiceFunctions.get(key));
                    }
                    else {
                        visibleVoiceOverflowFunctions.put(key, tempVoiceFunctions.get(key));
                    }
                }
            }
        }
	}

    /**
     * Recomputes the visible and overflow video maps. The rules mirror the voice ones, with extra
     * conditions on ids 12 and 18 and on the isUvsAudioEnabled and isUvsVideoEnabled flags for id
     * 10.
     */
    public synchronized void updateVideoFunctions(Call currentCall, boolean hasBackgroundCalls) {
        // Iterate one copy and remove from the other, as in updateVoiceFunctions.
        TreeMap<Integer, Integer> tempVideoFunctions = new TreeMap<Integer, Integer>(getVideoFunctions());
        TreeMap<Integer, Integer> allVideoFunctions = new TreeMap<Integer, Integer>(getVideoFunctions());
        if (currentCall != null) {
            boolean isVideo = currentCall.isVideo();
            // Non-video calls skip filtering, so the split below sees every id in the video group.
            if (isVideo) {
                if (currentCall.isConference()) {
                    // if call is conference
                    for (Entry<Integer, Integer> pair : allVideoFunctions.entrySet()) {
                        boolean toPut = false;
                        boolean toRemove = false;

                        switch (pair.getValue()) {
                            case 3:
                                toRemove = true;
                                break;
                            case 5:
                                if (!hasBackgroundCalls) {
                                    toPut = true;
                                }
                                else {
                                    toRemove = true;
                                }
                                break;
                            case 6: {
                                if (hasBackgroundCalls && !currentCall.isFAC()) {
                                    toPut = true;
                                }
                                else {
                                    toRemove = true;
                                }
                                break;
                            }
                            case 7:
                                toRemove = true;
                                break;
                            case 8:
                                toPut = true;
                                break;
                            case 9:
                                toRemove = true;
                                break;
                            case 10:
                                toRemove = true;
                                break;
                            case 11:
                                toPut = true;
                                break;
                            // Id 18 stays only on a non-tablet device with hasFunctionChat true,
                            // in conference and non-conference video calls alike.
                            case 18:
                                if (!CallController.getInstance().isTablet()
                                        && CallController.getInstance().hasFunctionChat()) {
                                    toPut = true;
                                }
                                else {
                                    toRemove = true;
                                }
                                break;
                        }

                        if (toPut) {
                            tempVideoFunctions.put(pair.getKey(), pair.getValue());
                        }

                        if (toRemove) {
                            tempVideoFunctions.remove(pair.getKey());
                        }
                    }
                }
                else {
                    // if call is not conference
                    boolean isTransferEnabled = CallController.getInstance().getUCConfiguration().isTransferEnabled();
                    for (Entry<Integer, Integer> pair : allVideoFunctions.entrySet()) {
                        boolean toPut = false;
                        boolean toRemove = false;

                        switch (pair.getValue()) {
                            // Unlike voice, non-conference video keeps id 5 regardless of
                            // background calls and drops it only during transfer talk first.
                            case 5:
                                if (currentCall.isTransferTalkFirst()) {
                                    toRemove = true;
                                }
                                else {
                                    toPut = true;
                                }
                                break;
                            case 6: {
                                if (hasBackgroundCalls && !currentCall.isFAC()) {
                                    toPut = true;
                                }
                                else {
                                    toRemove = true;
                                }
                                break;
                            }
                            case 7:
                                // do not enable manage bridging in case if conferencing is disabled, it is a FAC
                                // or currently conference
                                if (CallController.getInstance().getUCConfiguration().isConferenceEnabled()
                                        && !currentCall.isFAC()) {
                                    if (currentCall.isConference()) {
                                        toRemove = true;
                                    }
                                    else {
                                        if (CallController.getInstance().getSipCallManager().hasBackgroundConference()) {
                                            toPut = true;
                                        }
                                        else if (CallController.getInstance().getSipCallManager().hasBackgroundCalls()) {
                                            toPut = true;
                                        }
                                        else {
                                            toRemove = true;
                                        }
                                    }
                                }
                                else {
                                    toRemove = true;
                                }
                                break;
                            case 8:
                                toRemove = true;
                                break;
                            case 9:
                                // only if transfer flag is true && never apply in case if it is in transfer
                                // talk first - that is transfer in process
                                if (isTransferEnabled && !CallController.getInstance().getSipCallManager().hasTransferTalkFirstCalls()) {
                                    toPut = true;
                                }
                                else {
                                    toRemove = true;
                                }
                                break;
                            // Same default removal as voice, with one more requirement for keeping
                            // id 10: isUvsAudioEnabled false or isUvsVideoEnabled true.
                            case 10:
                                toRemove = true;
                                // do not apply in case if it is in transfer talk first that is transfer
                                // in process
                                if (!currentCall.isTransferTalkFirst()) {
                                    // do not add bridging for video UVS
                                    if (CallController.getInstance().getUCConfiguration().isConferenceEnabled()) {
                                        if (!hasBackgroundCalls) {
                                            if (!CallController.getInstance().isUvsAudioEnabled() || CallController.getInstance().isUvsVideoEnabled()) {
                                                toPut = true;
                                                toRemove = false;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 11:
                                toRemove = true;
                                break;
                            // Id 12 follows isVideoEnabled only in non-conference video calls; in
                            // a conference it has no case and is kept.
                            case 12:
                                if (CallController.getInstance().isVideoEnabled()) {
                                    toPut = true;
                                }
                                else {
                                    toRemove = true;
                                }
                                break;
                            case 18:
                                if (!CallController.getInstance().isTablet()
                                        && CallController.getInstance().hasFunctionChat()) {
                                    toPut = true;
                                }
                                else {
                                    toRemove = true;
                                }
                                break;
                        }

                        if (toPut) {
                            tempVideoFunctions.put(pair.getKey(), pair.getValue());
                        }

                        if (toRemove) {
                            tempVideoFunctions.remove(pair.getKey());
                        }
                    }
                }
            }

            // update video call visible functions
            visibleVideoFunctions.clear();
            visibleVideoOverflowFunctions.clear();
            Iterator<Integer> videoOverflowIterator = tempVideoFunctions.keySet().iterator();
            while (videoOverflowIterator.hasNext()) {
                int key = videoOverflowIterator.next();

                // once function 13 is visible, the remaining functions go to the overflow
                if (!visibleVideoFunctions.containsValue(13)) {
                    // Until 13 is placed, at most five entries become visible. Entries met after
                    // five are visible but before 13 go into neither map, and if 13 never becomes
                    // visible nothing overflows. Example: with all default ids kept, keys 0 to 4
                    // (18, 1, 0, 2, 13) are visible and keys 5 and up overflow; on a tablet 18 is
                    // dropped, so 1, 0, 2 and 13 are visible.
                    if (visibleVideoFunctions.size() < MAX_VISIBLE_VIDEO_FUNCTIONS_COUNT) {
                        visibleVideoFunctions.put(key, tempVideoFunctions.get(key));
                    }
                }
                else {
                    visibleVideoOverflowFunctions.put(key, tempVideoFunctions.get(key));
                }
            }
        }
	}

    /**
     * Recomputes the visible and overflow tablet call control maps. Unlike the video method, it
     * filters audio and video calls alike and uses isVideo to choose between ids 3 and 12.
     */
    public synchronized void updateTabletCallControlFunctions(Call currentCall, boolean hasBackgroundCalls) {
        TreeMap<Integer, Integer> tempCallControlFunctions = new TreeMap<Integer, Integer>(getTabletCallControlFunctions());
        TreeMap<Integer, Integer> allCallControlFunctions = new TreeMap<Integer, Integer>(getTabletCallControlFunctions());

        // tablet specific functions
        if (currentCall != null) {
            CallController callController = CallController.getInstance();
            if (currentCall.isConference()) {
                // if call is conference
                for (Entry<Integer, Integer> pair : allCallControlFunctions.entrySet()) {
                    boolean toPut = false;
                    boolean toRemove = false;

                    switch (pair.getValue()) {
                        case 3:
                            // In a conference, id 3 needs video enabled on a non-video call and id
                            // 12 needs video enabled on a video call, so at most one of them
                            // survives.
                            if (callController.isVideoEnabled() && !currentCall.isVideo()) {
                                toPut = true;
                            } else {
                                toRemove = true;
                            }

                            break;
                        case 5:
                            if (!hasBackgroundCalls) {
                                toPut = true;
                            } else {
                                toRemove = true;
                            }
                            break;
                        case 6: {
                            if (hasBackgroundCalls && !currentCall.isFAC()) {
                                toPut = true;
                            } else {
                                toRemove = true;
                            }
                            break;
                        }
                        // As in the other conference branches, ids 7, 9 and 10 are removed and 8
                        // and 11 are kept.
                        case 7:
                            toRemove = true;
                            break;
                        case 8:
                            toPut = true;
                            break;
                        case 9:
                            toRemove = true;
                            break;
                        case 10:
                            toRemove = true;
                            break;
                        case 11:
                            toPut = true;
                            break;
                        case 12:
                            if (callController.isVideoEnabled() && currentCall.isVideo()) {
                                toPut = true;
                            } else {
                                toRemove = true;
                            }

                            break;
                    }

                    if (toPut) {
                        tempCallControlFunctions.put(pair.getKey(), pair.getValue());
                    }

                    if (toRemove) {
                        tempCallControlFunctions.remove(pair.getKey());
                    }
                }
            } else {
                // if call is not conference
                boolean isTransferEnabled = callController.getUCConfiguration().isTransferEnabled();
                for (Entry<Integer, Integer> pair : allCallControlFunctions.entrySet()) {
                    boolean toPut = false;
                    boolean toRemove = false;

                    switch (pair.getValue()) {
                        case 3: {
                            // getMyRoomInfoData is dereferenced before any video check, so it must
                            // return a value whenever id 3 is in the group.
                            RoomBridgeData myRoomInfoData = callController.getMyRoomInfoData();
                            String conferenceNumber = myRoomInfoData.getConferenceNumber();
                            if (callController.isVideoEnabled() && !currentCall.isVideo()) {
                                // Id 3 is kept when video is enabled on a non-video call and the
                                // call is incoming, was dialed to a number other than the room's
                                // conference number, or isUvsVideoEnabled is true. The break
                                // leaves the switch with toRemove false; every other path falls
                                // through to removal. getOriginalDialedNumber is dereferenced for
                                // outgoing calls. Example: an outgoing audio call dialed to the
                                // conference number with isUvsVideoEnabled false loses id 3.
                                if (!currentCall.isOutgoing()
                                        || !currentCall.getOriginalDialedNumber().equals(conferenceNumber)
                                        || callController.isUvsVideoEnabled()) {
                                    toPut = true;
                                    break;
                                }
                            }
                            toRemove = true;
                            break;
                        }
                        case 5:
                            if (!currentCall.isTransferTalkFirst() && !hasBackgroundCalls) {
                                toPut = true;
                            } else {
                                toRemove = true;
                            }
                            break;
                        case 6: {
                            if (hasBackgroundCalls && !currentCall.isFAC()) {
                                toPut = true;
                            } else {
                                toRemove = true;
                            }
                            break;
                        }
                        case 7:
                            // do not enable manage bridging in case if conferencing is disabled or it is a FAC
                            if (callController.getUCConfiguration().isConferenceEnabled() && !currentCall.isFAC()) {
                                if (callController.getSipCallManager()
                                        .hasBackgroundConference()) {
                                    toPut = true;
                                } else {
                                    if (callController.getSipCallManager().hasBackgroundCalls()) {
                                        toPut = true;
                                    } else {
                                        toRemove = true;
                                    }
                                }
                            } else {
                                toRemove = true;
                            }
                            break;
                        case 8:
                            toRemove = true;
                            break;
                        case 9:
                            // only if transfer flag is true && never apply in case if it is in transfer
                            // talk first - that is transfer in process
                            if (isTransferEnabled && !callController.getSipCallManager()
                                    .hasTransferTalkFirstCalls()) {
                                toPut = true;
                            } else {
                                toRemove = true;
                            }
                            break;
                        case 10:
                            toRemove = true;
                            // do not apply in case if it is in transfer talk first that is transfer
                            // in process
                            if (!currentCall.isTransferTalkFirst()) {
                                // do not add bridging for video UVS
                                if (callController.getUCConfiguration().isConferenceEnabled()) {
                                    if (!hasBackgroundCalls) {
                                        // This test equals isUvsAudioEnabled false or
                                        // isUvsVideoEnabled true, the same condition as in the
                                        // video method.
                                        if (!(callController.isUvsAudioEnabled() &&
                                                !callController.isUvsVideoEnabled())) {
                                            toPut = true;
                                            toRemove = false;
                                        }
                                    }
                                }
                            }
                            break;
                        case 11:
                            toRemove = true;
                            break;
                        case 12:
                            if (callController.isVideoEnabled() && currentCall.isVideo()) {
                                toPut = true;
                            } else {
                                toRemove = true;
                            }

                            break;
                    }

                    if (toPut) {
                        tempCallControlFunctions.put(pair.getKey(), pair.getValue());
                    }

                    if (toRemove) {
                        tempCallControlFunctions.remove(pair.getKey());
                    }
                }
            }

            // update tablet call control visible functions
            visibleTabletCallControlFunctions.clear();
            visibleTabletOverflowMenuFunctions.clear();
            Iterator<Integer> iterator = tempCallControlFunctions.keySet().iterator();
            while (iterator.hasNext()) {
                int key = iterator.next();
                // The first four keys in ascending order are visible and the rest overflow.
                // Example: a non-conference audio call to a number other than the conference
                // number, with video enabled, no background calls or conference, no transfer talk
                // first, isUvsAudioEnabled false and both settings enabled, keeps keys 0 to 3 (ids
                // 1, 0, 2, 3) visible and keys 5, 7, 8, 9 (ids 4, 5, 9, 10) in overflow.
                if (visibleTabletCallControlFunctions.size() < MAX_VISIBLE_CALL_CONTROL_FUNCTIONS_COUNT) {
                    visibleTabletCallControlFunctions.put(key, tempCallControlFunctions.get(key));
                } else {
                    visibleTabletOverflowMenuFunctions.put(key, tempCallControlFunctions.get(key));
                }
            }
        }
    }
}
