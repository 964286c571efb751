package com.britebex.models;

/**
 * An error reported by the BritebexPay gateway, or code 0 for a transport failure.
 */
public class BritebexError {
    /**
     * Code 0 stands for a transport failure rather than a gateway error.
     */
    private final int mCode;
    private final String mMessage;

    public BritebexError(int aCode, String aMessage) {
        mCode = aCode;
        mMessage = aMessage;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
