/*
 * Holds one user's call-feature state and licensed service names. Each of the twenty-three
 * features is a mutable entry with an enabled flag, a supported flag and an untyped data payload.
 * Integer ids 200 to 222 reach the entries through getFeature and setFeature. Every is/set
 * accessor goes through getFeature and changes the shared entry in place. The license queries test
 * membership in the service-name list, so setServiceNames must be called before any of them.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;

public class CallSettingsData
implements
    Serializable
{
    private static final long serialVersionUID = -1584467854534880323L;

    /**
     * One feature's state, with both flags defaulting to false and data to null. It is a
     * non-static inner class, so every entry holds a reference to the CallSettingsData that
     * created it.
     */
    class CallSettingsDataEntry implements Serializable
    {
        private static final long serialVersionUID = -7190501076599679355L;
        public boolean bEnabled;
        public boolean bSupported;
        /**
         * Holds whatever setFeatureData stored, with no type check. toString prints it by string
         * concatenation for the forwarding and remote-office entries.
         */
        public Object  data;
    }

    /**
     * Every entry starts as its own non-null object, so the accessors can dereference getFeature's
     * result for any known id. volatile covers only the reference that setFeature swaps, not
     * writes to the entry's own fields.
     */
    private volatile CallSettingsDataEntry dnd  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry callFwdAlways  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry callFwdNoAnswer  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry callFwdBusy  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry callFwdNotReachable  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry remoteOffice  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry callingIdBlocking = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry broadworksAnywhere  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry broadworksMobility  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry simRinging  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry callWaiting  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry voiceManage  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry voiceGreetings  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry voiceMessages  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry voiceThirdParty  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry callRecording  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry license19  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry seqRing  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry callCenter  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry basicCallLogs  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry enhancedCallLogs  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry broadworksImrn  = new CallSettingsDataEntry();
    private volatile CallSettingsDataEntry personalAssistant  = new CallSettingsDataEntry();

    /**
     * Null until setServiceNames runs, and every license method calls contains on it, so calling
     * one earlier throws NullPointerException. The caller's list is stored by reference, so later
     * changes the caller makes to it are seen here.
     */
    private ArrayList<String>             serviceNames;

    // Feature ids 200-222 map to the entries above; unknown ids yield null.
    public CallSettingsDataEntry getFeature(int id)
    {
        // Returns the live entry, not a copy, so writing through the returned reference changes
        // this object. The id order differs from the field declaration order (209 is declared near
        // the end), so follow the switch, not the field list, when adding a feature.
        CallSettingsDataEntry dataEntry = null;
        switch (id) {
        case 200:
           dataEntry = dnd;
           break;
        case 201:
           dataEntry = callFwdAlways;
           break;
        case 202:
           dataEntry = callFwdNoAnswer;
           break;
        case 203:
           dataEntry = callFwdBusy;
           break;
        case 204:
           dataEntry = callFwdNotReachable;
           break;
        case 205:
           dataEntry = remoteOffice;
           break;
        case 206:
           dataEntry = callingIdBlocking;
           break;
        case 207:
           dataEntry = broadworksAnywhere;
           break;
        case 208:
           dataEntry = broadworksMobility;
           break;
        case 209:
           dataEntry = broadworksImrn;
           break;
        case 210:
           dataEntry = license19;
           break;
        case 211:
           dataEntry = simRinging;
           break;
        case 212:
           dataEntry = callWaiting;
           break;
        case 213:
           dataEntry = seqRing;
           break;
        case 214:
            dataEntry = voiceManage;
            break;
        case 215:
            dataEntry = voiceThirdParty;
            break;
        case 216:
            dataEntry = callCenter;
            break;
        case 217:
           dataEntry = basicCallLogs;
           break;
        case 218:
           dataEntry = enhancedCallLogs;
           break;
        case 219:
           dataEntry = callRecording;
           break;
        case 220:
           dataEntry = voiceGreetings;
           break;
        case 221:
           dataEntry = voiceMessages;
           break;
        case 222:
           dataEntry = personalAssistant;
           break;
        }
        return dataEntry;
    }

    public void setFeature(int id, CallSettingsDataEntry dataEntry)
    {
        // Replaces the whole entry for an id, and an unknown id is ignored without error. Storing
        // null makes every later accessor for that id throw NullPointerException, and also
        // toString if it prints that entry.
        switch (id) {
        case 200:
           dnd = dataEntry;
           break;
        case 201:
           callFwdAlways = dataEntry;
           break;
        case 202:
           callFwdNoAnswer = dataEntry;
           break;
        case 203:
           callFwdBusy = dataEntry;
           break;
        case 204:
           callFwdNotReachable = dataEntry;
           break;
        case 205:
           remoteOffice = dataEntry;
           break;
        case 206:
            callingIdBlocking = dataEntry;
           break;
        case 207:
           broadworksAnywhere = dataEntry;
           break;
        case 208:
           broadworksMobility = dataEntry;
           break;
        case 209:
           broadworksImrn = dataEntry;
           break;
        case 210:
           license19 = dataEntry;
           break;
        case 211:
           simRinging = dataEntry;
           break;
        case 212:
           callWaiting = dataEntry;
           break;
        case 213:
           seqRing = dataEntry;
           break;
        case 214:
           voiceManage = dataEntry;
           break;
        case 215:
           voiceThirdParty = dataEntry;
           break;
        case 216:
           callCenter = dataEntry;
           break;
        case 217:
           basicCallLogs = dataEntry;
           break;
        case 218:
           enhancedCallLogs = dataEntry;
           break;
        case 219:
           callRecording = dataEntry;
           break;
        case 220:
           voiceGreetings = dataEntry;
           break;
        case 221:
           voiceMessages = dataEntry;
           break;
        case 222:
           personalAssistant = dataEntry;
           break;
        }
    }

    public boolean isFeatureEnabled(int feature)
    {
        // For an id outside 200 to 222, getFeature returns null, so this throws
        // NullPointerException. The same holds for every accessor below that goes through
        // getFeature.
        return getFeature(feature).bEnabled;
    }

    public void setFeatureEnabled(int feature, boolean enable)
    {
        getFeature(feature).bEnabled = enable;
    }

    public boolean isFeatureSupported(int feature)
    {
        return getFeature(feature).bSupported;
    }

    public void setFeatureSupported(int feature, boolean supported)
    {
        // The coupling runs one way, from 214 only. A later setFeatureSupported(220 or 221, ...)
        // changes that entry alone and does not touch 214.
        getFeature(feature).bSupported = supported;
        // Voice management support also covers greetings and messages.
        if (feature == 214) {
            getFeature(220).bSupported = supported;
            getFeature(221).bSupported = supported;
        }

    }

    public Object getFeatureData(int feature)
    {
        // Returns the payload exactly as stored, and the caller must cast it to the type it put
        // in.
        return getFeature(feature).data;
    }

    public void setFeatureData(int feature, Object data)
    {
        getFeature(feature).data = data;
    }

    public void setServiceNames(ArrayList<String> serviceNames)
    {
        // Replaces the list that every license query below reads.
        this.serviceNames = serviceNames;
    }

    public String getCallControlLicense()
    {
        // Picks the first match in fixed priority order Premium, Standard, Basic. A list holding
        // both "Call Center - Basic" and "Call Center - Premium" gives the Premium string, and a
        // list with neither gives null.
        return serviceNames.contains("Call Center - Premium") ? "Call Center - Premium" :
               serviceNames.contains("Call Center - Standard") ? "Call Center - Standard" :
               serviceNames.contains("Call Center - Basic") ? "Call Center - Basic" :
               null;
    }

    public String getBusinessCommunicatorMobileLicense()
    {
        // Either of the first two names gives the lowercase video value; a list holding only
        // "Client License 17" returns it. The returned values are lowercase, unlike the service
        // names they are matched against.
        return serviceNames.contains("Client License 17") ||
               serviceNames.contains("BroadTouch Business Communicator Mobile - Video") ? "broadtouch business communicator mobile - video" :
               serviceNames.contains("BroadTouch Business Communicator Mobile - Audio") ? "broadtouch business communicator mobile - audio" :
               serviceNames.contains("BroadTouch Business Communicator Mobile") ? "broadtouch business communicator mobile" : null;
    }

    public String getBusinessCommunicatorTabletLicense()
    {
        // Checks the tablet-named services in video, audio, then plain order, and returns null
        // when none is present.
        return serviceNames.contains("BroadTouch Business Communicator Tablet - Video") ? "broadtouch business communicator mobile - video" :
               serviceNames.contains("BroadTouch Business Communicator Tablet - Audio") ? "broadtouch business communicator mobile - audio" :
               serviceNames.contains("BroadTouch Business Communicator Tablet") ? "broadtouch business communicator mobile" : null;
    }

    public String getBusinessCommunicatorUVSLicense()
    {
        // Video counts only if Audio is also present: a list with only "Collaborate - Video"
        // yields "Collaborate-None". Unlike the other license lookups, this one never returns
        // null.
        return serviceNames.contains("Collaborate - Audio") ? (serviceNames.contains("Collaborate - Video") ? "Collaborate-Video"
                : "Collaborate-Audio") : "Collaborate-None";
    }

    public boolean hasScreenSharingLicense()
    {
        return serviceNames.contains("Collaborate - Sharing");
    }

    public boolean hasBasicCallLogsLicense()
    {
        return serviceNames.contains("Basic Call Logs");
    }

    public boolean hasEnhancedCallLogsLicense()
    {
        return serviceNames.contains("Enhanced Call Logs");
    }

    public boolean hasVoiceMailLicense()
    {
        // Either the user voice-messaging service or third-party voice-mail support is enough.
        return serviceNames.contains("Voice Messaging User") || serviceNames.contains("Third Party Voice Mail Support");
    }

    public boolean hasLicense(String license)
    {
        // List.contains uses equals, so the match is exact and case-sensitive.
        return serviceNames.contains(license);
    }

    @Override
    public String toString() {
        // Prints only the enabled flags plus the data payloads of the forwarding and remote-office
        // entries. Many features, and every supported flag, are left out.
        return "CallSettingsData [dndEnable="
                + dnd.bEnabled + ", callFwdAlwaysEnable=" + callFwdAlways.bEnabled
                + ", callFwdAlwaysTn=" + callFwdAlways.data + ", callFwdNoAnswerEnable="
                + callFwdNoAnswer.bEnabled + ", callFwdNoAnswerTn="
                + callFwdNoAnswer.data + ", callFwdBusyEnable=" + callFwdBusy.bEnabled
                + ", callFwdBusyTn=" + callFwdBusy.data
                + ", callFwdNotReachableEnable=" + callFwdNotReachable.bEnabled
                + ", callFwdNotReachableTn=" + callFwdNotReachable.data
                + ", remoteOfficeEnable=" + remoteOffice.bEnabled +
                   ", remoteOffice-Tn=" + remoteOffice.data
                + ", hideNumber=" + callingIdBlocking.bEnabled +
                ", voiceManageEnable=" + voiceManage.bEnabled +
                ", voiceThirdPartyEnable=" + voiceThirdParty.bEnabled +
                ", broadworksAnywhere=" + broadworksAnywhere.bEnabled +
                ", broadworksMobility=" + broadworksMobility.bEnabled +
                ", broadworksImrn=" + broadworksImrn.bEnabled +
                ", license19=" + license19.bEnabled +
                " , personalAssistant=" + personalAssistant.bEnabled + "]";
    }
}
