/*
 * Records non-fatal exceptions as report files and starts their upload through the registered
 * TopExceptionHandler. A context and a handler must first be set with setContext and
 * setTopExceptionHandler. Both are held weakly, so once either is collected, posting silently does
 * nothing. A post writes optional key-value data plus the stack trace into an ErrorObject, saves
 * it through the handler, then starts the sending service for that object's timestamp when the
 * preference check allows it.
 */
package com.ixtenix.funnetworks.exceptions;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.ixtenix.funnetworks.AppConfig;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * This class allows us to report non-fatal exceptions to server.
 */

public class NonFatalReporting {

    /**
     * Held weakly, so this static field does not by itself keep the context from being collected.
     */
    private static WeakReference<Context> mContext;
    @Nullable
    private static Context getContext() {
        if (mContext != null) { return mContext.get(); }
        return null;
    }
    /**
     * Passing null stores a reference that yields null, which disables posting just as if nothing
     * had been set.
     */
    public static void setContext(@Nullable Context context) { mContext = new WeakReference<>(context); }

    private static WeakReference<TopExceptionHandler> mTopExceptionHandler;
    @Nullable
    private static TopExceptionHandler getTopExceptionHandler() {
        if (mTopExceptionHandler != null) { return mTopExceptionHandler.get(); }
        return null;
    }
    public static void setTopExceptionHandler(@Nullable TopExceptionHandler topExceptionHandler) {
        mTopExceptionHandler = new WeakReference<>(topExceptionHandler);
    }

    public static void postNonFatalException(Throwable e) {
        postNonFatalException(e, null);
    }

    /**
     * Also supports logging of HashMap data to server.
     * @param e Exception to report
     * @param data Key-value pairs written before the stack trace
     */
    public static void postNonFatalException(Throwable e, @Nullable HashMap<String, String> data) {
        TopExceptionHandler handler = NonFatalReporting.getTopExceptionHandler();
        Context context = NonFatalReporting.getContext();
        if (handler != null && context != null) {
            StringBuilder stackInfoBuilder = new StringBuilder();

            if (data != null) {
                // Each entry becomes a line like key: value followed by a comma; HashMap gives no
                // fixed order. A blank line then separates the data from the stack trace.
                for (Map.Entry<String,String> entry : data.entrySet()) {
                    stackInfoBuilder.append(entry.getKey());
                    stackInfoBuilder.append(": ");
                    stackInfoBuilder.append(entry.getValue());
                    stackInfoBuilder.append(",\n");
                }
                stackInfoBuilder.append("\n");
            }
            stackInfoBuilder.append(handler.getStackTraceAsString(true, e));
            ErrorObject errorObject = new ErrorObject(
                    context, stackInfoBuilder.toString().split("\\r?\\n"), handler.pid);
            handler.saveErrorObject(errorObject);
            // The object's ts is passed on as the name that identifies its saved file.
            postNonFatalException(errorObject.ts);
        }
    }

    private static void postNonFatalException(long errorObjectFileName) {
        Context context = NonFatalReporting.getContext();
        if (context != null) {
            SharedPreferences prefs =
                    context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // The nFTE preference counts as true when unset. Any value other than exactly true
            // blocks sending, except on builds whose type is at most AppConfig.PROD.
            String sendExceptionsToBE = prefs.getString("nFTE", "true");
            if (sendExceptionsToBE.equals("true") || (AppConfig.getO7BuildType() <= AppConfig.PROD)) {
                TopExceptionHandler handler = NonFatalReporting.getTopExceptionHandler();
                if (handler != null) {
                    // The directory comes from the handler, and the timestamp selects the file
                    // within it.
                    handler.startSendingService(
                            handler.getErrorObjectFilePath(), errorObjectFileName, TopExceptionHandler.REPORT_TYPE_NON_FATAL_EXCEPTION);
                }
            }
        }
    }
}
