/*
 * Builds the wall inside GWView. insertGameWallUnits walks the layout configuration once and adds
 * a header and a grid for each non-empty icon unit, plus a native-ad unit for video units. All
 * grids share one GWListController, so each item lands in one row. It then restores the saved
 * scroll offset, saves it on every scroll, and reports impressions on scroll and layout. The
 * "more" screen is a GWListUnit in a separate frame, and a non-null moreUnit is what marks it
 * open.
 */
package com.ixtenix.gamewall.ui.controllers;

import android.app.Activity;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.gamewall.GameWallInterface;
import com.ixtenix.gamewall.GameWallManager;
import com.ixtenix.gamewall.R;
import com.ixtenix.gamewall.configuration.GWConfiguration;
import com.ixtenix.gamewall.configuration.IconConfiguration;
import com.ixtenix.gamewall.configuration.UnitConfiguration;
import com.ixtenix.gamewall.data.GWAdData;
import com.ixtenix.gamewall.data.GWAppData;
import com.ixtenix.gamewall.data.GWBaseData;
import com.ixtenix.gamewall.data.GWData;
import com.ixtenix.gamewall.data.GWOfferData;
import com.ixtenix.gamewall.ui.GWView;
import com.ixtenix.gamewall.ui.views.GWListUnit;
import com.ixtenix.gamewall.ui.views.GWListUnitGrid;
import com.ixtenix.gamewall.ui.views.GWVideoUnitExternal;
import com.ixtenix.gamewall.utils.CommonUtils;
import com.ixtenix.gamewall.utils.EventHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the wall's units from the layout configuration, runs the "more" screen, keeps the scroll
 * position and reports each item's impression once per session.
 */
public class GWViewController {

    private final Activity activity;
    private final GWData gwData;
    private final GWConfiguration gwConfiguration;
    private final GameWallInterface gameWallInterface;
    private final GWView gwView;
    private final GWListController gwListController;
    /**
     * Keys look like "more-flag/row/column/appId", e.g. "false/1/3/app.id". An item seen on the
     * main wall and again on the "more" screen gives two keys and two reports.
     */
    private final Set<String> reportedImpressions = new HashSet<>();
    private NestedScrollView mainScroll;
    private GWVideoUnitExternal videoUnit;
    private GWListUnit moreUnit;
    private IconConfiguration moreIconConfiguration;

    public GWViewController(Activity activity, GWData gwData, GWConfiguration gwConfiguration,
                            GameWallInterface gameWallInterface, GWView gwView) {
        this.activity = activity;
        this.gwData = gwData;
        this.gwConfiguration = gwConfiguration;
        this.gameWallInterface = gameWallInterface;
        this.gwView = gwView;
        this.gwListController = new GWListController(activity, gwConfiguration, gameWallInterface);
    }

