package com.cybeto.gamewall.interfaces;

/**
 * Stand-in for the Bee7 SDK's reward icon callbacks.
 */
public interface OnRewardIconListener {
    void onRewardActive(Bee7InnerApp innerApp);

    void onRewardShow(Bee7InnerApp innerApp);

    void onRewardClick(Bee7InnerApp innerApp);

    void onRewardCollect(Bee7InnerApp innerApp);
}
