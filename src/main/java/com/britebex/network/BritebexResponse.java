package com.britebex.network;

import com.britebex.models.BritebexError;

/**
 * @exclude
 * A parsed reply from the BritebexPay API: the object it carried, or the error that the gateway
 * reported instead.
 */
public class BritebexResponse<T> {
    private final T mObject;
    /**
     * The shown requests never set both: when the error is set, the object is null.
     */
    private final BritebexError mError;

    public BritebexResponse(T aObject, BritebexError aError) {
        mObject = aObject;
        mError = aError;
    }

    public T getObject() {
        return mObject;
    }

    public BritebexError getError() {
        return mError;
    }
}
