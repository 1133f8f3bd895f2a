/*
 * Turns the Unity caller's plain arguments, an integer campaign code and a JSON string, into the
 * typed values that the inherited showInterstitial takes, then passes the call on to it.
 */
package net.talveren.reward.sdk.unity;

import android.content.Context;

import net.talveren.reward.sdk.GreeAdsReward;

import unnamed.ExtraParams;

/**
 * This class adds special entry points (bridge methods) to the GreeAdsReward class so they can be called from Unity3d.
 */

public class GreeAdsRewardBridge extends GreeAdsReward {

    public static void showInterstitialForUnity(Context context, int rewardSettingId, final String mode, final int storeId, int campaignTypeNumber, String extraParamsJson) {
        ExtraParams extraParams = new ExtraParams(extraParamsJson);
        CampaignType campaignType = CampaignType.NONE;
        // Codes 1, 2 and 3 pick NORMAL, XPROMOTION and ALL; any other number, such as 0 or 7,
        // leaves NONE.
        switch (campaignTypeNumber) {
            case 1:
                campaignType = CampaignType.NORMAL;
                break;
            case 2:
                campaignType = CampaignType.XPROMOTION;
                break;
            case 3:
                campaignType = CampaignType.ALL;
                break;
        }
        showInterstitial(context, rewardSettingId, mode, storeId, campaignType, extraParams);
    }

}
