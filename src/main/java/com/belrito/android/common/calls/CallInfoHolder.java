/*
 * Keeps each Call both in a list, in the order of adding, and in a map by id. addCall and
 * removeCall change both together.
 */
package com.belrito.android.common.calls;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the calls in progress, in the order they were added and by call id. Callers synchronize
 * access.
 */
public class CallInfoHolder {

	private ArrayList<Call> callsList = new ArrayList<Call>();
	private HashMap<Integer, Call> callsMap = new HashMap<Integer, Call>();

	public ArrayList<Call> getCallsList() {
		return callsList;
	}

	public HashMap<Integer, Call> getCallsMap() {
		return callsMap;
	}

	/**
	 * @return the call with this id, or null
	 */
	public Call getCall(int callId) {
		return callsMap.get(callId);
	}

	/**
	 * Adds the call under its id; a call held under the same id is replaced.
	 */
	public void addCall(Call call) {
		// A replaced call leaves the list and the new one goes to the end, so the list order is
		// that of the latest add.
		Call old = callsMap.put(call.getId(), call);
		if (old != null) {
			callsList.remove(old);
		}
		callsList.add(call);
	}

	public void removeCall(int callId) {
		Call call = callsMap.remove(callId);
		if (call != null) {
			callsList.remove(call);
		}
	}
}
