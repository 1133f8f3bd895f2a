// Stand-in for the platform's servers (sign-in, OS API, apinet, SNS, pages): one route handler.
package standin;

import fi.iki.elonen.NanoHTTPD.Response;

/** Answers one request; returning null passes the request on to the next matching route. */
public interface Route {
    Response handle(Call call) throws Exception;
}
