/*
 * Fills icon rows from the full item list and handles taps on them. collectItems orders and stamps
 * the items of a unit's kinds, and generateList keeps only those that placedItems does not hold
 * yet. Because all rows share one controller, each item goes to the first row that asks for it.
 * The tap handlers log a click event before they open a mini game, an installed app or an offer
 * link.
 */
package com.ixtenix.gamewall.ui.controllers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.text.TextUtils;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.gamewall.GameWallInterface;
import com.ixtenix.gamewall.GameWallManager;
import com.ixtenix.gamewall.configuration.GWConfiguration;
import com.ixtenix.gamewall.configuration.IconConfiguration;
import com.ixtenix.gamewall.configuration.IconItemConfiguration;
import com.ixtenix.gamewall.configuration.UnitConfiguration;
import com.ixtenix.gamewall.data.GWBaseData;
import com.ixtenix.gamewall.data.GWMiniGame;
import com.ixtenix.gamewall.data.GWOfferData;
import com.ixtenix.gamewall.data.GWReward;
import com.ixtenix.gamewall.data.GWRewardData;
import com.ixtenix.gamewall.ui.dialogs.GWDialogNoInternet;
import com.ixtenix.gamewall.ui.views.GWUnit;
import com.ixtenix.gamewall.utils.CommonUtils;
import com.ixtenix.gamewall.utils.EventHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fills the icon rows and acts on their taps. Each row takes, in its slot plan's order, the items
 * of the planned kinds that no earlier row took, up to its maximum.
 */
public class GWListController {

    private static final String TAG = GWListController.class.getSimpleName();

    private final Activity activity;
    private final GWConfiguration gwConfiguration;
    private final GameWallInterface gameWallInterface;
    /**
     * Items already put in a row by generateList. The set lives as long as the controller, so
     * whichever row calls generateList first gets a shared item.
     */
    private final Set<GWBaseData> placedItems = new HashSet<>();
    /**
     * Set by setIconConfiguration and read by generateList, which throws NullPointerException if
     * it is called before the setter.
     */
    private IconConfiguration iconConfiguration;
    private GWDialogNoInternet gwDialogNoInternet;

    public GWListController(Activity activity, GWConfiguration gwConfiguration, GameWallInterface gameWallInterface) {
        this.activity = activity;
        this.gwConfiguration = gwConfiguration;
        this.gameWallInterface = gameWallInterface;
    }

    public void setIconConfiguration(IconConfiguration iconConfiguration) {
        this.iconConfiguration = iconConfiguration;
    }

    public List<GWBaseData> generateList(List<GWBaseData> allItems) {
        Integer maxPositions = iconConfiguration.getMax_positions();
        // A null or non-positive max_positions falls back to the category default: with
        // max_positions 0 and a default of 8, the row holds up to 8 items.
        int max = maxPositions != null && maxPositions > 0 ? maxPositions : gwConfiguration.getCategoryMaxPositions();
        List<GWBaseData> list = new ArrayList<>(max);
        for (GWBaseData item : collectItems(iconConfiguration, allItems)) {
            if (list.size() == max) {
                break;
            }
            // add returns false for an item an earlier row took, so that item is skipped without
            // counting toward max.
            if (placedItems.add(item)) {
                // Overwrites the position that collectItems gave, so it counts only the items kept
                // in this row: from A, B, C with B already taken, A gets 0 and C gets 1.
                item.setColIdx(list.size());
                list.add(item);
            }
        }
        return list;
    }

