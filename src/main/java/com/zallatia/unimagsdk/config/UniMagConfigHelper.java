package com.zallatia.unimagsdk.config;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;
import android.os.Build;

import com.zallatia.unimagsdk.UMLog;

/**
 * Loads the config profile for this device (Build.MANUFACTURER and MODEL, else the default
 * profile) from the XML file set with {@link #setPathFileName(String)}. Failures go to
 * {@link uniMagReaderMsg#onReceiveMsgFailureInfo(int, String)} with index 1: file missing,
 * 2: file not parsed, 3: no profile for this device, 4: profile values not usable.
 */
public class UniMagConfigHelper {
	private static final String TAG = "Config";

	private final uniMagReaderMsg _umrMsg;
	private final String _sdkVersion;
	private String _pathFileName;
	private StructConfigParameters _config;
	private String _loadedXmlVersion;

	public UniMagConfigHelper(uniMagReaderMsg umrMsg, Context context, int sdkVerMajor, int sdkVerMinor) {
		_umrMsg = umrMsg;
		_sdkVersion = sdkVerMajor + "." + sdkVerMinor;
	}

	public String getManufacture() {
		return Build.MANUFACTURER;
	}

	public String getModel() {
		return Build.MODEL;
	}

	public void setPathFileName(String pathFileName) {
		_pathFileName = pathFileName;
	}

	/**
	 * @param validateXML true to refuse a profile whose values cannot code the audio link
	 * @return true if a profile was loaded
	 */
	public boolean loadingXMLFile(boolean validateXML) {
		UMLog.i(TAG, "SDK " + _sdkVersion + " loading config " + _pathFileName);
		// String.valueOf lets an unset path be looked up as the file "null" instead of throwing.
		// false means templates are not read.
		UmXmlParser.UMXmlParseResult r = UmXmlParser.parseFile(String.valueOf(_pathFileName), getManufacture(), getModel(), false);
		if(!r.fileExists) {
			return fail(1, "config file not found: " + _pathFileName);
		}
		// version is null only when parsing threw.
		if(r.version == null) {
			return fail(2, "config file could not be parsed: " + _pathFileName);
		}
		StructConfigParameters c = r.config;
		if(c == null) {
			return fail(3, "no config profile for " + getManufacture() + " " + getModel());
		}
		// samplesPerBit must be even and at least 2: 2 and 4 pass, while 3 or 0 fail.
		if(validateXML && (c.getToneFrequency() <= 0 || c.getSampleRate() <= 0 || c.getSamplesPerBit() < 2 || c.getSamplesPerBit() % 2 != 0)) {
			return fail(4, "config profile " + c.getName() + " has unusable values");
		}
		// Any failure above returns before this, leaving the previously loaded config and version
		// in place.
		_config = c;
		_loadedXmlVersion = r.version;
		return true;
	}

	public StructConfigParameters getConfigParams() {
		return _config;
	}

	public String getLoadedXmlVersion() {
		return _loadedXmlVersion;
	}

	/**
	 * Always returns false, so callers can return its result.
	 */
	private boolean fail(int index, String message) {
		UMLog.w(TAG, message);
		_umrMsg.onReceiveMsgFailureInfo(index, message);
		return false;
	}
}
