/*
 * Holds the card holder's first and last name, and through apply adds them to a payment's
 * parameters.
 */
package com.britebex.models;

import java.util.Map;

/**
 * The card holder's name as it is sent with a payment.
 */
public class BillingAddress {
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";

    private String mFirstName;
    private String mLastName;

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String aFirstName) {
        mFirstName = aFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String aLastName) {
        mLastName = aLastName;
    }

    /**
     * Called by BritebexCard.apply. A null name is left out, so any value already under that key
     * stays in the map.
     */
    void apply(Map<String, String> aParams) {
        if (mFirstName != null) aParams.put(FIRST_NAME, mFirstName);
        if (mLastName != null) aParams.put(LAST_NAME, mLastName);
    }
}
