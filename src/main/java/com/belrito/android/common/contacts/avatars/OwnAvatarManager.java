/*
 * Holds the user's own avatar bitmap and notifies every registered listener whenever it changes.
 * Setting it from a Bitmap also publishes it as a Base64 string through the XMPP manager, while
 * setting it from bytes only downscales and stores it locally. Clearing publishes an empty string
 * and only proceeds while XMPP is connected; otherwise it shows a toast and changes nothing. The
 * ImageView methods draw the stored bitmap cropped, or an initials placeholder when there is none.
 */
package com.belrito.android.common.contacts.avatars;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.BitmapUtils;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.xmpp.android.core.util.ImageScaleUtils;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class OwnAvatarManager {

    private Bitmap ownAvatar;
    /**
     * A plain list: adding the same listener twice notifies it twice, and each remove call drops
     * one occurrence.
     */
    private ArrayList<OwnAvatarChangedListener> avatarChangedListener = new ArrayList<OwnAvatarChangedListener>();

    public void addOwnAvatarChangedListener(OwnAvatarChangedListener ownAvatarChangedListener) {
        avatarChangedListener.add(ownAvatarChangedListener);
    }

    public void removeOwnAvatarChangedListener(OwnAvatarChangedListener ownAvatarChangedListener) {
        avatarChangedListener.remove(ownAvatarChangedListener);
    }

    public void clearOwnAvatar() {
        ClientCommonApplication appInstance = ClientCommonApplication.getInstance();
        // When disconnected, the avatar is kept and listeners are not notified.
        if (appInstance.isXmppConnected()) {
            ownAvatar = null;
            // An empty string is what clears the avatar on the XMPP side.
            updatePresenceAvatar("");
            for (OwnAvatarChangedListener listener : avatarChangedListener) {
                listener.onAvatarChanged();
            }
        } else {
            BackgroundToast.show(appInstance, appInstance.getString(R.string.xmpp_not_available));
        }
    }

    public void setOwnAvatar(byte[] avatar) {
        // Unlike the Bitmap overload, this stores the image without publishing it.
        this.ownAvatar = ImageScaleUtils.getDownscaledAvatarBitmap(avatar);
        for (OwnAvatarChangedListener listener : avatarChangedListener) {
            listener.onAvatarChanged();
        }
    }

    public void setOwnAvatar(Bitmap avatar) {
        this.ownAvatar = avatar;
        String avatarStrBase64 = AvatarUtils.convertBitmapToString(avatar);
        updatePresenceAvatar(avatarStrBase64);
        for (OwnAvatarChangedListener listener : avatarChangedListener) {
            listener.onAvatarChanged();
        }
    }


    private void updatePresenceAvatar(String avatarStrBase64) {
        ClientCommonApplication.getInstance().getXmppManager().updateOwnAvatar(avatarStrBase64);
    }

    /**
     * Despite the name, this only draws the current avatar into the view; the stored avatar is not
     * changed.
     */
    public void setOwnAvatar(ImageView avatar) {
        if (ownAvatar == null) {
            AvatarUtils.setDefaultProfileAvatar(avatar, ContactUtils.getOwnInitials());
        } else {
            avatar.setImageBitmap(BitmapUtils.getCroppedBitmap(ownAvatar));
        }
    }

    public void setOwnAvatarForChatList(ImageView avatar)
    {
        if (ownAvatar == null) {
            // Same as the method above, except the placeholder uses the regular default avatar
            // instead of the profile-sized one.
            AvatarUtils.setDefaultAvatar(avatar, ContactUtils.getOwnInitials());
        } else {
            avatar.setImageBitmap(BitmapUtils.getCroppedBitmap(ownAvatar));
        }
    }
}
