package com.zallatia.unimagsdk;

/**
 * Build-time customization of the SDK.
 */
public class SdkCustomization {
	/**
	 * 0: on attach, ask the user through getUserGrant whether to connect to the device.
	 */
	public static final int CUST = 0;
}
