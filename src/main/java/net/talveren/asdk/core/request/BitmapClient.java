/*
 * Sends the request with sync(false), decodes the body with BitmapFactory and passes the outcome
 * to ResponseHandler. A 2xx reply whose body did not decode is reported as a failure instead.
 */
package net.talveren.asdk.core.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * 3-legged signed image download; method numbers as ApiNetRequest's (0 GET, 1 POST, 2 PUT,
 * 3 DELETE). Callbacks on the main looper.
 */
public class BitmapClient {

    public void oauth(String url, int method, Map<String, String> headers, boolean noReferer,
            final OnResponseCallbackInternal<Bitmap> cb) {
        // values()[method] maps 0 to 3 onto the enum order; any other number throws
        // ArrayIndexOutOfBoundsException.
        new GreeRequest(url, Constants.HTTP_METHOD.values()[method]).header(headers).sync(false)
                .request(new IConverter<Bitmap>() {
                    @Override
                    public Bitmap convert(InputStream in) throws IOException {
                        return BitmapFactory.decodeStream(in);
                    }
                }, new ResponseHandler<Bitmap>(cb) {
                    @Override
                    public void onResponse(ResponseHolder<Bitmap> holder) {
                        int status = holder.mStatusCode;
                        // decodeStream returns null for a body it cannot decode; without a
                        // callback, the base handler takes the response.
                        if (cb != null && status >= 200 && status < 300 && holder.getResponse() == null) {
                            cb.onFailure(status, holder.getHeaders(), "not an image");
                            return;
                        }
                        super.onResponse(holder);
                    }
                });
    }
}
