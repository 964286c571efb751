/*
 * Posts the caller's form map to the rsapi path and gives the handler a list of
 * BritebexTransaction parsed from the JSON reply.
 */
package com.britebex.network;

import com.android.volley.Request;
import com.britebex.json.ReaderArrayRequest;
import com.britebex.models.BritebexTransaction;

import java.util.List;
import java.util.Map;

/**
 * @exclude
 * Simple calls for holding the required constants to communicate with the
 * BritebexPay Swiper API.
 */
public class RSApiRequest extends ReaderArrayRequest<BritebexTransaction> implements BritebexRequest {
    public static final String ROOT = "rsapi/";

    private Map<String, String> mBody;

    public RSApiRequest(Server aServer,
            BritebexResponseHandler<List<BritebexTransaction>> aListener,
            Map<String, String> aBody){
        super(Request.Method.POST, getUrl(aServer), BritebexTransaction.class, null, aListener, aListener);
        mBody = aBody;
        // The map passed in is changed in place to ask for JSON, and getParams returns this same
        // map, so later changes the caller makes to it also reach the body.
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
