/*
 * Builds POST requests to the qsapi path whose form body is a map from the caller, with the JSON
 * reply parsed into the JacksonReader type T. setupPost fills that map before it is passed to the
 * constructor.
 */
package com.britebex.network;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.britebex.json.JacksonReader;
import com.britebex.json.JacksonReaderRequest;
import com.britebex.models.Tender;

import java.util.HashMap;
import java.util.Map;

/**
 * @exclude
 * Simple calls for holding the required constants to communicate with the
 * BritebexPay Swiper API.
 */
public class QSApiRequest<T extends JacksonReader> extends JacksonReaderRequest<T> implements BritebexRequest {

    public static final String TYPE = "transaction_type";
    public static final String TYPE_SALE = "SALE";
    public static final String TYPE_AUTHORIZATION = "AUTHORIZATION";
    public static final String TYPE_STORE = "STORE";
    public static final String TYPE_CREDIT = "CREDIT";
    public static final String TYPE_REFUND = "REFUND";
    public static final String TYPE_FORCE = "FORCE";
    public static final String TYPE_CAPTURE = "CAPTURE";
    public static final String TYPE_SETTLE = "SETTLE-BATCH";
    public static final String REISSUE = "reissue";

    public static final String ROOT = "qsapi/";

    public static final String AMOUNT = "transaction_amount";
    public static final String TOKEN = "token_id";
    public static final String AUTH_CODE = "authorization_code";

    public static final String ID = "transaction_id";

    private Map<String, String> mBody;

    public QSApiRequest(Server aServer, Class<T> aClazz,
            BritebexResponseHandler<T> aHandler, Map<String, String> aBody){
        super(Request.Method.POST, getUrl(aServer), aClazz, null, aHandler, aHandler);

        mBody = aBody;
        // The caller's own map gains response_format=json and is the same map getParams returns; a
        // null map throws here.
        mBody.put("response_format", "json");
        setRetryPolicy(RETRY_POLICY);
    }

    public static String getUrl(Server aServer) {
        // For example, STAGING yields https, then that server's host, then /api/qsapi/3.8.
        String url = DEFAULT_SCHEME + "://" + aServer.toString() + PREFIX + ROOT + VERSION;
        Log.d("QSApiRequest", url);
        return url;
    }

    public static void setupPost(Map<String,String> aParams, Tender aPayment, Double aAmount, String aToken, HashMap<String,String> aArgs) throws VolleyError{
        // The token goes under transaction_id when a payment is given, or under token_id with
        // reissue=true when only a token is given; with neither, the method throws before aParams
        // is touched.
        String key = ID;

        if (aPayment != null) {
            aPayment.apply(aParams);
        } else if (aToken != null) {
            key = TOKEN;

            aParams.put(REISSUE, "true");
        } else {
            throw new VolleyError("A Token is required if not submitting a payment method");
        }

        // A null amount becomes "0.0", because the ternary promotes the int 0 to double; 12.5
        // becomes "12.5".
        aParams.put(AMOUNT, String.valueOf(aAmount == null ? 0 : aAmount));

        if (aToken != null) {
            aParams.put(key, aToken);
        }

        // Extra arguments are added last, so they replace any key set above.
        if (aArgs != null) {
            aParams.putAll(aArgs);
        }
    }

    @Override
    public Map<String, String> getParams() {
        return mBody;
    }

}
