// Example: a caller swipes a card on the reader stand-in and sells with it through the gateway stand-in; run it as the README says.
package com.britebex.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.britebex.gateway.GatewayStandIn;
import com.britebex.models.BritebexCard;
import com.britebex.models.BritebexError;
import com.britebex.models.BritebexTransaction;
import com.britebex.models.SwipedCard;
import com.britebex.models.Tender;
import com.britebex.network.BritebexRequest;
import com.britebex.network.BritebexResponseHandler;
import com.britebex.network.QSApiRequest;
import com.britebex.swiper.BritebexSwiper;
import com.zallatia.unimagsdk.device.UniMagReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs in a plain Application: the card path alone, without the salon app's start-up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwipeAndSaleExample {
    /**
     * Events from the swiper callbacks, which can arrive on other threads; await takes them in
     * order and discards any it is not waiting for.
     */
    private final LinkedBlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();

    /** Waits for the event, running the main looper meanwhile as Android would. */
    private Object await(Object aExpected) throws InterruptedException {
        // Each wait has ten seconds, after which it throws IllegalStateException naming what it
        // waited for.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Running queued main-looper tasks lets callbacks posted to the main thread reach
            // mEvents.
            shadowOf(getMainLooper()).idle();
            Object event = mEvents.poll(10, TimeUnit.MILLISECONDS);
            // An event matches when it equals aExpected, such as a Status value, or, when
            // aExpected is a Class, when it is an instance of it.
            if (event != null && (event.equals(aExpected) || aExpected instanceof Class && ((Class<?>) aExpected).isInstance(event))) {
                // The short sleep and second idle let work that follows the matched event run
                // before the caller goes on.
                Thread.sleep(20);
                shadowOf(getMainLooper()).idle();
                return event;
            }
        }
        throw new IllegalStateException("no " + aExpected);
    }

    @Test
    public void swipeAndSell() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UniMagReaderStandIn reader = new UniMagReaderStandIn(48000, 20);

        BritebexSwiper swiper = BritebexSwiper.with(context, BritebexSwiper.Type.UNI_MAG);
        swiper.setCallbacks(new BritebexSwiper.Callbacks() {
            public void onCardData(Tender aCard) { mEvents.add(aCard); }
            public void onStatusChange(BritebexSwiper.Status aStatus) {
                System.out.println("swiper: " + aStatus);
                mEvents.add(aStatus);
            }
        });
        swiper.onCreate();
        swiper.onResume();
        // idleFor advances the main looper's clock by 500 ms, running what onCreate and onResume
        // posted.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(1000); // the config loads on a thread

        reader.plug(context, true);
        // The events come in order: CONNECTED after the plug, READY_FOR_CARD after beginSwipe,
        // then the card after the swipe; each await fails on its own timeout.
        await(BritebexSwiper.Status.CONNECTED);
        swiper.beginSwipe();
        await(BritebexSwiper.Status.READY_FOR_CARD);
        reader.swipe("%B5454545454545454^ROE/JANE^2809101000000000000?");
        // The cast holds because await returns only an event that is an instance of SwipedCard.
        SwipedCard card = (SwipedCard) await(SwipedCard.class);
        System.out.println("card number: " + card.getCardNumber());
        System.out.println("name: " + card.getAddress().getFirstName() + " " + card.getAddress().getLastName());
        System.out.println("expiration (MMYY): " + card.getCardExpiration());
        System.out.println("track data: " + card.getTrackData());
        swiper.onPause();
        swiper.onDestroy();

        // The account and key given here are the same pair the request body carries as ACCOUNT and
        // API_KEY.
        GatewayStandIn gateway = new GatewayStandIn("salon-1", "key-1");
        gateway.start();
        // One network thread, no cache, and delivery through Runnable::run on the thread that
        // delivers, so the handler fires without the main looper; request URLs pass through the
        // gateway's rewriter.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack(gateway.rewriter())), 1,
                new ExecutorDelivery(Runnable::run));
        queue.start();
        HashMap<String, String> body = new HashMap<>();
        body.put(BritebexRequest.ACCOUNT, "salon-1");
        body.put(BritebexRequest.API_KEY, "key-1");
        body.put(QSApiRequest.TYPE, QSApiRequest.TYPE_SALE);
        // Fills the sale fields from the swiped card and an amount of 42.50, with no token, as for
        // a fresh sale.
        QSApiRequest.setupPost(body, card, 42.50, null, null);
        final LinkedBlockingQueue<Object> replies = new LinkedBlockingQueue<>();
        queue.add(new QSApiRequest<>(BritebexRequest.Server.CERTIFICATION, BritebexTransaction.class,
                new BritebexResponseHandler<BritebexTransaction>() {
                    @Override
                    public void onResponse(BritebexTransaction aObject, BritebexError aError) {
                        // Either the error or the transaction goes on the queue, so a single poll
                        // gets whichever came.
                        replies.add(aError != null ? aError : aObject);
                    }
                }, body));
        // A null reply after ten seconds falls into the else branch and prints as sale failed:
        // null.
        Object reply = replies.poll(10, TimeUnit.SECONDS);
        if (reply instanceof BritebexTransaction) {
            BritebexTransaction t = (BritebexTransaction) reply;
            System.out.println("transaction " + t.getId() + ": " + t.getType() + " " + t.getAmount() + " " + t.getStatus()
                    + ", authorization " + t.getAuthorizationCode());
        } else {
            System.out.println("sale failed: " + reply);
        }
        queue.stop();
        gateway.stop();
    }
}
