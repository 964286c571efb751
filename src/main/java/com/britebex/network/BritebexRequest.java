/*
 * Shared constants for the request classes that implement this interface: each builds its POST URL
 * from DEFAULT_SCHEME, the host returned by a Server's toString, PREFIX, its own ROOT and VERSION,
 * and each applies RETRY_POLICY.
 */
package com.britebex.network;

import com.android.volley.DefaultRetryPolicy;

/**
 * @exclude
 * Simple calls for holding the required constants to communicate with the
 * BritebexPay Swiper API.
 */
public interface BritebexRequest {

    static enum Server {
        STAGING {
            @Override
            public String toString() {
                return "staging.payconex.net";
            }
        },
        CERTIFICATION {
            @Override
            public String toString() {
                return "cert.payconex.net";
            }
        },
        PRODUCTION {
            @Override
            public String toString() {
                return "secure.payconex.net";
            }
        }
    }

    static final String CERT_HOST = "cert.payconex.net";
    static final String STAGING_HOST = "staging.payconex.net";
    static final String HOST = "secure.payconex.net";

    static final String PREFIX = "/api/";
    static final String VERSION = "3.8";

    static final String API_KEY = "api_accesskey";
    static final String DEFAULT_SCHEME = "https";

    /**
     * Volley policy with a 60 000 ms timeout, zero retries and a backoff multiplier of 1, so a
     * timed-out request is not sent again.
     */
    static final DefaultRetryPolicy RETRY_POLICY = new DefaultRetryPolicy(60*1000, 0, 1);

    static final String ACCOUNT = "account_id";
}
