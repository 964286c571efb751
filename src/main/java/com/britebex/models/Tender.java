package com.britebex.models;

import java.util.Map;

/**
 * A method of payment; it puts its own fields into a request's parameters.
 */
public abstract class Tender {
    /**
     * The implementations shown put only keys whose values are set and leave the map's other keys
     * as they are.
     */
    public abstract void apply(Map<String, String> aParams);
}
