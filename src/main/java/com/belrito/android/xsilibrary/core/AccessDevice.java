/*
 * Holds one device's profile entry as fixed values and answers three questions about it: whether
 * it is a shared call appearance, and whether its type matches a given mobile or a given tablet
 * type. Every comparison ignores case, so the server's spelling of the type or endpoint need not
 * match the caller's exactly.
 */
package com.belrito.android.xsilibrary.core;

/**
 * One device of the user's profile, with the credentials and base URL from which the device
 * downloads its configuration document.
 */
public class AccessDevice {

    /** The endpoint type of a device that shares the user's line. */
    private static final String ENDPOINT_TYPE_SCA = "Shared Call Appearance";

    private final String deviceType;
    private final String deviceTypeUrl;
    private final String deviceLinePort;
    private final String endpointType;
    private final String userName;
    private final String password;

    public AccessDevice(String deviceType, String deviceTypeUrl, String deviceLinePort, String endpointType,
            String userName, String password) {
        this.deviceType = deviceType;
        this.deviceTypeUrl = deviceTypeUrl;
        this.deviceLinePort = deviceLinePort;
        this.endpointType = endpointType;
        this.userName = userName;
        this.password = password;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /** @return the base URL of the configuration documents, ending in "/" */
    public String getDeviceTypeUrl() {
        return deviceTypeUrl;
    }

    public String getDeviceLinePort() {
        return deviceLinePort;
    }

    public String getEndpointType() {
        return endpointType;
    }

    /** @return the device management user name */
    public String getUserName() {
        return userName;
    }

    /** @return the device management password */
    public String getPassword() {
        return password;
    }

    public boolean isEndpointTypeSCA() {
        // The call is made on the constant, so a null endpoint type returns false instead of
        // throwing.
        return ENDPOINT_TYPE_SCA.equalsIgnoreCase(endpointType);
    }

    /** @return true when the device is of the given mobile device type */
    public boolean isDeviceMobile(String mobileDeviceType) {
        // The null check keeps a device without a type from throwing a NullPointerException; a
        // null argument also gives false, since equalsIgnoreCase returns false for null.
        return deviceType != null && deviceType.equalsIgnoreCase(mobileDeviceType);
    }

    /** @return true when the device is of the given tablet device type */
    public boolean isDeviceTablet(String tabletDeviceType) {
        // Same test as isDeviceMobile; the two differ only in which type the caller passes.
        return deviceType != null && deviceType.equalsIgnoreCase(tabletDeviceType);
    }
}
