/*
 * Volley request that turns a JSON reply into a BritebexResponse. parseNetworkResponse reads the
 * body into a tree and checks it with readError. Only when there is no error does it bind the tree
 * to the model class, and deliverResponse then hands the result to the listener.
 * ReaderArrayRequest reuses MAPPER and readError.
 */
package com.britebex.json;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.britebex.models.BritebexError;
import com.britebex.network.BritebexResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * @exclude
 * A Volley request whose JSON reply is read into a {@link JacksonReader} of the given class.
 */
public class JacksonReaderRequest<T extends JacksonReader> extends Request<BritebexResponse<T>> {
    /**
     * One mapper shared by every request of both classes; it is package-private so that
     * ReaderArrayRequest can use it.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    private final Class<T> mClazz;
    private final Map<String, String> mHeaders;
    private final Response.Listener<BritebexResponse<T>> mListener;

    public JacksonReaderRequest(int aMethod, String aUrl, Class<T> aClazz, Map<String, String> aHeaders,
            Response.Listener<BritebexResponse<T>> aListener, Response.ErrorListener aErrorListener) {
        super(aMethod, aUrl, aErrorListener);
        mClazz = aClazz;
        mHeaders = aHeaders;
        mListener = aListener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Null headers fall back to Volley's default headers.
        return mHeaders != null ? mHeaders : super.getHeaders();
    }

    @Override
    protected void deliverResponse(BritebexResponse<T> aResponse) {
        mListener.onResponse(aResponse);
    }

    @Override
    protected Response<BritebexResponse<T>> parseNetworkResponse(NetworkResponse aResponse) {
        try {
            // A gateway error still counts as a success for Volley, so the listener finds it in
            // the BritebexResponse. Only a body that is not JSON, or that does not fit the model,
            // reaches the error listener as a ParseError.
            JsonNode node = MAPPER.readTree(aResponse.data);
            BritebexError error = readError(node);
            T object = error == null ? MAPPER.treeToValue(node, mClazz) : null;
            return Response.success(new BritebexResponse<T>(object, error),
                    HttpHeaderParser.parseCacheHeaders(aResponse));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * A reply with "error" set to true carries the gateway's error_code and error_message.
     */
    static BritebexError readError(JsonNode aNode) {
        // A JSON array is not an object, so it never reads as an error. An object without "error",
        // or with it false, gives null, and a missing error_code reads as 0.
        if (aNode.isObject() && aNode.path("error").asBoolean(false)) {
            return new BritebexError(aNode.path("error_code").asInt(), aNode.path("error_message").asText());
        }
        return null;
    }
}
