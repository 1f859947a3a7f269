/*
 * Runs the storage and upload of analytics events on one background handler thread, through a
 * lazily created singleton. init starts the thread, opens the event database and loads the stored
 * count into pendingEventCount; each add raises the count and each successful send lowers it. A
 * send loads the stored events, posts them as one JSON array with signed query parameters, and
 * then forwards the same batch plus request fields through Initialization.customizeEventToALiYun.
 * Events are deleted only after both steps complete. If a send to the GRID override URL fails, one
 * retry is queued against the URL built from the base host.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.jkjoy.Initialization;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.analytics.bigquery.db.BigQueryEventDatabase;
import com.ixtenix.funnetworks.exceptions.NonFatalReporting;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.signature.Signature;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.task.HandlerTaskFeedbackWrapper;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

/**
 * {@link BigQueryWorker} for bigquery analytics events. All events are 'flown' through local
 * <p>
 * {@link Handler} single handler thread, so the the processing wont effect main UI thread.
 * You should only create one instance in you app.
 * </p>
 */
class BigQueryWorker {

    private static final String TAG = "BigQueryWorker";
    /**
     * Passed to RESTClient as the request timeout.
     */
    private static final int SEND_TIMEOUT_MS = 20 * 1000; // 20s

    private static final String HANDLER_NAME = BigQueryWorker.class.getSimpleName();

    /**
     * Created lazily under the class lock; the private constructor and the clone override keep it
     * the only instance.
     */
    private static BigQueryWorker instance;

    /**
     * Null until init; every post method dereferences it, so init must run before any add or send.
     */
    private Handler handler;
    private BigQueryEventDatabase database;
    // count of pending events, the ones that can be send to backend at that moment
    private AtomicLong pendingEventCount = new AtomicLong();
    /**
     * Set on every init call, including repeat ones, and read by sendToAli and sendUnityToAli, so
     * the latest context passed in wins.
     */
    private Context mContext ;
    /**
     * Primary events URL from GRID; when it has text, sends try it first and fall back to the
     * built URL.
     */
    private String urlOverride;

    /**
     * The most recently posted send task, kept so that a newer post can remove it from the queue
     * if it has not started yet.
     */
    private Runnable sender;

    /**
     * isFallbackUrl marks a URL built from the base host; fellBackToDefaultUrl marks that such a
     * URL was chosen although an override existed, which adds f=true to the request.
     */
    private class BackendUrl {
        private String baseUrl;
        private boolean isFallbackUrl;
        private boolean fellBackToDefaultUrl;

        public BackendUrl(String baseUrl, boolean isFallbackUrl, boolean fellBackToDefaultUrl) {
            this.baseUrl = baseUrl;
            this.isFallbackUrl = isFallbackUrl;
            this.fellBackToDefaultUrl = fellBackToDefaultUrl;
        }
    }

    private BigQueryWorker() {
    }

    synchronized static BigQueryWorker getInstance() {
        if (instance == null) {
            instance = new BigQueryWorker();
        }
        return instance;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed.");
    }

    /**
     * Synchronized, so concurrent calls create at most one thread; the context is updated before
     * the early return, so repeat calls still swap it.
     */
    synchronized void init(Context context) {
        mContext = context;

        if (handler != null) {
            return;
        }
        HandlerThread handlerThread = new HandlerThread(HANDLER_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);

        database = BigQueryEventDatabase.getInstance(context);

        // Posted to the handler, so it runs before any add or send posted later on this thread,
        // and the counter starts from the stored total.
        postReadPendingEventCount();
    }

    private void postReadPendingEventCount() {

        Runnable task;

        task = () -> {
            long count = database.countAllEvents();
            pendingEventCount.set(count);
        };

        handler.post(task);
    }

    void postAddEvent(BigQueryEvent event) {
        postAddEvent(event, null);
    }

