/*
 * Joins Volley's two callbacks into one: a parsed BritebexResponse is split into its object and
 * its error, and a transport failure arrives as a null object with a BritebexError of code 0
 * carrying Volley's message.
 */
package com.britebex.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.britebex.models.BritebexError;

/**
 * @exclude
 * Convenience class for for defining BritebexPay transactions.
 */
public abstract class BritebexResponseHandler<T> implements Response.Listener<BritebexResponse<T>>, Response.ErrorListener {
    @Override
    public void onResponse(BritebexResponse<T> aResponse) {
        onResponse(aResponse.getObject(), aResponse.getError());
    }

    @Override
    public void onErrorResponse(VolleyError aError) {
        onResponse(null, new BritebexError(0, aError.getMessage()));
    }

    public abstract void onResponse(T aObject, BritebexError aError);
}
