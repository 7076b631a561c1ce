/*
 * Builds presence dots, status texts and tinted icons through the application context, so callers
 * need no Context of their own. Presence colour and text are both picked by OwnPresenceManager
 * status code. populateXMPPStatusResId combines the text, or the status message, with the dot in a
 * TextView.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.util.SipUtils;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.android.xmpp.XMPPContact;
import com.cellcom.cellapp.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Drawables and texts of the app's resources, without a Context at hand: presence icons and
 * texts, tinted icons.
 */
public class ResUtils {

    /** Diameters, in dp, of the presence icon in lists (size 1) and on the contact card (size 2). */
    private static final int SMALL_PRESENCE_DP = 10;
    private static final int LARGE_PRESENCE_DP = 14;

    public static Drawable generateReusableTintedDrawable(int drawableId, int colorId) {
        // The application context is used, so the result is bound to no activity.
        return SipUtils.generateReusableTintedDrawable(ClientCommonApplication.getInstance(), drawableId, colorId);
    }

    public static Drawable generateTintedDrawable(int drawableId, int colorId) {
        return SipUtils.generateTintedDrawable(ClientCommonApplication.getInstance(), drawableId, colorId);
    }

    /**
     * @return the colour id of the toolbar's icons
     */
    public static int getToolbarIconTint() {
        return R.color.PrimaryMenuButton;
    }

    /**
     * @param status an OwnPresenceManager STATUS_ code
     * @param size 1 for lists, 2 for the contact card
     * @return a dot in the status' colour
     */
    public static Drawable getPresenceDrawable(int status, int size) {
        Context context = ClientCommonApplication.getInstance();
        int colorId;
        // Busy and in call share the busy colour; any unknown code is shown as offline.
        switch (status) {
            case OwnPresenceManager.STATUS_AVAILABLE:
                colorId = R.color.presence_available;
                break;
            case OwnPresenceManager.STATUS_AWAY:
                colorId = R.color.presence_away;
                break;
            case OwnPresenceManager.STATUS_BUSY:
            case OwnPresenceManager.STATUS_IN_CALL:
                colorId = R.color.presence_busy;
                break;
            default:
                colorId = R.color.presence_offline;
                break;
        }
        // Any size above 1 gives the large 14 dp dot, and anything else, 0 included, the 10 dp
        // one; SipUtils converts dp to pixels.
        int diameter = SipUtils.translateDIPToPixels(context, size > 1 ? LARGE_PRESENCE_DP : SMALL_PRESENCE_DP);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(ContextCompat.getColor(context, colorId));
        // Setting a size gives the oval an intrinsic size; without one,
        // setCompoundDrawablesWithIntrinsicBounds would draw it at zero size.
        dot.setSize(diameter, diameter);
        return dot;
    }

    /**
     * @param status an OwnPresenceManager STATUS_ code
     */
    public static String getXMPPStatusText(Context context, int status) {
        switch (status) {
            case OwnPresenceManager.STATUS_AVAILABLE:
                return context.getString(R.string.xmpp_status_available);
            case OwnPresenceManager.STATUS_AWAY:
                return context.getString(R.string.xmpp_status_away);
            case OwnPresenceManager.STATUS_BUSY:
                return context.getString(R.string.xmpp_status_busy);
            case OwnPresenceManager.STATUS_IN_CALL:
                return context.getString(R.string.xmpp_status_in_call);
            // Unknown codes read as offline, matching the offline dot.
            default:
                return context.getString(R.string.xmpp_status_offline);
        }
    }

    /**
     * Shows the buddy's presence in the view: its icon and text, or the buddy's status message.
     *
     * @param size the icon's size, as for getPresenceDrawable
     * @param showStatusMessage true to show the buddy's status message, when it has one, instead
     *        of the status text
     * @return false when the user doesn't see the buddy's presence, so there is none to show
     */
    public static boolean populateXMPPStatusResId(XMPPContact contact, TextView view, int size,
            boolean showStatusMessage) {
        // For a buddy the user is not subscribed to, the view is left untouched, and the caller
        // must hide or fill it.
        if (!contact.isSubscribed()) {
            return false;
        }
        // The status message replaces the status text only when asked for and not empty.
        String text = showStatusMessage && !TextUtils.isEmpty(contact.getStatusMessage()) ? contact.getStatusMessage()
                : getXMPPStatusText(view.getContext(), contact.getStatus());
        view.setText(text);
        // The dot goes to the left of the text, and the colour always follows the status even when
        // the message is shown.
        view.setCompoundDrawablesWithIntrinsicBounds(getPresenceDrawable(contact.getStatus(), size), null, null, null);
        // The view is shown in case the caller had hidden it before.
        view.setVisibility(View.VISIBLE);
        return true;
    }
}