    void postAddEvent(BigQueryEvent event, TaskFeedback<Long> feedback) {
        Runnable task;

        HandlerTaskFeedbackWrapper<Long> internalFeedback = null;

        if (feedback != null) {
            internalFeedback = new HandlerTaskFeedbackWrapper<>(feedback, handler);
        }

        final HandlerTaskFeedbackWrapper<Long> internalFeedbackFinal = internalFeedback;

        task = () -> {
            try {
                database.addEvent(event);
                // Incremented only after the database write succeeds, so a failed insert does not
                // raise the count.
                long pendingEventCountLong = pendingEventCount.incrementAndGet();

                if (internalFeedbackFinal != null) {
                    internalFeedbackFinal.onFinish(pendingEventCountLong);
                }

            } catch (Exception e) {
                NonFatalReporting.postNonFatalException(e);

                if (internalFeedbackFinal != null) {
                    internalFeedbackFinal.onError(e);
                }
            }
        };

        handler.post(task);
    }

    void postSendEvents(TaskFeedback<Long> feedback, Context context) {
        postSendEvents(false, feedback, context);
    }

    private void postSendEvents(boolean useFallbackUrl, TaskFeedback<Long> feedback, Context context) {
        // Only the latest queued sender survives; removeCallbacks has no effect once a sender is
        // running, so the fallback retry posted from inside a sender just queues a new one.
        if (sender != null) {
            // If we already have a sender queued let's cancel it
            handler.removeCallbacks(sender);
        }

        HandlerTaskFeedbackWrapper<Long> internalFeedback = null;

        if (feedback != null) {
            internalFeedback = new HandlerTaskFeedbackWrapper<>(feedback, handler);
        }

        final HandlerTaskFeedbackWrapper<Long> internalFeedbackFinal = internalFeedback;

        sender = () -> {
            // The URL is chosen when the task runs, so an override set after posting still
            // applies.
            BackendUrl backendUrl = getEventsBaseUrl(useFallbackUrl, context);

            try {
                boolean sentAny = sendEvents(backendUrl, context);
                long result = pendingEventCount.get();

                if (internalFeedbackFinal != null) {
                    if (sentAny) {
                        internalFeedbackFinal.onFinish(result);
                    } else {
                        // onCancel means nothing was sent, because there was no uid or no stored
                        // events; the tracker's onCancel does nothing, which ends its resend loop.
                        internalFeedbackFinal.onCancel();
                    }
                }
            } catch (BigQueryEventSendException e) {
                // A failure on the built URL, or on a retry, goes to onError; a failure on the
                // override URL queues one retry forced to the built URL, passing the original
                // feedback so it is wrapped again.
                if (useFallbackUrl || backendUrl.isFallbackUrl) {
                    if (internalFeedbackFinal != null) {
                        internalFeedbackFinal.onError(e);
                    }
                } else {
                    Logger.warning(TAG, "Sending to BE failed; retrying with fallback URL");
                    postSendEvents(true, feedback, context);
                }
            } catch (Exception e) {
                // Other failures, such as database errors, are reported as non-fatal and passed to
                // onError.
                NonFatalReporting.postNonFatalException(e);

                if (internalFeedbackFinal != null) {
                    internalFeedbackFinal.onError(e);
                }
            }
        };

        handler.post(sender);
    }

    /*
     * Load and send events to backend
     */
    private boolean sendEvents(BackendUrl url, Context context) {
        // Returning false without contacting the backend leaves events stored for a later attempt.
        if (!FunNetworks.isUidAvailable()) {
            Logger.debug(TAG, "Not sending events; uid null");
            return false;
        }

        List<BigQueryEvent> events = database.loadEvents();

        if (events == null || events.size() == 0) {
            Logger.debug(TAG, "Not sending events; no new events");
            return false;
        }

        Logger.debug(TAG, "Sending events to backend...");

        if (Logger.isVerboseEnabled()) {
            Logger.verbose(TAG, "* Got %s new events", events.size());
            for (BigQueryEvent event : events) {
                Logger.verbose(TAG, "* %s", event);
            }
        }

        // Any failure inside sendToBe, including a non-200 response, becomes
        // BigQueryEventSendException so the sender can decide whether to retry with the fallback
        // URL.
        try {
            sendToBe(events, url, context);
        } catch (Exception e) {
            Logger.error(TAG, "Cannot send events to backend", e);
            throw new BigQueryEventSendException(e);
        }

        Logger.debug(TAG, "Events sent successfully");

        // only delete when everything was successful
        database.deleteEvents(events);
        Logger.verbose(TAG, "%s events cleared", events.size());
        // Subtracts the batch size; for example 12 pending minus a 15-event batch gives -3, which
        // is reset to 0.
        long pendingCount = pendingEventCount.addAndGet(-events.size());
        if (pendingCount < 0) {
            Logger.error(TAG, "pendingEventCount < 0 = %s", pendingCount);
            pendingEventCount.set(0);
        }
        return true;
    }

