// Stand-in for the BritebexPay payment gateway (a remote server that can't be had here): a small local HTTP server.
package com.britebex.gateway;

import com.android.volley.toolbox.HurlStack;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Answers POST /api/{qsapi,tsapi,slapi,rsapi}/3.8 with the form fields the payment client sends,
 * keeping transactions and recurring schedules in memory. Replies are JSON when response_format=json,
 * else text with a QS-response-code header.
 */
public class GatewayStandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String mAccount;
    private final String mAccessKey;
    private final Map<String, Map<String, Object>> mTransactions = new LinkedHashMap<>();
    private final Map<String, Object> mCards = new HashMap<>();
    private final Map<String, Map<String, Object>> mRecurring = new LinkedHashMap<>();
    private final Set<Object> mSettled = new HashSet<>();
    private int mNextId = 1000;
    private HttpServer mServer;

    public GatewayStandIn(String aAccount, String aAccessKey) {
        mAccount = aAccount;
        mAccessKey = aAccessKey;
    }

    /** Starts on a free local port and returns it. */
    public int start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/api/", this::handle);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Rewrites the gateway's https host in a request URL to this server. */
    public HurlStack.UrlRewriter rewriter() {
        final int port = mServer.getAddress().getPort();
        return url -> url.replaceFirst("^https://[^/]+", "http://127.0.0.1:" + port);
    }

    private synchronized void handle(HttpExchange aExchange) throws IOException {
        Map<String, String> p = form(new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String api = aExchange.getRequestURI().getPath().replaceAll("^/api/|/3\\.8$", "");
        Object reply;
        if (!mAccount.equals(p.get("account_id")) || !mAccessKey.equals(p.get("api_accesskey"))) {
            reply = error(3, "Invalid account_id or api_accesskey");
        } else if (api.equals("qsapi")) {
            reply = qs(p);
        } else if (api.equals("tsapi")) {
            reply = ts(p);
        } else if (api.equals("slapi")) {
            reply = sl(p);
        } else if (api.equals("rsapi")) {
            reply = mTransactions.values().toArray();
        } else {
            reply = error(2, "Unknown API " + api);
        }
        if ("json".equals(p.get("response_format"))) {
            send(aExchange, MAPPER.writeValueAsString(reply), null);
        } else if (reply instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) reply).get("error"))) {
            Map<?, ?> e = (Map<?, ?>) reply;
            send(aExchange, (String) e.get("error_message"), e.get("error_code") + " Error");
        } else {
            StringBuilder text = new StringBuilder();
            for (Map<String, Object> t : mTransactions.values()) {
                text.append(t.get("transaction_id")).append(',').append(t.get("transaction_type")).append(',')
                        .append(t.get("transaction_amount")).append(',').append(t.get("transaction_status")).append('\n');
            }
            send(aExchange, text.toString(), "100 Success");
        }
    }

    private Object qs(Map<String, String> p) {
        String type = p.getOrDefault("transaction_type", "SALE");
        double amount = Double.parseDouble(p.getOrDefault("transaction_amount", "0"));
        if (type.equals("SETTLE-BATCH")) {
            double total = 0;
            for (Map<String, Object> t : mTransactions.values()) {
                Object status = t.get("transaction_status"), kind = t.get("transaction_type");
                if (String.valueOf(status).matches("APPROVED|REFUNDED") && !"AUTHORIZATION".equals(kind) && mSettled.add(t.get("transaction_id"))) {
                    if ("APPROVED".equals(status)) t.put("transaction_status", "SETTLED");
                    total += (String.valueOf(kind).matches("REFUND|CREDIT") ? -1 : 1) * (Double) t.get("transaction_amount");
                }
            }
            return transaction(type, total, null, "SETTLED");
        }
        String ref = p.containsKey("token_id") ? p.get("token_id") : p.get("transaction_id");
        Map<String, Object> original = ref == null ? null : mTransactions.get(ref);
        if (type.equals("REFUND") || type.equals("CAPTURE")) {
            if (original == null) return error(10, "Unknown transaction " + ref);
            original.put("transaction_status", type.equals("REFUND") ? "REFUNDED" : "CAPTURED");
            return transaction(type, amount, mCards.get(ref), "APPROVED");
        }
        if (!type.matches("SALE|AUTHORIZATION|STORE|CREDIT|FORCE")) return error(11, "Unknown transaction_type " + type);
        Object card = p.containsKey("card_tracks") ? p.get("card_tracks") : p.get("card_number");
        if ("true".equals(p.get("reissue"))) {
            if (original == null) return error(10, "Unknown token " + ref);
            card = mCards.get(ref);
        } else if (card == null) {
            return error(12, "A card is required");
        } else if (original != null && "RESERVED".equals(original.get("transaction_status"))) {
            mTransactions.remove(ref);
            return transaction(ref, type, amount, card, "APPROVED");
        }
        return transaction(type, amount, card, "APPROVED");
    }

    private Object ts(Map<String, String> p) {
        if ("GET_TRANSACTION_ID".equals(p.get("action"))) {
            return transaction(null, 0, null, "RESERVED");
        }
        Map<String, Object> t = mTransactions.get(p.get("transaction_id"));
        return t != null ? t : error(10, "Unknown transaction " + p.get("transaction_id"));
    }

    private Object sl(Map<String, String> p) {
        String action = p.getOrDefault("action", "");
        Map<String, Object> r;
        if (action.equals("SETUP")) {
            r = new HashMap<>();
            r.put("recurring_id", String.valueOf(mNextId++));
            mRecurring.put((String) r.get("recurring_id"), r);
            r.put("recurring_status", "ACTIVE");
        } else if ((r = mRecurring.get(p.get("recurring_id"))) == null) {
            return error(20, "Unknown recurring_id " + p.get("recurring_id"));
        }
        if (action.equals("SETUP") || action.equals("EDIT")) {
            if (p.containsKey("recurring_amount")) r.put("recurring_amount", Double.parseDouble(p.get("recurring_amount")));
            if (p.containsKey("schedule")) r.put("schedule", p.get("schedule"));
        } else if (action.equals("CANCEL")) {
            r.put("recurring_status", "CANCELLED");
        } else if (!action.equals("GET_DETAILS")) {
            return error(21, "Unknown action " + action);
        }
        return r;
    }

    private Map<String, Object> transaction(String aType, double aAmount, Object aCard, String aStatus) {
        return transaction(String.valueOf(mNextId++), aType, aAmount, aCard, aStatus);
    }

    private Map<String, Object> transaction(String aId, String aType, double aAmount, Object aCard, String aStatus) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("transaction_id", aId);
        t.put("transaction_type", aType);
        t.put("transaction_amount", aAmount);
        t.put("transaction_status", aStatus);
        t.put("authorization_code", aCard == null ? null : String.format("%06d", Math.abs(aId.hashCode()) % 1000000));
        t.put("transaction_message", aStatus);
        mTransactions.put(aId, t);
        mCards.put(aId, aCard);
        return t;
    }

    private static Map<String, Object> error(int aCode, String aMessage) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("error", true);
        e.put("error_code", aCode);
        e.put("error_message", aMessage);
        return e;
    }

    private static Map<String, String> form(String aBody) {
        Map<String, String> p = new HashMap<>();
        for (String pair : aBody.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static void send(HttpExchange aExchange, String aBody, String aCode) throws IOException {
        byte[] data = aBody.getBytes(StandardCharsets.UTF_8);
        if (aCode != null) aExchange.getResponseHeaders().add("QS-response-code", aCode);
        aExchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = aExchange.getResponseBody()) {
            out.write(data);
        }
    }
}
