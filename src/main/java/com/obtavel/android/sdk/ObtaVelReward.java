package com.obtavel.android.sdk;

/**
 * The reward a creative grants, with its type and amount as the creative sent them.
 */
public final class ObtaVelReward {

    private final String type;

    private final String amount;

    public ObtaVelReward(String type, String amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return this.type;
    }

    public String getAmount() {
        return this.amount;
    }

}
