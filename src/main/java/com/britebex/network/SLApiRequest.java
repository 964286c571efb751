package com.britebex.network;

import android.util.Log;

import com.android.volley.Request;
import com.britebex.json.JacksonReaderRequest;
import com.britebex.models.RecurringTransaction;

import java.util.Map;

/**
 * @exclude
 * Simple calls for holding the required constants to communicate with the
 * BritebexPay Swiper API.
 */
public class SLApiRequest extends JacksonReaderRequest<RecurringTransaction> implements BritebexRequest {
    public static final String ROOT = "slapi/";

    public static final String ACTION = "action";
    public static final String ACTION_SETUP = "SETUP";
    public static final String ACTION_EDIT = "EDIT";
    public static final String ACTION_DETAILS = "GET_DETAILS";
    public static final String ACTION_CANCEL = "CANCEL";

    private Map<String, String> mBody;

    public SLApiRequest(Server aServer, BritebexResponseHandler<RecurringTransaction> aListener,
            Map<String, String> aBody){
        // The body is parsed as a single RecurringTransaction.
        super(Request.Method.POST, getUrl(aServer), RecurringTransaction.class, null, aListener, aListener);
        mBody = aBody;
        // Requests a JSON reply by adding to the caller's map, which must be non-null and
        // writable.
        mBody.put("response_format", "json");
        // Only the parameter names are logged; the values may hold credentials or card data
        Log.d("Britebex", mBody.keySet().toString());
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
