/*
 * Read-only transaction model that Jackson fills from a reply. It has no setters, so only
 * deserialization sets its fields.
 */
package com.britebex.models;

import com.britebex.json.JacksonReader;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A transaction as the gateway reports it.
 */
public class BritebexTransaction extends JacksonReader {
    /**
     * Each annotation maps a reply key to a private field. A key missing from the reply leaves its
     * field null, or 0.0 for the amount, and keys not listed here are skipped.
     */
    @JsonProperty("transaction_id")
    private String mId;
    @JsonProperty("transaction_type")
    private String mType;
    @JsonProperty("transaction_amount")
    private double mAmount;
    @JsonProperty("authorization_code")
    private String mAuthorizationCode;
    @JsonProperty("transaction_status")
    private String mStatus;
    @JsonProperty("transaction_message")
    private String mMessage;

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public double getAmount() {
        return mAmount;
    }

    public String getAuthorizationCode() {
        return mAuthorizationCode;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getMessage() {
        return mMessage;
    }
}
