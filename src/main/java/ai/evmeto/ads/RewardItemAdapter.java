package ai.evmeto.ads;

import ai.evmeto.android.sdk.EvmetoReward;

import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Exposes a EvmetoReward through the RewardItem interface. Each getter reads the wrapped reward at
 * call time. A null reward fails on first access.
 */
public final class RewardItemAdapter implements RewardItem {

    public final EvmetoReward reward;

    public RewardItemAdapter(EvmetoReward reward) {
        this.reward = reward;
    }

    @Override
    public final String getType() {
        return reward.getType();
    }

    @Override
    public final int getAmount() {
        return reward.getAmount();
    }
}
