/*
 * Starts other activities for e-mail, store pages, web links, the dialer and other installed apps,
 * and registers broadcast receivers limited to this app. Every started intent carries
 * FLAG_ACTIVITY_NEW_TASK, so callers may pass a non-Activity context. Exceptions from building or
 * starting intents are printed and swallowed, and launchMarketApp also reports them by returning
 * false. registerPrivateReceiver catches nothing.
 */
package com.braroria.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import com.braroria.sdk.localization.LocalizationString;
import com.braroria.sdk.log.SmartLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates and starts intents for e-mail, market, browser and phone.
 */
public class IntentUtil {
    private static final String TAG = IntentUtil.class.getSimpleName();

    /** With the app's package name in front, the signature permission that the manifest declares. */
    private static final String BROADCAST_PERMISSION_SUFFIX = ".permission.BRARORIA_BROADCAST";

    private IntentUtil() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    /**
     * Logs the recipient, subject and body. It then builds a mailto: URI from the recipient,
     * attaches the subject, body and cc as extras, and lets the user pick a mail app from a
     * chooser titled with a localized string.
     */
    public static void sendEmail(Context context, String to, String subject,
            String text, String cc) {
        try {

            SmartLog.i(TAG, new StringBuilder().append("Send Mail : ").append(to).append(" ").append(subject).append(" ").append(text).toString());

            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(new StringBuilder().append("mailto:").append(to).toString()));
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_CC, cc);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Intent.createChooser(intent, LocalizationString.getString("choose_email_client")));
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * The url is parsed as given, so it must already be a complete mailto: URI.
     */
    public static void sendEmail(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Intent.createChooser(intent, LocalizationString.getString("choose_email_client")));
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Chooses a target by substring of the url: Google Play links open in the Play Store app, T
     * store links are rewritten to the tstore: scheme, and anything else opens through a plain
     * VIEW intent. Returns false when a T store link has no product id or when starting the
     * activity fails.
     */
    public static boolean launchMarketApp(Context ctx, String url ) {

        try {

            if( url.contains("google.com") ) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Restricting the package keeps the link out of the browser. If the store app is
                // absent, startActivity throws, the catch prints the error and the method returns
                // false.
                intent.setPackage("com.android.vending");
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } else if( url.contains("tstore.co.kr") ) {
                String pattern = "insProdId=[0-9]+";
                Pattern p = Pattern.compile(pattern);
                Matcher match = p.matcher(url);
                if (match.find())
                {
                    String str = match.group();
                    // Drops the 10-character "insProdId=" prefix. For "...?insProdId=12345&x=1"
                    // the match is "insProdId=12345" and the id is "12345".
                    String id = str.substring(10);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(String.format("tstore://PRODUCT_VIEW/%s/0", id)));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                } else {
                    return false;
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        } catch(Exception exc) {
            exc.printStackTrace();
            return false;
        }
        return true;
    }

    public static void openBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Starts the installed app's launcher activity; nothing happens when it has none.
     */
    public static void launchApp(Context context, String packageName) {
        try {
            // Also null for an unknown package, which the check below treats like a package
            // without a launcher activity.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Registers a receiver for the SDK's own broadcasts that other apps cannot reach: not exported
     * from Android 13 on, and below it open only to senders holding the app's signature permission.
     */
    public static void registerPrivateReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The null handler means onReceive runs on the main thread.
            context.registerReceiver(receiver, filter, context.getPackageName() + BROADCAST_PERMISSION_SUFFIX, null);
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user places the call. A
     * "tel:" prefix is added when the string contains none, so "12345" becomes "tel:12345".
     */
    public static void callPhone(Context context, String url) {
        try {

            String telnumber = url;
            if (!url.contains("tel:")) {
                telnumber = "tel:" + url;
            }

            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(telnumber));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
