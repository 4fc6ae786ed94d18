// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.rewarded.RewardItem; at run
// time the host app provides the real class. Only the members the adapter implements.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
