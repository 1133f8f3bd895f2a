/*
 * Checks that every URL Url builds comes from the "platformUrl" value in CoreData. Without it,
 * there is no SNS URL and nothing counts as one. tearDown clears CoreData so one test's values
 * cannot leak into another.
 */
package net.talveren.asdk.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlTest {

    @After
    public void tearDown() {
        CoreData.clear();
    }

    @Test
    public void everyUrlComesFromPlatformUrl() throws Exception {
        // Before platformUrl is set there is no SNS URL, and no URL counts as one.
        assertNull(Url.getSnsUrl());
        assertFalse(Url.isSnsUrl("http://127.0.0.1:9/sns/"));
        CoreData.put("platformUrl", "http://127.0.0.1:9/");
        // API actions go under "apinet" and OS API actions under "osapi". Both are appended to the
        // base that ends in "/".
        assertEquals("http://127.0.0.1:9/apinet/v1.0/payment/app/shop", Url.getGreeApiEndpointWithAction("/v1.0/payment/app/shop"));
        assertEquals("http://127.0.0.1:9/osapi/registerpnkey/@me", Url.getApiEndpointWithAction("registerpnkey/@me"));
        assertEquals("http://127.0.0.1:9/id/?action=top", Url.getIdTopUrl());
        // The check ignores the scheme's case and accepts "/sns" with or without a slash.
        // "/snsapi" is rejected, so a shared prefix alone does not match.
        assertTrue(Url.isSnsUrl("HTTP://127.0.0.1:9/sns/#view=x"));
        assertTrue(Url.isSnsUrl("http://127.0.0.1:9/sns"));
        assertFalse(Url.isSnsUrl("http://127.0.0.1:9/snsapi"));
        assertEquals("127.0.0.1", Url.getRootFqdn());
        assertEquals("games", Url.getServiceName(Url.getGamesUrl() + "arrival/"));
        // The cookie domain is scheme, host and port, with no trailing slash.
        assertEquals("http://127.0.0.1:9", Url.getCookieExternalDomain("sns"));
        CoreData.put("appId", "1001");
        // The scheme is "tvapp" followed by the appId, here "tvapp1001".
        assertEquals("tvapp1001://get-accesstoken", Scheme.getAccessTokenScheme());
    }

    @Test(expected = Url.NotGreeServiceUrlException.class)
    public void foreignHostIsNoServiceUrl() throws Exception {
        CoreData.put("platformUrl", "http://127.0.0.1:9");
        // The base here has no trailing slash, and a host other than the platform's makes
        // getServiceName throw.
        Url.getServiceName("http://example.org/sns/");
    }
}
