/*
 * Wraps one contact object of any of four kinds and answers each card field by checking its
 * runtime type in turn, reading the value from that object on every call. The chat link is the
 * hub: getAvatarUri and getXMPPContact derive from it, and getMyRoomId goes through getXMPPContact
 * to the roster. Where a contact keeps lists of numbers, the phone getters take the first entry,
 * and all conference getters read the first conference number. Nothing is cached, so a contact set
 * with setOriginalContact is seen by the next call.
 */
package com.belrito.android.common.fragments;

import android.text.TextUtils;

import com.belrito.android.util.SipSimpleUtils;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * What a contact card shows, read from the contact it was made for: a roster contact
 * (XMPPContact), an address book contact (ExtendedContact), a directory entry (ContactInfo) or a
 * call log entry (CallLogInfo). The values are read on each call, so they follow a contact
 * replaced with setOriginalContact.
 */
public class ContactUIDetails {

	/**
	 * Holds one of the four contact kinds; any other object, or null, gets null fields, an empty
	 * name, false from the has-methods and a default avatar.
	 */
	private Object originalContact;

	public ContactUIDetails(AbstractContact contact) {
		originalContact = contact;
	}

	public ContactUIDetails(ContactInfo contactInfo) {
		originalContact = contactInfo;
	}

	public ContactUIDetails(CallLogInfo callLogInfo) {
		originalContact = callLogInfo;
	}

	public Object getOriginalContact() {
		return originalContact;
	}

	public void setOriginalContact(Object originalContact) {
		this.originalContact = originalContact;
	}

	/**
	 * The roster contact of the card: the contact itself, or the roster entry of the chat link.
	 */
	public XMPPContact getXMPPContact() {
		if (originalContact instanceof XMPPContact) {
			return (XMPPContact) originalContact;
		}
		// A non-roster contact is matched to the roster by its chat address; the lookup is skipped
		// while XMPP is off, so the result is then null even when the address is set.
		String chatLink = getChatLink();
		if (!TextUtils.isEmpty(chatLink) && ClientCommonApplication.getInstance().isXmppEnabled()) {
			return ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(chatLink);
		}
		return null;
	}

	/**
	 * The key of the contact's avatar: the JID of a roster or address book contact, the avatar tag
	 * of a directory entry.
	 */
	public String getAvatarUri() {
		if (originalContact instanceof ContactInfo) {
			return ((ContactInfo) originalContact).getTagForAvatarSearch();
		}
		// For an AbstractContact the avatar key is its chat link, so an address book contact with
		// no JID gets the initials.
		if (originalContact instanceof AbstractContact) {
			return getChatLink();
		}
		return null;
	}

	/**
	 * True when the contact has no avatar key, so the initials are shown.
	 */
	public boolean isDefaultAvatar() {
		return TextUtils.isEmpty(getAvatarUri());
	}

	/**
	 * The contact's chat address (JID), or null.
	 */
	public String getChatLink() {
		if (originalContact instanceof XMPPContact) {
			return ((XMPPContact) originalContact).getUri();
		} else if (originalContact instanceof ExtendedContact) {
			// Only the first JID is used; an empty list gives null instead of an exception.
			ArrayList<String> jids = ((ExtendedContact) originalContact).getJidList();
			return jids.isEmpty() ? null : jids.get(0);
		} else if (originalContact instanceof ContactInfo) {
			return ((ContactInfo) originalContact).getImpId();
		}
		return null;
	}

	public String getMyRoomId() {
		XMPPContact contact = getXMPPContact();
		return contact != null ? contact.getMyRoomId() : null;
	}

	/**
	 * The contact's location; the contact types hold none.
	 */
	public String getLocationText() {
		return null;
	}

	/**
	 * The contact's status message; the contact types hold none.
	 */
	public String getFreeText() {
		return "";
	}

	/**
	 * Joins the two name parts with one space, skipping empty ones; it returns "" and never null,
	 * for example for a roster or call log contact.
	 */
	public String getHgName() {
		String first = null;
		String last = null;
		if (originalContact instanceof ExtendedContact) {
			first = ((ExtendedContact) originalContact).getHgFirstName();
			last = ((ExtendedContact) originalContact).getHgLastName();
		} else if (originalContact instanceof ContactInfo) {
			first = ((ContactInfo) originalContact).getHgFirstName();
			last = ((ContactInfo) originalContact).getHgLastName();
		}
		return join(first, last);
	}

