/*
 * Posts JSON-RPC text to the SNS API URL through the injected SnsApiClient, either asynchronously
 * with a listener or blocking with an Either result. Both request overloads only serialize their
 * argument and share send. In send, the client's callbacks are re-posted to a Handler bound to the
 * main looper, so listener code runs on the main thread whichever thread the client answers on.
 */
package net.talveren.asdk.core.dashboard;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import fj.data.Either;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.SnsApiClient;
import net.talveren.asdk.core.util.Url;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends JSON-RPC requests (single or batch) to the SNS API. Listeners are always called later on
 * the main looper, never inside request().
 */
public class SnsApi {

    public interface SnsApiListener {
        void onSuccess(int status, Map<String, List<String>> headers, String body);

        void onFailure(int status, Map<String, List<String>> headers, String body);
    }

    /**
     * Bound to the main looper at construction, so the object can be built on any thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public SnsApi() {
    }

    public void request(JSONObject request, SnsApiListener listener) {
        // The request must not be null; it is serialized with toString before sending.
        send(request.toString(), listener);
    }

    public void request(JSONArray batch, SnsApiListener listener) {
        send(batch.toString(), listener);
    }

    /**
     * Blocking; call off the main thread. Right: the raw body of a 2xx reply without a JSON-RPC
     * error; Left: the status and body, or what went wrong.
     */
    public Either<String, String> requestNonCallback(String jsonRpcText) {
        // Any RuntimeException from the URL lookup or the client becomes a Left with its text. A
        // failed call with status 500 and body "err" gives Left "500 err".
        try {
            SnsApiClient.Result result = Injector.getInstance(SnsApiClient.class)
                    .executeSync(Url.getSnsApiUrl(), "POST", null, jsonRpcText);
            if (result.isSuccess()) {
                return Either.right(result.body);
            }
            return Either.left(result.status + " " + result.body);
        } catch (RuntimeException e) {
            return Either.left(String.valueOf(e));
        }
    }

    private void send(String body, final SnsApiListener listener) {
        // The result is not returned here; it arrives through the callback below.
        Injector.getInstance(SnsApiClient.class).oauth(Url.getSnsApiUrl(), "POST", null, body, false,
                new OnResponseCallbackInternal<String>() {
                    @Override
                    public void onSuccess(final int statusCode, final Map<String, List<String>> headers,
                            final String response) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null listener is allowed; the response is then dropped.
                                if (listener != null) {
                                    listener.onSuccess(statusCode, headers, response);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(final int statusCode, final Map<String, List<String>> headers,
                            final String response) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onFailure(statusCode, headers, response);
                                }
                            }
                        });
                    }
                });
    }
}
