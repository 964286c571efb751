/*
 * Drives the UniMag swiper under Robolectric. Each test builds a swiper of type UNI_MAG and
 * records every status change and card callback in one queue. The reader object then plays plug,
 * unplug and swipe events into the SDK manager, which the test reaches through private fields.
 * Tests read the queue in order with next(), so every assertion also checks the order in which the
 * swiper reports events. The main looper is idled by hand so that posted callbacks run, and
 * idleUntilFree waits until the manager has no running task before the next step.
 */
package com.britebex.swiper;

import static android.os.Looper.getMainLooper;
import static com.britebex.swiper.BritebexSwiper.Status.CONNECTED;
import static com.britebex.swiper.BritebexSwiper.Status.CONNECTING;
import static com.britebex.swiper.BritebexSwiper.Status.DISCONNECTED;
import static com.britebex.swiper.BritebexSwiper.Status.PROCESSING;
import static com.britebex.swiper.BritebexSwiper.Status.READY_FOR_CARD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import IDTech.MSR.uniMag.uniMagReader;

import com.britebex.models.SwipedCard;
import com.britebex.models.Tender;
import com.zallatia.unimagsdk.UniMagManager;
import com.zallatia.unimagsdk.device.UniMagReaderStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UniMagSwiperTest {
    /**
     * Track 1 data with account 4111111111111111, name DOE/JOHN and a field that starts 2512;
     * swipeGivesTheCard expects it back as the masked number 4111********1111 with expiry 1225
     * (year 25, month 12 turned into month then year).
     */
    private static final String TRACK1 = "%B4111111111111111^DOE/JOHN^2512101000000000000?";

    private final UniMagReaderStandIn reader = new UniMagReaderStandIn(48000, 20);
    /**
     * Both callbacks add to this one queue, so Status values and card objects come out in the
     * order the swiper reported them.
     */
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final BritebexSwiper swiper = BritebexSwiper.with(RuntimeEnvironment.getApplication(), BritebexSwiper.Type.UNI_MAG);
    private UniMagManager manager;

    /** Created, resumed, the reader plugged in: the swiper connects. */
    private void connect() throws Exception {
        listen();
        swiper.onCreate();
        swiper.onResume();
        // idleFor runs the work that onResume posted; the manager is then reached through two
        // private fields, UniMagSwiper.mReader and uniMagReader._manager.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        manager = (UniMagManager) field(uniMagReader.class, "_manager").get(field(UniMagSwiper.class, "mReader").get(swiper));
        while (manager.getIntern_StructConfigParameters() == null) Thread.sleep(10); // loaded on a thread
        // Plugging in must give exactly CONNECTING and then CONNECTED; idleUntilFree then lets the
        // connect task end, so the test's next step starts on an idle manager.
        reader.plug(swiper.mContext, true);
        assertEquals(CONNECTING, next());
        assertEquals(CONNECTED, next());
        idleUntilFree();
    }

    private void listen() {
        swiper.setCallbacks(new BritebexSwiper.Callbacks() {
            public void onCardData(Tender aCard) { events.add(aCard); }
            public void onStatusChange(BritebexSwiper.Status aStatus) { events.add(aStatus); }
        });
    }

    /**
     * Makes a declared, possibly private field readable; throws NoSuchFieldException when the
     * class has no field of that name.
     */
    private static Field field(Class<?> aClass, String aName) throws Exception {
        Field f = aClass.getDeclaredField(aName);
        f.setAccessible(true);
        return f;
    }

    /**
     * Waits at most five seconds and returns null on timeout, so a missing event fails the
     * assertEquals that follows instead of hanging the test.
     */
    private Object next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Sleeps and drains the main looper at least once, then repeats while the manager reports a
     * running task; there is no limit, so a task that never ends blocks the test.
     */
    private void idleUntilFree() throws InterruptedException {
        do {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        } while (manager.getState_getRunningTask() != null);
    }

    @After
    public void tearDown() {
        // Runs after every test, including the one whose swiper never connected.
        swiper.onDestroy();
    }

    @Test
    public void connectsWhenTheReaderIsPluggedIn() throws Exception {
        connect();
        assertEquals(CONNECTED, swiper.getStatus());
        assertEquals(uniMagReader.SupportStatus.SUPPORTED, manager.getInfo_supportStatus(uniMagReader.ReaderType.SHUTTLE));
    }

    @Test
    public void swipeGivesTheCard() throws Exception {
        connect();
        swiper.beginSwipe();
        assertEquals(READY_FOR_CARD, next());
        // swipe returns the raw packet; the card's track data must equal "Shuttle:MagSwipe:"
        // followed by that packet as lowercase two-digit hex.
        byte[] packet = reader.swipe(TRACK1);
        // A swipe reports PROCESSING, then CONNECTED, and only after that delivers the card.
        assertEquals(PROCESSING, next());
        assertEquals(CONNECTED, next());
        SwipedCard card = (SwipedCard) next();
        assertEquals("4111********1111", card.getCardNumber());
        assertEquals("JOHN", card.getAddress().getFirstName());
        assertEquals("DOE", card.getAddress().getLastName());
        assertEquals("1225", card.getCardExpiration());
        StringBuilder hex = new StringBuilder("Shuttle:MagSwipe:");
        for (byte b : packet) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), card.getTrackData());
    }

    @Test
    public void swipeTimesOutAndEndSwipeStopsIt() throws Exception {
        connect();
        // A timeout of 0.2 makes the first swipe end by itself, reporting CONNECTED with no card;
        // the second swipe then checks that endSwipe clears the running task at once and that a
        // later swipe sends no event within 300 ms.
        manager.setCfg_swipeTimeout(0.2);
        swiper.beginSwipe();
        assertEquals(READY_FOR_CARD, next());
        assertEquals(CONNECTED, next());
        idleUntilFree();
        swiper.beginSwipe();
        assertEquals(READY_FOR_CARD, next());
        swiper.endSwipe();
        assertNull(manager.getState_getRunningTask());
        reader.swipe(TRACK1);
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void swipeStartedRightAfterEndSwipeStaysTheRunningTask() throws Exception {
        connect();
        swiper.beginSwipe();
        assertEquals(READY_FOR_CARD, next());
        // endSwipe followed at once by beginSwipe; even after the looper is idled, the new swipe
        // must be the task that the final endSwipe stops, which the empty queue after the last
        // swipe shows.
        swiper.endSwipe();
        swiper.beginSwipe();
        assertEquals(READY_FOR_CARD, next());
        shadowOf(getMainLooper()).idle();
        swiper.endSwipe();
        reader.swipe(TRACK1);
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void pausedOrDestroyedRightAfterResumeListensToNoPlug() throws Exception {
        // A second swiper is destroyed right after its resume, and its posted work is idled away;
        // the tested swiper is then paused right after its resume, and the plug must reach neither
        // of them, so the queue stays empty.
        BritebexSwiper destroyed = BritebexSwiper.with(RuntimeEnvironment.getApplication(), BritebexSwiper.Type.UNI_MAG);
        destroyed.onCreate();
        destroyed.onResume();
        destroyed.onDestroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        listen();
        swiper.onCreate();
        swiper.onResume();
        swiper.onPause();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        reader.plug(swiper.mContext, true);
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void unplugStopsTheSwipeAndDisconnectsOnce() throws Exception {
        connect();
        swiper.beginSwipe();
        assertEquals(READY_FOR_CARD, next());
        // Unplugging during a swipe must clear the running task before plug returns and must
        // report DISCONNECTED; the 300 ms poll checks that no second DISCONNECTED follows.
        reader.plug(swiper.mContext, false);
        assertNull(manager.getState_getRunningTask());
        assertEquals(DISCONNECTED, next());
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }
}
