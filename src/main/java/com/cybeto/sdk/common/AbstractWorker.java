/*
 * Runs SDK background work on one dedicated handler thread: fetching and caching configuration,
 * pinging the backend, sending tracking events and getting the advertising id. Callers set the
 * context, apiKey, database and stateStore, then call init. They then set backendCommunication and
 * call start, which builds the TrackingEventHelper that later tasks need. Each post method queues
 * a task on the single executor, so tasks run one at a time in posting order and share the
 * worker's fields without interleaving. Results go back through task feedback wrappers. stop
 * closes the database and then ends the thread.
 */
package com.cybeto.sdk.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.cybeto.sdk.common.event.TrackingEventHelper;
import com.cybeto.sdk.common.task.HandlerTaskFeedbackWrapper;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Assert;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.ixtenix.funnetworks.ads.AdvertisingIdInfo;
import com.ixtenix.funnetworks.ads.AdvertisingIdUtils;

import org.json.JSONObject;

public abstract class AbstractWorker<T extends AbstractConfiguration>
{

    /**
     * getClass() gives the runtime subclass, so log lines from base-class code carry the concrete
     * worker's name.
     */
    protected final String TAG = getClass().getName(); // Subclasses have most specific log TAG
    protected String USER_AGENT;

    private Context context;

    private String apiKey;

    private String advertisingId;

    private boolean advertisingOptOut;

    private String testVendorId;

    private AbstractDatabase database;

    protected TrackingEventHelper trackingEventHelper;

    private AbstractStateStore stateStore;

    private AbstractBackendCommunication backendCommunication;

    protected String platform = Utils.getPlatform();

    private boolean proxyEnabled = false;

    /**
     * Created in init; every post method uses it, so calling any of them before init fails on a
     * null handler.
     */
    protected Handler executor;

    /**
     * Asserts that context, apiKey, database and stateStore are already set, so their setters must
     * be called before this method.
     */
    protected void init(String executorThreadName) {
        Assert.notNull(context, "context must not be null");
        Assert.hasText(apiKey, "apiKey must not be empty");
        Assert.notNull(database, "database must not be null");
        Assert.notNull(stateStore, "stateStore must not be null");

        // Fall back to the platform string when the agent is missing or too long
        try {
            USER_AGENT = System.getProperty("http.agent");
        } catch (Exception e) {
            Logger.debug(TAG, e, "Exception retrieving user agent: {0}", e.getMessage());
        } finally {
            // The finally block also runs when reading the property threw, leaving USER_AGENT
            // null, so the platform string always replaces a null or over-long value.
            if(USER_AGENT == null || USER_AGENT.length() > 10000) {
                USER_AGENT = Utils.getPlatform();
            }
        }

        // A background-priority HandlerThread serialises all queued tasks on one thread; getLooper
        // waits until the started thread has its looper ready.
        HandlerThread executorThread = new HandlerThread(executorThreadName,
                Process.THREAD_PRIORITY_BACKGROUND);
        executorThread.start();
        final Looper executorLooper = executorThread.getLooper();
        executor = new Handler(executorLooper);
    }

    /**
     * Must run after init and after setBackendCommunication. Posted tasks that use
     * trackingEventHelper fail on null if they run before this. The advertising id is read once,
     * at this moment.
     */
    protected void start() {
        Assert.notNull(backendCommunication, "backendCommunication must not be null");
        trackingEventHelper = new TrackingEventHelper(getContext(), database, backendCommunication, stateStore, getAdvertisingId());
    }

    /**
     * Posted rather than run directly, so tasks queued before stop still run and the database is
     * closed on the same thread that uses it.
     */
    public void stop() {
        executor.post(new Runnable() {

            @Override
            public void run() {
                Logger.debug(TAG, "Closing DB...");
                database.close();
                Logger.debug(TAG, "Closed DB");
                // Quit only after the DB has been closed
                executor.getLooper().quit();
            }
        });
    }

    // Config related

    protected abstract T createConfig(JSONObject json, long fetchTimestamp) throws Exception;

