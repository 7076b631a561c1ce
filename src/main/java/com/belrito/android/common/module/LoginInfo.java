package com.belrito.android.common.module;

import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.belrito.android.common.calls.controller.CallController;

import java.util.Locale;

/**
 * This class contains info for a login host
 */
@SuppressWarnings({"checkstyle:finalparameters", "checkstyle:abbreviationaswordinname"})
public class LoginInfo implements Comparable<LoginInfo> {
    private static final String TAG = "LoginInfo";

    public static final String LOCALE_USER_DEFINED = "user_defined";

    // Fields start empty rather than null, so compareTo and equals can call methods on them when
    // the defaults are kept.
    private String locale = "";
    private String regionName = "";
    private String loginUrl = "";

    private String xsiPath = "";
    private String domain = "";
    private boolean manual;

    /**
     * Creates a new instance of LoginInfo.
     */

    public LoginInfo() {

    }

    /**
     * Creates a new instance of LoginInfo with the given parameters.
     *
     * @param regionName region name
     * @param loginUrl   login urls
     * @param xsiPath    xsi path
     */
    public LoginInfo(String regionName, String loginUrl, String xsiPath) {
        this.regionName = regionName;
        this.loginUrl = loginUrl;
        this.xsiPath = xsiPath;
    }

    /**
     * get locale.
     *
     * @return locale
     */
    public String getLocale() {
        return this.locale;
    }

    /**
     * set locale.
     *
     * @param locale locale
     */
    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * get region name.
     *
     * @return region name
     */
    public String getRegionName() {
        return this.regionName;
    }

    /**
     * set region name.
     *
     * @param regionName region name
     */
    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    /**
     * get login url.
     *
     * @return login url
     */
    public String getLoginUrl() {
        return this.loginUrl;
    }

    /**
     * set login url.
     *
     * @param loginUrl login url
     */
    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    /**
     * get xsi path.
     *
     * @return xsi path
     */
    public String getXsiPath() {
        return this.xsiPath;
    }

    /**
     * set xsi path.
     *
     * @param xsiPath xsi path
     */
    public void setXsiPath(String xsiPath) {
        this.xsiPath = xsiPath;
    }

    /**
     * get domain.
     *
     * @return domain
     */
    public String getDomain() {
        return this.domain;
    }

    /**
     * set domain.
     *
     * @param domain domain
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Check is manual or not.
     *
     * @return manual or not
     */
    public boolean isManual() {
        return this.manual;
    }

    /**
     * Set is manual or not.
     *
     * @param manual the flag to be set.
     */
    public void setManual(boolean manual) {
        this.manual = manual;
    }

    @Override
    public boolean equals(Object obj) {
        try {
            // Matches on login URL alone, ignoring case; a null or non-LoginInfo argument makes
            // the cast or call throw, which is logged and gives false.
            return this.loginUrl.equalsIgnoreCase(((LoginInfo) obj).loginUrl);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: based on login URL alone, ignoring case.
        if (this.loginUrl == null) {
            return 0;
        }
        int hash = 0;
        for (int i = 0; i < this.loginUrl.length(); i++) {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(this.loginUrl.charAt(i)));
        }
        return hash;
    }

    @Override
    public int compareTo(@NonNull LoginInfo r2) {
        // A user-defined entry always sorts after the other, so it ends up last in the list.
        if (LOCALE_USER_DEFINED.equalsIgnoreCase(this.locale)) { //keep user defined to the end of the list
            return 1;
        }

        Locale systemLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            systemLocale = CallController.getInstance().getContext().getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            systemLocale = CallController.getInstance().getContext().getResources().getConfiguration().locale;
        }
        // Same locale sorts by region name; otherwise alphabetical order wins unless the later one
        // matches the system locale or language.
        int localeCompareResult = this.locale.compareTo(r2.locale);
        if (localeCompareResult == 0) {
            //locales are equal
            return this.regionName.compareTo(r2.regionName);
        } else if (localeCompareResult > 0) {
            //locales are different
            //put system locale form to top
            if (this.locale.equals(systemLocale.toString())
                    || this.locale.startsWith(systemLocale.getLanguage())) {
                // Example: with a German system locale, "de_DE" sorts before "en_US" even though
                // it would follow alphabetically.
                localeCompareResult = -1;
            }
        } else if (localeCompareResult < 0) {
            if (r2.locale.equals(systemLocale.toString())
                    || r2.locale.startsWith(systemLocale.getLanguage())) {
                localeCompareResult = 1;
            }
        }
        return localeCompareResult;
    }

    /**
     * check the integrity of the login information.
     *
     * @return true if manual, or regionName and loginUrl are not empty
     */
    public boolean isValid() {
        // Manual entries are valid without a region or URL.
        return isManual() || (!TextUtils.isEmpty(regionName) && !TextUtils.isEmpty(loginUrl));
    }
}
