package com.zallatia.unimagsdk.io;

/**
 * The tones the tasks play to the reader, as multiples of the profile's tone frequency.
 */
public enum ToneType {
	/** Powers the reader for normal use. */
	POWER(1),
	/** Powers the reader in firmware mode. */
	FIRMWARE(2);

	/**
	 * TonePlayer multiplies the profile's tone frequency by this.
	 */
	final int factor;

	ToneType(int factor) {
		this.factor = factor;
	}
}
