/*
 * Adapts the game-wall item list to a RecyclerView. Items named "vault" get a reward cell and
 * every other item gets an icon cell. Binding an icon cell sizes its title, loads its icon and
 * routes clicks by item type to the list controller or the game-wall manager. Binding an opened
 * vault starts a countdown on one Timer owned by the adapter; its ticks are posted to the main
 * thread to update the cell text. setGwListController, and setMoreScreen if needed, should be
 * called before cells are created and clicked.
 */
package com.ixtenix.gamewall.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.gamewall.GameWallManager;
import com.ixtenix.gamewall.R;
import com.ixtenix.gamewall.configuration.GWConfiguration;
import com.ixtenix.gamewall.data.GWAdData;
import com.ixtenix.gamewall.data.GWAppData;
import com.ixtenix.gamewall.data.GWBaseData;
import com.ixtenix.gamewall.data.GWMiniGame;
import com.ixtenix.gamewall.data.GWOfferData;
import com.ixtenix.gamewall.ui.controllers.GWListController;
import com.ixtenix.gamewall.utils.CommonUtils;
import com.ixtenix.gamewall.utils.EventHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GWListItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "GWListItemAdapter";

    /**
     * Holds the caller's list reference as given, so removeUninstalled also changes the caller's
     * list.
     */
    private List<GWBaseData> gwBaseDataList;
    /**
     * Fixed for the whole adapter; it is passed with each item's own position to the inner item
     * view.
     */
    private int positionY;
    private Context context;

    /**
     * REWARD_VIEW is returned for items named exactly "vault" (case-sensitive); ICON_VIEW is
     * returned for all others.
     */
    private static final int ICON_VIEW = 1;
    private static final int REWARD_VIEW = 2;

    private GWListController gwListController;
    /**
     * timer, intervalSeconds and startTs describe the single running countdown, and each call to
     * startTime overwrites them.
     */
    private Timer timer;
    private int intervalSeconds;
    private long startTs;
    /**
     * Bound to the main looper so that Timer ticks, which run on a background thread, touch views
     * only on the UI thread.
     */
    private Handler handler;
    /**
     * Read when holders are created and when items are clicked, so changing it later does not
     * resize cells that already exist.
     */
    private boolean moreScreen;
    private GWConfiguration gwConfiguration;


    public GWListItemAdapter(List<GWBaseData> gwBaseDataList, Integer positionY, Context context, GWConfiguration gwConfiguration) {
        this.gwBaseDataList = gwBaseDataList;
        this.positionY = positionY;
        this.context = context;
        this.gwConfiguration = gwConfiguration;
        handler = new Handler(Looper.getMainLooper());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case ICON_VIEW:
                view = inf.inflate(R.layout.gw_list_item, parent, false);
                holder = new GWListItemUnit(view);

                break;
            case REWARD_VIEW:
                view = inf.inflate(R.layout.gw_list_item_reward, parent, false);
                // The reward holder fixes its width from moreScreen at construction time.
                holder = new GWListItemUnitReward(view, moreScreen);
                break;
            default:
                view = inf.inflate(android.R.layout.simple_list_item_1, parent, false);
                holder = new GWListItemUnit(view);
                break;
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // The name must be non-null, because a switch on a null String throws a
        // NullPointerException.
        String name = gwBaseDataList.get(position).getName();

        int value = -1;
        switch (name) {
            case "vault":
                value = 0;
                break;
        }
        switch (value) {
            case 0:
                return REWARD_VIEW;
            default:
                return ICON_VIEW;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the view type chosen by getItemViewType, so the cast to each holder class
        // matches the layout inflated for it.
        switch (holder.getItemViewType()) {
            case ICON_VIEW:
                configureIconHolder((GWListItemUnit) holder, position);
                break;
            case REWARD_VIEW:
                configureRewardHolder((GWListItemUnitReward) holder, position);
                break;
        }
    }

    public List<GWBaseData> getGwBaseDataList() {
        return gwBaseDataList;
    }

    private void configureIconHolder(final GWListItemUnit gwListItemUnit, int position) {

        final GWBaseData gwBaseData = gwBaseDataList.get(position);
        // Stores the bound item as the view's tag, so the view carries the item it currently
        // shows.
        gwListItemUnit.itemView.setTag(gwBaseData);
        String name = gwBaseData.getName();


        // A name with no space and no newline gets one line at a fixed size. Any other name gets
        // two lines with uniform auto-size between the min and max dimensions in 1px steps. For
        // example, "Chess" stays on one fixed line, while "Word Hunt" may shrink to fit two lines.
        if (CommonUtils.isAutoScaleTextType()) {
            if (!name.contains(" ") && !name.contains("\n")) {
                gwListItemUnit.title.setMaxLines(1);
                TextViewCompat.setAutoSizeTextTypeWithDefaults(gwListItemUnit.title, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                gwListItemUnit.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.gw_font_style_plates));
            } else {
                gwListItemUnit.title.setMaxLines(2);
                TextViewCompat.setAutoSizeTextTypeWithDefaults(gwListItemUnit.title, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

                int minTextSize = (int) context.getResources().getDimension(R.dimen.gw_font_style_plates_min);
                int maxTextSize = (int) context.getResources().getDimension(R.dimen.gw_font_style_plates_max);
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(gwListItemUnit.title, minTextSize, maxTextSize, 1
                        , TypedValue.COMPLEX_UNIT_PX);
            }
        }

        gwListItemUnit.title.setText(gwBaseData.getName());
        setViewHolderImage(gwBaseData, gwListItemUnit);
        gwListItemUnit.title.setTypeface(CommonUtils.getFont(context, false));
        gwListItemUnit.innerItemView.setItemData(gwBaseData);
        gwListItemUnit.innerItemView.setPosition(position, positionY);




        // A new listener is set on every bind so it captures the item now in this recycled holder.
        // Each branch requires both the declared type and the matching runtime class; an item that
        // fails every pair triggers no action.
        gwListItemUnit.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gwBaseData.getType() == GWBaseData.ItemType.MINI_GAME && gwBaseData instanceof GWMiniGame) {
                    gwListController.openMiniGameWithId(gwBaseData, moreScreen);
                } else if (gwBaseData.getType() == GWBaseData.ItemType.CP && gwBaseData instanceof GWOfferData) {
                    gwListController.postStartPromoOffer(gwBaseData, gwListItemUnit.innerItemView, moreScreen);
                } else if (gwBaseData.getType() == GWBaseData.ItemType.APP && gwBaseData instanceof GWAppData) {
                    gwListController.postStartPromoOffer(gwBaseData, gwListItemUnit.innerItemView, moreScreen);
                } else if (gwBaseData.getType() == GWBaseData.ItemType.AD && gwBaseData instanceof GWAdData) {
                    GameWallManager.manager.onAdClick((GWOfferData) gwBaseData, moreScreen);
                }
                // On the more screen, every click also reports onHideExpand for the item,
                // whichever branch ran.
                if (moreScreen) {
                    EventHelper.onHideExpand(gwBaseData);
                }
            }
        });


    }




    private void configureRewardHolder(final GWListItemUnitReward gwListItemUnitReward, int position) {

        // Every item named "vault" must be a GWMiniGame, or this cast throws a ClassCastException.
        final GWMiniGame gwBaseData = (GWMiniGame) gwBaseDataList.get(position);
        gwListItemUnitReward.itemView.setTag(gwBaseData);
        gwListItemUnitReward.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug(TAG, "Item Position: X:" + gwListItemUnitReward.innerItemView.getPositionX() + " Y:" + gwListItemUnitReward.innerItemView.getPositionY());
                if (gwBaseData instanceof GWMiniGame)
                    gwListController.openMiniGameWithId(gwBaseData, moreScreen);
            }
        });

        // A closed vault only shows the closed image. An opened vault also shows its remaining
        // time, hides the key icon and starts the live countdown.
        if (!gwBaseData.isOpened()) {
            gwListItemUnitReward.itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.gw_vault_closed));
        } else {

            gwListItemUnitReward.itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.gw_vault_opened));
            gwListItemUnitReward.itemTitle.setText(getFormattedTime(gwBaseData.getRemainingTime(), true));
            gwListItemUnitReward.itemTitle.requestLayout();
            gwListItemUnitReward.itemSubIcon.setVisibility(View.GONE);
            gwListItemUnitReward.itemTitle.setPadding((int) context.getResources().getDimension(R.dimen.gw_vault_timer_padding), 0, (int) context.getResources().getDimension(R.dimen.gw_vault_timer_padding), 0);

            // The countdown measures from the item's timestamp, so the remaining time stays
            // correct however long ago the vault was opened.
            startTime(gwBaseData.getRemainingTime(), gwBaseData.getTimeStamp(), gwListItemUnitReward);

        }

    }



    /**
     * Cancels any earlier countdown first, so only the most recently bound opened vault keeps
     * ticking. Ticks start immediately and repeat every 500 ms. For example, with an interval of
     * 3600 and a start 30 s ago, the shown value is 3570 s, which is formatted as 59 minutes and
     * 30 seconds.
     */
    private void startTime(int intervalSeconds, long startTs, final GWListItemUnitReward gwListItemUnitReward) {
        //cancel previous running timer
        if (timer != null) {
            timer.cancel();
        }

        this.intervalSeconds = intervalSeconds;
        this.startTs = startTs;
        this.timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // startTs is in milliseconds, matching currentTimeMillis; the integer
                        // division truncates elapsed time to whole seconds.
                        long elapsedSeconds = (System.currentTimeMillis() - GWListItemAdapter.this.startTs) / 1000;
                        if (gwListItemUnitReward.itemTitle != null) {
                            if (elapsedSeconds < GWListItemAdapter.this.intervalSeconds) {
                                gwListItemUnitReward.itemTitle.setText(getFormattedTime((int) (GWListItemAdapter.this.intervalSeconds - elapsedSeconds), true));
                                gwListItemUnitReward.itemTitle.requestLayout();
                            } else {
                                // Once the interval has passed, the cell shows zero and the timer
                                // stops itself. Clearing the field lets stopTime and the next
                                // startTime skip cancelling it.
                                gwListItemUnitReward.itemTitle.setText(getFormattedTime(0, true));
                                if (timer != null) {
                                    timer.cancel();
                                }
                                timer = null;
                            }
                        }
                    }
                });
            }
        }, 0, 500);
    }

    /**
     * Stops the vault countdown; the list calls it when it leaves the window with its screen.
     */
    public void stopTime() {
        // Does nothing when no countdown is running, so repeated calls are harmless.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * When vaultView is false, the result is H:MM:SS, so 3725 becomes "1:02:05"; every call in
     * this adapter passes true.
     */
    private String getFormattedTime(int secondsLeft, boolean vaultView) {
        if (vaultView) {
            return getVaultFormattedTime(secondsLeft);
        } else {
            return String.format("%d:%02d:%02d", secondsLeft / 3600, secondsLeft % 3600 / 60, secondsLeft % 60);
        }
    }

    /**
     * At 3600 s or more, only hours and minutes are shown, so 3725 gives 1 and 02 with their unit
     * strings. Below an hour, minutes and seconds are shown, so 125 gives 2 and 05.
     */
    private String getVaultFormattedTime(int secondsLeft) {
        if (secondsLeft >= 3600) {
            return String.format("%d%s %02d%s", secondsLeft / 3600, context.getResources().getString(R.string.gw_time_h), secondsLeft % 3600 / 60, context.getResources().getString(R.string.gw_time_m));
        } else {
            return String.format("%d%s %02d%s", secondsLeft % 3600 / 60, context.getResources().getString(R.string.gw_time_m), secondsLeft % 60, context.getResources().getString(R.string.gw_time_s));
        }
    }

    @Override
    public int getItemCount() {
        return gwBaseDataList.size();
    }

    /**
     * Chooses the icon loader by runtime class; an item of none of these classes leaves the icon
     * as the recycled holder last showed it.
     */
    private void setViewHolderImage(GWBaseData obj, GWListItemUnit gwListItemUnit) {
        if (obj instanceof GWOfferData) {

            gwListItemUnit.setGwOfferDataIcon((GWOfferData) obj);

        } else if (obj instanceof GWAppData) {

            gwListItemUnit.setGwAppDataIcon((GWAppData) obj);

        } else if (obj instanceof GWMiniGame) {

            // Passes the configured active mini-game id so that the matching game gets the key
            // badge.
            gwListItemUnit.setImageMinigameIcon((GWMiniGame) obj, this.gwConfiguration.getActiveMiniGame());

        }


    }

    /**
     * For each uninstalled app, the inner loop stops at the first entry with the same app id.
     * removeAll then drops every element equal to a marked one. It returns whether anything
     * matched. The RecyclerView is not notified here, so the caller must refresh it. Every entry
     * checked must have a non-null app id.
     */
    public boolean removeUninstalled(List<GWAppData> uninstalledItems) {
        List<GWBaseData> markedForRemoval = new ArrayList<>(1);
        boolean removedSomething = false;
        for (GWAppData uninstalled : uninstalledItems) {
            for (GWBaseData i:
                 gwBaseDataList) {
                if (i.getAppId().equals(uninstalled.getAppId())){
                    markedForRemoval.add(i);
                    removedSomething = true;
                    break;
                }
            }
        }
        if (removedSomething){
            gwBaseDataList.removeAll(markedForRemoval);
        }
        return removedSomething;
    }


    public void setMoreScreen(boolean moreScreen) {
        this.moreScreen = moreScreen;
    }

    public void setGwListController(GWListController gwListController) {
        this.gwListController = gwListController;
    }


}
