/*
 * Card model that writes its number, expiration and billing name into a request's parameter map
 * when apply is called. SwipedCard adds the track data on top of these.
 */
package com.britebex.models;

import java.util.Map;

/**
 * A card entered by hand: its number, expiration (MMYY) and the holder's name.
 */
public class BritebexCard extends Tender {
    public static final String CARD_NUMBER = "card_number";
    public static final String CARD_EXPIRATION = "card_expiration";

    private String mCardNumber;
    private String mCardExpiration;
    private BillingAddress mAddress;

    public String getCardNumber() {
        return mCardNumber;
    }

    public void setCardNumber(String aCardNumber) {
        mCardNumber = aCardNumber;
    }

    public String getCardExpiration() {
        return mCardExpiration;
    }

    public void setCardExpiration(String aCardExpiration) {
        mCardExpiration = aCardExpiration;
    }

    public BillingAddress getAddress() {
        return mAddress;
    }

    public void setAddress(BillingAddress aAddress) {
        mAddress = aAddress;
    }

    @Override
    public void apply(Map<String, String> aParams) {
        // Each null field is skipped rather than sent empty. The address fields go in last, under
        // first_name and last_name.
        if (mCardNumber != null) aParams.put(CARD_NUMBER, mCardNumber);
        if (mCardExpiration != null) aParams.put(CARD_EXPIRATION, mCardExpiration);
        if (mAddress != null) mAddress.apply(aParams);
    }
}