    /**
     * Runs on the executor thread; it is given the current configuration, which may be null when
     * nothing was loaded.
     */
    protected abstract JSONObject fetchConfig(T currentConfig) throws Exception;

    protected abstract void reportGMSFailure(int errorCode);

    /**
     * On success, the new configuration's event settings and events base URL are pushed into the
     * helpers before onFinish, so by the time the caller is told, later tasks already use them.
     */
    public void postFetchNewConfig(final T currentConfig, TaskFeedback<T> feedback) {
        final HandlerTaskFeedbackWrapper<T> feedbackWrapper = new HandlerTaskFeedbackWrapper<T>(feedback);
        executor.post(new Runnable() {

            @Override
            public void run() {
                Logger.debug(TAG, "Fetching new config...");
                feedbackWrapper.onStart();
                T newConf;
                try {
                    newConf = fetchNewConfig(currentConfig);
                } catch (Exception e) {
                    Logger.debug(TAG, e, "Error fetching new config");
                    feedbackWrapper.onError(e);
                    return;
                }
                // This happens only when createConfig returned null; by then fetchNewConfig has
                // already saved the JSON and the fetch time.
                if (newConf == null) {
                    Logger.debug(TAG, "Fetching new config canceled: got null config");
                    feedbackWrapper.onCancel();
                } else {
                    Logger.debug(TAG, "Fetched new config {0}", newConf);

                    trackingEventHelper.setActiveGroupIds(newConf.getActiveEventGroups());
                    trackingEventHelper.setEventsEnabled(newConf.isEventsEnabled());
                    trackingEventHelper.setEventsIntervalSeconds(newConf.getEventsIntervalSeconds());
                    trackingEventHelper.setReportingId(newConf.getReportingId());
                    trackingEventHelper.setEventsBatchSize(newConf.getEventsBatchSize());
                    backendCommunication.setEventBaseUrl(newConf.getEventsBaseUrl());
                    // The flag tells storePT whether the configuration is a
                    // PublisherConfiguration.
                    TrackingEventHelper.storePT(context, newConf.getPassThrough(), newConf instanceof PublisherConfiguration);


                    feedbackWrapper.onFinish(newConf);
                }
            }
        });
    }

    public void postPingRequest(final AbstractConfiguration conf) {
        executor.post(new Runnable() {

            @Override
            public void run() {
                Logger.debug(TAG, "Checking if we should ping the server");
                // A ping is sent only when the device is online and the given configuration is
                // enabled; otherwise the task does nothing.
                if (Utils.isOnline(context) && conf.isEnabled()) {
                    backendCommunication.sendPingRequest(conf.getDefaultHttpRetryIntervalSecs());
                }
            }
        });
    }

    /**
     * Returns null when the store holds no configuration; otherwise it rebuilds one with the saved
     * fetch time, not the current time.
     */
    protected T loadConfig() throws Exception {
        JSONObject json = getStateStore().loadConfiguration();
        if (json == null) {
            return null;
        } else {
            return createConfig(json, getStateStore().loadConfigurationFetchTimestamp());
        }
    }

    protected T fetchNewConfig(T currentConfig) throws Exception {
        JSONObject json;

        json = fetchConfig(currentConfig);
        long fetchTimestamp = System.currentTimeMillis();
        // createConfig runs before anything is saved, so JSON that fails to parse throws here and
        // the stored configuration stays the last one that parsed.
        T newConfig = createConfig(json, fetchTimestamp);

        getStateStore().saveConfiguration(json);
        getStateStore().saveConfigurationFetchTimestamp(fetchTimestamp);

        return newConfig;
    }

    /**
     * Sends a "send events to backend" task.
     */
    public void postSendEventsToBackEnd() {
        postSendEventsToBackEnd(false);
    }

    /**
     * Sends a "send events to backend" task.
     */
    public void postSendEventsToBackEnd(final boolean afterSuccessLimit) {
        executor.post(new Runnable() {

            @Override
            public void run() {
                if (trackingEventHelper.sendEventsToBackend(afterSuccessLimit)) {
                    postSendEventsToBackEnd(true);
                }
            }
        });
    }

