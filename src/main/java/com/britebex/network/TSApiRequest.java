/*
 * Posts a form body to the tsapi path and parses the JSON reply into the JacksonReader type T
 * chosen by the caller. The ACTION values pick which call the server performs, and ID names the
 * transaction field.
 */
package com.britebex.network;

import com.android.volley.Request;
import com.britebex.json.JacksonReader;
import com.britebex.json.JacksonReaderRequest;

import java.util.Map;

/**
 * @exclude
 * Simple calls for holding the required constants to communicate with the
 * BritebexPay Swiper API.
 */
public class TSApiRequest<T extends JacksonReader> extends JacksonReaderRequest<T> implements BritebexRequest {
    public static final String ROOT = "tsapi/";

    public static final String ACTION = "action";
    public static final String ACTION_RESERVE = "GET_TRANSACTION_ID";
    public static final String ACTION_STATUS = "GET_TRANSACTION_STATUS";

    public static final String ID = "transaction_id";

    private Map<String, String> mBody;

    public TSApiRequest(Server aServer, Class<T> aClazz,
            BritebexResponseHandler<T> aHandler, Map<String, String> aBody){
        super(Request.Method.POST, getUrl(aServer), aClazz, null, aHandler, aHandler);

        mBody = aBody;
        // Adds response_format=json to the caller's own map, which getParams then returns; a null
        // map throws here.
        mBody.put("response_format", "json");
        setRetryPolicy(RETRY_POLICY);
    }

    public static String getUrl(Server aServer) {
        return DEFAULT_SCHEME + "://" + aServer.toString() + PREFIX + ROOT + VERSION;
    }

    @Override
    public Map<String, String> getParams() {
        return mBody;
    }
}
