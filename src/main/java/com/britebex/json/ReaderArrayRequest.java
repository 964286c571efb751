/*
 * Volley request for replies that are a JSON array. Like JacksonReaderRequest, it first checks the
 * tree for a gateway error, and only without one does it convert the whole array into a list of
 * the element class before the BritebexResponse goes to the listener.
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

import java.util.List;
import java.util.Map;

/**
 * @exclude
 * A Volley request whose JSON array reply is read into a list of the given class.
 */
public class ReaderArrayRequest<T> extends Request<BritebexResponse<List<T>>> {
    private final Class<T> mClazz;
    private final Map<String, String> mHeaders;
    private final Response.Listener<BritebexResponse<List<T>>> mListener;

    public ReaderArrayRequest(int aMethod, String aUrl, Class<T> aClazz, Map<String, String> aHeaders,
            Response.Listener<BritebexResponse<List<T>>> aListener, Response.ErrorListener aErrorListener) {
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
    protected void deliverResponse(BritebexResponse<List<T>> aResponse) {
        mListener.onResponse(aResponse);
    }

    @Override
    protected Response<BritebexResponse<List<T>>> parseNetworkResponse(NetworkResponse aResponse) {
        try {
            // Uses the single mapper and the error check shared with JacksonReaderRequest.
            JsonNode node = JacksonReaderRequest.MAPPER.readTree(aResponse.data);
            BritebexError error = JacksonReaderRequest.readError(node);
            // The list type is built at run time from mClazz because List<T> alone cannot name the
            // element class. A reply object that carries no error cannot convert to a list, so it
            // ends as a ParseError.
            List<T> list = error == null ? JacksonReaderRequest.MAPPER.<List<T>>convertValue(node,
                    JacksonReaderRequest.MAPPER.getTypeFactory().constructCollectionType(List.class, mClazz)) : null;
            return Response.success(new BritebexResponse<List<T>>(list, error),
                    HttpHeaderParser.parseCacheHeaders(aResponse));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
