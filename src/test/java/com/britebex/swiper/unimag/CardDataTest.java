/*
 * Checks that CardData reads plain packets, where track 1 is the span from '%' to the next '?'
 * wherever it sits in the packet and is null when no '%' part exists. It also checks that
 * UniMagSwiper.from, given an unmasked swipe, keeps the full number and turns the field 2512 into
 * the expiry 1225.
 */
package com.britebex.swiper.unimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.britebex.models.BritebexCard;
import com.britebex.swiper.UniMagSwiper;

import org.junit.Test;

public class CardDataTest {
    @Test
    public void plainPacketsGiveTrack1FromPercentToQuestionMark() {
        CardData plain = new CardData(";4111=2512?%B4111111111111111^DOE/JOHN^2512101?".getBytes());
        assertFalse(plain.isDataEncrypted());
        assertEquals("%B4111111111111111^DOE/JOHN^2512101?", plain.getT1DataAscii());
        assertNull(new CardData(";4111111111111111=2512101?".getBytes()).getT1DataAscii());
    }

    @Test
    public void plainSwipeWithoutMaskGivesTheExpiry() {
        BritebexCard card = UniMagSwiper.from(new CardData("%B4111111111111111^DOE/JOHN^2512101?".getBytes()));
        assertEquals("4111111111111111", card.getCardNumber());
        assertEquals("1225", card.getCardExpiration());
    }
}
