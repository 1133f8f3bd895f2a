// Stand-in for the reward ads SDK's entry class (an outside ad service): shows and fetches no ads, only records the call.
package net.talveren.reward.sdk;

import android.content.Context;
import android.util.Log;

import unnamed.ExtraParams;

public class GreeAdsReward {

    public enum CampaignType { NONE, NORMAL, XPROMOTION, ALL }

    private static CampaignType lastCampaignType;
    private static ExtraParams lastExtraParams;

    public static synchronized void showInterstitial(Context context, int rewardSettingId, String mode, int storeId, CampaignType campaignType, ExtraParams extraParams) {
        lastCampaignType = campaignType;
        lastExtraParams = extraParams;
        Log.i("GreeAdsRewardStub", "showInterstitial setting=" + rewardSettingId + " mode=" + mode + " store=" + storeId + " campaign=" + campaignType);
    }

    public static synchronized CampaignType getLastCampaignType() {
        return lastCampaignType;
    }

    public static synchronized ExtraParams getLastExtraParams() {
        return lastExtraParams;
    }
}
