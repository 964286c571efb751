// Stand-in for the Estimote beacon SDK's Beacon: one beacon seen by the scanner, by major and minor.
package com.estimote.sdk;

public class Beacon {
	private final int major, minor;

	public Beacon(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}
}
