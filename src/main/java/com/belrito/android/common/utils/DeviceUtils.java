/*
 * Stateless static helper. Each call re-reads the interfaces and settings, so the result can
 * change if the Wi-Fi address becomes readable.
 */
package com.belrito.android.common.utils;

import android.content.Context;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Device identity as BroadWorks knows it.
 */
public class DeviceUtils {

    private static final String WIFI_INTERFACE = "wlan0";

    /**
     * The device's MAC number as BroadWorks names device files: twelve upper-case hex digits with
     * no separators. It is the Wi-Fi hardware address; where the system hides that, the last
     * twelve hex digits of the device's Android id stand in.
     */
    public static String getBWMACNumber(Context ctx) {
        try {
            // Any failure while listing or reading interfaces, including a null enumeration, drops
            // to the fallback below.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (WIFI_INTERFACE.equalsIgnoreCase(networkInterface.getName())) {
                    byte[] address = networkInterface.getHardwareAddress();
                    if (address != null && address.length > 0) {
                        StringBuilder mac = new StringBuilder();
                        for (byte b : address) {
                            // Each byte becomes two digits, and negative bytes print as their
                            // unsigned value. For example, bytes 00 1A A4 give 001AA4, and six
                            // bytes make twelve digits.
                            mac.append(String.format(Locale.US, "%02X", b));
                        }
                        return mac.toString();
                    }
                }
            }
        } catch (Exception e) {
            // no readable interface, use the Android id
        }

        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "";
        }
        StringBuilder mac = new StringBuilder(androidId.toUpperCase(Locale.US));
        // Short ids are left-padded with zeros and long ones keep their last twelve characters.
        // For example, abc gives 000000000ABC, and a sixteen-character id drops its first four.
        while (mac.length() < 12) {
            mac.insert(0, '0');
        }
        return mac.substring(mac.length() - 12);
    }
}
