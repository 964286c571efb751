/*
 * Drives a magnetic-stripe reader library and turns its callbacks into the base class's Status
 * changes and card results. onCreate creates the reader and loads its XML config, copying that
 * file from a raw resource into the cache directory the first time. onResume, onPause and
 * onDestroy register, unregister and release the reader, and from converts swiped data into a card
 * with number, name and expiry. Every method that uses mReader needs onCreate to have run first.
 */
package com.britebex.swiper;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.britebex.models.BillingAddress;
import com.britebex.models.BritebexCard;
import com.britebex.models.SwipedCard;
import com.britebex.swiper.unimag.CardData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class UniMagSwiper extends BritebexSwiper implements uniMagReaderMsg {
    private static final String ID = "idt_unimagcfg_default";
    private static final String CONFIG_PATH = ID + ".xml";

    private uniMagReader mReader;

    /**
     * Tied to the main looper, so the delayed registration in onResume runs on the main thread
     * whatever thread calls onResume.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    UniMagSwiper() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // super.onCreate has already thrown if no context was set; the reader must exist before
        // loadConfig, which hands it to a worker thread.
        mReader = new uniMagReader(this, mContext);

        loadConfig();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listener registration is delayed by 500 ms after resume; onPause and onDestroy drop it
        // if it has not run yet.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mReader.registerListen();
            }
        }, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacksAndMessages(null);

        // Gonna make sure it is disconnected
        mReader.unregisterListen();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);

        mReader.release();
        // After release the field is null, so using this swiper again needs a fresh onCreate.
        mReader = null;
    }

    private void loadConfig() {
        File outputDir = mContext.getCacheDir();
        final File cfg = new File(outputDir, CONFIG_PATH);

        // A cached copy is reused as it is; the raw resource is copied only when no file exists
        // yet, and if that copy fails the status is set to ERROR and loading is skipped.
        if (!cfg.exists()) {
            if (!loadFromRaw(cfg)) {
                Log.e("UniMagSwiper", "Couldn't locate a config.  Place the default at res/raw/" + CONFIG_PATH);
                setStatus(Status.ERROR);
                return;
            }
        }

        try {
            Log.d("UniMagSwiper", "Opening " + cfg.getCanonicalPath());
            final String path = cfg.getCanonicalPath();
            // The local copy lets the worker thread keep using this reader even if onDestroy nulls
            // the field first, and the loading runs off the calling thread so onCreate does not
            // wait for it.
            final uniMagReader reader = mReader;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    reader.setXMLFileNameWithPath(path);
                    reader.loadingConfigurationXMLFile(true);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("UniMagSwiper", "Couldn't locate a config.  Place the default at res/raw/" + CONFIG_PATH);
            setStatus(Status.ERROR);
        }
    }

    private boolean loadFromRaw(File aFile) {
        boolean result = false;
        // getIdentifier returns 0 when the app has no raw resource with that name, which leaves
        // the result false.
        int res = mContext.getResources().getIdentifier(ID, "raw", mContext.getPackageName());
        if (res != 0) {
            try {
                InputStream in = mContext.getResources().openRawResource(res);

                // available() is taken as the full size and one read call fills the buffer, which
                // is then written as the whole cache file; any exception leaves the result false.
                int length = in.available();
                byte[] buffer = new byte[length];
                in.read(buffer);
                in.close();

                FileOutputStream fout = new FileOutputStream(aFile);
                fout.write(buffer);
                fout.close();

                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public Type getType() {
        return Type.UNI_MAG;
    }

    @Override
    public void beginSwipe() {
        mReader.startSwipeCard();
    }

    @Override
    public void endSwipe() {
        mReader.stopSwipeCard();
    }

    @Override
    public void onReceiveMsgToConnect() {
        // Each reader message below maps to one Status through setStatus, which also notifies the
        // callbacks when they are set.
        setStatus(Status.CONNECTING);
    }

    @Override
    public void onReceiveMsgConnected() {
        setStatus(Status.CONNECTED);
    }

    @Override
    public void onReceiveMsgDisconnected() {
        setStatus(Status.DISCONNECTED);
    }

    @Override
    public void onReceiveMsgTimeout(String strTimeoutMsg) {
        // A timeout returns the swiper to the idle connected state
        setStatus(Status.CONNECTED);
    }

    @Override
    public void onReceiveMsgToSwipeCard() {
        setStatus(Status.READY_FOR_CARD);
    }

    @Override
    public void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn) {
        // Don't care
    }

    @Override
    public void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData) {
        // The status goes back to CONNECTED before the card is delivered, so a callback that
        // checks getStatus sees the idle state.
        setStatus(Status.CONNECTED);
        if (mCallbacks != null) {
            mCallbacks.onCardData(from(new CardData(cardData)));
        }
    }

    @Override
    public void onReceiveMsgProcessingCardData() {
        setStatus(Status.PROCESSING);
    }

    @Override
    public void onReceiveMsgSDCardDFailed(String strMSRData) {
        setStatus(Status.ERROR);
    }

    @Override
    public void onReceiveMsgFailureInfo(int index, String strMessage) {
        Log.e("UniMagSwiper", "Error(" + index + "): " + strMessage);
        setStatus(Status.ERROR);
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int progressValue) {
        // Don't care
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int percent, double result,
            String profileName) {
        // Don't care
    }

    @Override
    public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile) {
        // Don't care
    }

    @Override
    public boolean getUserGrant(int nType, String strMessage) {
        // Don't care
        return true;
    }

    /**
     * Encrypted swipes become a SwipedCard whose track data is the raw bytes as lowercase hex
     * after a fixed prefix; plain swipes give a BritebexCard.
     */
    public static BritebexCard from(CardData aData) {
        BritebexCard c;
        if (aData.isDataEncrypted()) {
            c = new SwipedCard();
            StringBuffer sf = new StringBuffer();
            // Each byte becomes two lowercase hex digits; %x on a Byte adds 256 to negative
            // values, so -1 becomes ff and 10 becomes 0a.
            for (int i = 0; i < aData.getByteData().length; i++) {
                sf.append(String.format("%02x", aData.getByteData()[i]));
            }

            ((SwipedCard) c).setTrackData("Shuttle:MagSwipe:" + sf.toString());
        } else {
            c = new BritebexCard();
        }

        String track1 = aData.getT1DataAscii();

        if (track1 != null) {
            // Track 1 layout: the PAN starts at index 2 and runs to the first '^', then comes
            // LAST/FIRST up to the next '^', then the expiry: up to '*' when masked, else its 4
            // digits. A missing '^' or '/' gives -1 and substring throws.
            int i = track1.indexOf("^");
            // Example: "%B4111111111111111^DOE/JOHN^2512..." gives the number 4111111111111111,
            // the last name DOE and the first name JOHN.
            c.setCardNumber(track1.substring(2, i));

            BillingAddress ba = new BillingAddress();

            int j = track1.indexOf("/", i);
            ba.setLastName(track1.substring(i + 1, j).trim());
            i = j;

            j = track1.indexOf("^", i);
            ba.setFirstName(track1.substring(i + 1, j).trim());
            i = j;
            c.setAddress(ba);

            j = track1.indexOf("*", i);
            // With no '*', the expiry is the four characters after the second '^', or fewer if the
            // track ends sooner; min keeps the end index inside the string.
            if (j < 0) j = Math.min(i + 5, track1.length());
            String expiration = track1.substring(i + 1, j);
            // An expiry of any other length, such as one cut short or a masked run longer than
            // four characters, is left unset.
            if (expiration.length() == 4) {
                // The track stores the year before the month, so "2512" is stored as "1225".
                c.setCardExpiration(expiration.substring(2) + expiration.substring(0, 2));
            }
        }
        return c;
    }
}
