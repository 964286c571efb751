package com.britebex.swiper;

import android.content.Context;

import com.britebex.models.Tender;

/**
 * A wrapper class to simplify the use of using the payment device
 * to submit transactions or save customer information.
 *
 * BritebexSwiper asynchronously communicates with the payment device.  Results
 * are communicated through a callback object set through
 * {@link #setCallbacks(com.britebex.swiper.BritebexSwiper.Callbacks)}
 */
public abstract class BritebexSwiper {

    /**
     * @exclude
     * The type of swiper that is being used.  This may impact some of the
     * functionality of the class as some swipers implement more functionality
     * than others.
     */
    public static enum Type {
        /**
         * Used in the event that a call to {@link #getType()} is called during
         * a transition between swiper types.
         */
        UNKNOWN,
        /**
         * The IDTech Unimag II
         */
        UNI_MAG
    }

    /**
     * @exclude
     * The current state of the swiper.
     */
    public static enum Status {
        /**
         * The base state of the swiper.  The payment device isn't available.
         */
        DISCONNECTED,
        /**
         * This swiper is connecting to the payment device.  This state occurs
         * for remote swipers once the connection is actually found and started
         * communicating.
         */
        CONNECTING,
        /**
         * This swiper is connected to the payment device and the device is in
         * an idle state
         */
        CONNECTED,
        /**
         * This swiper is connected to the payment device and ready to read a
         * card.
         */
        READY_FOR_CARD,
        /**
         * This swiper is currently processing a card.
         */
        PROCESSING,
        /**
         *  An error has occurred.  This error typically triggers a disconnect.
         */
        ERROR
    }

    /**
     * The callback interface used in communicating the swipe results from the
     * swiper to the application.
     */
    public interface Callbacks {
        /**
         * Called with the {@link Tender} read from a swiped card.
         * @param aCard An object representing the card data.
         */
        public void onCardData(Tender aCard);
        /**
         * Called each time setStatus runs, with the new status, even when it is the same as
         * before.
         */
        public void onStatusChange(Status aStatus);
    }

    /**
     * May be null; callbacks are skipped until setCallbacks is called.
     */
    protected Callbacks mCallbacks;
    protected Context mContext;

    protected Status mStatus = Status.DISCONNECTED;

    /**
     * Create an instance of the buefin swiper
     * @param aContext the activity context
     * @return A non-null swiper object
     */
    public static BritebexSwiper with(Context aContext, Type aType) {
        // Every type, including UNKNOWN, falls through to a UniMagSwiper, so the result is never
        // null.
        BritebexSwiper result = null;
        switch(aType) {
            case UNI_MAG:
            default:
                result = new UniMagSwiper();
                break;
        }

        if (result != null) {
            // Keeps the application context rather than the activity, so the swiper does not hold
            // the activity after it is destroyed.
            result.mContext = aContext.getApplicationContext();
        }

        return result;
    }

    /**
     * Guards the lifecycle methods. mContext is only set by with(), so a swiper built any other
     * way fails here.
     */
    private void checkSetup() {
        if (mContext == null) {
            throw new RuntimeException("Application Context must be supplied to before the swiper maybe used");
        }
    }

    /**
     * Must me called in the activity's onCreate or the fragment's onCreateView
     */
    public void onCreate() {
        checkSetup();
    }

    /**
     * Sets the callbacks that the activity wishes to receive
     * @param aCallbacks The callbacks to use to notify the activity
     */
    public void setCallbacks(Callbacks aCallbacks) {
        mCallbacks = aCallbacks;
    }

    /**
     * Must me called in the activity's onPause or the fragment's onPause
     */
    public void onPause() {
        checkSetup();
    }

    /**
     * Must me called in the activity's onResume or the fragment's onResume
     */
    public void onResume() {
        checkSetup();
    }

    /**
     * Must me called in the activity's onDestroy or the fragment's onDestroy
     */
    public void onDestroy() {
        // Sets the field directly, so callbacks are not told about this status change.
        mStatus = Status.DISCONNECTED;
    }

    /**
     * Returns the type of the payment device
     * @return
     */
    public abstract Type getType();
    /**
     * Gets the current status of the swiper
     * @return
     */
    public Status getStatus() {
        return mStatus;
    }

    /**
     * Tells the device that it should start accepting input.
     */
    public abstract void beginSwipe();
    /**
     * Tells the swiper to stop accepting input.
     */
    public abstract void endSwipe();

    /**
     * Helper function to set states and trigger the callback.
     */
    protected void setStatus(Status aStatus) {
        mStatus = aStatus;
        // The status is stored even when no callbacks are set.
        if (mCallbacks != null) mCallbacks.onStatusChange(aStatus);
    }
}
