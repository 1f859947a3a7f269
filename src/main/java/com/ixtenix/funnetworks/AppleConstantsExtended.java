/*
 * Collects string constants for analytics: event names, plus the parameter keys and values
 * recorded with them, grouped by feature. Fields of an interface are implicitly public, static and
 * final, so the written modifiers change nothing, and a class that implements the interface can
 * use the names unqualified.
 */
package com.ixtenix.funnetworks;

public interface AppleConstantsExtended {
	/**
	 * Both reward events share one parameter key, "pack".
	 */
	public static final String kEventO7RewardClicked = "OfferClicked";
	public static final String kEventO7RewardReceived = "OfferRewarded";
	public static final String kEventO7RewardParamName = "pack";

	/**
	 * All three addon events share the "addon" parameter key.
	 */
	public static final String kEventAddonBuy = "AddonBuy";
	public static final String kEventAddonShare = "AddonShare";
	public static final String kEventAddonRecycle = "AddonRecycle";
	public static final String kEventAddonParameter = "addon";

	public static final String kEventPhotoSent = "PhotoSent";
	public static final String kEventPhotoSentParameterLog2captureTime = "log2captureTime";
	public static final String kEventPhotoSentParameterRetakesCount = "retakesCount";

	public static final String kEventLikeViewShown = "LikeViewShown";
	public static final String kEventLikeViewShownParameterDidLike = "didLike";

	public static final String kEventFirstPhotoSent = "FirstPhotoSent";
	public static final String kEventFirstPhotoSentParameterNumberOfSessionBeforeSend = "numberOfSessionBeforeSend";

	public static final String kEventPhotosClosed = "PhotosClosed";
	public static final String kEventPhotosClosedParameterNumberLiked = "numberLiked";
	public static final String kEventPhotosClosedParameterNumberViewed = "numberViewed";

	public static final String kEventPuzzleShared = "PuzzleShared";
	public static final String kEventPuzzleSharedParameterLibrary = "library";
	public static final String kEventPuzzleSharedParameterFacebook = "facebook";
	public static final String kEventPuzzleSharedParameterRenren = "renren";

	public static final String kEventPuzzleTileCompleted = "PuzzleTileCompleted";
	public static final String kEventPuzzleTileCompletedParameterTile = "tile";

	/**
	 * The first four strings are lowercase values for the "action" parameter, while the three
	 * ending in Scr are event names; "rating" is the second parameter key.
	 */
	public static final String kEventRate2ActionSent = "sent";
	public static final String kEventRate2ActionRatedButClosed = "rated_but_closed";
	public static final String kEventRate2ActionRate = "rate";
	public static final String kEventRate2ActionClose = "close";
	public static final String kEventRate2RatingScr = "Rate2RatingScr";
	public static final String kEventRate2StoreScr = "Rate2StoreScr";
	public static final String kEventRate2CommentScr = "Rate2CommentScr";
	public static final String kEventRate2ParameterAction = "action";
	public static final String kEventRate2ParameterRating = "rating";

	public static final String kEventToiletGame = "ToiletGame";
	public static final String kEventToiletGameParameterChild = "child";
	public static final String kEventToiletGameParameterRegular = "regular";

	public static final String kEventToothbrushTimer = "ToothbrushTimer";
	public static final String kEventToothbrushTimerParameterTime = "time";

	public static final String kEventUserGender = "UserGender";
	public static final String kEventUserGenderParameterSex = "sex";

	public static final String kEventPromoUrl = "PromoUrl";
	public static final String kEventPromoUrlParameterAccepted = "accepted";
	public static final String kEventPromoUrlParameterVideoShownUrl = "url";

	/**
	 * Despite the Parameter in its name, this constant holds "NewsShown", which has the
	 * capitalized form of the event names here.
	 */
	public static final String kEventNewsParameterShown = "NewsShown";

	/**
	 * Both MMS constants hold "mms" and both link constants hold "link", so code that compares the
	 * strings cannot tell which constant was used.
	 */
	public static final String kEventSharedViaMMS = "mms";
	public static final String kEventSharedParameterLink = "link";

	public static final String kEventShareActionSheetMMS = "mms";
	public static final String kEventShareActionSheetLinkParameter = "link";
	
	public static final String kEventFaceGesture = "FaceGesture";
	public static final String kEventFaceGestureParameter = "gesture";
	
	public final static String kEventWheelOfFortune = "WheelOfFortune";
	public final static String kEventWheelOfFortuneParameterPush = "push";
	public final static String kEventWheelOfFortuneParameterDaily = "daily";
	
	/**
	 * The event uses one key, "source"; the next three strings are lowercase, in the form of its
	 * values rather than of event names.
	 */
	public final static String kEventSmsOpened = "SmsOpened";
	public final static String kEventSmsOpenedParameter = "source";
	public final static String kEventSmsOpenedNews = "news";
	public final static String kEventSmsOpenedAd = "ad";
	public final static String kEventSmsOpenedO7Interstitial = "o7interstitial";
		
	// Daily Reminder
	public final static String kEventDailyReminderSet = "DailyReminderSet";
	public final static String kEventDailyReminderRewarded = "DailyReminderRewarded";
	public final static String kEventDailyReminderRewardedParameterHour = "hour";
	
	//Chat Session
	public final static String kEventChatSession = "ChatSession";
	/**
	 * These keys are plain strings; nothing here computes or limits the values sent with them.
	 */
	public final static String kEventChatSessionParameterInputs = "inputsLog2";
	public final static String kEventChatSessionParameterLength = "lengthLog2";
	
	//Clips
	public final static String kEventClipsProvider = "clips_clipsProvider";
	/**
	 * Unlike the capitalized event names above, the clip and misc strings are lowercase with a
	 * prefix and an underscore, such as "clips_rewardReceived", so matching must use the exact
	 * string.
	 */
	public final static String kEventClipsRewardReceived = "clips_rewardReceived";


	/**
	 * From here on the constant names carry a different prefix, but most values keep the
	 * capitalized event style.
	 */
	public static final String kFlurryEventGridShown = "GridShown";
	public static final String kFlurryEventGridShownParameter = "group";
	
	//New Flurry events
	public final static String kFlurryEventGridClosed = "GridClosed";
	public final static String kFlurryEventLeaderboard = "Leaderboard";
	public final static String kFlurryEventAchievement = "Achievement";
	/**
	 * Names and values differ: Buy holds "InAppPurchaseStarted" and Bought holds
	 * "InAppPurchaseCompleted", so search by value when tracing these events.
	 */
	public final static String kFlurryEventInAppPurchaseBuy = "InAppPurchaseStarted";
	public final static String kFlurryEventInAppPurchaseBought = "InAppPurchaseCompleted";
	public final static String kFlurryEventInAppPurchaseCanceled = "InAppPurchaseCanceled";
	
	/**
	 * These touch strings follow the lowercase underscore form of the clip and misc strings.
	 */
	public static final String kFlurryBenUITouchTickleLeftLegLoop = "tickle_left_leg_loop";
	public static final String kFlurryBenUITouchTickleRightLegLoop = "tickle_right_leg_loop";
	
	public static final String kFlurryBenUITouchZoneTelephone = "zone_telephone";


    // Misc Rewards
    public static final String kEventMiscProvider = "misc_rewardProvider";
    public static final String kEventMiscRewardReceived = "misc_rewardReceived";
}
