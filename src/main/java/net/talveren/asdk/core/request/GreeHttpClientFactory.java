/*
 * Hands out one HttpUrlConnectionClient created when the class loads; each getClient call returns
 * that same instance.
 */
package net.talveren.asdk.core.request;

/**
 * Holds the shared HTTP client.
 */
public final class GreeHttpClientFactory {
    private static final GreeBaseClient sClient = new HttpUrlConnectionClient();

    private GreeHttpClientFactory() {
    }

    public static GreeBaseClient getClient() {
        return sClient;
    }
}