    /*
     * Send events in one stream to backend (over REST protocol).
     */
    private void sendToBe(List<BigQueryEvent> events, BackendUrl url, Context context) throws Exception {
        // Each stored JSON is parsed again and given its sequence number under seqNum, so the
        // backend receives one array of objects.
        JSONArray array = new JSONArray();
        for (BigQueryEvent event : events) {

            // provide event sequence number
            JSONObject object = new JSONObject(event.data);
            object.put(BigQueryEvent.Builder.ParamKeys.SEQ_NUM, event.sequenceNumber);
            array.put(object);
        }

        String platform = FunNetworks.getPlatformUrlPath();

        String uid = Util.getUID();
        long ts = System.currentTimeMillis();
        // The signature is tied to ts, so both are sent together as query parameters.
        String s = Util.SHA1(Signature.getSignature(SignatureType.EVENT, ts, context));

        // With no scheme or path set, the built URI renders only as the query string, which is
        // appended directly to the base URL below.
        Uri.Builder builder = new Uri.Builder();
        builder
                .appendQueryParameter("uid", uid)
                .appendQueryParameter("ts", ts + "")
                .appendQueryParameter("s", s)
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("appId", FunNetworks.getPackageName())
                .appendQueryParameter("appVersion", FunNetworks.getVersion())
                .appendQueryParameter("cc", Util.getCountryCode(context))
                .appendQueryParameter("etid", Util.getAppToken(context));

        // Marks requests that go to the built URL while a GRID override exists.
        if (url.fellBackToDefaultUrl) {
            builder.appendQueryParameter("f", "true");
        }

        if (FunNetworks.getAccountId() != null) {
            builder.appendQueryParameter("acId", FunNetworks.getAccountId());
        }

        Uri uri = builder.build();

        String requestUrl = url.baseUrl + uri.toString();
        String data = array.toString();

        Logger.verbose(TAG, "REST post: %s\nwith body: %s", requestUrl, data);
        Map<String, String> headersMap = new TreeMap<>();
        headersMap.put("Content-Type", "application/json");

        MyHttpResponse response = RESTClient.getResponse(
                requestUrl,
                data,
                RESTClient.RequestType.POST,
                FunNetworks.getUserAgent(),
                new StringBuilder(),
                SEND_TIMEOUT_MS,
                headersMap);

        int responseCode = response.getResponseCode();
        String responseMessage = response.getResponseMessage();
        // The connection is closed right after the status is read, since the response body is not
        // used.
        response.closeConnection();

        Logger.verbose(TAG, "REST response code: %s, with reason: %s", responseCode, responseMessage);

        if (responseCode != HttpURLConnection.HTTP_OK) {
            Logger.error(TAG, "Check signature magic (file 'assets/signature.json')");
            throw new Exception(TAG + " Error in response: code: " + responseCode + ", msg: " + responseMessage);
        }

        // 阿里发送统计: only once the backend accepted the batch, so a failed send that is tried
        // again does not forward the same events twice.
        sendToAli(array,builder);
    }

