package net.talveren.asdk.core.request;

import fj.data.Either;

import java.net.URI;
import java.util.Map;

/**
 * Sends one HTTP request and hands the result to a handler or returns it.
 */
public abstract class GreeBaseClient {

    public abstract <T> void request(URI uri, Constants.HTTP_METHOD method,
            Map<String, String> headers, Object entity, boolean sync, ResponseHandler<T> handler,
            IConverter<T> converter, Constants.OAUTH_TYPE oauthType);

    public abstract <T> Either<String, T> requestNonCallback(URI uri, Constants.HTTP_METHOD method,
            Map<String, String> headers, Object entity, boolean sync, IConverter<T> converter,
            Constants.OAUTH_TYPE oauthType);
}
