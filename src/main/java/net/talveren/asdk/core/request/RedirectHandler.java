package net.talveren.asdk.core.request;

import net.talveren.asdk.core.storage.CookieStorage;

/**
 * Intercepts 301, 302 and 303 responses and hands their Location value to the listener instead of
 * the wrapped callback. All other responses go to the parent handler.
 */
public class RedirectHandler<T> extends ResponseHandler<T>{

    // consumer of callback for redirection
    private OnRedirectListener mRedirectListener;

    public interface OnRedirectListener {
        public void onRedirect(String location);
    }

    public RedirectHandler(OnResponseCallbackInternal<T> callback, OnRedirectListener listener) {
        super(callback);
        mRedirectListener = listener;
    }

    /**
     * A holder that already is a ResponseLocationExtractor skips cookie storage and redirect
     * handling and goes straight to the parent.
     */
    @Override
    public void onResponse(ResponseHolder<T> response) {
        // null check
        if (response == null) {
            //解析しようがないのでonFailureにつなぐ
            onFailure(400, null, null, "holder is null");
            // A null holder cannot be parsed, so it is reported as a failure with 400.
            return;
        }

        // if cookie exists in response, store it to CookieStorage for later use
        if (response instanceof ResponseLocationExtractor) {
            //引数のresponseの型がResponseLocationExtractorの場合何もなし。
        } else {
            //引数responseの型が違う場合の処理
            ResponseLocationExtractor<T> locationExtractor = new ResponseLocationExtractor<T>(response);
            // store cookie
            CookieStorage.setCookie(locationExtractor.getHeaders());

            // handle response
            switch (locationExtractor.getStatusCode()){
            // Cookies are stored before this status check, so they are kept for redirects too.
            // With a location, the parent gets no callback at all, and with no listener the
            // redirect is simply dropped.
            case 302:case 301:case 303:
                // on "redirection" called success
                if (locationExtractor.mLocation != null) {
                    if (mRedirectListener != null) {
                        mRedirectListener.onRedirect(locationExtractor.mLocation);
                    }
                }
                // location not found. return http precondition failed.
                else {
                    // 412 marks a redirect status that carried no Location header.
                    onFailure(412, null, null,"Response had no location for redirection.");
                }
                return;
            }
        }

        // other cases call super class
        super.onResponse(response);
    }
}
