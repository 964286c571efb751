/*
 * Posts a form body to the rsapi path and returns the reply as plain text instead of parsed
 * objects. The outcome is read from a response header, and both success and failure reach the
 * handler as a Volley success.
 */
package com.britebex.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.britebex.models.BritebexError;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class RSApiRawRequest extends Request<BritebexResponse<String>> implements BritebexRequest {
    public static final String ROOT = "rsapi/";

    private static final ObjectMapper sMapper = new ObjectMapper();

    private final Map<String, String> mBody;
    private final Response.Listener<BritebexResponse<String>> listener;

    public RSApiRawRequest(BritebexRequest.Server aServer, BritebexResponseHandler<String> aHandler, Map<String, String> aBody){
        super(Method.POST, getUrl(aServer), aHandler);
        mBody = aBody;
        // The handler is kept because deliverResponse must pass parsed results to it; the
        // superclass receives it as the error listener.
        listener = aHandler;
        setRetryPolicy(RETRY_POLICY);
    }

    public static String getUrl(BritebexRequest.Server aServer) {
        return BritebexRequest.DEFAULT_SCHEME + "://"
                + aServer.toString() + BritebexRequest.PREFIX
                + RSApiRequest.ROOT + BritebexRequest.VERSION;
    }

    @Override
    public Map<String, String> getParams() {
        return mBody;
    }

    @Override
    protected void deliverResponse(BritebexResponse<String> response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<BritebexResponse<String>> parseNetworkResponse(NetworkResponse response) {
        // The header holds a numeric code followed by text, and only the first space-separated
        // token is parsed.
        String error = response.headers.get("QS-response-code");

        // 100 is the success code. It also stays in force when the header is missing, since split
        // on null throws, or when its first token is not a number.
        int errorCode = 100;

        try {
            // For example, "102 text" parses to 102, so the body is delivered as an error with
            // that code.
            errorCode = Integer.parseInt(error.split(" ")[0]);
        } catch (Exception e) {
            // Ignore parse errors
        }

        Response result = null;
        // Any code other than 100 is still delivered as a Volley success, carrying a BritebexError
        // that holds the body text.
        if (errorCode != 100) {
            BritebexError err = new BritebexError(errorCode, new String(response.data));

            result = Response.success(new BritebexResponse<String>(null, err),
                    HttpHeaderParser.parseCacheHeaders(response));
        } else {
            result = Response.success(new BritebexResponse<String>(new String(response.data), null),
                    HttpHeaderParser.parseCacheHeaders(response));
        }

        return result;
    }
}
