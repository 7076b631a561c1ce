package com.belrito.android.common.module;

import java.util.TreeMap;

/**
 * The call function buttons of a call screen: every function and the visible ones, each keyed
 * by position.
 */
public interface ICallFunctionManager {

    TreeMap<Integer, Integer> getVoiceFunctions();

    TreeMap<Integer, Integer> getVisibleVoiceFunctions();
}
