package com.britebex.swiper.unimag;

import java.nio.charset.StandardCharsets;

/**
 * A card packet from the reader. An encrypted packet starts with 0x02: length (2 bytes), card
 * type, track status, track 1, 2 and 3 lengths, two status bytes, then masked track 1 in ASCII,
 * masked track 2, the encrypted data and 0x03. Any other packet is the tracks in plain ASCII.
 */
public class CardData {
    private static final int HEADER_LENGTH = 10;

    private final byte[] mData;

    public CardData(byte[] aData) {
        mData = aData;
    }

    public boolean isDataEncrypted() {
        // A packet of HEADER_LENGTH bytes or fewer is taken as plain, even if it starts with 0x02.
        return mData.length > HEADER_LENGTH && mData[0] == 0x02;
    }

    /**
     * @return the whole packet
     */
    public byte[] getByteData() {
        return mData;
    }

    /**
     * @return track 1 (masked in an encrypted packet) from '%' to '?', or null if there is none
     */
    public String getT1DataAscii() {
        if (isDataEncrypted()) {
            // Byte 5 follows 0x02, the two length bytes, the card type and the track status. It is
            // read unsigned, so 0xC8 gives 200, not -56.
            int length = mData[5] & 0xff;
            // A length that runs past the packet's end makes new String throw
            // IndexOutOfBoundsException.
            return length == 0 ? null : new String(mData, HEADER_LENGTH, length, StandardCharsets.US_ASCII);
        }
        String tracks = new String(mData, StandardCharsets.US_ASCII);
        int start = tracks.indexOf('%');
        // The search for '?' starts at the '%', so the end of an earlier track is not matched. For
        // ";123?%B1?" this gives "%B1?".
        int end = tracks.indexOf('?', start);
        return start < 0 || end < 0 ? null : tracks.substring(start, end + 1);
    }
}
