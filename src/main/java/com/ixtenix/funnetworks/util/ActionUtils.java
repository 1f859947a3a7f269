/*
 * Opens a URI from an activity, first checking for in-app schemes and following redirects from a
 * configured host list, and sends email or text and media messages through system intents. The
 * five-argument openByUri shows a non-cancelable progress dialog and then posts work to
 * QueueDispatcher. That work tries a redirectUrl query parameter first, then resolves the URI
 * through handleInternally and checks the result again for in-app schemes. Only if every check
 * reports NORMAL does it start an ACTION_VIEW intent. The o7msg scheme feeds into
 * sendViaTextMessage, and both public message senders share sendViaMessage.
 */
package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.v4.content.FileProvider;
import android.view.Window;
import android.widget.ProgressBar;

import com.ixtenix.funnetworks.FunNetworks;
import com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;

import java.io.File;
import java.util.ArrayList;

public class ActionUtils {

    private static final String TAG = ActionUtils.class.getName();

    public static ActionOpenType openByUri(final Activity activity, final Uri uri) {
        // Delegates with request code -1; with a negative request code Android starts the activity
        // without delivering a result.
        return openByUri(activity, uri, -1);
    }

    public static ActionOpenType openByUri(final Activity activity, final Uri uri, final int requestCode) {
        // No intent callback and a null chooser title.
        return openByUri(activity, uri, null, null, requestCode);
    }

