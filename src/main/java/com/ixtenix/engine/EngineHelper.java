/*
 * onCreate builds the shared parts in a fixed order: reporting and trackers first, then settings,
 * purchases, the engine view, the grid, ads, soft views, and the social, audio, video and promo
 * helpers. It fires MAIN_ACTIVITY_ON_CREATE last. Listeners such as the session tracker, promo
 * news and the soft view handler then follow the lifecycle events fired on the shared EventBus.
 * The engine runs only while the activity is resumed and no soft pause holds it. The static
 * sendMessage helpers route calls to named engine objects, and other code reaches this instance
 * through EngineApplication.nativeActivity.
 */
package com.ixtenix.engine;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;

import com.bradedex.demand.BradedexRealize;
import com.gameengine.GameEngine;
import com.google.gson.JsonObject;
import com.ixtenix.engine.audio.recording.EngineAudioManager;
import com.ixtenix.engine.reminder.LocalReminder;
import com.ixtenix.engine.bee7.Bee7Advertiser;
import com.ixtenix.engine.promo.PromoNewsManager;
import com.ixtenix.engine.social.Facebook;
import com.ixtenix.engine.social.Vkontakte;
import com.ixtenix.engine.purchases.PurchaseManagerWrapper;
import com.ixtenix.engine.splash.SplashView;
import com.ixtenix.engine.splash.UnderSplashInitializer;
import com.ixtenix.engine.store.settings.BaseStoreSettings;
import com.ixtenix.engine.tracker.AppsFlyerTracker;
import com.ixtenix.engine.activity.Preferences;
import com.ixtenix.engine.ads.EngineAdManager;
import com.ixtenix.engine.bee7.Bee7Publisher;
import com.ixtenix.herodash.ads.HeroDashAdManager;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.BuildConfig;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.exceptions.NonFatalReporting;
import com.ixtenix.funnetworks.exceptions.TopExceptionHandler;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.DebugUtils;
import com.ixtenix.funnetworks.ui.videogallery.VideoGallery;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.system.feature.SystemFeatureController;
import com.ixtenix.talkingfriends.ad.adapter.DuokuBannerAdapter;
import com.ixtenix.herodash.settings.AppSettings;
import com.ixtenix.talkingfriends.billing.PurchaseDatabase;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.view.nonwardrobe.OffersViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The main activity: creates the Java parts the engine talks to, hands them out, fires the
 * activity's life cycle on the EventBus and passes messages to the engine.
 */
public class EngineHelper extends Activity implements OffersViewHelper.NonWardrobeOffersCallback {

	private static final String TAG = EngineHelper.class.getSimpleName();

	/**
	 * sendMessage(method, arg) targets this engine object when no object is named; sendMessageFB
	 * and sendMessageVK target the other two.
	 */
	private static final String NATIVE_INTERFACE = "NativeInterface";
	private static final String FACEBOOK_OBJECT = "Facebook";
	private static final String VK_OBJECT = "Vkontakte";

	/**
	 * The handler is bound to the main looper, so a runnable posted from any thread runs later on
	 * the UI thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final EventBus eventBus = EventBus.getInstance();

	private BaseStoreSettings settings;
	private PurchaseManagerWrapper purchaseManagerWrapper;
	private SplashView splashView;
	private UnderSplashInitializer underSplashInitializer;
	/**
	 * These steps run under the splash through underSplashInitializer. Each onResume hands them on
	 * again for as long as the list is not empty.
	 */
	private final List<UnderSplashInitializer.InitializationStep> initSteps = new ArrayList<>();
	private SystemFeatureController systemFeatureController;
	private AgeGateInfo ageGateInfo;
	private AppsFlyerTracker appsFlyerTracker;

	/**
	 * This starts true, so the engine is not resumed before the first onResume. Together with
	 * softPaused it decides whether resume() may restart the engine.
	 */
	private boolean activityPaused = true;
	private boolean softPaused;

	/**
	 * Every overload ends here. For example, sendMessage("X") sends method "X" with the argument
	 * "" to NativeInterface.
	 */
	public static void sendMessage(String object, String method, String arg) {
		GameEngine.sendMessage(object, method, arg);
	}

	public static void sendMessage(String method, String arg) {
		sendMessage(NATIVE_INTERFACE, method, arg);
	}

	public static void sendMessage(String method) {
		sendMessage(method, "");
	}

	public static void sendMessageFB(String method, String arg) {
		sendMessage(FACEBOOK_OBJECT, method, arg);
	}

	public static void sendMessageVK(String method, String arg) {
		sendMessage(VK_OBJECT, method, arg);
	}

