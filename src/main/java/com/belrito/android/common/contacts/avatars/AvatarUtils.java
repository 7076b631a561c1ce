/*
 * Draws placeholder avatars in three sizes through one routine, createInitialsBitmap, which reads
 * display density and colours from the application instance, and encodes a bitmap as single-line
 * Base64 PNG text. The three setters differ only in the dp size they pass.
 */
package com.belrito.android.common.contacts.avatars;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.widget.ImageView;

import com.cellcom.cellapp.R;

import java.io.ByteArrayOutputStream;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The avatar shown for a contact without a picture: a coloured circle with the contact's
 * initials; and the Base64 form in which the own avatar is published.
 */
public class AvatarUtils {

    /** Sizes, in dp, of the avatars in lists, in the chat screen and on the profile. */
    private static final int LIST_AVATAR_DP = 40;
    private static final int CHAT_AVATAR_DP = 32;
    private static final int PROFILE_AVATAR_DP = 80;

    public static void setDefaultAvatar(ImageView imageView, String initials) {
        imageView.setImageBitmap(createInitialsBitmap(initials, LIST_AVATAR_DP));
    }

    public static void setDefaultChatAvatar(ImageView imageView, String initials) {
        imageView.setImageBitmap(createInitialsBitmap(initials, CHAT_AVATAR_DP));
    }

    public static void setDefaultProfileAvatar(ImageView imageView, String initials) {
        imageView.setImageBitmap(createInitialsBitmap(initials, PROFILE_AVATAR_DP));
    }

    public static Bitmap getDefaultAvatarBitmap() {
        // An empty string produces a plain circle with no letters.
        return getDefaultAvatarBitmap("");
    }

    public static Bitmap getDefaultAvatarBitmap(String initials) {
        return createInitialsBitmap(initials, PROFILE_AVATAR_DP);
    }

    /**
     * @return the bitmap as a Base64 PNG
     */
    public static String convertBitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // NO_WRAP leaves out line breaks, giving one unbroken string.
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    private static Bitmap createInitialsBitmap(String initials, int sizeDp) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Converts dp to pixels: 40 dp at density 2.0 gives 80 px, and at 1.5 gives 60 px.
        int size = Math.round(sizeDp * app.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        circle.setColor(ContextCompat.getColor(app, R.color.PrimaryButton));
        // The circle fills the square edge to edge; the corners stay transparent because a new
        // ARGB_8888 bitmap starts with every pixel clear.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, circle);

        if (initials != null && initials.length() > 0) {
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(ContextCompat.getColor(app, R.color.white));
            // Letters are 40 percent of the side, e.g. 32 px on an 80 px avatar.
            text.setTextSize(size * 0.4f);
            text.setTextAlign(Paint.Align.CENTER);
            // Ascent is negative and descent positive, so subtracting their mean centres the
            // glyphs vertically: ascent -30 and descent 8 put the baseline 11 px below the middle.
            float baseline = size / 2f - (text.descent() + text.ascent()) / 2f;
            // Upper-casing uses the device's default locale.
            canvas.drawText(initials.toUpperCase(), size / 2f, baseline, text);
        }
        return bitmap;
    }
}
