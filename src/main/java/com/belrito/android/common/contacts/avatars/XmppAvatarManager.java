/*
 * Builds XMPP avatar bitmaps from vCard photo bytes. getBitmap prefers the vCard already held by
 * the roster contact and otherwise loads the vCard over the connection, then downscales and crops
 * the bytes. getNotificationBitmap uses only the roster contact and skips cropping.
 */
package com.belrito.android.common.contacts.avatars;

import android.graphics.Bitmap;

import com.belrito.android.utils.BitmapUtils;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.util.ImageScaleUtils;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Avatars of XMPP users, from the photos of their vCards.
 */
public class XmppAvatarManager extends AvatarManager {

    /**
     * Runs on the loader thread, so the vCard of a user outside the roster is read here.
     *
     * @param key a JID
     * @return the round avatar, or null when the user has none
     */
    @Override
    protected Bitmap getBitmap(String key) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        XMPPContact contact = app.getXmppContactManager().findContactByXmppUri(key);
        byte[] avatar = null;
        // A roster contact whose vCard is already held gives its avatar bytes without a network
        // round trip.
        if (contact != null && contact.getvCard() != null) {
            avatar = contact.getAvatar();
        } else if (app.isXmppConnected()) {
            VCard vCard = app.getXmppManager().loadVCard(key);
            avatar = vCard != null ? vCard.getAvatar() : null;
        }
        // The bytes are downscaled first and then cropped, the same cropping ContactAvatarManager
        // applies to device contacts.
        return BitmapUtils.getCroppedBitmap(ImageScaleUtils.getDownscaledAvatarBitmap(avatar));
    }

    /**
     * @return the buddy's avatar as its vCard was read, or null
     */
    public Bitmap getNotificationBitmap(String jid) {
        XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jid);
        // Unlike getBitmap, no vCard is loaded here and the bitmap is not cropped, so a user
        // outside the roster gives null.
        return contact != null ? ImageScaleUtils.getDownscaledAvatarBitmap(contact.getAvatar()) : null;
    }
}
