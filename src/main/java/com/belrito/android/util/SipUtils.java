package com.belrito.android.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.Calendar;

/**
 * Assortment of helpers for SIP URIs, contact names and UI resources
 */
public class SipUtils {

    private static final String CONTACT_TEL_FORMAT = "tel:";

    /**
     * One day in milliseconds is 86,400,000, which fits in an int; the long type keeps the
     * multiplication in getRetentionDaysFilter from overflowing.
     */
    private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;

    public static boolean isOnUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static final String SIPURI_PREFIX = "sip:";

    /**
     * Returns null or empty input as it is. Returns null for "sip:@..." with no user part. Appends
     * the configured domain when there is no '@'. For example "555-1234" becomes
     * "sip:5551234@domain".
     */
    public static String createSipUriWithDefaultDomain(String uri) {
        String domain = CallController.getInstance().getUCConfiguration().getDomain();

        if (!TextUtils.isEmpty(uri)) {
            if (uri.indexOf(SIPURI_PREFIX) == 0) {
                // uri started with sip:
                if (uri.indexOf("@") == SIPURI_PREFIX.length()) {
                    // bailout - it's invalid
                    uri = null;
                }
                else if (uri.indexOf("@") <= SIPURI_PREFIX.length()) {
                    // no domain on URI - just append the default
                    uri = uri + "@" + domain;
                }
            }
            else {
                // Not started with SIP
                // check for @ sign and domain
                if (uri.indexOf("@") > 0) {
                    uri = SIPURI_PREFIX + uri;
                }
                else {
                    // just a number, strip it out and add domain
                    String phoneNumber = PhoneNumberUtils.stripSeparators(uri);
                    // If stripping separators leaves nothing, the raw input is used so that the
                    // uri is never built as "sip:@domain".
                    if (TextUtils.isEmpty(phoneNumber)) {
                        uri = SIPURI_PREFIX + uri + "@" + domain;
                    }
                    else {
                        uri = SIPURI_PREFIX + phoneNumber + "@" + domain;
                    }
                }
            }
        }
        return uri;
    }

    /**
     * Gets the filter for older records to be discarded from queries
     *
     * @return timestamp before which records are discarded
     */
    public static long getRetentionDaysFilter() {
        long currentTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        // Seconds and milliseconds are ignored, so the filter point is the start of the current
        // minute. At 14:30, for example, 870 minutes gives 52,200,000 ms.
        long millisSinceToday = (hours * 60 + minutes) * 60 * 1000;

        // Result is midnight today, local time, minus the retention days; records earlier than
        // that are dropped.
        long filter =
                currentTime - millisSinceToday - CallController.getInstance().getUCConfiguration().getRetentionDays()
                        * DAY_IN_MILLIS;

        return filter;
    }

    public static String getContactIndenty(String uri) {

        String identity;

        if (uri.indexOf(CONTACT_TEL_FORMAT) == 0) {
            // replace removes every "tel:" in the string, not just the leading one.
            identity = uri.replace(CONTACT_TEL_FORMAT, "");
        }
        else {
            identity = uri.replace(SIPURI_PREFIX, "");
            int index = identity.indexOf("@");
            if (index > 0) {
                identity = identity.substring(0, index);
            }
        }

        return identity;
    }

    public static String getContactUri(String sipUri) {
        String uri = sipUri;
        if (uri.startsWith(SIPURI_PREFIX)) {
            uri = uri.substring(SIPURI_PREFIX.length());
        }

        // Only the text after the last ';' is removed. For "sip:a@b;x;y" the result is "a@b;x".
        int pos = uri.lastIndexOf(';');
        if (pos > 0) {
            uri = uri.substring(0, pos);
        }
        return uri;
    }

    /**
     * Extracts initials from a ContactInfo object.
     *
     * @param contact Contact to extract initials from
     * @return String containing the extracted initials
     */
    public static String getInitials(ContactInfo contact) {
        return extractInitials(contact.getDisplayName(), contact.getFirstName(), contact.getLastName());
    }

    /**
     * Extracts initials from a string.
     *
     * @param guestClientName string name to extract initials from
     * @return String containing the extracted initials
     */
    public static String getInitials(String guestClientName) {
        return extractInitials(guestClientName);
    }