    /**
     * Reports the live advertising id when it can be read, optionally saving it. Otherwise it
     * falls back to the id last saved in stateStore.
     */
    public void postRetrieveAdvertisingInfo(final boolean storeInfo,
                                            TaskFeedback<AdvertisingIdInfo> feedback) {
        final HandlerTaskFeedbackWrapper<AdvertisingIdInfo> feedbackWrapper = new HandlerTaskFeedbackWrapper<AdvertisingIdInfo>(
                feedback);
        executor.post(new Runnable() {

            @Override
            public void run() {
                Logger.debug(TAG, "Retrieving advertising info...");
                feedbackWrapper.onStart();
                try {
                    int resultCode = AdvertisingIdUtils.isGooglePlayServicesAvailable(context);
                    if (resultCode == 0) { // Google Play services available
                        AdvertisingIdInfo advertisingIdInfo = AdvertisingIdUtils.getAdvertisingIdInfo();
                        // A null info does not return here, so it falls through to the stored-id
                        // fallback below, just like a nonzero result code.
                        if (advertisingIdInfo != null) {
                            Logger.debug(TAG, "Retrieved advertising id: {0}", advertisingIdInfo.getId());
                            if (storeInfo) {
                                stateStore.saveAdvertisingId(advertisingIdInfo.getId());
                                stateStore.saveAdvertisingOptOut(advertisingIdInfo
                                        .isLimitAdTrackingEnabled());
                            }
                            feedbackWrapper.onFinish(advertisingIdInfo);
                            return;
                        }
                    } else {
                        reportGMSFailure(resultCode);
                    }
                    // Reached both for a nonzero result code and for a null info, so the logged
                    // code can be 0.
                    Logger.debug(TAG, "Google Play Service not available: {0}", resultCode);
                    // Without an exception, a missing stored id ends in onCancel; in the catch
                    // block below, the same case ends in onError with the exception.
                    String advertisingId = stateStore.loadAdvertisingId();
                    if (Utils.hasText(advertisingId)) {
                        boolean optOut = stateStore.loadAdvertisingOptOut();
                        AdvertisingIdInfo info = new AdvertisingIdInfo(advertisingId, optOut);
                        feedbackWrapper.onFinish(info);
                    } else {
                        feedbackWrapper.onCancel();
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, e, "Failed to get advertising info");
                    String advertisingId = stateStore.loadAdvertisingId();
                    if (Utils.hasText(advertisingId)) {
                        boolean optOut = stateStore.loadAdvertisingOptOut();
                        AdvertisingIdInfo info = new AdvertisingIdInfo(advertisingId, optOut);
                        feedbackWrapper.onFinish(info);
                    } else {
                        feedbackWrapper.onError(e);
                    }
                }
            }
        });
    }

    // Default methods and fields.

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public boolean isAdvertisingOptOut() {
        return advertisingOptOut;
    }

    public void setAdvertisingOptOut(boolean advertisingOptOut) {
        this.advertisingOptOut = advertisingOptOut;
    }

    public String getTestVendorId() {
        return testVendorId;
    }

    /**
     * The id is forwarded only to a backend that is already set; a backend set later does not get
     * it from this setter.
     */
    public void setTestVendorId(String testVendorId) {
        this.testVendorId = testVendorId;
        if (backendCommunication != null) {
            backendCommunication.setTestVendorId(testVendorId);
        }
    }

    public AbstractDatabase getDatabase() {
        return database;
    }

    public void setDatabase(AbstractDatabase database) {
        this.database = database;
    }

    public AbstractStateStore getStateStore() {
        return stateStore;
    }

    public void setStateStore(AbstractStateStore stateStore) {
        this.stateStore = stateStore;
    }

    public AbstractBackendCommunication getBackendCommunication() {
        return backendCommunication;
    }

    public void setBackendCommunication(AbstractBackendCommunication backendCommunication) {
        this.backendCommunication = backendCommunication;
    }

    public abstract String getUserAgent();

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

}
