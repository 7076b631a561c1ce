/*
 * Keeps one address book entry as a map of named text fields, a list of JIDs without duplicates
 * and one ordered list of numbers per type. The typed getters and setters all go through getField
 * and setField, so a field set to null is removed rather than stored, and getFields holds only
 * fields that have a value. The number lists are created once in the constructor, one per
 * NUMBER_TYPES entry, and the add and get methods hand out those same lists. getAllNumbers,
 * getPriorityNumber and getSipUri pick a number from them in type order.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A personal address book entry: names, directory data, JIDs and phone numbers by type. It is kept
 * in the user's address book on the XMPP server (see Addressbook).
 */
public class ExtendedContact extends AbstractContact {

    /** Number types, in the order getAllNumbers lists them. */
    static final String[] NUMBER_TYPES = {"work", "mobile", "home", "ext", "sip", "conf", "other"};

    /**
     * Starts at -1; only setId changes it.
     */
    private int id = -1;
    private boolean favorite;
    private boolean active = true;
    /** The text fields, by the names they are stored under. */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    /**
     * addJid keeps this free of duplicates; getJidList returns this same list, so changes made
     * through it show here directly.
     */
    private final ArrayList<String> jidList = new ArrayList<String>();
    /**
     * LinkedHashMap keeps the types in NUMBER_TYPES order, which getAllNumbers relies on to list
     * work numbers first and other numbers last.
     */
    private final Map<String, ArrayList<Communication>> numbers = new LinkedHashMap<String, ArrayList<Communication>>();