    /**
     * A method which extracts initials from contact name information.
     *
     * @param displayName A String which contains display name of the contact.
     * @param firstName A String which contains first name of the contact.
     * @param lastName A String which contains last name of the contact.
     * @return String containing the extracted initials.
     */
    protected static String extractInitials(String displayName, String firstName, String lastName) {
        if (displayName == null) {
            displayName = "";
        }

        if (firstName == null) {
            firstName = "";
        }

        if (lastName == null) {
            lastName = "";
        }

        // Single string initials mode
        // If the display name is in CJK language,
        // show nothing.
        // Else extract initials from the display name.
        if (StringUtils.isCJKName(displayName)) {
            displayName = "";
        }
        else if (!displayName.isEmpty()) {
            displayName = extractInitials(displayName);
        }
        else if (!StringUtils.isCJKName(firstName) && !StringUtils.isCJKName(lastName)) {

            // Multiple string initials mode
            // If first name and last name are not in CJK,
            // combine the initials of the non-blank ones.
            // Else return blank.
            StringBuilder sb = new StringBuilder();

            if (!firstName.isEmpty()) {
                sb.append(firstName.charAt(0));
            }
            if (!lastName.isEmpty()) {
                sb.append(lastName.charAt(0));
            }

            // Lowercased to match the single-string result of extractInitials.
            displayName = sb.toString().toLowerCase();
        }
        else {
            displayName = "";
        }

        return displayName;
    }

    /**
     * Extracts initials from a string.
     *
     * @param name A String with name to extract initials from.
     * @return String containing the extracted initials.
     */
    public static String extractInitials(String name) {
        String initials = "";

        if (name == null) {
            return initials;
        }

        name = name.trim();

        if (TextUtils.isEmpty(name)) {
            return initials;
        }

        // Splits on single whitespace characters, so two spaces in a row give an empty second word
        // and only one initial.
        String[] word = name.split("\\s");

        StringBuilder sb = new StringBuilder();
        // Only the first two words count; for "Mary Ann Smith" the result is "ma".
        if (word != null && word.length > 0 && word[0].length() > 0) {
            // We have first line with name
            sb.append(word[0].charAt(0));

            // we have last name
            if (word.length > 1 && word[1].length() > 0) {
                sb.append(word[1].charAt(0));
            }
        }

        return sb.toString().toLowerCase();
    }

    /**
     * Extracts name to be displayed from ContactInfo object.
     *
     * @param contact Contact to extract name from
     * @return String containing the extracted name
     */
    public static String getDisplayName(ContactInfo contact) {
        return extractName(contact.getDisplayName(), contact.getFirstName(), contact.getLastName(), isDisplayByLastName(),
                true);
    }

    /**
     * Extracts name to be displayed from contact name information.
     *
     * @param displayName display name of the contact, returned if not blank
     * @param firstName first name of the contact
     * @param lastName last name of the contact
     * @param lastFirst is true if the display order is last first
     * @param useComma is true if a comma separates last and first name in last first order
     * @return String containing the extracted name
     */
    protected static String extractName(String displayName, String firstName, String lastName, boolean lastFirst,
            boolean useComma) {
        if (displayName == null) {
            displayName = "";
        }

        if (firstName == null) {
            firstName = "";
        }

        if (lastName == null) {
            lastName = "";
        }

        if (displayName.isEmpty()) {
            // Now we apply the following rules:
            // if either first or last is CJK, reverse them - last then first
            // otherwise apply lastFirst order setting
            if (StringUtils.isCJKName(firstName) || StringUtils.isCJKName(lastName)) {
                // We know that the display name is blank, let's use a trivial concatenation
                // to show both names without white spaces between them
                displayName = lastName + firstName;
            }
            // show a combined name for First Name & Last Name
            else if (!firstName.isEmpty() && !lastName.isEmpty()) {
                if (lastFirst) {
                    if (useComma) {
                        displayName = lastName + ", " + firstName;
                    }
                    else {
                        displayName = lastName + " " + firstName;
                    }
                }
                else {
                    displayName = firstName + " " + lastName;
                }
            }
            // or show one of them if present
            else if (!firstName.isEmpty()) {
                displayName = firstName;
            }
            else if (!lastName.isEmpty()) {
                displayName = lastName;
            }
            // or show empty if both of them are empty
            else {
                displayName = "";
            }
        }

        return displayName;
    }

    /**
     * Extracts short name to be displayed from ContactInfo object.
     *
     * @param contact Contact to extract name from
     * @param useComma is true if a comma separates last and first name in the fallback display name
     * @return String containing the short name
     */
    public static String getShortName(ContactInfo contact, boolean useComma) {
        String name = SipUtils.extractName(contact.getDisplayName(), contact.getFirstName(), contact.getLastName(),
                isDisplayByLastName(), useComma);
        return SipUtils.extractShortName(name, contact.getFirstName(), contact.getLastName());
    }

    /**
     * This retrieves the current short name order from the call controller if enabled
     * in the configuration, else from the configuration itself.
     *
     * @return A String representing the shortName format
     * @see #extractShortName(String, String, String)
     */
    public static String getShortNameOrder() {
        String order;
        if (CallController.getInstance().getUCConfiguration().isShowShortNames()) {
            order = CallController.getInstance().getShortNameOrder();
        }
        else {
            order = CallController.getInstance().getUCConfiguration().getShortNames();
        }
        return order;
    }

