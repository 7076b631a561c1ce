/*
 * Callback pair for a directory search: a result method that echoes the search text, so a caller
 * can tell which query a result answers, and a failure method that carries an XsiException.
 */
package com.belrito.android.xsilibrary.contact;

import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

/**
 * Receives the result of a directory search.
 */
public interface DirectoryContactsSearchListener {

    /**
     * @param contacts the contacts found, or null when the search found no directory
     * @param searchString the text that was searched for
     */
    void onSearchCompleted(ArrayList<ContactInfo> contacts, String searchString);

    void onSearchFailed(XsiException e);
}
