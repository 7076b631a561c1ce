/*
 * A fixed value built by XsiParser.parseProfileXmlResponse from the profile document. Each text
 * field may be null when its element is absent, and the getters only hand back the stored values.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The user's profile: name, number and where the user sits in the service provider's groups.
 */
public class UserProfileData {

    private final String firstName;
    private final String lastName;
    private final String ownPhoneNumber;
    private final String countryCode;
    private final String nationalPrefix;
    private final String groupId;
    /**
     * Trimmed text of the serviceProvider element, the same element whose isEnterprise attribute
     * sets isEnterprise.
     */
    private final String serviceProvider;
    /**
     * True only when the serviceProvider element carries isEnterprise="true" in any letter case; a
     * missing element or attribute leaves it false.
     */
    private final boolean isEnterprise;

    public UserProfileData(String firstName, String lastName, String ownPhoneNumber, String countryCode,
            String nationalPrefix, String groupId, String serviceProvider, boolean isEnterprise) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.ownPhoneNumber = ownPhoneNumber;
        this.countryCode = countryCode;
        this.nationalPrefix = nationalPrefix;
        this.groupId = groupId;
        this.serviceProvider = serviceProvider;
        this.isEnterprise = isEnterprise;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Read from the profile's number element.
     */
    public String getOwnPhoneNumber() {
        return ownPhoneNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getNationalPrefix() {
        return nationalPrefix;
    }

    public String getGroupId() {
        return groupId;
    }

    /** @return the enterprise or service provider the group belongs to */
    public String getServiceProvider() {
        return serviceProvider;
    }

    public boolean isEnterprise() {
        return isEnterprise;
    }
}