    /**
     * A method which extracts short name using the configured short name order
     *
     * @param displayName A String with display name to use if none of the settings can be
     *        found.
     * @param firstName A String which contains first name of the contact.
     * @param lastName A String which contains last name of the contact.
     * @return String containing the extracted display name.
     * @see #getShortNameOrder()
     */
    protected static String extractShortName(String displayName, String firstName, String lastName) {
        if (displayName == null) {
            displayName = "";
        }

        if (firstName == null) {
            firstName = "";
        }

        if (lastName == null) {
            lastName = "";
        }

        // If one part is missing, the other is returned regardless of short name mode. If both are
        // missing, the full display name passed in is kept.
        if (lastName.isEmpty() && firstName.isEmpty()) {
            // both are blank - use the full display name
        }
        else if (lastName.isEmpty()) {
            // first name only
            displayName = firstName;
        }
        else if (firstName.isEmpty()) {
            // last name only
            displayName = lastName;
        }
        else if (StringUtils.isCJKName(firstName) || StringUtils.isCJKName(lastName)) {
            // shorten does not have CJK awareness, just concatenate
            // If either first or last is CJK, reverse them - last then first
            displayName = lastName + firstName;
        }
        else {
            // now handle permutations firstInit, lastInit, first only, last only
            // order using config based options
            String shortNameMode = getShortNameOrder();
            // Any mode not listed here leaves the full display name unchanged. Under "firstinit"
            // with last-first display, "John" "Smith" becomes "S. John".
            if (shortNameMode.equals("firstinit")) {
                if (isDisplayByLastName()) {
                    displayName = lastName.charAt(0) + ". " + firstName;
                }
                else {
                    displayName = firstName + " " + lastName.charAt(0) + ".";
                }
            }
            else if (shortNameMode.equals("lastinit")) {
                if (isDisplayByLastName()) {
                    displayName = lastName + " " + firstName.charAt(0) + ".";
                }
                else {
                    displayName = firstName.charAt(0) + ". " + lastName;
                }
            }
            else if (shortNameMode.equals("firstonly")) {
                displayName = firstName;
            }
            else if (shortNameMode.equals("lastonly")) {
                displayName = lastName;
            }
        }
        return displayName;
    }

    public static boolean isDisplayByLastName() {
        String displayOrder;
        UCConfiguration config = CallController.getInstance().getUCConfiguration();
        if (config.isShowDisplayOrder()) {
            displayOrder = CallController.getInstance().getNameDisplayOrder();
        }
        else {
            displayOrder = config.getDisplayOrder();
        }
        // Only the exact string "last" selects last-first order; any other value means first-last.
        return displayOrder.equals("last");
    }

    public static int translateDimensionToPixels(Context context, int id) {
        int result = context.getResources().getDimensionPixelOffset(id);
        return result;
    }

    public static int translateDIPToPixels(Context context, double dips) {
        // Rounded up, so any fractional pixel becomes a whole pixel and small positive sizes never
        // shrink to zero.
        int result = (int)Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dips,
                context.getResources().getDisplayMetrics()));
        return result;
    }

    public static Drawable generateReusableTintedDrawableWithColor(Context ctx, int drawableID, int color) {
        Drawable d = ContextCompat.getDrawable(ctx, drawableID);
        // Before Lollipop a color filter is used for tinting. From Lollipop on, the drawable is
        // wrapped and tinted. Neither branch calls mutate, so the change may reach other users of
        // the same drawable resource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        else {
            d = DrawableCompat.wrap(d);
            DrawableCompat.setTint(d, color);
        }
        return d;
    }

    public static Drawable generateReusableTintedDrawable(Context ctx, int drawableID, int colorId) {
        return generateReusableTintedDrawableWithColor(ctx, drawableID, ContextCompat.getColor(ctx, colorId));
    }

    public static Drawable generateTintedDrawable(Context ctx, int drawableID, int colorId) {
        // mutate gives this drawable its own state, so the color filter does not tint other
        // drawables loaded from the same resource.
        Drawable d = ContextCompat.getDrawable(ctx, drawableID).mutate();
        d.setColorFilter(ContextCompat.getColor(ctx, colorId), PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    public static Drawable generateTintedDrawable(Context ctx, Drawable d, int colorId) {
        d = d.mutate();
        d.setColorFilter(ContextCompat.getColor(ctx, colorId), PorterDuff.Mode.SRC_ATOP);
        return d;
    }
    /**
     * Attempt to hide the soft Keyboard
     *
     * @param view - Used for its window token
     */
    public static void hideSoftInput(Context context, View view) {
        // Does nothing when either argument is null. A view that is not attached has a null window
        // token, and the call has no effect.
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean hasPhoneCapabilities(Context ctx) {
        TelephonyManager manager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Reports false only when the device has no telephony radio, such as a Wi-Fi-only tablet.
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