    /**
     * Always returns NORMAL at once; which action is really taken is decided later inside the
     * posted task and is not reported back. The dialog is created and shown on the calling thread.
     */
    public static ActionOpenType openByUri(final Activity activity, final Uri uri, final IntentCallback intentCallback, final String chooserText, final int requestCode) {

        // A bare large spinner on a transparent, untitled window, made non-cancelable so the user
        // cannot dismiss it while resolution runs.
        final Dialog progress = new ImmersiveDialog(activity);
        progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final ProgressBar pb = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
        // requestWindowFeature has to come before setContentView, or Android throws.
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progress.setContentView(pb);
        progress.setCancelable(false);
        progress.setOwnerActivity(activity);

        try {
            // A failed show is ignored; the work below is still posted.
            progress.show();
        } catch (Exception e) {
            //  don't care
        }

        // The resolution steps, including the network requests in handleInternally, run inside
        // this posted task.
        QueueDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    ActionOpenType actionOpenType = openNewsOrAddByRedirectUri(activity, uri, chooserText, requestCode);
                    // Any value other than NORMAL means the redirectUrl held an in-app scheme that
                    // was already handled; the finally block still dismisses the dialog.
                    if (actionOpenType != ActionOpenType.NORMAL) {
                        return;
                    }
                    // Follows redirects from listed hosts. The result is checked again for in-app
                    // schemes, since a redirect may land on one.
                    final Uri resolvedUri = handleInternally(uri, 0, activity);
                    actionOpenType = openRedirectUri(activity, resolvedUri, chooserText, requestCode);
                    if (actionOpenType != ActionOpenType.NORMAL) {
                        return;
                    }
                    try {
                        // Dismissed before the viewer activity is started.
                        progress.dismiss();
                    } catch (Exception e) {
                        //  don't care
                    }
                    final Intent browserIntent = new Intent(Intent.ACTION_VIEW, resolvedUri);
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    // Lets the caller change the intent before launch.
                    if (intentCallback != null) {
                        intentCallback.setProperties(browserIntent);
                    }
                    try {
                        // If launching directly throws, for example when no activity handles the
                        // intent, a chooser titled with chooserText is tried instead; chooserText
                        // may be null.
                        activity.startActivityForResult(browserIntent, requestCode);
                    } catch (Exception e) {
                        activity.startActivityForResult(Intent.createChooser(browserIntent, chooserText), requestCode);
                    }
                } catch (Exception e) {
                    // Errors are only printed; the caller has already received NORMAL.
                    e.printStackTrace();
                    try {
                        progress.dismiss();
                    } catch (Exception e1) {
                        //  don't care
                    }
                } finally {
                    try {
                        progress.dismiss();
                    } catch (Exception e1) {
                        //  don't care
                    }
                }
            }
        });

        return ActionOpenType.NORMAL;
    }

    /**
     * Follows HTTP redirects for URIs whose host appears in the comma-separated list from
     * FunNetworks, recursing on each Location header and returning the last URI reached. Recursion
     * stops when the host is not listed, the URI carries the o7noredirectinapp marker, no Location
     * comes back, or counter reaches 5. With counter starting at 0, hops 0 to 4 fetch and the call
     * at 5 returns its URI unchanged. A failed request returns the URI being resolved at that
     * step.
     */
    private static Uri handleInternally(final Uri uri, final int counter, final Context context) {
        final String hosts = FunNetworks.getHplList(context);
        final String[] hpl = hosts.split(",");
        for (final String host : hpl) {
            // The match is a substring test of the listed entry against the URI host, not an exact
            // host match. A URI with no host (mailto: and other opaque URIs) is never followed.
            if (uri.getHost() != null && host.contains(uri.getHost()) && !(uri.toString().contains("o7noredirectinapp")) && counter < 5) {
                try {
                    Logger.debug(TAG, "Calling O7 redirect #%d: %s", counter, uri);
                    MyHttpResponse response = RESTClient.getResponse(uri.toString(), false);
                    final String location = response.getHeaderLocation();
                    // Closed before recursing so the connection is not held open across the chain.
                    response.closeConnection();
                    // With no Location header the loop moves on to the next listed entry; if that
                    // entry also contains the host, the same URI is requested again.
                    if (location != null) {
                        final Uri locationUri = Uri.parse(location);
                        Logger.debug(TAG, "Got O7 redirect location: %s", locationUri);
                        return handleInternally(locationUri, counter+1, context);
                    }
                } catch (final Exception e) {
                    Logger.warning(TAG, "Exception while resolving uri %s", uri, e);
                    return uri;
                }
            }
        }
        Logger.debug(TAG, "Not a O7 redirect or limit reached: %s", uri);
        return uri;
    }

    /**
     * Returns NORMAL when there is no redirectUrl parameter (an opaque URI such as mailto: has
     * none) or its scheme is not handled.
     */
    private static ActionOpenType openNewsOrAddByRedirectUri(final Activity activity, final Uri uri, final String chooserText, final int requestCode) {
        final String redirectUrlStr = uri.isHierarchical() ? uri.getQueryParameter("redirectUrl") : null;
        if (redirectUrlStr == null) {
            return ActionOpenType.NORMAL;
        }
        return openRedirectUri(activity, Uri.parse(redirectUrlStr), chooserText, requestCode);
    }

    /**
     * Handles the three in-app schemes and reports which one ran; any other or missing scheme
     * gives NORMAL, so the caller goes on to open the URI normally.
     */
    private static ActionOpenType openRedirectUri(final Activity activity, final Uri uri, final String chooserText, final int requestCode) {
        String scheme = uri.getScheme();

        if (scheme != null && (scheme.equals("o7msg") || scheme.equals("o7wardrobe") || scheme.equals("o7talkingapp"))) {

            final String o7Url = uri.toString();

            ActionOpenType actionOpenType = ActionOpenType.NORMAL;
            if (scheme.equals("o7msg")) {
                String message = o7Url.replaceFirst(scheme + "://", "");
                message = Uri.decode(message);
                sendViaTextMessage(activity, message, chooserText, requestCode);
                actionOpenType = ActionOpenType.O7MSG;
            } else if (scheme.equals("o7wardrobe")) {
                // Posted to the UI thread because this method is called from inside the queued
                // task; the full link is passed on unchanged.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FunNetworks.openItemThroughLink(o7Url);
                    }
                });
                actionOpenType = ActionOpenType.O7WARDROBE;
            } else if (scheme.equals("o7talkingapp")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FunNetworks.openTalkingAppLink(o7Url);
                    }
                });
                actionOpenType = ActionOpenType.O7TALKINGAPP;
            }
            return actionOpenType;
        }

        return ActionOpenType.NORMAL;
    }

    public static void sendViaEmail(final Activity activity, final String emailFor, final String subject, final String body, int requestCode) {
        // Only subject and body are percent-encoded; the address is inserted as given.
        final Uri uri = Uri.parse("mailto:" + emailFor + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body));
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        browserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(browserIntent, requestCode);
    }

    public static void sendEmailWithFileAttachments(final Activity activity, final String emailFor, final String subject, final String body, String[] filePaths, int requestCode) {
        final Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // A single recipient, wrapped in the array form that EXTRA_EMAIL expects.
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                emailFor
        });
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        mailIntent.putExtra(Intent.EXTRA_TEXT, body);
        // Lets the receiving mail app read the FileProvider content URIs added below.
        mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        ArrayList<Uri> attachments = new ArrayList<>();
        if (filePaths != null && filePaths.length > 0) {
            for (String path : filePaths){
                File file = new File(path);
                // Missing files are logged and skipped, so the mail may go out with fewer
                // attachments or none.
                if (file.exists()) {
                    // Uses a content URI from the app's FileProvider authority instead of a file
                    // URI, so the mail app is given access through the grant flag above.
                    Uri fileUri = FileProvider.getUriForFile(activity, FunnetworkFileProvider.getFileProviderAuth(activity), file);
                    attachments.add(fileUri);
                } else {
                    Logger.debug(TAG, "#Logs: No file found: %s", path);
                }
            }
        }

        // The list is attached even when it is empty.
        mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        mailIntent.setType("text/html");
        activity.startActivityForResult(mailIntent, requestCode);
    }

    public static void sendViaTextMessage(final Activity activity, final String message, String chooserText, final int requestCode) {
        // Uses the MMS/SMS directory type with no attachment.
        sendViaMessage(activity, message, null, "vnd.android-dir/mms-sms", chooserText, requestCode);
    }

    public static void sendViaVideoMessage(final Activity activity, final String message, final Uri fileUri, final String mimeType, String chooserText, final int requestCode) {
        // mimeType becomes the intent type, and fileUri is sent as EXTRA_STREAM.
        sendViaMessage(activity, message, fileUri, mimeType, chooserText, requestCode);
    }

    private static void sendViaMessage(final Activity activity, final String message, final Uri fileUri, final String messageType, String chooserText, final int requestCode) {
        // A null message throws NullPointerException before any intent is built.
        Preconditions.checkNotNull(message);
        try {
            // From KitKat the default SMS app can be queried; when one is set the intent is pinned
            // to that package, though it still goes through a chooser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                final String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(activity);
                if (defaultSmsPackage != null) {
                    intent.setPackage(defaultSmsPackage);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.setType(messageType);
                // The text goes in both sms_body and EXTRA_TEXT so that apps reading either key
                // receive it.
                intent.putExtra("sms_body", message);
                intent.putExtra(Intent.EXTRA_TEXT, message);

                if (fileUri != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                }

                Logger.debug(TAG, "Sending message with default sms app");
                activity.startActivityForResult(Intent.createChooser(intent, chooserText), requestCode);
                return;
            }
        } catch (final Exception e) {
            //  don't care
        }
        // Reached below KitKat or after a failure above: the same extras, but no target package.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setType(messageType);
        intent.putExtra("sms_body", message);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        if (fileUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        }

        Logger.debug(TAG, "Sending message at generic try with chooser");
        activity.startActivityForResult(Intent.createChooser(intent, chooserText), requestCode);
    }
}
