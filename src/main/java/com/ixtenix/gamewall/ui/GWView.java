/*
 * A ConstraintLayout that inflates the game wall layout into itself and walks its view tree. One
 * use collects the data of units that are at least half inside the main scroll view or the "see
 * more" view, for impression reporting. The other asks every list unit under the main scroll view
 * to drop apps that are no longer installed. Both walks recurse through nested ViewGroups and test
 * units with instanceof.
 */
package com.ixtenix.gamewall.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.gamewall.R;
import com.ixtenix.gamewall.data.GWAppData;
import com.ixtenix.gamewall.data.GWBaseData;
import com.ixtenix.gamewall.ui.views.GWListUnit;
import com.ixtenix.gamewall.ui.views.GWListUnitGrid;
import com.ixtenix.gamewall.ui.views.GWUnit;
import com.ixtenix.gamewall.ui.views.GWVideoUnitExternal;

import java.util.ArrayList;
import java.util.List;

public class GWView extends ConstraintLayout {


    public GWView(Context context) {
        super(context);
        init();
    }

    public GWView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GWView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Results list the main view's units first, then the see-more view's; a missing or non-VISIBLE
     * container adds nothing.
     */
    public List<GWBaseData> collectImpressions() {
        List<GWBaseData> listImpressions = new ArrayList<>();
        // main game wall view
        ViewGroup mainGWScrollView = (ViewGroup) findViewById(R.id.nestedscroll_gamewall_main);
        if (mainGWScrollView != null && mainGWScrollView.getVisibility() == VISIBLE) {
            listImpressions.addAll(collectImpressions(mainGWScrollView, null, 0));
        }
        // see more view
        ViewGroup mainGWSeeMoreView = (ViewGroup) findViewById(R.id.constraint_gamewall_more);
        if (mainGWSeeMoreView != null && mainGWSeeMoreView.getVisibility() == VISIBLE) {
            listImpressions.addAll(collectImpressions(mainGWSeeMoreView, null, 0));
        }
        return listImpressions;
    }

    /**
     * The parentGW argument stays the outer container for visibility checks, while gr is the group
     * being walked. A null gr starts at the container itself.
     */
    public List<GWBaseData> collectImpressions(ViewGroup parentGW, ViewGroup gr, int top) {
        List<GWBaseData> listImpressions = new ArrayList<>();
        if (gr == null) {
            gr = parentGW;
        }
        int subItemsCount = gr.getChildCount();
        for (int pos = 0; pos < subItemsCount; pos++) {
            View child = gr.getChildAt(pos);
            if (child instanceof GWListUnitGrid) {
                if (isViewVisible(parentGW, child, top)) {
                    // Only a grid adds its own top to the offset, so units inside it are measured
                    // against the container's coordinates; a grid that fails the half-visible test
                    // is skipped as a whole.
                    listImpressions.addAll(collectImpressions(parentGW, (ViewGroup) child, top + child.getTop()));
                }
            } else if (child instanceof GWUnit) {
                GWUnit unit = (GWUnit) child;
                if (unit.getItemData() != null && isViewVisible(parentGW, child, top)) {
                    listImpressions.add(unit.getItemData());
                }
            } else if (child instanceof GWVideoUnitExternal) {
                GWVideoUnitExternal videoUnit = (GWVideoUnitExternal) child;
                if (videoUnit.getGwExternalData() != null && isViewVisible(parentGW, child, top)) {
                    listImpressions.add(videoUnit.getGwExternalData());
                }
            } else if (child instanceof ViewGroup) {
                // Other ViewGroups are descended without adding their top, so their children are
                // measured with the offset of the enclosing level.
                listImpressions.addAll(collectImpressions(parentGW, (ViewGroup) child, top));
            }
        }
        return listImpressions;
    }

    /**
     * The drawing rect includes the parent's scroll offset, so it describes the currently visible
     * part. Example: rect top 0, bottom 800, child top 700, height 200 gives half 100; 0 <= 800
     * and 800 >= 800, so the child counts. With child top 750, 800 >= 850 fails and it does not
     * count.
     */
    private boolean isViewVisible(ViewGroup parent, View target, int top) {
        Rect scrollBounds = new Rect();
        parent.getDrawingRect(scrollBounds);

        float elementsTop = top + target.getTop();
        float elementsBottom = elementsTop + target.getHeight();
        float elementsHalf = (elementsBottom - elementsTop) / 2;


        // visible when at least half of the view's height lies inside the parent's drawing rect
        return scrollBounds.bottom > 0 && scrollBounds.top <= elementsTop + elementsHalf
                && scrollBounds.bottom >= elementsBottom - elementsHalf;
    }

    public void removeUninstalled(List<GWAppData> installedApps) {
        // A null or empty list leaves every unit untouched, and only the main scroll view is
        // searched, not the see-more view.
        if (installedApps != null && !installedApps.isEmpty()) {
            ViewGroup mainGWScrollView = findViewById(R.id.nestedscroll_gamewall_main);
            if (mainGWScrollView != null) {
                int viewCnt = mainGWScrollView.getChildCount();
                for (int pos = 0; pos < viewCnt; pos++) {
                    View child = mainGWScrollView.getChildAt(pos);
                    if (child instanceof ViewGroup) {
                        removeUninstalled((ViewGroup) child, installedApps);
                    }
                }
            }
        }
    }

    /**
     * Recursion stops at each GWListUnit, which filters its own contents; any ViewGroup nested
     * inside such a unit is not searched further.
     */
    public void removeUninstalled(ViewGroup viewGroup, List<GWAppData> installedApps) {
        int subItemsCount = viewGroup.getChildCount();
        for (int pos = 0; pos < subItemsCount; pos++) {
            View child = viewGroup.getChildAt(pos);
            if (child instanceof GWListUnit) {
                ((GWListUnit) child).removeUninstalled(installedApps);
            } else if (child instanceof ViewGroup) {
                removeUninstalled((ViewGroup) child, installedApps);
            }
        }
    }

    /**
     * The id is set before inflating, and the layout is attached as children of this view so that
     * the findViewById lookups in the other methods can find the containers.
     */
    private void init() {
        setId(R.id.constraint_gamewall_main);

        inflate(getContext(), R.layout.gw_main_view, this);

        setBackgroundColor(getResources().getColor(R.color.gw_background_color));
    }


}
