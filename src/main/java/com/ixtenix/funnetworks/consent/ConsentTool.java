package com.ixtenix.funnetworks.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.grid.ConsentGrid;
import com.ixtenix.funnetworks.grid.GridConsentDto;
import com.ixtenix.funnetworks.grid.UserAcquisitionConfiguration;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * Tool for managing consents. Gives information on which consents need to be gathered, manages their storage, and
 * provides them
 * to games.
 */
public class ConsentTool {

    /**
     * Legacy answer derived from getShowConsentTool(); the int values give each state a fixed
     * numeric code through getValue().
     */
    public enum ShowConsent {
        DONT_SHOW(0), SHOW_FIRST_TIME(1), SHOW_NOT_FIRST_TIME(2);

        private final int value;

        ShowConsent(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static final String TAG = "ConsentTool";
    private static final String SHARED_PREFERENCES_NAME = "consent_preferences";
    static final String SHARED_PREF_CONSENT_MAP = "consent_providers";
    static final String SHARED_PREF_CONSENT_BEEN_SHOWN_BEFORE = "has_been_shown";

    /**
     * Lazily created by getInstance() with double-checked locking, holding the application
     * context.
     */
    private static volatile ConsentTool singleton;

    /**
     * In-memory copy of the stored map. Once loaded or set, every later read returns this same
     * instance, so callers that mutate it change what setConsentMap() persists next.
     */
    Map<String, Consent> cachedConsentMap;
    private Context context;

    private ConsentTool(Context context) {
        this.context = context;
    }

    /**
     * Merges the grid's consent list into the stored map: known ids only get their display name
     * refreshed, while unknown ids are added as new, unshown consents. Entries missing from the
     * grid are kept, never removed.
     */
    public void onReceiveNewGrid() {
        Map<String, Consent> consents = getConsents();
        // Prevent modification
        List<GridConsentDto> gridConsents = new ArrayList<>(
                ConsentGrid.getInstance(context).getGridConsents()
        );

        for (GridConsentDto gridConsentDto : gridConsents) {
            Consent consent = consents.get(gridConsentDto.getId());
            if (consent != null) {
                consent.setDisplayName(gridConsentDto.getDisplayName());
            } else {
                consents.put(gridConsentDto.getId(), new Consent(gridConsentDto.getId(), gridConsentDto
                        .getDisplayName()));
            }

        }
        setConsentMap(consents);
    }

    /**
     * The cache is replaced before the write, so in-memory state stays current even when
     * serialization fails and nothing is persisted.
     */
    void setConsentMap(Map<String, Consent> consentMap) {
        cachedConsentMap = consentMap;

        SharedPreferences consentPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context
                .MODE_PRIVATE);

        try {
            String serializedMap = Util.ObjToJSONString(consentMap);
            // apply() writes asynchronously, so a process kill right after this call can lose the
            // change even though the cache already holds it.
            consentPreferences.edit().putString(SHARED_PREF_CONSENT_MAP, serializedMap).apply();
        } catch (IOException e) {
            Logger.error(TAG, "Unable to serialize and save consents. Changed consents are lost", e);
        }

        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "Saved consent: \"%s\"", consentMap.values());
        }

    }

    /**
     * Never returns null. A missing or unreadable stored value yields an empty map, which is then
     * cached, so a corrupt entry is not re-read until setConsentMap() overwrites it.
     */
    Map<String, Consent> getConsents() {
        if (cachedConsentMap != null) {
            return cachedConsentMap;
        }

        SharedPreferences consentPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context
                .MODE_PRIVATE);

        String serializedMap = consentPreferences.getString(SHARED_PREF_CONSENT_MAP, null);
        if (serializedMap != null) {
            try {
                cachedConsentMap = Util.JSONStringToObj(
                        serializedMap,
                        new TypeReference<HashMap<String, Consent>>() {
                        }
                );
                Logger.debug(TAG, "Restored contents from file: \"%s\"", cachedConsentMap);
            } catch (IOException e) {
                Logger.warning(TAG, "Unable to read stored consents", e);
            }
        } else {
            Logger.debug(TAG, "No saved content");
        }

        if (cachedConsentMap == null) {
            cachedConsentMap = new HashMap<>();
        }
        return cachedConsentMap;
    }

    boolean hasConsentToolBeenShownBefore() {
        SharedPreferences consentPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context
                .MODE_PRIVATE);
        return consentPreferences.getBoolean(SHARED_PREF_CONSENT_BEEN_SHOWN_BEFORE, false);
    }

    void saveConsentToolBeenShownBefore(boolean value) {
        SharedPreferences consentPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context
                .MODE_PRIVATE);
        consentPreferences.edit().putBoolean(SHARED_PREF_CONSENT_BEEN_SHOWN_BEFORE, value).apply();
    }

    /**
     * True if any stored consent fails the grid's combined period and base-time check. An empty
     * map gives false.
     */
    boolean isAnyInvalidConsent() {
        ConsentGrid grid = ConsentGrid.getInstance(context);

        for (Consent consent : getConsents().values()) {
            if (!consent.isValid(grid.getConsentValidPeriod(), grid.getConsentBaseTime(), context)) {
                Logger.debug(TAG, "Consent for: '%s' invalid. Valid period: '%d' ConsentBaseTime: '%s'", consent, grid
                        .getConsentValidPeriod(), grid.getConsentBaseTime());
                return true;
            }
        }
        return false;
    }

    boolean isAnyExpiredConsent() {
        ConsentGrid grid = ConsentGrid.getInstance(context);

        for (Consent consent : getConsents().values()) {
            if (consent.isExpired(grid.getConsentValidPeriod(), context)) {
                Logger.debug(TAG, "Consent for: '%s' expired. Valid period: '%d'", consent, grid
                        .getConsentValidPeriod());
                return true;
            }
        }
        return false;
    }

    /**
     * Catches consents whose timestamp fails the grid's base time, which lets a base-time change
     * in the grid force a new prompt.
     */
    boolean isAnyBeforeBaseTimeConsent() {
        ConsentGrid grid = ConsentGrid.getInstance(context);

        for (Consent consent : getConsents().values()) {
            if (!consent.isTimestampValid(grid.getConsentBaseTime())) {
                Logger.debug(TAG, "Consent for: '%s' invalid. ConsentBaseTime: '%d'", consent, grid
                        .getConsentBaseTime());
                return true;
            }
        }
        return false;
    }

    /**
     * Consents added by onReceiveNewGrid() start unshown, so each new grid entry triggers
     * NEW_CONSENT until setConsents() marks it shown.
     */
    boolean isAnyNotShownConsents() {
        for (Consent consent : getConsents().values()) {
            if (!consent.isShown()) {
                Logger.debug(TAG, "Consent '%s' not shown before", consent);
                return true;
            }
        }
        return false;
    }

    /**
     * This method is used to get singleton reference.
     *
     * @param context any context, but for the sake of safety context should get Application context.
     */
    public static ConsentTool getInstance(Context context) {
        if (singleton == null) {
            synchronized (ConsentTool.class) {
                if (singleton == null) {
                    // Only the application context is stored, so a singleton that outlives
                    // activities does not keep one alive.
                    singleton = new ConsentTool(context.getApplicationContext());
                }
            }
        }
        return singleton;
    }

    /**
     * Methods to show consent.
     *
     * @return information about this consent tool should be shown.
     *
     * @deprecated should be replaced by {@link #getShowConsentTool()}
     */
    @Deprecated()
    public ShowConsent mustShowConsentTool() {
        // Collapses the flag set to three states: DONT_SHOW without SHOW, otherwise first or later
        // time based on the stored shown-before flag.
        EnumSet<ConsentToolShow> showConsentToolEnumSet = getShowConsentTool();
        if (!ConsentToolShow.isShow(showConsentToolEnumSet)) {
            Logger.debug(TAG, "Don't show consent tool, value of consent tool show: '%s'", showConsentToolEnumSet);
            return ShowConsent.DONT_SHOW;
        }

        ShowConsent showConsent;
        if (hasConsentToolBeenShownBefore()) {
            showConsent = ShowConsent.SHOW_NOT_FIRST_TIME;
        } else {
            showConsent = ShowConsent.SHOW_FIRST_TIME;
        }

        Logger.debug(TAG, "mustShowConsentTool returning: '%s'", showConsent.name());
        return showConsent;
    }

    /**
     * The result always holds exactly one of SHOW or NO_SHOW. Failing the age gate gives {NO_SHOW,
     * AGE_GATE_FAIL}. Otherwise the reason flags accumulate, and any reason adds SHOW, plus
     * FIRST_TIME when the tool has never been saved as shown.
     */
    public EnumSet<ConsentToolShow> getShowConsentTool() {
        // INFO: if age gate have not passed, don't show consent tool
        if (!AgeGateInfo.getStoredAgeGatePassed(context)) {
            Logger.debug(TAG, "mustShowConsentTool - AgeGate not passed. Don't show consent tool");
            return EnumSet.of(ConsentToolShow.NO_SHOW, ConsentToolShow.AGE_GATE_FAIL);
        }

        EnumSet<ConsentToolShow> showConsent = EnumSet.noneOf(ConsentToolShow.class);

        // INFO: if any time is not valid, show clean consent screen.
        if (isAnyBeforeBaseTimeConsent()) {
            Logger.debug(TAG, "mustShowConsentTool - Invalid consent time. Show consent tool");
            showConsent.add(ConsentToolShow.INVALID_CONSENT_TIME);
        }

        // INFO: if any consent expired, show clean consent screen
        if (isAnyExpiredConsent()) {
            Logger.debug(TAG, "mustShowConsentTool - Expired consent. Show consent tool");
            showConsent.add(ConsentToolShow.EXPIRED_CONSENT_TIME);
        }

        // INFO: if any new consent show, clean consent to get approval
        if (isAnyNotShownConsents()) {
            Logger.debug(TAG, "mustShowConsentTool - New consent. Show consent tool");
            showConsent.add(ConsentToolShow.NEW_CONSENT);
        }

        if (!showConsent.isEmpty()) {
            showConsent.add(ConsentToolShow.SHOW);
            if (!hasConsentToolBeenShownBefore()) {
                showConsent.add(ConsentToolShow.FIRST_TIME);
            }
        } else {
            Logger.debug(TAG, "mustShowConsentTool - Don't show consent tool");
            // Reached only when no reason flag was added, which includes an empty consent map.
            return EnumSet.of(ConsentToolShow.NO_SHOW);
        }
        return showConsent;
    }

    /**
     * Method returns information that scene requests, not user. I.e. user clicked settings and
     * all available consents will be returned.
     *
     * @param contFromScene from where user continuing game?
     */
    public List<GameEngineConsentDto> getConsents(ConsentFromSceneType contFromScene) {
        // INFO: if age gate have not passed, don't pass any data game engines.
        if (!AgeGateInfo.getStoredAgeGatePassed(context)) {
            Logger.debug(TAG, "AgeGate not passed - getConsents returning empty");
            return new ArrayList<>();
        }

        List<Consent> consentsToGo = new ArrayList<>(getConsents().values());

        // If any consent is invalid, every consent is returned unapproved. This mutates the cached
        // Consent objects, so the cleared approval is persisted on the next setConsentMap().
        if (isAnyInvalidConsent()) {
            for (Consent consent : consentsToGo) {
                consent.setApproved(false);
            }
        } else {
            ConsentGrid consentGrid = ConsentGrid.getInstance(context);
            switch (contFromScene) {
                case SETTINGS:
                    // INFO: settings get all consents
                    break;
                default:
                    // INFO: filter consents by whether they have been shown
                    consentsToGo = (List<Consent>) Util.filter(
                            consentsToGo,
                            consentGrid.getConsentValidPeriod(),
                            unseenFilter
                    );
                    break;
            }
        }

        Logger.debug(TAG, "Providing consent list: '%s'", consentsToGo);

        return consentsToGameEngineConsents(consentsToGo);
    }

    private List<GameEngineConsentDto> consentsToGameEngineConsents(Collection<Consent> consents) {
        List<GameEngineConsentDto> gameEngineConsents = new ArrayList<>(consents.size());
        for (Consent consent : consents) {
            gameEngineConsents.add(new GameEngineConsentDto(
                    consent.getId(),
                    consent.getDisplayName(),
                    consent.isApproved()
            ));
        }
        return gameEngineConsents;
    }

    /**
     * Method games should use to store results of user actions. With this method, games only say if user accepted,
     * and the date of acceptance is set here. This will also fire an event letting all the games know if
     * they can start operations that are dependent on states of consents.
     *
     * @param consents user provided consents.
     */
    public void setConsents(List<GameEngineConsentDto> consents) {
        Logger.debug(TAG, "Received consents: '%s'", consents);

        // Only ids already in the stored map are updated. Unknown ids in the input are dropped,
        // and a null list still marks the tool as shown and fires the event.
        Map<String, Consent> currentConsents = getConsents();
        if (consents != null) {
            // One timestamp is taken for the whole batch, so all consents saved together share the
            // same time.
            long verifiedTimestamp = Util.getVerifiedCurrentTimestamp(context);

            for (GameEngineConsentDto gec : consents) {
                Consent consent = currentConsents.get(gec.getId());
                // Only update consents that exist
                if (consent == null) {
                    continue;
                }
                consent.setDisplayName(gec.getDisplayName());
                consent.setApproved(gec.isApproved());
                consent.setTimestamp(verifiedTimestamp);
                consent.setShown(true);
            }
        }

        // Persisting happens before the flag and the event, so listeners reacting to the event
        // read the saved state.
        setConsentMap(currentConsents);
        saveConsentToolBeenShownBefore(true);
        // INFO: fire event on the main thread after consents have been saved.
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getInstance().fireEvent(CommonEvents.CONSENT_CHANGED);
                    }
                }
        );
    }

    /**
     * If a valid consent is required.
     *
     * @return if country requires consent do games need a valid consent? Otherwise not needed.
     */
    public boolean isConsentRequired() {
        ConsentGrid consentGrid = ConsentGrid.getInstance(context);
        // Failing the age gate reports no consent required, regardless of the grid.
        return AgeGateInfo.getStoredAgeGatePassed(context) && consentGrid.isConsentRequired();
    }

    /**
     * Do we have a valid consent id?
     *
     * @return if country requires consent do interested party need it? Otherwise not needed.
     */
    public boolean haveConsent(String consentId) {
        // INFO: if age gate have not passed, don't pass any data game engines.
        if (!AgeGateInfo.getStoredAgeGatePassed(context)) {
            Logger.debug(TAG, "AgeGate not passed or null consent - haveConsent: 'false'");
            return false;
        }

        Map<String, Consent> consents = getConsents();
        Consent consent = consents.get(consentId);
        if (consent == null) {
            Logger.debug(TAG, "AgeGate not passed or null consent - haveConsent: 'false'");
            return false;
        }

        Logger.debug(TAG, "Asking for consent id: '%s' consent: '%s'", consentId, consent);

        ConsentGrid grid = ConsentGrid.getInstance(context);
        // Both an approved flag and validity against the grid's period and base time are required.
        return consent.isValidApproved(grid.getConsentValidPeriod(), grid.getConsentBaseTime(), context);
    }

    /**
     * HasConsent for AppsFlyer.
     *
     * @return whether all AppsFlyer consents are given
     */
    public boolean hasAppsFlyerConsent() {
        Logger.debug(TAG, "Asking for AppsFlyer consent");
        String[] consentIds = UserAcquisitionConfiguration.getInstance(context).getAppsFlyerConsents();
        // A missing configuration counts as no consent. An empty array returns true because no
        // consent is checked.
        if (consentIds == null) {
            return false;
        }
        for (String consent : consentIds) {
            if (!haveConsent(consent)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Without asking any specific consents, return info should the device be tracked for games.
     *
     * @return if device is likely to track provided consents.
     */
    public boolean getDeviceTracking() {
        if (!AgeGateInfo.getStoredAgeGatePassed(context)) {
            return false;
        }

        // Only consent-requiring countries use the AppsFlyer consents. Elsewhere the stored ad
        // tracking status decides.
        if (isGdprCountry()) {
            return hasAppsFlyerConsent();
        } else {
            return AgeGateInfo.getAdTrackingEnabledStatus(context);
        }
    }

    public boolean isGdprCountry() {
        return ConsentGrid.getInstance(context).isConsentRequired();
    }

    private Util.IPredicate<Consent, Long> unseenFilter = new Util.IPredicate<Consent, Long>() {

        @Override
        public boolean apply(Consent consent, Long validPeriod) {
            return !consent.isShown();
        }
    };

}
