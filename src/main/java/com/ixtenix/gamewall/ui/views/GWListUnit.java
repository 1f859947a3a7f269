/*
 * Wraps a GWListItemAdapter in a two-column grid. The adapter is flagged for the "more" screen and
 * given the list controller, and detaching the view stops the adapter's timing.
 */
package com.ixtenix.gamewall.ui.views;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.ixtenix.gamewall.adapter.GWListItemAdapter;
import com.ixtenix.gamewall.adapter.GWListItemDecoration;
import com.ixtenix.gamewall.configuration.GWConfiguration;
import com.ixtenix.gamewall.data.GWAppData;
import com.ixtenix.gamewall.data.GWBaseData;
import com.ixtenix.gamewall.ui.controllers.GWListController;

import java.util.List;

/**
 * The "more" screen's list: all items of a unit in two columns, a vault across both.
 */
public class GWListUnit extends RecyclerView {

    private final GWListItemAdapter adapter;

    public GWListUnit(Context context, final List<GWBaseData> items, int rowIdx, GWConfiguration gwConfiguration,
                      GWListController gwListController) {
        super(context);
        adapter = new GWListItemAdapter(items, rowIdx, context, gwConfiguration);
        adapter.setMoreScreen(true);
        adapter.setGwListController(gwListController);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Looks items up by position in the same list passed to the adapter. An item named
                // "vault" takes both columns, and any other item takes one.
                return "vault".equals(items.get(position).getName()) ? 2 : 1;
            }
        });
        setLayoutManager(layoutManager);
        // The spacing is one hundredth of the screen width by integer division, e.g. 10 px on a
        // 1080 px screen.
        addItemDecoration(new GWListItemDecoration(context.getResources().getDisplayMetrics().widthPixels / 100));
        setAdapter(adapter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        adapter.stopTime();
    }

    public void removeUninstalled(List<GWAppData> uninstalledApps) {
        // The adapter is told to redraw only when it reports that something was removed.
        if (adapter.removeUninstalled(uninstalledApps)) {
            adapter.notifyDataSetChanged();
        }
    }
}
