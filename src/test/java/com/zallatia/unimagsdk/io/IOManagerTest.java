package com.zallatia.unimagsdk.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IOManagerTest {
	@Test
	public void framesDecodeOnlyInTheirOwnBitTimeAndWithAGoodCheckByte() {
		byte[] payload = "Shuttle".getBytes();
		short[] samples = IOManager.encode(payload, 20);
		assertArrayEquals(payload, IOManager.decode(samples, samples.length, 20));
		assertNull(IOManager.decode(samples, samples.length, 40));
		// inverting the level from the middle of payload bit 4 on flips that bit alone
		for (int i = (16 + 2 * 8 + 4) * 20 + 10; i < samples.length; i++) {
			samples[i] = (short) -samples[i];
		}
		assertNull(IOManager.decode(samples, samples.length, 20));
	}
}
