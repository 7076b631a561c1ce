/*
 * Collects the fields of one contact through setters, all starting null, and derives from them the
 * name to show, the number to dial and the avatar key. Every derived getter looks at the local
 * number first. Once setLocalNumber has been given a non-null value, the contact counts as an
 * address book entry, and its number wins over number, extension, mobile and chat address. The
 * derived values are computed on each call, so a setter takes effect immediately.
 */
package com.belrito.android.xsilibrary.contact;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.core.EmailData;

import java.util.ArrayList;

/**
 * A contact found in one of the user's directories, or a party of a call known only by its
 * number. A contact with a local number comes from the phone's address book.
 */
public class ContactInfo {

    private String firstName;
    private String lastName;
    private String hgFirstName;
    private String hgLastName;
    private String displayName;
    private String number;
    private String extension;
    private String mobile;
    private String emailAddress;
    private String impId;
    private String bridgeId;
    private String roomId;
    /**
     * A non-null value marks an address book contact; isLocal, getDefaultNumber,
     * getDefaultUCNumber and getTagForAvatarSearch all test this field.
     */
    private UCPhoneNumber localNumber;
    private ArrayList<EmailData> emailAddressList;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /** @return the first name in hiragana */
    public String getHgFirstName() {
        return hgFirstName;
    }

    public void setHgFirstName(String hgFirstName) {
        this.hgFirstName = hgFirstName;
    }

    /** @return the last name in hiragana */
    public String getHgLastName() {
        return hgLastName;
    }

    public void setHgLastName(String hgLastName) {
        this.hgLastName = hgLastName;
    }

    /**
     * @return the name set for display, else the first and last names joined by a space
     */
    public String getDisplayName() {
        // TextUtils.isEmpty treats null and "" alike, so an empty display name falls through to
        // the first and last names.
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        if (TextUtils.isEmpty(firstName)) {
            // With no first name, the last name is returned as stored, so a contact with both
            // names empty yields that value, null or "". First "Anna" with last "Berg" gives "Anna
            // Berg"; "Anna" alone gives "Anna".
            return lastName;
        }
        return TextUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /** @return the contact's chat address (JID) */
    public String getImpId() {
        return impId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    /** @return the ID of the contact's own conference bridge, if the contact has a room */
    public String getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * @return the number to call: the local number of an address book contact, else the
     *         number, else the extension, else the mobile number
     */
    public String getDefaultNumber() {
        // A local number wins even when its own number is null or empty, because only the object
        // is tested.
        if (localNumber != null) {
            return localNumber.getNumber();
        }
        if (!TextUtils.isEmpty(number)) {
            return number;
        }
        // Example: number "" and extension "1234" give "1234"; when all three are empty, mobile is
        // returned as stored, possibly null.
        return !TextUtils.isEmpty(extension) ? extension : mobile;
    }

    /** @return true for a contact of the phone's address book */
    public boolean isLocal() {
        return localNumber != null;
    }

    /**
     * Returns the local number whatever other numbers the contact has, so it is null for any
     * contact that is not local.
     */
    public UCPhoneNumber getDefaultUCNumber() {
        return localNumber;
    }

    public UCPhoneNumber getLocalNumber() {
        return localNumber;
    }

    public void setLocalNumber(UCPhoneNumber localNumber) {
        this.localNumber = localNumber;
    }

    public ArrayList<EmailData> getEmailAddressList() {
        return emailAddressList;
    }

    public void setEmailAddressList(ArrayList<EmailData> emailAddressList) {
        this.emailAddressList = emailAddressList;
    }

    /**
     * @return the key of the contact's avatar: the local number for an address book contact,
     *         else the chat address, else the number to call (the avatar caches take no null key)
     */
    public String getTagForAvatarSearch() {
        if (isLocal()) {
            return localNumber.getNumber();
        }
        // A contact that is not local uses its chat address first; an empty impId falls back to
        // getDefaultNumber, which follows its number, extension, mobile order.
        return !TextUtils.isEmpty(impId) ? impId : getDefaultNumber();
    }
}
