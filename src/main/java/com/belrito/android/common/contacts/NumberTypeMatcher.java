/*
 * Turns the numeric type code of a directory phone number into the string resource id of its
 * label, such as home, mobile or fax, for display next to the number. It holds no state and
 * exposes one static method.
 */
package com.belrito.android.common.contacts;

import com.belrito.android.xsilibrary.contact.UCPhoneNumber;
import com.cellcom.cellapp.R;

public class NumberTypeMatcher {

    /**
     * Maps the phone number type code to its label string resource, or 0 for unknown types.
     */
    public static int getType(UCPhoneNumber number) {
        // Starting at 0 means any code outside 1 to 20, including 0 and negatives, falls through
        // the switch and is returned as 0. Android never assigns 0 as a real resource id, so
        // callers can test for it before looking up text.
        int resourceId = 0;
        // Each case maps one code to one label. For example, a number of type 3 yields
        // R.string.number_type_work, type 17 yields number_type_work_mobile, and type 21 yields 0.
        switch (number.getType()) {
            case 1:
                resourceId = R.string.number_type_home;
                break;
            case 2:
                resourceId = R.string.number_type_mobile;
                break;
            case 3:
                resourceId = R.string.number_type_work;
                break;
            case 4:
                resourceId = R.string.number_type_fax_work;
                break;
            case 5:
                resourceId = R.string.number_type_fax_home;
                break;
            case 6:
                resourceId = R.string.number_type_pager;
                break;
            case 7:
                resourceId = R.string.number_type_other;
                break;
            case 8:
                resourceId = R.string.number_type_callback;
                break;
            case 9:
                resourceId = R.string.number_type_car;
                break;
            case 10:
                resourceId = R.string.number_type_company_main;
                break;
            case 11:
                resourceId = R.string.number_type_isdn;
                break;
            case 12:
                resourceId = R.string.number_type_main;
                break;
            case 13:
                resourceId = R.string.number_type_other_fax;
                break;
            case 14:
                resourceId = R.string.number_type_radio;
                break;
            case 15:
                resourceId = R.string.number_type_telex;
                break;
            case 16:
                resourceId = R.string.number_type_tty_tdd;
                break;
            case 17:
                resourceId = R.string.number_type_work_mobile;
                break;
            case 18:
                resourceId = R.string.number_type_work_pager;
                break;
            case 19:
                resourceId = R.string.number_type_assistant;
                break;
            case 20:
                resourceId = R.string.number_type_mms;
                break;
        }
        return resourceId;
    }


}
