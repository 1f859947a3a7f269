/*
 * Data item for one mini game on the wall, tagged MINI_GAME by its constructor. It holds vault
 * state (remaining time, required and current keys, opened flag, timestamp), an icon value, and
 * reward and active flags. copyItem lets one instance take over all of another's state, after the
 * superclass copies the base fields.
 */
package com.ixtenix.gamewall.data;

public class GWMiniGame extends GWBaseData {

    private String id;
    private String activeMiniGame;
    private boolean opened;
    private boolean isReward;
    private int remainingTime;
    private int requiredKey;
    private int currentKey;
    private long timeStamp;
    /**
     * A boxed Integer, so it can hold null; getIcon returns it unchanged.
     */
    private Integer icon;
    private boolean isVault;
    private boolean isActive;

    public GWMiniGame() {
        // Setting the type here means every instance, subclasses included, carries MINI_GAME
        // without the caller having to set it.
        setType(ItemType.MINI_GAME);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getIcon() {
        return icon;
    }

    public void setIcon(Integer icon) {
        this.icon = icon;
    }

    public int getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(int remainingTime) {
        this.remainingTime = remainingTime;
    }

    public String getActiveMiniGame() {
        return activeMiniGame;
    }

    public void setActiveMiniGame(String activeMiniGame) {
        this.activeMiniGame = activeMiniGame;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public int getRequiredKey() {
        return requiredKey;
    }

    public void setRequiredKey(int requiredKey) {
        this.requiredKey = requiredKey;
    }

    public int getCurrentKey() {
        return currentKey;
    }

    public void setCurrentKey(int currentKey) {
        this.currentKey = currentKey;
    }

    public boolean isVault() {
        return isVault;
    }

    public void setVault(boolean isVault) {
        this.isVault = isVault;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isReward() {
        return isReward;
    }

    public void setReward(boolean reward) {
        isReward = reward;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }


    @Override
    public void copyItem(GWBaseData baseData) {
        super.copyItem(baseData);
        GWMiniGame gwMiniGame = (GWMiniGame) baseData;

        this.setId(gwMiniGame.getId());
        this.setIcon(gwMiniGame.getIcon());
        this.setVault(gwMiniGame.isVault());
        this.setRemainingTime(gwMiniGame.getRemainingTime());
        this.setActiveMiniGame(gwMiniGame.getActiveMiniGame());
        this.setOpened(gwMiniGame.isOpened());
        this.setRequiredKey(gwMiniGame.getRequiredKey());
        this.setCurrentKey(gwMiniGame.getCurrentKey());
        this.setTimeStamp(gwMiniGame.getTimeStamp());
        this.setReward(gwMiniGame.isReward());
        this.setActive(gwMiniGame.isActive());
    }
}