	public String getWorkPhone() {
		if (originalContact instanceof ExtendedContact) {
			return first(((ExtendedContact) originalContact).getWorkPhoneList());
		} else if (originalContact instanceof XMPPContact) {
			String sipUri = ((XMPPContact) originalContact).getSipUri();
			// A roster contact's SIP URI, after SipSimpleUtils.stripSipUri, stands in for its work
			// phone; an empty URI gives null.
			return TextUtils.isEmpty(sipUri) ? null : SipSimpleUtils.stripSipUri(sipUri);
		} else if (originalContact instanceof ContactInfo) {
			ContactInfo info = (ContactInfo) originalContact;
			// A directory entry's own number wins; when it is empty the local number's number is
			// used, and null when there is no local number.
			if (!TextUtils.isEmpty(info.getNumber())) {
				return info.getNumber();
			}
			return info.getLocalNumber() != null ? info.getLocalNumber().getNumber() : null;
		} else if (originalContact instanceof CallLogInfo) {
			return ((CallLogInfo) originalContact).getEnhancedNumber();
		}
		return null;
	}

	public String getHomePhone() {
		if (originalContact instanceof ExtendedContact) {
			return first(((ExtendedContact) originalContact).getHomePhoneList());
		}
		return null;
	}

	public String getMobilePhone() {
		if (originalContact instanceof ExtendedContact) {
			return first(((ExtendedContact) originalContact).getMobilePhoneList());
		} else if (originalContact instanceof ContactInfo) {
			return ((ContactInfo) originalContact).getMobile();
		}
		return null;
	}

	public String getExtPhone() {
		if (originalContact instanceof ExtendedContact) {
			return first(((ExtendedContact) originalContact).getExtNumberList());
		} else if (originalContact instanceof ContactInfo) {
			return ((ContactInfo) originalContact).getExtension();
		}
		return null;
	}

	/**
	 * getConfPhone and getConfPin call this first, so their get(0) never runs on an empty list.
	 */
	public boolean hasConfNumberList() {
		return originalContact instanceof ExtendedContact
				&& !((ExtendedContact) originalContact).getConfNumberList().isEmpty();
	}

	public String getConfPhone() {
		if (hasConfNumberList()) {
			return first(((ExtendedContact) originalContact).getConfNumberList());
		}
		return null;
	}

	/**
	 * The conference ID of the dial-in number: the part of the number to dial after the first
	 * pause, if any.
	 */
	public String getConfPin1() {
		return getConfPin(1);
	}

	/**
	 * The security PIN of the dial-in number: the part of the number to dial after the second
	 * pause, if any.
	 */
	public String getConfPin2() {
		return getConfPin(2);
	}

	/**
	 * Index 1 and 2 pick the parts after the first and second run of commas. Example
	 * "12345,,678#,90#": split on ",+" gives ["12345","678#","90#"], so index 1 gives "678" and
	 * index 2 gives "90" with "#" taken out; with no comma there is one part and both give null.
	 */
	private String getConfPin(int index) {
		if (!hasConfNumberList()) {
			return null;
		}
		String dialed = ((ExtendedContact) originalContact).getConfNumberList().get(0).getNumberToBeDialed();
		if (dialed == null) {
			return null;
		}
		String[] parts = dialed.split(",+");
		return parts.length > index ? parts[index].replace("#", "") : null;
	}

	/**
	 * True when the device can send SMS and the card has a number to send to.
	 */
	public boolean hasSmsNumber() {
		if (!ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance())) {
			return false;
		}
		// An address book contact counts any of its numbers, not just the work, mobile and
		// extension ones the other kinds are checked for.
		if (originalContact instanceof ExtendedContact) {
			return !((ExtendedContact) originalContact).getAllNumbers().isEmpty();
		}
		return !TextUtils.isEmpty(getWorkPhone()) || !TextUtils.isEmpty(getMobilePhone())
				|| !TextUtils.isEmpty(getExtPhone());
	}

	/**
	 * Takes the number of the first entry; a null or empty list gives null.
	 */
	private static String first(ArrayList<Communication> numbers) {
		return numbers == null || numbers.isEmpty() ? null : numbers.get(0).getNumber();
	}

	/**
	 * Example: ("Ann", null) gives "Ann", (null, "Lee") gives "Lee" with no leading space, ("Ann",
	 * "Lee") gives "Ann Lee", and both empty give "".
	 */
	private static String join(String first, String last) {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(first)) {
			sb.append(first);
		}
		if (!TextUtils.isEmpty(last)) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(last);
		}
		return sb.toString();
	}
}
