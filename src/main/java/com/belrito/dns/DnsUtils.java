package com.belrito.dns;

import android.text.TextUtils;

import com.belrito.core.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;

/**
 * Class that provides functionality related to the DNS.
 */
public class DnsUtils {
    public static final String TAG = "DnsUtils";

    /**
     * Return value for unspecified resource type
     */
    public static final int RTV_Undefined = -1;

    /**
     * Return value for A resource type
     */
    public static final int RTV_A    = 1;

    /**
     * Return value for AAAA resource type
     */
    public static final int RTV_AAAA = 28;

    /**
     * Return value for Naming Authority Pointer (NAPTR) resource type
     */
    public static final int RTV_NAPTR = 35;

    /**
     * Return value for Server Selection record (SRV) resource type
     */
    public static final int RTV_SRV = 33;

    // Load the native libraries
    static {
        // These libraries load in this order when the class initialises. If one is missing, the
        // error is thrown here and the class cannot be used.
        System.loadLibrary("UCLoggerCore");
        System.loadLibrary("UCUtilsCore");
        System.loadLibrary("DNS");
    }

    /**
     * Initialise the DNS library
     *
     */
    public static native void initialize();

    /**
     * Resolve NAPTR or SRV entries using the system resolver.
     *
     * @param type The type of lookup required, valid values are {@link #RTV_NAPTR}
     *             and {@link #RTV_SRV}.
     * @param host A valid DNS hostname
     * @return Returns the DNS entries as a String[][]
     * <p>
     * <pre>
     * If the type is RTV_NAPTR, each row:
     * <li> "Service"
     * <li> "Replacement"
     *
     * If the type is RTV_SRV, each row:
     * <li> "Target"
     * <li> "Port"
     * <li> "Priority"
     * <li> "Weight"
     * <li> "TTL"
     * </pre>
     * <p>
     * null is returned if the lookup fails, the type is unsupported or the hostname is empty.
     */
    public static String[][] resolveDNSHost(int type, String host) {
        String[][] result = null;
        if (TextUtils.isEmpty(host)) {
            return result;
        }

        int rt;
        int nColumns;

        // Only NAPTR and SRV are supported. nColumns fixes the row width at 2 or 5, matching the
        // layout documented above.
        switch (type) {
            case RTV_NAPTR:
                rt = RTV_NAPTR;
                nColumns = 2;
                break;
            case RTV_SRV:
                rt = RTV_SRV;
                nColumns = 5;
                break;
            default:
                // When assertions are disabled, an unsupported type simply returns null.
                assert false;
                return result;
        }

        // Any exception in the lookup is swallowed. The result is then null, or the partly filled
        // array if the exception comes mid-loop.
        try {
            Lookup lookup = new Lookup(host, rt);
            Record records[] = lookup.run();

            // Any result other than SUCCESSFUL, such as host not found, leaves the result null. A
            // successful lookup gives one row per record.
            if (lookup.getResult() == Lookup.SUCCESSFUL) {
                // The rows allocated here are each replaced by curResultRow below.
                result = new String[records.length][nColumns];
                int i = 0;
                for (Record curRec : records) {
                    String[] curResultRow = new String[nColumns];

                    assert curRec.getType() == rt;
                    switch (rt) {
                        case RTV_NAPTR :
                            NAPTRRecord naptrRecord = (NAPTRRecord) curRec;
                            curResultRow[0] = naptrRecord.getService().toString();
                            curResultRow[1] = naptrRecord.getReplacement().toString();
                            break;
                        case RTV_SRV :
                            SRVRecord srvRecord = (SRVRecord) curRec;
                            curResultRow[0] = srvRecord.getTarget().toString();
                            // Numeric fields come back as decimal strings, e.g. a port of 5061
                            // becomes "5061".
                            curResultRow[1] = Long.toString(srvRecord.getPort());
                            curResultRow[2] = Long.toString(srvRecord.getPriority());
                            curResultRow[3] = Long.toString(srvRecord.getWeight());
                            curResultRow[4] = Long.toString(srvRecord.getTTL());
                            break;
                    }
                    result[i++] = curResultRow;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Get the list of IP addresses and their interface names for the current device.
     *
     * @return the list of IP addresses and their interface names for the current device,
     * each in the format "IpAddress / InterfaceName"
     */
    public static String[] getIPAddresses() {
        // If listing interfaces fails, the error is logged and whatever was gathered so far is
        // returned. The array may be empty but is never null.
        ArrayList<String> result = new ArrayList<String>();

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIPAddr = intf.getInetAddresses();
                     enumIPAddr.hasMoreElements(); ) {
                    InetAddress iNetAddress = enumIPAddr.nextElement();
                    result.add(iNetAddress.getHostAddress().toString() + " / " + intf.getName());
                }
            }
        } catch (SocketException e) {
            Logger.v(TAG, "CONN_MGR Local address getIPAddresses failed");
            e.printStackTrace();
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Logs each entry at VERBOSE. A null array throws NullPointerException.
     */
    public static void printIPAddresses(String[] res) {
        for (String line : res) {
            Logger.v(TAG, "CONN_MGR Local address: " + line);
        }
    }
}