    /*
    * 推送数据到阿里云
    * */
    private void sendToAli(JSONArray array,Uri.Builder builder) throws JSONException {
        // Reads OpenId from the Bradedex preferences, defaulting to the text 0 when it is absent.
        String openid = mContext.getSharedPreferences("Bradedex",Context.MODE_PRIVATE).getString("OpenId","0");
        String uid = Util.getUID();
        String udidHash = GridManager.getUdidHash(mContext);
        // Appends to the caller's builder, so the forwarded request object combines the upload's
        // query fields with these ones.
        builder
                .appendQueryParameter("bradedex_user_openid", openid)
                .appendQueryParameter("uid", uid)
                .appendQueryParameter("uh", udidHash);
        Uri uriAli = builder.build();
        JSONObject aliObj = new JSONObject();
        // Flattens each query parameter name and value into one JSON object, which is added as the
        // last element of the array passed in, so that array is modified.
        for (String key : uriAli.getQueryParameterNames()) {
            aliObj.put(key, uriAli.getQueryParameter(key));
        }
        array.put(aliObj);
        String dataAli = array.toString();

        Initialization.customizeEventToALiYun(9998,dataAli);

        Logger.verbose(TAG,"sendToAli REST post: with body: %s", dataAli);

    }

    /*
    *Unity统计发送
    * */
    public void sendUnityToAli(BigQueryEvent event){
    //send event to aliyun
        try {
            // Forwards a single event without going through the database or the upload; it builds
            // the same signed fields as sendToBe except uid, which sendToAli adds. It relies on
            // mContext, so init must have run. JSON errors are only printed, and the event is then
            // dropped.
            JSONArray array = new JSONArray();
            long ts = System.currentTimeMillis();
            String s = Util.SHA1(Signature.getSignature(SignatureType.EVENT, ts, mContext));
            String platform = FunNetworks.getPlatformUrlPath();

            Uri.Builder builder = new Uri.Builder();
            builder
                    .appendQueryParameter("ts", ts + "")
                    .appendQueryParameter("s", s)
                    .appendQueryParameter("platform", platform)
                    .appendQueryParameter("appId", FunNetworks.getPackageName())
                    .appendQueryParameter("appVersion", FunNetworks.getVersion())
                    .appendQueryParameter("cc", Util.getCountryCode(mContext))
                    .appendQueryParameter("etid", Util.getAppToken(mContext));

            JSONObject object = new JSONObject(event.data);
            object.put(BigQueryEvent.Builder.ParamKeys.SEQ_NUM, event.sequenceNumber);

            array.put(object);
            sendToAli(array, builder);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An override with text is used unless the fallback is forced; otherwise the URL is https with
     * the path rest/data/1/events on the host from getBaseUrl, after replaceApps2Maybe has
     * possibly rewritten that host.
     */
    private BackendUrl getEventsBaseUrl(boolean forceUseFallbackUrl, Context context) {
        if (!forceUseFallbackUrl && StringUtils.hasText(urlOverride)) {
            return new BackendUrl(urlOverride, false, false);
        }

        Uri.Builder builder = new Uri.Builder();

        String baseUrl = FunNetworks.getBaseUrl(context);
        baseUrl = FunNetworks.replaceApps2Maybe("apps.ixtenix.com", baseUrl, context);

        builder.scheme("https").
                authority(baseUrl)
                .appendPath("rest")
                .appendPath("data")
                .appendPath("1")
                .appendPath("events");

        Uri uri = builder.build();
        Logger.debug(TAG, "builder sends events to: %s", uri);
        // isFallbackUrl is always true here, which stops further retries; fellBackToDefaultUrl is
        // true only when an override existed but was bypassed.
        return new BackendUrl(uri.toString(), true, StringUtils.hasText(urlOverride));
    }

    long getPendingEventCount() {
        return pendingEventCount.get();
    }

    String getUrlOverride() {
        return urlOverride;
    }

    /**
     * Takes effect for sends that pick their URL after this call, including senders already
     * queued.
     */
    void setUrlOverride(String urlOverride) {
        this.urlOverride = urlOverride;
        Logger.debug(TAG, "setUrlOverride sends events to: %s", this.urlOverride);
    }
}
