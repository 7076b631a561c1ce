/*
 * Builds and caches the list of login choices shown on the login screen, then answers questions
 * about it. A build-time login URL yields one fixed entry. Otherwise entries are read from a
 * resource array, filtered, sorted, and those matching the system locale are moved to the front.
 * If nothing valid remains, a manual entry built from saved preferences is used. The public
 * methods all go through getLoginMenuItems, which builds the list on first use.
 */
package com.belrito.android.common.utils;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.module.LoginInfo;
import com.cellcom.cellapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class LoginUtils {

    /**
     * Built lazily on the first getLoginMenuItems call. No shown code resets it, so it is not
     * rebuilt afterwards.
     */
    private static List<LoginInfo> infoList;

    public static boolean hasSingleHardcodedUrl() {
        List<LoginInfo> items = getLoginMenuItems();
        // For example, a build-time login URL produces exactly one non-manual entry, so this
        // returns true.
        return items.size() == 1 && !items.get(0).isManual();
    }

    private static boolean hasAdvancedEntry() {
        for (LoginInfo item : getLoginMenuItems()) {
            if (item.isManual()) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsLoginUrl(String url) {
        for (LoginInfo item : getLoginMenuItems()) {
            if (url.equals(item.getLoginUrl()) && !item.isManual()) {
                return true;
            }
        }
        return false;
    }

    public static List<LoginInfo> getLoginMenuItems() {
        if (infoList == null) {
            populateLoginMenu();
        }
        return infoList;
    }

    /**
     * When this runs, infoList is already assigned before the loop, so hasAdvancedEntry scans the
     * entries added so far instead of rebuilding. As a result, only the first valid manual entry
     * is kept.
     */
    private static void populateLoginMenu() {
        Resources res = CallController.getInstance().getContext().getResources();
        TypedArray array = res.obtainTypedArray(R.array.loginMenu);

        infoList = new ArrayList<>();

        if (!TextUtils.isEmpty(UCBuildTimeProperties.LOGIN_URL)) {
            LoginInfo info = new LoginInfo();
            info.setLoginUrl(UCBuildTimeProperties.LOGIN_URL);
            info.setXsiPath(UCBuildTimeProperties.XSI_ACTIONS_PATH);
            info.setDomain(UCBuildTimeProperties.DEFAULT_CONTACT_DOMAIN);
            info.setManual(false);
            infoList.add(info);
        } else {
            String prefURL = UCSharedPreference.getXsiURL();
            String prefXSI = UCSharedPreference.getXsiActionsPath();

            // Each entry takes five consecutive array slots, and each field's offset within the
            // entry comes from an integer resource. With i = 5, a field is read from index 5 plus
            // that field's offset.
            for (int i = 0; i < array.length(); i += 5) {
                LoginInfo info = new LoginInfo();
                info.setLocale(array.getString(i + res.getInteger(R.integer.locale)));
                if ("user_defined".equalsIgnoreCase(info.getLocale())) {
                    info.setManual(true);
                }
                info.setRegionName(array.getString(i + res.getInteger(R.integer.regionName)));
                if (info.isManual() && TextUtils.isEmpty(info.getRegionName())) {
                    info.setRegionName(res.getString(R.string.login_regions_advanced));
                }
                // A manual entry uses the saved XSI URL and actions path once a URL has been
                // saved. Otherwise it reads its host and path from the array, like the fixed
                // entries.
                if (info.isManual() && !prefURL.isEmpty()) {
                    info.setLoginUrl(prefURL);
                    info.setXsiPath(prefXSI);
                } else {
                    info.setLoginUrl(array.getString(i + res.getInteger(R.integer.hostname)));
                    info.setXsiPath(array.getString(i + res.getInteger(R.integer.xsiactionsstring)));
                }
                info.setDomain(array.getString(i + res.getInteger(R.integer.domain)));
                if (info.isValid() && (!info.isManual() || !hasAdvancedEntry())) {
                    infoList.add(info);
                }
            }
            array.recycle();
            // Sorting uses LoginInfo's natural ordering. The loop below then moves entries whose
            // locale string equals the system locale's toString (such as "en_US") to the front,
            // keeping their sorted order.
            Collections.sort(infoList);

            Locale systemLocale;
            // API 24 and above use the first entry of the locale list, while older versions read
            // the single configuration locale.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                systemLocale = CallController.getInstance().getContext().getResources().getConfiguration().getLocales().get(0);
            }else{
                systemLocale = CallController.getInstance().getContext().getResources().getConfiguration().locale;
            }

            List<LoginInfo> itemsToAddFirst = new ArrayList<>();

            for(Iterator<LoginInfo> it = infoList.listIterator();it.hasNext();){
                LoginInfo item = it.next();
                if(item.getLocale().equals(systemLocale.toString())) {
                    itemsToAddFirst.add(item);
                    it.remove();
                }
            }

            infoList.addAll(0,itemsToAddFirst);

            // If no entry survived, a single manual entry built from the saved preferences is
            // added so the list is never empty.
            if (infoList.isEmpty()) {
                LoginInfo info = new LoginInfo();
                info.setLoginUrl(prefURL);
                info.setXsiPath(prefXSI);
                info.setDomain(UCBuildTimeProperties.DEFAULT_CONTACT_DOMAIN);
                info.setManual(true);
                infoList.add(info);
            }
        }
    }
}
