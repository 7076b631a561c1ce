/*
 * Builds chat notifications for one chat session. Each public entry point goes through getBuilder,
 * which sets the tap intent, title, text, timestamp, avatar and unread count, and attaches a
 * generic public version for the lock screen. The private build always adds lights, and adds sound
 * and vibration only when the app has no focus and no call is running. rebuild skips that step, so
 * its notification has no defaults. getAvatarForChat can also be used on its own to get a bitmap
 * for a chat.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.util.IntentUtils;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContactUtils;

import java.util.Date;

import org.belrito.common.application.ClientCommonApplication;

public class ChatMessageNotificationBuilder
{
    /**
     * Uses the chat's last message and its time; getBuilder replaces a null time with now.
     */
    public static Notification build(ClientCommonApplication app, final ChatBean chatBean) {
       return  build(app, chatBean, chatBean.getLastMessage(),
           chatBean.getLastMessageTime()
       );
    }

    /**
     * A sharing notification uses the "share started" string and the current time instead of the
     * last message.
     */
    public static Notification buildSharing(ClientCommonApplication app, final ChatBean chatBean) {
      return  build(app, chatBean, app.getString(R.string.share_started), new Date() );
    }
    
    public static Notification rebuild(ClientCommonApplication app, final ChatBean chatBean) {
        NotificationCompat.Builder mBuilder = getBuilder(app, chatBean, chatBean.getLastMessage(), chatBean.getLastMessageTime() );
        return mBuilder.build();
     }
     
    /**
     * Lookup order: a null chat gets the default avatar; otherwise the XMPP avatar manager's
     * notification bitmap is used; if that is null, initials for single chats or a room-type icon
     * otherwise. Any chat that is not a SingleChatBean must be a GroupChatBean for the cast.
     */
    public static Bitmap getAvatarForChat(final ChatBean chatBean)
    {
        Bitmap avatarBitmap;
        if (chatBean == null) {
            return AvatarUtils.getDefaultAvatarBitmap();
        } else {
            avatarBitmap = ClientCommonApplication.getInstance().getXmppAvatarManager().getNotificationBitmap(chatBean.getSessionId());
            if (avatarBitmap == null) {
                if (chatBean instanceof SingleChatBean) {
                    avatarBitmap = AvatarUtils.getDefaultAvatarBitmap(ContactUtils.getInitials(chatBean));
                } else {
                    avatarBitmap = getGroupChatAvatar((GroupChatBean) chatBean);
                }
            }
        }
        return avatarBitmap;
    }

    private static Notification build(ClientCommonApplication app, final ChatBean chatBean, final String text, final Date lastMessageTime) {

        NotificationCompat.Builder mBuilder = getBuilder(app, chatBean, text, lastMessageTime);
       
        int defaults = 0;
        defaults |= NotificationCompat.DEFAULT_LIGHTS;
        
        final boolean isCallInProgress = app.getCallControllerBusinessLogic().isNativeCallInProgress() || app.getCallControllerBusinessLogic().isCurrentlyCalling();
        // The app counts as active when it has focus or any call is running; then only lights are
        // used.
        final boolean applicationIsActive = app.hasFocus() || isCallInProgress;
        
        if (!applicationIsActive)
        { 
          Uri notifyRingToneStr = getClientNotificationUri(app);
          mBuilder.setSound(notifyRingToneStr); 
          defaults |= NotificationCompat.DEFAULT_VIBRATE;
        }
        
        mBuilder.setDefaults(defaults);
        
        return mBuilder.build();
    }

    private static NotificationCompat.Builder getBuilder(ClientCommonApplication app, final ChatBean chatBean, final String text, final Date lastMessageTime){
        // mBuilder is the full notification. pBuilder is the redacted public version for secure
        // lock screens, with a generic title and text instead of the chat title and message.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(app);
        NotificationCompat.Builder pBuilder = new NotificationCompat.Builder(app);
        
        //the chat's unique id
        String jid = chatBean.getSessionId();

        Intent intent = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
        intent.setAction("action_xmpp_message");
        intent.putExtra("com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI", jid);
        // Using jid.hashCode() as the request code gives each chat its own PendingIntent. With one
        // shared code, FLAG_UPDATE_CURRENT would overwrite the contact extra, and every
        // notification would open the last chat.
        PendingIntent contentIntent = PendingIntent.getActivity(app, jid.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Records the jid with the chat manager on every build and rebuild.
        MockMSRPChatManager.getInstance().addNotificationUri(jid);
        
        // A null time falls back to now, so setWhen always gets a value.
        Date timestampToUse = lastMessageTime == null ? new Date() : lastMessageTime;
        long whenToUse = timestampToUse.getTime();

        //public variant of the notification.
        pBuilder.setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_stat_message)
            .setContentTitle(app.getString(R.string.notify_new_messages_title)).setAutoCancel(true)
            .setWhen(whenToUse)
            .setContentText(app.getString(R.string.notify_new_messages_count));

        //private variant of the notification.
        mBuilder.setContentIntent(contentIntent).setContentTitle(chatBean.getTitle())
                .setSmallIcon(R.drawable.ic_stat_message).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_MAX).setPublicVersion(pBuilder.build())
                .setWhen(whenToUse)
                .setContentText(text);

        mBuilder.setLargeIcon(getAvatarForChat(chatBean));

        // The number is shown only above 1: one new message shows no number, four show 4.
        if (chatBean.getNewMessageCount() > 1) {
            mBuilder.setNumber(chatBean.getNewMessageCount());
        }
        
        

        return mBuilder;
    }

    private static Bitmap getGroupChatAvatar(GroupChatBean gcb)
    {
        // A user room takes precedence over a persistent room, which gets the public icon; any
        // other room gets the group icon.
        int resId = R.drawable.room_type_group;
        if (gcb.isRoomUser())
        {
            resId = R.drawable.room_type_user;
        }
        else if (gcb.isRoomPersistant())
        {
            resId = R.drawable.room_type_public;
        } 

        Bitmap bm = BitmapFactory.decodeResource(ClientCommonApplication.getInstance().getResources(), resId);

        return bm;
    }
    
    /**
     * Sound URI for a raw resource in this app's package, built with the android.resource scheme.
     */
    private static Uri getClientNotificationUri(Context context)
    {   
      Uri notifyRingToneStr = Uri.parse("android.resource://" + context.getPackageName() + "/2131165189");
      return notifyRingToneStr;
    }

}
