package com.cybeto.sdk.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Bee7 SDK's reward: a JSON record with the currency amount and whether it came
 * from a video (the key names of GWReward).
 */
public class Reward {

    private final JSONObject json;

    public Reward(String json) {
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a reward: " + json, e);
        }
    }

    public boolean isVideoReward() {
        return json.optBoolean("videoReward", false);
    }

    public int getVirtualCurrencyAmount() {
        return json.optInt("virtualCurrencyAmount", 0);
    }

    public void setVirtualCurrencyAmount(int amount) {
        try {
            json.put("virtualCurrencyAmount", amount);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject toJson() {
        return json;
    }
}