	public static void runOnUiThreadCustom(Runnable runnable) {
		// On the main thread the runnable runs at once and finishes before this method returns.
		// From any other thread it is only queued, and this method returns straight away.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mainHandler.post(runnable);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is set first, so the helpers built below, and anything they call back into, can
		// reach this activity through the static field.
		EngineApplication.nativeActivity = this;
		AppConfig.setO7BuildType(BuildConfig.BUILD_TYPE);
		initReportingAndTracking();
		BradedexRealize.Init(this);
		settings = new AppSettings();
		purchaseManagerWrapper = new PurchaseManagerWrapper(this);

		DisplayObstructionsHelper.enableDisplayObstructionsSupport(this);
		// The content view must be set before findViewById. The engine's view goes into
		// engineView, and the splash view lies in the same layout.
		setContentView(R.layout.engine_main);
		((ViewGroup) findViewById(R.id.engineView)).addView(GameEngine.createView(this));
		splashView = (SplashView) findViewById(R.id.splashView);

		systemFeatureController = new SystemFeatureController(this);
		// GridManager takes the settings' grid string and bqTracker, so settings and
		// initReportingAndTracking must run before this line.
		gridManager = new GridManager(this, R.id.gridButton, settings.getMarketSpecificGridString(), bqTracker);
		adManager = new HeroDashAdManager(this);
		// The ad manager must exist before its provider callback is handed to the grid.
		gridManager.setAdProvidersCallback(adManager.getAdProviderCallback());
		softViewHandler = new SoftViewHandler(this);
		// The soft view handler hears resume and pause through the bus, like the other listeners.
		eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_RESUME, softViewHandler);
		eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_PAUSE, softViewHandler);
		// The grid button opens a soft view through the handler, so the handler's own checks
		// decide whether it opens.
		findViewById(R.id.gridButton).setOnClickListener(v -> softViewHandler.checkAndOpenSoftView(-3));

		ageGateInfo = new AgeGateInfo(this);
		appsFlyerTracker = new AppsFlyerTracker(this);
		appsFlyerTracker.startTracking();

		// The initializer must exist before addInitSteps, because its steps are inner classes of
		// it and need it as their outer instance.
		underSplashInitializer = new UnderSplashInitializer();
		addInitSteps();

		facebook = new Facebook(this);
		vkontakte = new Vkontakte(this, String.valueOf(getResources().getInteger(R.integer.com_vk_sdk_AppId)), getString(R.string.vk_group_id));
		inAppPushNotificationBlocker = new InAppPushNotificationBlocker(this);
		engineAudioManager = new EngineAudioManager(this);
		videoGallery = new VideoGallery(this, bqTracker, eventBus);
		bee7Advertiser = new Bee7Advertiser(this, getString(R.string.bee7_advertiser_api_key));
		bee7Publisher = new Bee7Publisher(this, getString(R.string.bee7_api_key), getString(R.string.bee7_scheme));
		initPromoNews();
		// The callback reads the stored grid JSON only when it runs. When none is stored, only
		// promo news is told that the grid is ready.
		gridManager.setOnGridReadyCallback(() -> {
			promoNewsManager.onGridReady();
			String grid = Util.retrieveData(this, "jsonResponse");
			if (grid != null) {
				bee7Publisher.updatePromoConfiguration(grid);
			}
		});
		// This is fired last, so listeners for the create event find every part above already
		// built.
		eventBus.fireEvent(CommonEvents.MAIN_ACTIVITY_ON_CREATE, savedInstanceState);
	}

	private void addInitSteps() {
		// There are two steps, kept in this order: a log line, then a grid check with no special
		// refresh reason.
		initSteps.add(underSplashInitializer.new InitializationStep(this) {
			@Override
			protected void doInitializationStep() {
				Logger.debug(TAG, "Engine started under splash");
			}
		});
		initSteps.add(underSplashInitializer.new InitializationStep(this) {
			@Override
			protected void doInitializationStep() {
				gridManager.gridCheck(GridRefreshReason.NONE);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		eventBus.fireEvent(CommonEvents.MAIN_ACTIVITY_ON_START);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		eventBus.fireEvent(CommonEvents.MAIN_ACTIVITY_ON_RESTART);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared and the listeners hear the resume before the engine restarts. A soft
		// pause keeps the engine stopped: pause(), then onPause and onResume, leaves it paused
		// until resume() is called.
		activityPaused = false;
		eventBus.fireEvent(CommonEvents.MAIN_ACTIVITY_ON_RESUME);
		if (!softPaused) {
			resumeEngine();
		}
		if (!initSteps.isEmpty()) {
			underSplashInitializer.startOrResumeInitialization(initSteps);
		}
	}

	@Override
	protected void onPause() {
		// The flag is set and the engine paused before the listeners hear the pause, and
		// super.onPause runs last.
		activityPaused = true;
		pauseEngine();
		eventBus.fireEvent(CommonEvents.MAIN_ACTIVITY_ON_PAUSE);
		super.onPause();
	}

	@Override
	protected void onStop() {
		eventBus.fireEvent(CommonEvents.MAIN_ACTIVITY_ON_STOP);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		eventBus.fireEvent(CommonEvents.MAIN_ACTIVITY_ON_DESTROY);
		// The field is cleared only while it still points here, so a newer activity that was
		// created before this one is destroyed keeps its reference.
		if (EngineApplication.nativeActivity == this) {
			EngineApplication.nativeActivity = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code, result code and intent are wrapped in one ActivityResult for the bus.
		eventBus.fireEvent(CommonEvents.MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME, new ActivityResult(requestCode, resultCode, data));
	}

	@Override
	public void onBackPressed() {
		// An open soft view takes the back press first. super.onBackPressed is never called, so
		// here back only fires the event.
		if (!softViewHandler.handleOnBackPressedEvent()) {
			eventBus.fireEvent(CommonEvents.MAIN_ACTIVITY_ON_BACK_PRESSED);
		}
	}

	/** Soft pause: the engine stops while a native view covers it. */
	public void pause() {
		// The engine pauses at once, whatever state the activity is in.
		softPaused = true;
		pauseEngine();
	}

	public void resume() {
		softPaused = false;
		// The engine restarts only when the activity itself is resumed; otherwise the next
		// onResume restarts it.
		if (!activityPaused) {
			resumeEngine();
		}
	}

	public boolean isPaused() {
		// This asks the engine itself and does not read either pause flag.
		return GameEngine.isPaused();
	}

	public void pauseEngine() {
		GameEngine.pause();
	}

	public void resumeEngine() {
		GameEngine.resume();
	}

	public boolean isUnityEngine() {
		return true;
	}

	public BaseStoreSettings getSettings() {
		return settings;
	}

	public SplashView getSplashView() {
		return splashView;
	}

	public SystemFeatureController getSystemFeatureController() {
		return systemFeatureController;
	}

	private Facebook facebook;
	private Vkontakte vkontakte;

	public Facebook getFacebook() {
		return facebook;
	}

	public Vkontakte getVkontakte() {
		return vkontakte;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		DisplayObstructionsHelper.initDisplayObstructionsOnAttachedToWindow(this);
	}

	public ConsentTool getConsentTool() {
		// No field is kept; ConsentTool.getInstance is asked on each call.
		return ConsentTool.getInstance(this);
	}

	public AgeGateInfo getAgeGateInfo() {
		return ageGateInfo;
	}

	public AppsFlyerTracker getAppsFlyerTracker() {
		return appsFlyerTracker;
	}

	public String getDisplayObstructionsInfoJson() {
		return DisplayObstructionsHelper.getDisplayObstructionsInfoJson();
	}

	private InAppPushNotificationBlocker inAppPushNotificationBlocker;
	private EngineAudioManager engineAudioManager;
	private final LocalReminder localReminder = new LocalReminder();

	public boolean checkPermission(String permission) {
		// The check uses this process's own pid and uid and is true only for PERMISSION_GRANTED.
		return checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}

	/** A push that came while the game runs, with its "id", goes to the engine. */
	public void onPushNotification(JsonObject data) {
		Logger.debug(TAG, "onPushNotification %s", data);
		// The push data reaches the engine as its JSON text.
		sendMessage("_OnPushNotification", data.toString());
	}

	public InAppPushNotificationBlocker getInAppPushNotificationBlocker() {
		return inAppPushNotificationBlocker;
	}

	public EngineAudioManager getEngineAudioManager() {
		return engineAudioManager;
	}

	/** The engine sets and clears reminders through LocalReminder's static methods. */
	public LocalReminder getLocalReminder() {
		return localReminder;
	}

	private Bee7Advertiser bee7Advertiser;

	public Bee7Advertiser getBee7Advertiser() {
		return bee7Advertiser;
	}

	private TopExceptionHandler topExceptionHandler;
	private BigQueryTracker bqTracker;
	private EventTracker eventTracker;

	/**
	 * Crash reports first, so a crash in the rest of the start is reported; then the analytics
	 * events, with the session following the activity's resume and pause.
	 */
	private void initReportingAndTracking() {
		DebugUtils.init(this);
		// The handler is given this activity's finish as its callback. The non-fatal reporter is
		// wired to it before checkAndShowStackTrace runs.
		topExceptionHandler = new TopExceptionHandler(this::finish, this);
		NonFatalReporting.setContext(getApplicationContext());
		NonFatalReporting.setTopExceptionHandler(topExceptionHandler);
		topExceptionHandler.checkAndShowStackTrace(this);

		// The BigQuery tracker is made here, before onCreate hands bqTracker to GridManager and
		// VideoGallery.
		bqTracker = new BigQueryTracker(getApplicationContext());
		eventTracker = new EventTracker(this, bqTracker);
		EventListener session = (eventId, data) -> {
			// The listener is registered only for resume and pause, so the else branch is always a
			// pause and ends the session.
			if (eventId == CommonEvents.MAIN_ACTIVITY_ON_RESUME) {
				eventTracker.startSession();
			} else {
				eventTracker.endSession();
			}
		};
		eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_RESUME, session);
		eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_PAUSE, session);
	}

	public BigQueryTracker getBqTracker() {
		return bqTracker;
	}

	public EventTracker getEventTracker() {
		return eventTracker;
	}

	private GridManager gridManager;

	public GridManager getGridManager() {
		return gridManager;
	}

	private VideoGallery videoGallery;

	public VideoGallery getVideoGallery() {
		return videoGallery;
	}

	/** Shows or hides the Duoku banner, e.g. while a promo page covers the game. */
	public void ShowBanner(boolean show) {
		DuokuBannerAdapter.ShowBanner(show);
	}

	/** The app's own preferences: the settings screen's file, with the debug switches. */
	public String getPreferencesName() {
		// This is the name the platform's default shared preferences use. For example, package
		// com.example.game gives com.example.game_preferences, so getPreferences reads the same
		// file as AdsPreferenceUtil.
		return getPackageName() + "_preferences";
	}

	public SharedPreferences getPreferences() {
		return getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
	}

	public PurchaseManagerWrapper getPurchaseManagerWrapper() {
		return purchaseManagerWrapper;
	}

	public boolean quitWithCustomAd() {
		return purchaseManagerWrapper.quitWithCustomAd();
	}

	/** Whether anything was bought in the store. */
	public boolean isVcaAccountTotalPurchasedSet() {
		// The lock on the class makes callers in this code use the purchase database one at a
		// time. Each call opens a new database, and the cursor and the database are both closed
		// before returning. An empty table gives false.
		synchronized (PurchaseDatabase.class) {
			PurchaseDatabase purchaseDatabase = new PurchaseDatabase(this);
			Cursor cursor = purchaseDatabase.queryAllPurchasedItems();
			boolean purchased = cursor.getCount() > 0;
			cursor.close();
			purchaseDatabase.close();
			return purchased;
		}
	}

	private PromoNewsManager promoNewsManager;

	/** The news follow the activity's resume, pause and back; the engine starts them (initNews). */
	private void initPromoNews() {
		promoNewsManager = new PromoNewsManager(this);
		// The listener is registered for resume, pause and back, so the last branch is always a
		// back press. A pause also passes whether the activity is finishing.
		EventListener news = (eventId, data) -> {
			if (eventId == CommonEvents.MAIN_ACTIVITY_ON_RESUME) {
				promoNewsManager.onAppResume();
			} else if (eventId == CommonEvents.MAIN_ACTIVITY_ON_PAUSE) {
				promoNewsManager.onAppPause(isFinishing());
			} else {
				promoNewsManager.onBackPressed();
			}
		};
		eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_RESUME, news);
		eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_PAUSE, news);
		eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_BACK_PRESSED, news);
	}

	/** The engine hides the splash when its first scene is up. */
	public void onFirstSceneInit() {
		promoNewsManager.onFirstSceneInit();
	}

	public PromoNewsManager getPromoNewsManager() {
		return promoNewsManager;
	}

	private EngineAdManager adManager;
	private Bee7Publisher bee7Publisher;

	public EngineAdManager getAdManager() {
		return adManager;
	}

	public Bee7Publisher getBee7Publisher() {
		return bee7Publisher;
	}

	public void showSettingsActivity() {
		startActivity(new Intent(this, Preferences.class));
	}

	private SoftViewHandler softViewHandler;

	public SoftViewHandler getSoftViewHandler() {
		return softViewHandler;
	}

	@Override
	public void checkAndCloseOffersView() {
		// The offers view helper calls this, and the offers view is closed through the soft view
		// handler.
		softViewHandler.checkAndCloseSoftView(-4);
	}

	@Override
	public Activity getActivity() {
		// The activity itself is handed back to the offers view helper.
		return this;
	}
}