    /**
     * All items of the unit's planned kinds, marked with the unit's place and its pinned item's tag
     * and title.
     */
    List<GWBaseData> collectItems(IconConfiguration unit, List<GWBaseData> allItems) {
        List<GWBaseData> items = new ArrayList<>();
        // The outer loop runs over the plan and the inner one over the items, so the plan decides
        // the order. With MINI_GAME then CP, all mini games come before offers and apps, each
        // group in allItems order.
        for (UnitConfiguration.SlotPlan slot : unit.getSlotPlanList()) {
            for (GWBaseData item : allItems) {
                // contains keeps an item that two plan entries match in one place only. The stamps
                // below write onto the passed item objects themselves, so a later call for another
                // unit overwrites them.
                if (isOfKind(item, slot) && !items.contains(item)) {
                    item.setRowIdx(unit.getRowIdx());
                    item.setColIdx(items.size());
                    item.setUnitId(unit.getId());
                    item.setUnitTitle(unit.getTitle());
                    item.setUnitTypeStr("icon");
                    applyPinnedItem(unit, item);
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * A CP slot takes both CP offers and APP items. Slot kinds without a case, such as NATIVE_AD,
     * match nothing.
     */
    private boolean isOfKind(GWBaseData item, UnitConfiguration.SlotPlan slot) {
        switch (slot) {
            case MINI_GAME:
                return item.getType() == GWBaseData.ItemType.MINI_GAME;
            case CP:
                return item.getType() == GWBaseData.ItemType.CP || item.getType() == GWBaseData.ItemType.APP;
            case AD:
                return item.getType() == GWBaseData.ItemType.AD;
            default:
                return false;
        }
    }

    private void applyPinnedItem(IconConfiguration unit, GWBaseData item) {
        if (unit.getItems() == null) {
            return;
        }
        // The loop does not stop at the first match, so when several pinned entries share an id,
        // the last non-empty tag and title win. Empty values keep the item's own.
        for (IconItemConfiguration pinned : unit.getItems()) {
            if (pinned.getId().equals(item.getAppId())) {
                if (!TextUtils.isEmpty(pinned.getTag())) {
                    item.setFlagTag(pinned.getTag());
                }
                if (!TextUtils.isEmpty(pinned.getTitle())) {
                    item.setName(pinned.getTitle());
                }
            }
        }
    }

    public void claimReward(GWRewardData gwRewardData) {
        gwRewardData.setRewardCollected(activity);
        // The amount comes from the configuration, not from the reward item. The same amount goes
        // into the JSON sent to the host and into the reward event.
        int amount = gwConfiguration.getRewardAmount();
        GWReward reward = new GWReward(0, amount, gwRewardData.getAppId(), gwRewardData.getName(), null, null,
                false, 0, null);
        gameWallInterface.onRewardCollect(reward.toJson());
        gameWallInterface.onRewardActive(false);
        EventHelper.onRewardEvent("reward-gw", amount);
    }

    public void openMiniGameWithId(GWBaseData gwBaseData, boolean moreScreen) {
        EventHelper.onClick(gwBaseData, moreScreen);
        // The cast throws ClassCastException for any item that is not a GWMiniGame.
        GameWallManager.openMiniGame(((GWMiniGame) gwBaseData).getId());
    }

    /**
     * Starts the offer once the tap's own handling is done: an installed app is launched, an
     * offer opens its store link, or its click link when it has none.
     */
    public void postStartPromoOffer(final GWBaseData gwBaseData, GWUnit unit, final boolean moreScreen) {
        // View.post queues the runnable on the UI thread, so it runs after the current click
        // callback returns.
        unit.post(new Runnable() {
            @Override
            public void run() {
                startPromoOffer(gwBaseData, moreScreen);
            }
        });
    }

    private void startPromoOffer(GWBaseData gwBaseData, boolean moreScreen) {
        // Checked first for every item kind, so an offer whose app is already installed launches
        // the app instead of its link.
        if (CommonUtils.isAppInstalled(activity, gwBaseData.getAppId())) {
            EventHelper.onClick(gwBaseData, moreScreen);
            try {
                CommonUtils.openApp(activity, gwBaseData.getAppId(), "");
            } catch (ActivityNotFoundException e) {
                Logger.debug(TAG, "Cannot open installed app %s", gwBaseData.getAppId(), e);
            }
            return;
        }
        // A non-offer item that gets here is not installed and has no link to open, so only a log
        // line is written.
        if (!(gwBaseData instanceof GWOfferData)) {
            Logger.debug(TAG, "App %s is no longer installed", gwBaseData.getAppId());
            return;
        }
        if (!CommonUtils.isOnline(activity)) {
            if (gwDialogNoInternet == null) {
                gwDialogNoInternet = new GWDialogNoInternet(activity);
            }
            // The dialog is created once and reused. While it is still on screen it is not shown
            // or logged again, and no click event is logged while offline.
            if (!gwDialogNoInternet.isShowing()) {
                gwDialogNoInternet.show();
                EventHelper.onDialogWithId("no-connection", gwBaseData);
            }
            return;
        }
        EventHelper.onClick(gwBaseData, moreScreen);
        GWOfferData offer = (GWOfferData) gwBaseData;
        // The store link wins, and the click link is used only when the store link is null or
        // empty.
        String url = TextUtils.isEmpty(offer.getActionUrl()) ? offer.getClickUrl() : offer.getActionUrl();
        try {
            CommonUtils.openUrl(activity, url);
        } catch (ActivityNotFoundException e) {
            Logger.debug(TAG, "Cannot open %s", url, e);
        }
    }
}