    public void insertGameWallUnits(GWView view) {
        mainScroll = view.findViewById(R.id.nestedscroll_gamewall_main);
        LinearLayout units = view.findViewById(R.id.linear_gamewall_units);
        LinearLayout videoPlace = view.findViewById(R.id.linear_gamewall_videoplace);
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Counts only icon rows actually added. A grid with no children is skipped before the
        // increment, so the next unit reuses its index, and video units take no index.
        int rowIdx = 0;
        for (UnitConfiguration unit : gwConfiguration.getLayoutConfiguration().getUnitConfigurationsList()) {
            if (unit.getUnitType() == UnitConfiguration.UnitType.ICONS) {
                final IconConfiguration iconConfiguration = (IconConfiguration) unit;
                iconConfiguration.setRowIdx(rowIdx);
                GWListUnitGrid grid = new GWListUnitGrid(activity, iconConfiguration, gwListController, this, gwConfiguration);
                // A grid that has no children right after construction gets neither a header nor a
                // place in the list.
                if (grid.getChildCount() == 0) {
                    continue;
                }
                // collectItems counts every item of the unit's kinds, including ones earlier rows
                // took. The button shows when that count exceeds the grid's tiles, e.g. 12
                // matching items against 8 tiles.
                boolean hasMore = gwConfiguration.isShowMoreButton()
                        && gwListController.collectItems(iconConfiguration, buildGWListBaseData()).size() > grid.getChildCount();
                String title = iconConfiguration.getTitle();
                // A titled unit always gets a header, even without the button. An untitled unit
                // gets one only when the button is needed.
                if (hasMore || (title != null && !title.isEmpty())) {
                    View header = inflater.inflate(R.layout.gw_unit_header, units, false);
                    ((TextView) header.findViewById(R.id.textview_unit_header_title)).setText(title);
                    View more = header.findViewById(R.id.button_unit_more);
                    more.setVisibility(hasMore ? View.VISIBLE : View.GONE);
                    more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMoreScreen(iconConfiguration);
                        }
                    });
                    units.addView(header);
                }
                units.addView(grid);
                rowIdx++;
            } else if (unit.getUnitType() == UnitConfiguration.UnitType.VIDEO
                    && unit.getSlotPlanList().contains(UnitConfiguration.SlotPlan.NATIVE_AD)) {
                // When the video is locked to the top, it goes into the fixed place outside the
                // unit list. Otherwise it sits in the list at its configured position.
                addVideoUnit(gwConfiguration.isVideoLockTop() ? videoPlace : units);
            }
        }

        // For example, a 1080 px wide screen with factor 0.05 gets 54 px on each side. This is set
        // before adjustContentPadding, which keeps the current left and right padding.
        int sidePadding = (int) (activity.getResources().getDisplayMetrics().widthPixels * gwConfiguration.getPaddingScaleFactor());
        mainScroll.setPadding(sidePadding, mainScroll.getPaddingTop(), sidePadding, mainScroll.getPaddingBottom());
        adjustContentPadding(0);

        final int scrollOffset = CommonUtils.getListScrollOffset(activity);
        // Posted so it runs after the pending layout. Before the content is measured, there is
        // nothing to scroll to.
        mainScroll.post(new Runnable() {
            @Override
            public void run() {
                mainScroll.scrollTo(0, scrollOffset);
            }
        });
        mainScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Every scroll step writes the offset to preferences, so reopening the wall
                // returns to the same place.
                CommonUtils.setListScrollOffset(activity, scrollY);
                reportImpressions();
            }
        });
        // Also reports impressions on each layout pass, which covers the first screen before any
        // scroll.
        gwView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                reportImpressions();
            }
        });
        CommonUtils.setFreshLoad(activity, false);
    }

    private void addVideoUnit(ViewGroup parent) {
        // The unit is skipped when there is no native ad id, when native ads are turned off in
        // preferences, or when the host reports its ad is not valid.
        if (gwData.getNativeAdId() == null || !CommonUtils.isNativeAdAllowed(activity) || !gameWallInterface.isNativeAdValid()) {
            return;
        }
        videoUnit = new GWVideoUnitExternal(activity, gwData.getNativeAdId(), gwConfiguration, gameWallInterface);
        parent.addView(videoUnit);
    }

    /**
     * With a rounded header the content runs under the header, so its top padding follows the
     * header, the cut-out and the banner.
     */
    public void adjustContentPadding(int bannerHeight) {
        // Before insertGameWallUnits sets mainScroll, the call does nothing.
        if (mainScroll != null && activity.getResources().getBoolean(R.bool.rounded_header)) {
            // getDimension gives pixels, which are then scaled to this screen's width. On a 360 dp
            // wide screen a 168 px header stays 168 px, and the top padding is that plus the
            // obstruction size plus the banner height.
            int headerHeight = CommonUtils.calculateScaledSize(activity, activity.getResources().getDimension(R.dimen.gw_header_height));
            mainScroll.setPadding(mainScroll.getPaddingLeft(), headerHeight + gwConfiguration.getObstructionSize() + bannerHeight,
                    mainScroll.getPaddingRight(), mainScroll.getPaddingBottom());
        }
    }

    /**
     * Every item the wall can show: mini games, offers, installed apps (when shown) and ads.
     */
    public List<GWBaseData> buildGWListBaseData() {
        // Built afresh on every call in the order mini games, offers, apps, ads. collectItems
        // keeps this order within a slot, so offers come before installed apps in a CP slot.
        List<GWBaseData> items = new ArrayList<>();
        if (gwData.getGwMiniGamesList() != null) {
            items.addAll(gwData.getGwMiniGamesList());
        }
        if (gwData.getGwOfferDataList() != null) {
            items.addAll(gwData.getGwOfferDataList());
        }
        if (gwConfiguration.isShowApps() && gwData.getGwAppDataList() != null) {
            items.addAll(gwData.getGwAppDataList());
        }
        if (gwData.getGwAdsList() != null) {
            items.addAll(gwData.getGwAdsList());
        }
        return items;
    }

    private void showMoreScreen(IconConfiguration iconConfiguration) {
        // Includes items placed in other rows, so the screen shows the unit's whole category.
        List<GWBaseData> items = gwListController.collectItems(iconConfiguration, buildGWListBaseData());
        FrameLayout moreView = gwView.findViewById(R.id.constraint_gamewall_more);
        // Any list left from an earlier opening is dropped first, so only one "more" list exists
        // at a time.
        moreView.removeAllViews();
        moreUnit = new GWListUnit(activity, items, iconConfiguration.getRowIdx(), gwConfiguration, gwListController);
        moreView.addView(moreUnit, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        moreView.setVisibility(View.VISIBLE);
        moreIconConfiguration = iconConfiguration;
        EventHelper.onExpand(iconConfiguration, items);
    }

    public boolean isMoreScreenOpened() {
        return moreUnit != null;
    }

    public void hideMoreScreen() {
        FrameLayout moreView = gwView.findViewById(R.id.constraint_gamewall_more);
        moreView.setVisibility(View.GONE);
        moreView.removeAllViews();
        // Clearing moreUnit is what makes isMoreScreenOpened false again.
        moreUnit = null;
        EventHelper.onHideExpand(moreIconConfiguration, "back");
    }

    private void reportImpressions() {
        for (GWBaseData item : gwView.collectImpressions()) {
            // Set.add returns false for a key already reported, so each item is reported once per
            // place until onPause clears the set.
            if (reportedImpressions.add(isMoreScreenOpened() + "/" + item.getRowIdx() + "/" + item.getColIdx() + "/" + item.getAppId())) {
                EventHelper.onImpression(item, isMoreScreenOpened());
                // Ad items are also passed on to the manager's ad impression handling.
                if (item instanceof GWAdData) {
                    GameWallManager.manager.onAdImpression((GWOfferData) item);
                }
            }
        }
    }

    public void releaseVideoUnitPlayer() {
        // Removes the unit from whichever parent it was added to, the top place or the unit list.
        if (videoUnit != null && videoUnit.getParent() != null) {
            ((ViewGroup) videoUnit.getParent()).removeView(videoUnit);
        }
        videoUnit = null;
    }

    public void onResume(List<GWAppData> removedApps) {
        gwView.removeUninstalled(removedApps);
        // The "more" list exists only while it is open, and it is updated only when a list of
        // removed apps is given.
        if (moreUnit != null && removedApps != null) {
            moreUnit.removeUninstalled(removedApps);
        }
    }

    /**
     * A pause ends the wall's session: after the resume each shown item is reported again.
     */
    public void onPause() {
        reportedImpressions.clear();
    }
}
