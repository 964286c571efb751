/*
 * Read-only model of a recurring schedule, filled by Jackson from a reply.
 */
package com.britebex.models;

import com.britebex.json.JacksonReader;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A recurring payment schedule as the gateway reports it.
 */
public class RecurringTransaction extends JacksonReader {
    /**
     * Each annotation binds a reply key to a private field. A missing recurring_amount stays 0.0
     * and missing strings stay null.
     */
    @JsonProperty("recurring_id")
    private String mId;
    @JsonProperty("recurring_amount")
    private double mAmount;
    @JsonProperty("schedule")
    private String mSchedule;
    @JsonProperty("recurring_status")
    private String mStatus;

    public String getId() {
        return mId;
    }

    public double getAmount() {
        return mAmount;
    }

    public String getSchedule() {
        return mSchedule;
    }

    public String getStatus() {
        return mStatus;
    }
}
