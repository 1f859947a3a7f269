package com.cybeto.sdk.common;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the Bee7 SDK's reward list; its JSON is the array of the rewards' JSON.
 */
public class RewardCollection {

    private final List<Reward> rewards;

    public RewardCollection(Collection<Reward> rewards) {
        this.rewards = new ArrayList<>(rewards);
    }

    public void add(Reward reward) {
        rewards.add(reward);
    }

    public JSONArray toJson() {
        JSONArray array = new JSONArray();
        for (Reward reward : rewards) {
            array.put(reward.toJson());
        }
        return array;
    }
}
