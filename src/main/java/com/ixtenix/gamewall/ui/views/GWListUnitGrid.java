/*
 * Builds one horizontal row of game-wall tiles. The list controller turns the view controller's
 * data into items, and each item is copied, inflated into a GWUnit, sized from the screen-derived
 * item size and filled according to its type. App and offer tiles load a masked icon with Picasso,
 * and mini-game tiles show a local drawable; vault tiles show a key count or a countdown, and
 * reward tiles show either the claimable amount or a countdown until the reward is active. Touches
 * run a shrink-and-restore animation before the click, and each click is routed to the list
 * controller or the game-wall manager by item type. One Timer per row drives a countdown on the
 * main thread through the handler, and it is cancelled when it reaches zero or when the row leaves
 * the window.
 */
package com.ixtenix.gamewall.ui.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.gamewall.GameWallManager;
import com.ixtenix.gamewall.R;
import com.ixtenix.gamewall.configuration.GWConfiguration;
import com.ixtenix.gamewall.configuration.IconConfiguration;
import com.ixtenix.gamewall.data.GWAdData;
import com.ixtenix.gamewall.data.GWAppData;
import com.ixtenix.gamewall.data.GWBaseData;
import com.ixtenix.gamewall.data.GWMiniGame;
import com.ixtenix.gamewall.data.GWOfferData;
import com.ixtenix.gamewall.data.GWRewardData;
import com.ixtenix.gamewall.ui.controllers.GWListController;
import com.ixtenix.gamewall.ui.controllers.GWViewController;
import com.ixtenix.gamewall.utils.CommonUtils;
import com.ixtenix.gamewall.utils.EventHelper;
import com.ixtenix.gamewall.utils.MaskTransformation;
import com.ixtenix.gamewall.utils.OutlineTextView;
import com.ixtenix.gamewall.utils.SoundPoolManager;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GWListUnitGrid extends LinearLayout {
    private LayoutInflater layoutInflater;
    private IconConfiguration iconConfiguration;
    private GWListController gwListController;
    private GWViewController gwViewController;
    private GWConfiguration gwConfiguration;
    private Context context;
    /**
     * Bound to the main looper so that timer ticks, which run on the Timer's own thread, can
     * update views on the UI thread.
     */
    private Handler handler;
    /**
     * The single countdown timer for the whole row. It is non-null while a countdown runs, and
     * startTime does nothing while it is set.
     */
    private Timer timer;
    /**
     * Wall-clock start of the running countdown, in milliseconds. Each tick measures elapsed time
     * from this value instead of counting ticks.
     */
    private long startTs;
    /**
     * Length of the running countdown, in seconds.
     */
    private int intervalSeconds;

    public GWListUnitGrid(Context context, IconConfiguration iconConfiguration, GWListController gwListController, GWViewController gwViewController, GWConfiguration gwConfiguration) {
        super(context);
        this.setOrientation(HORIZONTAL);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.iconConfiguration = iconConfiguration;
        this.gwListController = gwListController;
        this.gwViewController = gwViewController;
        this.gwConfiguration = gwConfiguration;
        this.handler = new Handler(Looper.getMainLooper());
        // The controller receives this row's icon configuration before the list is generated
        // below.
        gwListController.setIconConfiguration(iconConfiguration);
        addItemsToView();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void addItemsToView() {
        List<GWBaseData> gwBaseDataList = gwListController.generateList(gwViewController.buildGWListBaseData());
        Map<String, Integer> mapWH = CommonUtils.calculateItemSize(context);
        // The row index from the icon configuration, stored as each tile's Y position.
        int positionY = iconConfiguration.getRowIdx();
        // listSize is the base unit for the tile's paddings and sizes: the item size divided by
        // three times the item count. For example, an item size of 900 with 3 items gives 900 / 9
        // = 100. An empty list leaves it at 0, and the loop then adds nothing.
        int listSize = 0;
        if (gwBaseDataList.size() > 0) {
            listSize = (mapWH.get("itemSize") / (gwBaseDataList.size() * 3));
        }
        for (int i = 0; i < gwBaseDataList.size(); i++) {
            final GWUnit itemView = (GWUnit) layoutInflater.inflate(R.layout.gw_list_item_unit,
                    this, false);
            final GWBaseData gwBaseData;
            GWBaseData tempItem = gwBaseDataList.get(i);
            // GWRewardData is tested before GWMiniGame, and GWAdData before GWOfferData before
            // GWAppData, so a subtype match wins over its supertype; reordering would build the
            // wrong copy type.
            if (tempItem instanceof GWRewardData) {
                gwBaseData = new GWRewardData();
            } else if (tempItem instanceof GWMiniGame) {
                gwBaseData = new GWMiniGame();
            } else if (tempItem instanceof GWAdData) {
                gwBaseData = new GWAdData();
            } else if (tempItem instanceof GWOfferData) {
                gwBaseData = new GWOfferData();
            } else if (tempItem instanceof GWAppData) {
                gwBaseData = new GWAppData();
            } else {
                gwBaseData = new GWBaseData();
            }
            // The tile and its listeners hold this typed copy, not the list entry itself.
            gwBaseData.copyItem(tempItem);
            ConstraintLayout mainConstraintLayout = itemView.findViewById(R.id.constraint_main_layout);
            ImageView listImageView = itemView.findViewById(R.id.imageview_listunit_image);
            TextView listTextView = itemView.findViewById(R.id.textview_listunit_title);
            AppCompatImageView listButtonUnitImage = itemView.findViewById(R.id.imageview_listunit_button);
            TextView listTextReward = itemView.findViewById(R.id.textview_listunit_reward);
            ImageView imageViewReward = itemView.findViewById(R.id.imageview_unit_reward);
            TextView textRewardAmount = itemView.findViewById(R.id.textview_listunit_rw_amount);
            OutlineTextView textButton = itemView.findViewById(R.id.textview_listunit_button);
            AppCompatImageView ivInsideBadge = itemView.findViewById(R.id.imageview_listunit_badge_inside);
            AppCompatImageView ivOutsideBadge = itemView.findViewById(R.id.imageview_listunit_badge_outside);
            // With the ad-label setting, the corner button shows the ad download image in place of
            // the layout's default.
            if (gwConfiguration.isShowCpIconAdLabel()) {
                listButtonUnitImage.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.gw_download_button_ad));
            }

            // Without backgrounds, the button is a square of listSize / 1.2 (100 gives 83 px).
            // With backgrounds, a title width of 0 lets its constraints set the width, and the
            // button keeps listSize as its height while its width follows the image's aspect
            // ratio.
            if (gwConfiguration.isNoBackgroundIcons()) {
                mainConstraintLayout.setBackgroundResource(0);
                listButtonUnitImage.getLayoutParams().height = (int) (listSize / 1.2);
                listButtonUnitImage.getLayoutParams().width = listButtonUnitImage.getLayoutParams().height;
            } else {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) listTextView.getLayoutParams();
                layoutParams.width = 0;
                listTextView.setLayoutParams(layoutParams);
                listButtonUnitImage.getLayoutParams().height = listSize;
                listButtonUnitImage.setAdjustViewBounds(true);
                textButton.getLayoutParams().height = (int) (listSize / 1.2);
            }

            // Rows of exactly three tiles get titles 4 px larger.
            if (gwBaseDataList.size() == 3) {
                listTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, listTextView.getTextSize() + 4);
            }

            // With a listSize of 100, the icon gets 16 px of padding on three sides and 8 px at
            // the bottom, and the tile gets 16 px top and right margins.
            listImageView.setPadding(listSize / 6, listSize / 6, listSize / 6, listSize / 12);
            listTextView.setPadding(listSize / 6, 0, listSize / 6, 0);
            listTextView.getLayoutParams().height = listSize;
            ViewGroup.MarginLayoutParams layoutParamsMain = (ViewGroup.MarginLayoutParams) mainConstraintLayout.getLayoutParams();
            layoutParamsMain.topMargin = listSize / 6;
            layoutParamsMain.rightMargin = listSize / 6;
            Integer posX = i;
            Integer posY = positionY;
            if (gwBaseData instanceof GWAppData || gwBaseData instanceof GWOfferData) {
                Picasso.with(itemView.getContext()).load(gwBaseData.getIconUrl())
                        .transform(new MaskTransformation(itemView.getContext(),
                                R.drawable.icon_mask))
                        .placeholder(R.drawable.gw_placeholder_icon)
                        .into(listImageView);
                // Offer tiles, unlike plain app tiles, also show the corner button.
                if (gwBaseData instanceof GWOfferData) {
                    listButtonUnitImage.setVisibility(VISIBLE);
                }
            } else if (gwBaseData instanceof GWMiniGame) {
                GWMiniGame gwMiniGame = (GWMiniGame) gwBaseData;
                // The mini-game icon is looked up by app id among the activity's drawables. A
                // result of 0 leaves the image as inflated. Because the context is cast to
                // Activity, the row must be built with an activity context.
                int resID = CommonUtils.getDrawableFromActivityResource(gwMiniGame.getAppId(), (Activity) itemView.getContext());
                if (resID != 0) {
                    Picasso.with(itemView.getContext()).load(resID)
                            .fit()
                            .transform(new MaskTransformation(itemView.getContext(),
                                    R.drawable.icon_mask))
                            .placeholder(R.drawable.gw_placeholder_icon)
                            .into(listImageView);
                }

                // Vault tiles hide the title. An opened vault shows the opened image and a
                // countdown; a closed vault shows the current and required key counts next to a
                // reward image.
                if (gwMiniGame.isVault()) {
                    if (gwMiniGame.isOpened()) {
                        listImageView.setImageDrawable(getResources().getDrawable(R.drawable.gw_vault_opened));
                        listTextReward.setText(getFormattedTime(gwMiniGame.getRemainingTime(), true));
                        listTextReward.setPadding((int) getResources().getDimension(R.dimen.gw_vault_timer_padding),
                                0,
                                (int) getResources().getDimension(R.dimen.gw_vault_timer_padding),
                                0);
                        imageViewReward.setVisibility(GONE);
                        // Vault countdowns start from the mini-game's own timestamp.
                        startTime(gwMiniGame.getRemainingTime(), gwMiniGame.getTimeStamp(), listTextReward, gwMiniGame, itemView);
                    } else {
                        listImageView.setImageDrawable(getResources().getDrawable(R.drawable.gw_vault_closed));
                        listTextReward.setText(gwMiniGame.getCurrentKey() + "/" + gwMiniGame.getRequiredKey());
                        // The reward image is 1/1.4 of the button's size and is pulled left by a
                        // negative padding of 3.5 times the timer padding. The key-count text gets
                        // 2.5 times that padding on its left.
                        imageViewReward.getLayoutParams().height = (int) (listButtonUnitImage.getLayoutParams().height / 1.4);
                        imageViewReward.getLayoutParams().width = (int) (listButtonUnitImage.getLayoutParams().width / 1.4);
                        imageViewReward.setPadding((int) (-(int) getResources().getDimension(R.dimen.gw_vault_timer_padding) * 3.5), 0, 0, 0);
                        listTextReward.getLayoutParams().width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                        listTextReward.setPadding((int) ((int) getResources().getDimension(R.dimen.gw_vault_timer_padding) * 2.5), 0,
                                (int) getResources().getDimension(R.dimen.gw_vault_timer_padding), 0);
                        imageViewReward.setVisibility(VISIBLE);
                    }
                    listTextReward.setVisibility(VISIBLE);
                    listTextView.setVisibility(INVISIBLE);
                } else if (gwMiniGame.isReward()) {
                    listTextView.setVisibility(INVISIBLE);
                    ((GWRewardData) gwMiniGame).checkAndSetActive(context);
                    if (gwMiniGame.isActive()) {
                        listImageView.setImageDrawable(getResources().getDrawable(R.drawable.gw_reward_active));
                        textRewardAmount.setText(String.valueOf(gwConfiguration.getRewardAmount()));
                        textRewardAmount.setVisibility(VISIBLE);
                        textButton.setBackgroundReward();
                        textButton.setVisibility(VISIBLE);
                    } else {
                        textButton.setVisibility(GONE);
                        listTextReward.setVisibility(VISIBLE);
                        textRewardAmount.setVisibility(GONE);
                        listImageView.setImageDrawable(getResources().getDrawable(R.drawable.gw_reward_not_active));
                        listTextReward.setPadding((int) getResources().getDimension(R.dimen.gw_vault_timer_padding),
                                0,
                                (int) getResources().getDimension(R.dimen.gw_vault_timer_padding),
                                0);
                        listTextReward.setText(getFormattedTime(gwMiniGame.getRemainingTime(), false));
                        // Inactive rewards count down from the timestamp saved under the
                        // rewardIcon preference. Only one countdown runs per row, so if an earlier
                        // tile already started the timer, this call returns without effect and the
                        // text keeps its initial value.
                        startTime(((GWRewardData) gwBaseData).getRemainingTime(), CommonUtils.getLongPreference(context, "rewardIcon"), listTextReward, gwMiniGame, itemView);
                    }
                    // A show event is logged for every reward tile, whether active or not.
                    EventHelper.onRewardEvent("show", gwConfiguration.getRewardAmount());
                }

                // The mini-game whose id matches the configured active id, compared without case,
                // shows the key image on its button.
                if (gwMiniGame.getId().equalsIgnoreCase(gwConfiguration.getActiveMiniGame())) {
                    listButtonUnitImage.setImageDrawable(getResources().getDrawable(R.drawable.gw_icon_key));
                    listButtonUnitImage.setVisibility(VISIBLE);
                }
            }

            // A null badge type leaves both badge views as inflated. NOTIFICATION sizes the
            // outside badge as a square of listSize / 1.5.
            if (gwBaseData.getBadgeType() != null) {
                switch (gwBaseData.getBadgeType()) {
                    case FLAG:
                        ivInsideBadge.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.gw_badge_flag));
                        ivInsideBadge.setVisibility(VISIBLE);
                        ivOutsideBadge.setVisibility(GONE);
                        break;
                    case SOCK:
                        ivInsideBadge.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.gw_badge_sock));
                        ivInsideBadge.setVisibility(VISIBLE);
                        ivOutsideBadge.setVisibility(GONE);
                        break;
                    case NOTIFICATION:
                        ivOutsideBadge.setVisibility(VISIBLE);
                        ivInsideBadge.setVisibility(GONE);
                        ivOutsideBadge.getLayoutParams().width = (int) (listSize / 1.5);
                        ivOutsideBadge.getLayoutParams().height = ivOutsideBadge.getLayoutParams().width;
                        break;
                    case NONE:
                        ivOutsideBadge.setVisibility(GONE);
                        ivInsideBadge.setVisibility(GONE);
                        break;
                }
            }
            itemView.setPosition(posX, posY);
            itemView.setSoundEffectsEnabled(false);
            // A plain GWBaseData item leaves the unit's item data unset.
            if (gwBaseData instanceof GWMiniGame || gwBaseData instanceof GWOfferData ||
                    gwBaseData instanceof GWAppData) {
                itemView.setItemData(gwBaseData);
            }
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getResources().getBoolean(R.bool.enable_sound_effects)) {
                        SoundPoolManager.getInstance().playClickSound();
                    }
                    // Reward tiles are handled first and return early. An active reward is claimed
                    // and the tile redrawn, and the click event is logged whether or not anything
                    // was claimed.
                    if (gwBaseData.getType() == GWBaseData.ItemType.MINI_GAME && gwBaseData instanceof GWRewardData) {
                        if (((GWRewardData) gwBaseData).isActive()) {
                            gwListController.claimReward((GWRewardData) gwBaseData);
                            updateItem(itemView, gwBaseData);
                        }
                        EventHelper.onRewardEvent("click", gwConfiguration.getRewardAmount());
                        return;
                    }
                    // Other tiles are routed by both item type and class; a tile whose type and
                    // class match none of these pairs does nothing on click.
                    if (gwBaseData.getType() == GWBaseData.ItemType.MINI_GAME && gwBaseData instanceof GWMiniGame) {
                        gwListController.openMiniGameWithId(gwBaseData, false);
                    } else if (gwBaseData.getType() == GWBaseData.ItemType.CP && gwBaseData instanceof GWOfferData) {
                        gwListController.postStartPromoOffer(gwBaseData, itemView, false);
                    } else if (gwBaseData.getType() == GWBaseData.ItemType.APP && gwBaseData instanceof GWAppData) {
                        gwListController.postStartPromoOffer(gwBaseData, itemView, false);
                    } else if (gwBaseData.getType() == GWBaseData.ItemType.AD && gwBaseData instanceof GWAdData) {
                        GameWallManager.manager.onAdClick((GWOfferData) gwBaseData, false);
                    }
                }
            });

            itemView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // A duration of 100 ms or less turns off the press animation; the click then
                    // fires at once when the finger lifts.
                    int speed = Integer.parseInt(getResources().getString(R.string.animation_duration));
                    float scale = Float.parseFloat(getResources().getString(R.string.animation_scale));
                    // With animation on, the listener returns true for every event, so the normal
                    // click path never runs. The click comes only from playAnimationExpand after
                    // the finger lifts.
                    if (speed > 100) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                ObjectAnimator scaleX = ObjectAnimator.ofFloat(itemView, "scaleX", scale);
                                ObjectAnimator scaleY = ObjectAnimator.ofFloat(itemView, "scaleY", scale);
                                scaleX.setDuration(speed);
                                scaleY.setDuration(speed);
                                AnimatorSet scaleDownListUnit = new AnimatorSet();
                                scaleDownListUnit.play(scaleX).with(scaleY);
                                scaleDownListUnit.start();
                                break;
                            case MotionEvent.ACTION_UP:
                                playAnimationExpand(itemView, false, speed);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                playAnimationExpand(itemView, true, speed);
                                break;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        itemView.performClick();
                    }
                    return true;
                }
            });

            // Every text view in the tile uses the same font from CommonUtils.
            listTextView.setTypeface(CommonUtils.getFont(context, false));
            listTextReward.setTypeface(CommonUtils.getFont(context, false));
            textRewardAmount.setTypeface(CommonUtils.getFont(context, false));
            textButton.setTypeface(CommonUtils.getFont(context, false));
            listTextView.setIncludeFontPadding(getResources().getBoolean(R.bool.button_font_padding));
            listTextReward.setIncludeFontPadding(getResources().getBoolean(R.bool.button_font_padding));
            // An item without a name still takes its slot in the row, but the slot is hidden.
            if (gwBaseData.getName() == null) {
                itemView.setVisibility(INVISIBLE);
            } else {
                listTextView.setText(gwBaseData.getName());
            }

            LinearLayout.LayoutParams unitLayoutParams = (LayoutParams) itemView.getLayoutParams();
            // The left margin is the item size divided by the count cubed: 900 / 3 / 9 = 33.
            // Without backgrounds it becomes 49, and the last tile also gets a right margin of
            // that value divided by 1.5 (49 gives 32).
            int marginDefault = mapWH.get("itemSize") / gwBaseDataList.size() / (gwBaseDataList.size() * gwBaseDataList.size());

            if (gwConfiguration.isNoBackgroundIcons()) {
                marginDefault = (int) (marginDefault * 1.5);
            }

            if (i == gwBaseDataList.size() - 1) {
                unitLayoutParams.setMargins(marginDefault, 50, (int) (marginDefault / 1.5), 10);
            } else {
                unitLayoutParams.setMargins(marginDefault, 50, 0, 10);
            }
            itemView.setLayoutParams(unitLayoutParams);
            this.addView(itemView);
        }
    }

    /**
     * Restores the tile to full scale. On a normal release the click fires after the same
     * duration, so it follows the animation; a cancelled touch only restores the scale.
     */
    private void playAnimationExpand(final GWUnit itemView, boolean isCanceled, int speed) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(itemView, "scaleX", 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(itemView, "scaleY", 1f);
        scaleX.setDuration(speed);
        scaleY.setDuration(speed);
        AnimatorSet scaleUpUnit = new AnimatorSet();
        scaleUpUnit.play(scaleX).with(scaleY);
        scaleUpUnit.start();
        if (!isCanceled) {
            itemView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    itemView.performClick();
                }
            }, speed);
        }
    }

    /**
     * Starts the row's countdown unless one is already running. Each 500 ms tick is posted to the
     * main thread and shows the seconds left, computed from the wall clock so late ticks don't
     * drift. For example, 60 seconds with a timestamp taken 10.4 s ago shows 50 seconds left. At
     * zero it shows zero, cancels the timer, and lets a reward tile re-check its state.
     */
    private void startTime(int startTime, long ts, TextView itemTitle, GWMiniGame
            gwBaseData, GWUnit itemView) {
        if (timer != null) {
            return;
        }
        intervalSeconds = startTime;
        startTs = ts;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        long elapsedSeconds = (System.currentTimeMillis() - startTs) / 1000;
                        // The running countdown writes to the text view and reads the item
                        // captured by the call that started it.
                        if (itemTitle != null) {
                            if (elapsedSeconds < intervalSeconds) {
                                itemTitle.setText(getFormattedTime((int) (intervalSeconds - elapsedSeconds), gwBaseData.isVault()));
                                itemTitle.requestLayout();
                            } else {
                                itemTitle.setText(getFormattedTime(0, gwBaseData.isVault()));
                                if (timer != null) {
                                    timer.cancel();
                                }
                                // Clearing the field before updateItem lets updateItem start a
                                // fresh countdown if the reward is still inactive.
                                timer = null;
                                if (gwBaseData.isReward()) {
                                    ((GWRewardData) gwBaseData).checkAndSetActive(context);
                                    updateItem(itemView, gwBaseData);
                                }
                            }
                        }
                    }
                });
            }
        }, 0, 500);
    }

    /**
     * The plain format is hours:minutes:seconds, so 3725 gives 1:02:05. Vaults use the
     * unit-labelled format instead.
     */
    private String getFormattedTime(int intervalSeconds, boolean vaultType) {
        if (vaultType) {
            return getVaultFormattedTime(intervalSeconds);
        } else {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", intervalSeconds / 3600, intervalSeconds % 3600 / 60, intervalSeconds % 60);
        }
    }

    /**
     * Shows hours and minutes from one hour up, and minutes and seconds below that, each followed
     * by the matching h, m or s string resource. So 3725 gives 1 hour 02 minutes, and 125 gives 2
     * minutes 05 seconds.
     */
    private String getVaultFormattedTime(int intervalSeconds) {
        if (intervalSeconds >= 3600) {
            return String.format(Locale.getDefault(), "%d%s %02d%s",
                    intervalSeconds / 3600, context.getResources().getString(R.string.gw_time_h),
                    intervalSeconds % 3600 / 60, context.getResources().getString(R.string.gw_time_m));
        } else {
            return String.format(Locale.getDefault(), "%d%s %02d%s",
                    intervalSeconds % 3600 / 60, context.getResources().getString(R.string.gw_time_m),
                    intervalSeconds % 60, context.getResources().getString(R.string.gw_time_s));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The row's countdown stops with the row; each show builds its rows anew.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any exception thrown while dispatching to the tiles is swallowed, and the event is
        // reported as handled.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            //DO NOT HANDLE
        }
        return true;
    }

    /**
     * Redraws a reward tile after a claim or a finished countdown. The active state shows the
     * amount on the reward button; the inactive state shows the not-active image and restarts the
     * countdown from the rewardIcon preference. Items that are not rewards are left unchanged.
     */
    private void updateItem(GWUnit itemView, GWBaseData gwBaseData) {
        ConstraintLayout mainConstraintLayout = itemView.findViewById(R.id.constraint_main_layout);
        ImageView listImageView = itemView.findViewById(R.id.imageview_listunit_image);
        TextView listTextView = itemView.findViewById(R.id.textview_listunit_title);
        AppCompatImageView listButtonUnitImage = itemView.findViewById(R.id.imageview_listunit_button);
        TextView listTextReward = itemView.findViewById(R.id.textview_listunit_reward);
        ImageView imageViewReward = itemView.findViewById(R.id.imageview_unit_reward);
        TextView textRewardAmount = itemView.findViewById(R.id.textview_listunit_rw_amount);
        OutlineTextView textButton = itemView.findViewById(R.id.textview_listunit_button);
        if (gwBaseData instanceof GWRewardData) {
            GWRewardData gwRewardData = (GWRewardData) gwBaseData;
            if (gwRewardData.isActive()) {
                listImageView.setImageDrawable(getResources().getDrawable(R.drawable.gw_reward_active));
                textRewardAmount.setText(String.valueOf(gwConfiguration.getRewardAmount()));
                textRewardAmount.setVisibility(VISIBLE);
                textButton.setBackgroundReward();
                textButton.setVisibility(VISIBLE);
                // The countdown text is hidden here because the tile may have shown it while
                // inactive.
                listTextReward.setVisibility(GONE);
            } else {
                textButton.setVisibility(GONE);
                listTextReward.setVisibility(VISIBLE);
                textRewardAmount.setVisibility(GONE);
                listImageView.setImageDrawable(getResources().getDrawable(R.drawable.gw_reward_not_active));
                listTextReward.setPadding((int) getResources().getDimension(R.dimen.gw_vault_timer_padding),
                        0,
                        (int) getResources().getDimension(R.dimen.gw_vault_timer_padding),
                        0);
                GWMiniGame gwMiniGame = (GWMiniGame) gwBaseData;
                listTextReward.setText(getFormattedTime(gwMiniGame.getRemainingTime(), false));
                startTime(gwRewardData.getRemainingTime(), CommonUtils.getLongPreference(context, "rewardIcon"), listTextReward, gwMiniGame, itemView);
            }
        }
    }
}
