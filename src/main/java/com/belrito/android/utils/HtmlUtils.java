/*
 * Static helpers for text and intents. One strips font tags out of HTML markup. One reads a raw
 * resource into a single string and returns null if reading fails. One hands a subject and body to
 * an email app through an implicit intent. The helpers share only the log tag and do not depend on
 * each other.
 */
package com.belrito.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {
    
    public static final String TAG = HtmlUtils.class.getSimpleName();
    /**
     * Matches opening and closing font tags with any attributes. The match is case-sensitive, so
     * "<FONT>" is kept.
     */
    private static final String regxpForFontTag = "</?font[^>]*>";

    
    /**
     * The pattern is compiled on every call. For example, "<font color=red>Hi</font>!" becomes
     * "Hi!".
     */
    public static String filterFont(String filterHtml) {
        Pattern pattern = Pattern.compile(regxpForFontTag);
        Matcher matcher = pattern.matcher(filterHtml);
        StringBuffer sbPTag = new StringBuffer();
        // Each match is replaced with nothing, and appendTail then copies the text after the last
        // match.
        boolean result = matcher.find();
        while (result) {
            matcher.appendReplacement(sbPTag, "");
            result = matcher.find();
        }
        matcher.appendTail(sbPTag);
        return sbPTag.toString();
    }

    public static String getHtmlContentData(Context ctx, int id) {
        Resources res = ctx.getResources();
        InputStream in_s = res.openRawResource(id);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in_s ));
        StringBuilder total = new StringBuilder();
        String line;
        boolean isException = false;
        try {
            // readLine drops line terminators, so lines are joined with no separator, for example
            // "a\nb" becomes "ab".
            while ((line = reader.readLine()) != null) {
                total.append(line);
            }
        }catch(IOException e) {
            isException = true;
        }finally{
            try {
                reader.close();
            } catch (IOException e) {                
            }
        }
        // A read failure discards any partial text and returns null. Failures while closing are
        // ignored.
        return isException?null:total.toString();
    }
    
    public static void sendEmail(Context context, String subject, String mssg) {
        try {
            // ACTION_SENDTO with a "mailto:" URI limits the targets to email apps.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setType("text/plain");
            sendIntent.setData(Uri.parse("mailto:"));
            // Required when the context is not an Activity.
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, mssg);
            context.startActivity(sendIntent);
        } catch (Exception e) {
            Log.e(TAG, "sendEmail Exception", e);
        }
        Log.d(TAG, "sendEmail Ended.");
    }
}
