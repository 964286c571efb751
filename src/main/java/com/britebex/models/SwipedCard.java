package com.britebex.models;

import java.util.Map;

/**
 * A card read by a swiper; the gateway reads the card from its track data.
 */
public class SwipedCard extends BritebexCard {
    public static final String TRACKS = "card_tracks";

    private String mTrackData;

    public String getTrackData() {
        return mTrackData;
    }

    public void setTrackData(String aTrackData) {
        mTrackData = aTrackData;
    }

    @Override
    public void apply(Map<String, String> aParams) {
        // The typed card fields go first, then card_tracks; any field left null is not sent.
        super.apply(aParams);
        if (mTrackData != null) aParams.put(TRACKS, mTrackData);
    }
}
