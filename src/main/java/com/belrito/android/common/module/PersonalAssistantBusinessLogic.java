/*
 * Keeps one process-wide copy of the personal assistant settings. A fetch overwrites all six
 * fields from one server response. The setters and toggleRingSplash change only this copy, and
 * nothing reaches the server until putPersonalAssistantData sends all six at once. Every instance
 * method locks the singleton, so a fetch or put on a worker thread blocks getters on other threads
 * for the whole round trip. The two static helpers convert the expiration time between a Calendar
 * and the server's text.
 */
package com.belrito.android.common.module;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Business layer for Callsettings:Personal Assistant. Holds the settings fetched from the server
 * and the user's edits until they are put back. Fetch and put run on a worker thread.
 */
public class PersonalAssistantBusinessLogic {

    private static final String TAG = Log.getTagClient(PersonalAssistantBusinessLogic.class);

    /** The server's date format for the expiration time */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Created lazily under the class lock in getInstance and never replaced.
     */
    private static PersonalAssistantBusinessLogic instance;

    /**
     * All null or false until the first successful fetch.
     */
    private String presence;
    private boolean expirationTimeEnabled;
    private String expirationTime;
    private boolean transferToAttendantEnabled;
    private String attendantNumber;
    private boolean ringSplashEnabled;

    public static synchronized PersonalAssistantBusinessLogic getInstance() {
        if (instance == null) {
            instance = new PersonalAssistantBusinessLogic();
        }
        return instance;
    }

    /**
     * Loads the settings from the server; on an XSI error the previous values stay and false is
     * returned.
     */
    public synchronized boolean fetchPersonalAssistantData() {
        // Only XsiException is caught; any other runtime exception from the request manager
        // propagates to the caller.
        try {
            XsiRequestManager xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
            PersonalAssistantData data = xsiRequestManager.getPersonalAssistantServiceRequest();
            presence = data.getPresence();
            expirationTimeEnabled = data.isExpirationTimeEnabled();
            expirationTime = data.getExpirationTime();
            transferToAttendantEnabled = data.isTransferToAttendantEnabled();
            attendantNumber = data.getAttendantNumber();
            ringSplashEnabled = data.isRingSplash();
            return true;
        } catch (XsiException e) {
            Log.e(TAG, "", e);
        }
        return false;
    }

    /**
     * Sends the current values to the server.
     */
    public synchronized boolean putPersonalAssistantData() {
        try {
            XsiRequestManager xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
            // Sends all six fields even if only one was edited. The constructor's argument order
            // differs from the field order, with the expiration pair last.
            xsiRequestManager.putPersonalAssistantServiceRequest(new PersonalAssistantData(presence, transferToAttendantEnabled,
                    attendantNumber, ringSplashEnabled, expirationTimeEnabled, expirationTime));
            // The local copy stays as edited whatever the outcome; after false, server and copy
            // may differ until the next fetch.
            return true;
        } catch (XsiException e) {
            Log.e(TAG, "", e);
        }
        return false;
    }

    /**
     * The service is on while a presence other than "None" is set.
     */
    public synchronized boolean isPersonalAssistantEnabled() {
        // Compared case-sensitively, so "none" counts as enabled; null counts as disabled.
        return presence != null && !"None".equals(presence);
    }

    public synchronized String getPresence() {
        return presence;
    }

    public synchronized void setPresence(String presence) {
        this.presence = presence;
    }

    public synchronized boolean isExpirationTimeEnabled() {
        return expirationTimeEnabled;
    }

    public synchronized void setExpirationTimeEnabled(boolean expirationTimeEnabled) {
        this.expirationTimeEnabled = expirationTimeEnabled;
    }

    public synchronized String getExpirationTime() {
        return expirationTime;
    }

    public synchronized void setExpirationTime(String expirationTime) {
        this.expirationTime = expirationTime;
    }

    public synchronized boolean isTransferToAttendantEnabled() {
        return transferToAttendantEnabled;
    }

    public synchronized void setTransferToAttendantEnabled(boolean transferToAttendantEnabled) {
        this.transferToAttendantEnabled = transferToAttendantEnabled;
    }

    public synchronized String getAttendantNumber() {
        return attendantNumber;
    }

    public synchronized void setAttendantNumber(String attendantNumber) {
        this.attendantNumber = attendantNumber;
    }

    public synchronized boolean isRingSplashEnabled() {
        return ringSplashEnabled;
    }

    /**
     * Flips rather than sets, so two calls restore the value. This field has no setter.
     */
    public synchronized void toggleRingSplash() {
        ringSplashEnabled = !ringSplashEnabled;
    }

    /**
     * @return the time in the server's date format
     */
    public static String formatTimeDate(Calendar calendar) {
        // A fresh formatter per call, because SimpleDateFormat keeps mutable state and these
        // static methods hold no lock. Locale.US keeps the digits ASCII. The text is in the
        // default time zone with no offset: four-digit year, month, day, a literal T, then 24-hour
        // time to the second.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(calendar.getTime());
    }

    /**
     * @param date a time in the server's date format
     * @throws ParseException if the text is not in that format
     */
    public static Calendar getCalendarFromDateString(String date) throws ParseException {
        // Null is reported as a ParseException at offset 0, so callers need one catch for both
        // missing and malformed text.
        if (date == null) {
            throw new ParseException("no date", 0);
        }
        Calendar calendar = Calendar.getInstance();
        // Parses in the default time zone like formatTimeDate, so a round trip keeps the
        // wall-clock time to the second. Parsing is lenient, so a month of 13 rolls into the next
        // year instead of failing.
        calendar.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date));
        return calendar;
    }
}
