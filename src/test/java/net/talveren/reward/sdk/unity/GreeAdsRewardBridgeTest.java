/*
 * Checks that GreeAdsRewardBridge turns the engine's flat arguments into the campaign type and
 * extra parameters that GreeAdsReward records last. The second call changes only the fifth
 * argument and the JSON text, so the assertions show how each of them is mapped.
 */
package net.talveren.reward.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.talveren.reward.sdk.GreeAdsReward;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GreeAdsRewardBridgeTest {

    @Test
    public void engineCallReachesServiceWithCampaignTypeAndExtraParams() {
        GreeAdsRewardBridge.showInterstitialForUnity(RuntimeEnvironment.getApplication(), 7, "m", 2, 2, "{\"a\":\"b\"}");
        // With 2 as the fifth argument the campaign type is XPROMOTION, and the JSON text becomes
        // a map of extras.
        assertEquals(GreeAdsReward.CampaignType.XPROMOTION, GreeAdsReward.getLastCampaignType());
        assertEquals("b", GreeAdsReward.getLastExtraParams().get("a"));

        GreeAdsRewardBridge.showInterstitialForUnity(RuntimeEnvironment.getApplication(), 7, "m", 2, 4, "not json");
        assertEquals(GreeAdsReward.CampaignType.NONE, GreeAdsReward.getLastCampaignType());
        // With 4 the type is NONE. Text that is not JSON yields extras without "a", and the map is
        // still present, since get is called on it.
        assertNull(GreeAdsReward.getLastExtraParams().get("a"));
    }
}