    /**
     * Filling the map here, before any add method can run, means the typed add and get methods
     * never meet a missing list.
     */
    public ExtendedContact() {
        for (String type : NUMBER_TYPES) {
            numbers.put(type, new ArrayList<Communication>());
        }
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    String getField(String key) {
        return fields.get(key);
    }

    void setField(String key, String value) {
        // A null value removes the key, so getField returns null both for a field never set and
        // for one cleared this way; an empty string is still stored.
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    Map<String, String> getFields() {
        // Returns the live map, not a copy, in the order keys were first put; setting an existing
        // key again keeps its place.
        return fields;
    }

    @Override
    public String getName() {
        return getField("name");
    }

    public void setName(String name) {
        setField("name", name);
    }

    public String getFirstName() {
        return getField("firstName");
    }

    public void setFirstName(String firstName) {
        setField("firstName", firstName);
    }

    public String getLastName() {
        return getField("lastName");
    }

    public void setLastName(String lastName) {
        setField("lastName", lastName);
    }

    public String getEmail() {
        return getField("email");
    }

    public void setEmail(String email) {
        setField("email", email);
    }

    public String getWeb() {
        return getField("web");
    }

    public void setWeb(String web) {
        setField("web", web);
    }

    public String getAddress() {
        return getField("address");
    }

    public void setAddress(String address) {
        setField("address", address);
    }

    /**
     * @return "conference" for a conference entry, else null
     */
    public String getType() {
        return getField("type");
    }

    public void setType(String type) {
        setField("type", type);
    }

    public String getDefaultNumber() {
        return getField("defaultNumber");
    }

    public void setDefaultNumber(String defaultNumber) {
        setField("defaultNumber", defaultNumber);
    }

    public String getBwUserId() {
        return getField("bwUserId");
    }

    public void setBwUserId(String bwUserId) {
        setField("bwUserId", bwUserId);
    }

    public String getDepartment() {
        return getField("department");
    }

    public void setDepartment(String department) {
        setField("department", department);
    }

    public String getGroupId() {
        return getField("groupId");
    }

    public void setGroupId(String groupId) {
        setField("groupId", groupId);
    }

    public String getHgFirstName() {
        return getField("hgFirstName");
    }

    public void setHgFirstName(String hgFirstName) {
        setField("hgFirstName", hgFirstName);
    }

    public String getHgLastName() {
        return getField("hgLastName");
    }

    public void setHgLastName(String hgLastName) {
        setField("hgLastName", hgLastName);
    }

    public String getPager() {
        return getField("pager");
    }

    public void setPager(String pager) {
        setField("pager", pager);
    }

    public String getTitle() {
        return getField("title");
    }

    public void setTitle(String title) {
        setField("title", title);
    }

    public String getYahooId() {
        return getField("yahooId");
    }

    public void setYahooId(String yahooId) {
        setField("yahooId", yahooId);
    }

    /**
     * The name given to the contact, else its first and last name.
     */
    public String getDisplayName() {
        // A non-empty name wins outright; otherwise first and last names are joined with one space
        // only when both exist, so "Ann" and "Lee" give "Ann Lee", a last name alone gives "Lee",
        // and neither gives "".
        if (!TextUtils.isEmpty(getName())) {
            return getName();
        }
        StringBuilder name = new StringBuilder();
        if (!TextUtils.isEmpty(getFirstName())) {
            name.append(getFirstName());
        }
        if (!TextUtils.isEmpty(getLastName())) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(getLastName());
        }
        return name.toString();
    }

    /**
     * The default number if one is chosen, else the first number of getAllNumbers, else null.
     */
    public String getPriorityNumber() {
        if (!TextUtils.isEmpty(getDefaultNumber())) {
            return getDefaultNumber();
        }
        // Falls back to type order: with no default number, an empty work list and a mobile "555",
        // the result is "555"; the raw number is returned, without its PINs.
        ArrayList<Communication> all = getAllNumbers();
        return all.isEmpty() ? null : all.get(0).getNumber();
    }

    /**
     * The first SIP number, else the priority number.
     */
    @Override
    public String getSipUri() {
        ArrayList<Communication> sip = getSipPhoneList();
        // Any SIP number wins even over a chosen default number; only without SIP numbers do the
        // default or the first number of any type apply.
        return sip.isEmpty() ? getPriorityNumber() : sip.get(0).getNumber();
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ArrayList<String> getJidList() {
        return jidList;
    }

    public void addJid(String jid) {
        // The same JID string added twice is stored once.
        if (!jidList.contains(jid)) {
            jidList.add(jid);
        }
    }

    ArrayList<Communication> getNumbers(String type) {
        // Returns null for a type outside NUMBER_TYPES; for a known type it returns the live list.
        return numbers.get(type);
    }

    public ArrayList<Communication> getAllNumbers() {
        // A new list on each call, so adding to it leaves the contact unchanged, though the
        // Communication objects inside are shared.
        ArrayList<Communication> all = new ArrayList<Communication>();
        for (ArrayList<Communication> list : numbers.values()) {
            all.addAll(list);
        }
        return all;
    }

    public ArrayList<Communication> getWorkPhoneList() {
        // The typed getters return the live list; adding to it has the same effect as the matching
        // add method.
        return numbers.get("work");
    }

    public ArrayList<Communication> getMobilePhoneList() {
        return numbers.get("mobile");
    }

    public ArrayList<Communication> getHomePhoneList() {
        return numbers.get("home");
    }

    public ArrayList<Communication> getExtNumberList() {
        return numbers.get("ext");
    }

    public ArrayList<Communication> getSipPhoneList() {
        return numbers.get("sip");
    }

    public ArrayList<Communication> getConfNumberList() {
        return numbers.get("conf");
    }

    public ArrayList<Communication> getOtherNumberList() {
        return numbers.get("other");
    }

    public void addWorkPhone(Communication number) {
        numbers.get("work").add(number);
    }

    public void addMobilePhone(Communication number) {
        numbers.get("mobile").add(number);
    }

    public void addHomePhone(Communication number) {
        numbers.get("home").add(number);
    }

    public void addExtPhone(Communication number) {
        numbers.get("ext").add(number);
    }

    public void addSipPhone(Communication number) {
        numbers.get("sip").add(number);
    }

    public void addConfNumber(Communication number) {
        numbers.get("conf").add(number);
    }

    public void addOtherPhone(Communication number) {
        numbers.get("other").add(number);
    }

    public void createHomePhone(String number) {
        addHomePhone(new Communication(number));
    }

    public void createConfNumber(String number, String pin1, String pin2) {
        // Keeps the PINs with the number so getNumberToBeDialed can append them later.
        addConfNumber(new Communication(number, pin1, pin2));
    }
}
