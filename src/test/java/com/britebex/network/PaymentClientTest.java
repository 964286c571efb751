/*
 * Tests the payment requests against a gateway object started for each test: each test builds a
 * form body, sends a request through a Volley queue whose URLs the gateway's rewriter rewrites,
 * and blocks until the request's handler fires. Reply records the object or error it is handed and
 * releases a latch that send waits on for up to ten seconds. The tests cover sales, refunds by
 * token, reserve and status lookups, recurring setup, details and cancel, parsed and raw reports,
 * and the error codes for a refused key and a transport failure.
 */
package com.britebex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.ExecutorDelivery;
import com.britebex.gateway.GatewayStandIn;
import com.britebex.models.BillingAddress;
import com.britebex.models.BritebexCard;
import com.britebex.models.BritebexError;
import com.britebex.models.BritebexTransaction;
import com.britebex.models.RecurringTransaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PaymentClientTest {
    private static final BritebexRequest.Server SERVER = BritebexRequest.Server.CERTIFICATION;

    private GatewayStandIn mGateway;
    private RequestQueue mQueue;

    /** Collects the one reply a request gets. */
    static class Reply<T> extends BritebexResponseHandler<T> {
        final CountDownLatch done = new CountDownLatch(1);
        T object;
        BritebexError error;

        @Override
        public void onResponse(T aObject, BritebexError aError) {
            // Both fields take the handler's arguments as given; the tests check which one is null
            // to tell success from failure.
            object = aObject;
            error = aError;
            done.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        // A new gateway for each test matters to the report test, which expects exactly the two
        // transactions it made.
        mGateway = new GatewayStandIn("acct-1", "key-1");
        mGateway.start();
        mQueue = queue(mGateway.rewriter());
    }

    @After
    public void tearDown() {
        mQueue.stop();
        mGateway.stop();
    }

    private static RequestQueue queue(HurlStack.UrlRewriter aRewriter) {
        // Delivery runs on the network thread through Runnable::run, so handlers fire without a
        // main looper while send blocks the test thread on the latch.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack(aRewriter)), 1,
                new ExecutorDelivery(Runnable::run));
        queue.start();
        return queue;
    }

    private <T> Reply<T> send(Request<?> aRequest, Reply<T> aReply) throws InterruptedException {
        mQueue.add(aRequest);
        // Fails the test if no reply arrives in ten seconds; the reply is returned so callers can
        // read its object or error.
        assertTrue("no reply", aReply.done.await(10, TimeUnit.SECONDS));
        return aReply;
    }

    /**
     * Pairs are key then value in turn and go in after the account and key, so a pair can replace
     * them, as API_KEY wrong does in the refusal tests; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static HashMap<String, String> body(String... aPairs) {
        HashMap<String, String> body = new HashMap<>();
        body.put(BritebexRequest.ACCOUNT, "acct-1");
        body.put(BritebexRequest.API_KEY, "key-1");
        for (int i = 0; i < aPairs.length; i += 2) body.put(aPairs[i], aPairs[i + 1]);
        return body;
    }

    private BritebexTransaction qs(HashMap<String, String> aBody) throws InterruptedException {
        Reply<BritebexTransaction> reply = new Reply<>();
        send(new QSApiRequest<>(SERVER, BritebexTransaction.class, reply, aBody), reply);
        assertNull(reply.error);
        return reply.object;
    }

    private BritebexTransaction sale(double aAmount) throws Exception {
        BritebexCard card = new BritebexCard();
        card.setCardNumber("4111111111111111");
        card.setCardExpiration("1228");
        BillingAddress address = new BillingAddress();
        address.setFirstName("JOHN");
        address.setLastName("DOE");
        card.setAddress(address);
        HashMap<String, String> body = body(QSApiRequest.TYPE, QSApiRequest.TYPE_SALE);
        QSApiRequest.setupPost(body, card, aAmount, null, null);
        return qs(body);
    }

    @Test
    public void saleWithCardGivesNewTransactionWithAmount() throws Exception {
        // Two sales in a row must get different ids; only the first is checked for type, amount
        // and status.
        BritebexTransaction first = sale(25.5);
        BritebexTransaction second = sale(10.0);
        assertEquals(QSApiRequest.TYPE_SALE, first.getType());
        assertEquals(25.5, first.getAmount(), 0.001);
        assertEquals("APPROVED", first.getStatus());
        assertNotEquals(first.getId(), second.getId());
    }

    @Test
    public void refundByTokenIsAReissue() throws Exception {
        BritebexTransaction sale = sale(25.5);
        HashMap<String, String> body = body(QSApiRequest.TYPE, QSApiRequest.TYPE_REFUND);
        // Passing the sale id as token with no card makes setupPost mark the body as a reissue
        // with that token, which the next two asserts check before anything is sent.
        QSApiRequest.setupPost(body, null, 25.5, sale.getId(), null);
        assertEquals("true", body.get(QSApiRequest.REISSUE));
        assertEquals(sale.getId(), body.get(QSApiRequest.TOKEN));
        BritebexTransaction refund = qs(body);
        assertEquals(QSApiRequest.TYPE_REFUND, refund.getType());
        assertNotEquals(sale.getId(), refund.getId());

        // A status lookup of the original sale then shows it REFUNDED, so the refund acted on that
        // sale.
        Reply<BritebexTransaction> status = new Reply<>();
        send(new TSApiRequest<>(SERVER, BritebexTransaction.class, status,
                body(TSApiRequest.ACTION, TSApiRequest.ACTION_STATUS, TSApiRequest.ID, sale.getId())), status);
        assertEquals("REFUNDED", status.object.getStatus());
    }

    @Test
    public void setupPostWithoutPaymentOrTokenThrows() {
        try {
            // With neither card nor token setupPost throws a VolleyError at once, before any
            // request is made.
            QSApiRequest.setupPost(new HashMap<String, String>(), null, 5.0, null, null);
            fail();
        } catch (VolleyError e) {
            assertEquals("A Token is required if not submitting a payment method", e.getMessage());
        }
    }

    @Test
    public void gatewayErrorReplyGivesItsCodeAndMessage() throws Exception {
        // The pair replaces the key body() put in, so the gateway refuses the request and the
        // error carries code 3 and its message.
        HashMap<String, String> body = body(QSApiRequest.TYPE, QSApiRequest.TYPE_SALE, BritebexRequest.API_KEY, "wrong");
        QSApiRequest.setupPost(body, new BritebexCard(), 1.0, null, null);
        Reply<BritebexTransaction> reply = new Reply<>();
        send(new QSApiRequest<>(SERVER, BritebexTransaction.class, reply, body), reply);
        assertNull(reply.object);
        assertEquals(3, reply.error.getCode());
        assertEquals("Invalid account_id or api_accesskey", reply.error.getMessage());
    }

    @Test
    public void transportFailureGivesCodeZero() throws Exception {
        // With the gateway stopped the request fails in transport, and the handler gets an error
        // with code 0 rather than a gateway code.
        mGateway.stop();
        Reply<BritebexTransaction> reply = new Reply<>();
        send(new QSApiRequest<>(SERVER, BritebexTransaction.class, reply, body()), reply);
        assertNull(reply.object);
        assertEquals(0, reply.error.getCode());
    }

    @Test
    public void reservedTransactionIdReportsItsStatus() throws Exception {
        Reply<BritebexTransaction> reserved = new Reply<>();
        // Reserve takes no id; the id it returns is then looked up by a status request.
        send(new TSApiRequest<>(SERVER, BritebexTransaction.class, reserved,
                body(TSApiRequest.ACTION, TSApiRequest.ACTION_RESERVE)), reserved);
        Reply<BritebexTransaction> status = new Reply<>();
        send(new TSApiRequest<>(SERVER, BritebexTransaction.class, status,
                body(TSApiRequest.ACTION, TSApiRequest.ACTION_STATUS, TSApiRequest.ID, reserved.object.getId())), status);
        assertEquals(reserved.object.getId(), status.object.getId());
        assertEquals("RESERVED", status.object.getStatus());
    }

    @Test
    public void recurringPaymentSetupDetailsCancel() throws Exception {
        Reply<RecurringTransaction> setup = new Reply<>();
        // recurring_amount and schedule are raw keys, not constants; details then gives them back
        // as a 30.0 amount and a MONTHLY schedule.
        send(new SLApiRequest(SERVER, setup, body(SLApiRequest.ACTION, SLApiRequest.ACTION_SETUP,
                "recurring_amount", "30.0", "schedule", "MONTHLY")), setup);
        String id = setup.object.getId();
        Reply<RecurringTransaction> details = new Reply<>();
        send(new SLApiRequest(SERVER, details, body(SLApiRequest.ACTION, SLApiRequest.ACTION_DETAILS, "recurring_id", id)), details);
        assertEquals(30.0, details.object.getAmount(), 0.001);
        assertEquals("MONTHLY", details.object.getSchedule());
        Reply<RecurringTransaction> cancel = new Reply<>();
        send(new SLApiRequest(SERVER, cancel, body(SLApiRequest.ACTION, SLApiRequest.ACTION_CANCEL, "recurring_id", id)), cancel);
        assertEquals("CANCELLED", cancel.object.getStatus());
    }

    @Test
    public void reportListsTheTransactions() throws Exception {
        BritebexTransaction sale = sale(25.5);
        HashMap<String, String> body = body(QSApiRequest.TYPE, QSApiRequest.TYPE_REFUND);
        QSApiRequest.setupPost(body, null, 25.5, sale.getId(), null);
        BritebexTransaction refund = qs(body);
        Reply<List<BritebexTransaction>> report = new Reply<>();
        send(new RSApiRequest(SERVER, report, body()), report);
        // The report must list exactly the sale and then the refund, in that order.
        assertEquals(2, report.object.size());
        assertEquals(sale.getId(), report.object.get(0).getId());
        assertEquals(refund.getId(), report.object.get(1).getId());
    }

    @Test
    public void rawReportGivesTextOrTheResponseCodeError() throws Exception {
        BritebexTransaction sale = sale(25.5);
        Reply<String> raw = new Reply<>();
        send(new RSApiRawRequest(SERVER, raw, body()), raw);
        // The raw report is text whose start is the sale id, SALE and 25.5; the assert message
        // shows the whole text on failure.
        assertTrue(raw.object, raw.object.startsWith(sale.getId() + ",SALE,25.5"));

        Reply<String> refused = new Reply<>();
        // A wrong key gives no text and error code 3, as for the refused sale.
        send(new RSApiRawRequest(SERVER, refused, body(BritebexRequest.API_KEY, "wrong")), refused);
        assertNull(refused.object);
        assertEquals(3, refused.error.getCode());
    }
}
