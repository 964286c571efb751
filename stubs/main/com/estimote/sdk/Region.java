// Stand-in for the Estimote beacon SDK's Region: the beacons one monitoring covers (null matches any value).
package com.estimote.sdk;

public class Region {
	final String identifier, proximityUUID;
	final Integer major, minor;

	public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
		this.identifier = identifier;
		this.proximityUUID = proximityUUID;
		this.major = major;
		this.minor = minor;
	}

	boolean covers(Beacon beacon) {
		// Unlike the SDK's regions, the proximity UUID is not matched here.
		return (major == null || major == beacon.getMajor()) && (minor == null || minor == beacon.getMinor());
	}
}
