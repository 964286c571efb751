package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

/**
 * Callbacks through which the SDK reports the reader's state and the results of its tasks.
 * They run on the SDK's task threads or, for plug events, on the main thread.
 */
public interface uniMagReaderMsg {
	/** A connect task has started. */
	void onReceiveMsgToConnect();
	/** The reader answered the connect and is powered. */
	void onReceiveMsgConnected();
	/** The reader was disconnected or unplugged. */
	void onReceiveMsgDisconnected();
	/** A task waited in vain for the reader (connect, swipe). */
	void onReceiveMsgTimeout(String strTimeoutMsg);
	/** A swipe task waits for a card. */
	void onReceiveMsgToSwipeCard();
	/** The answer to a command; empty when the reader did not answer. */
	void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn);
	/** A card packet from the reader; flagOfCardData is 1 for an encrypted packet, else 0. */
	void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData);
	/** The reader has sent card data that is being processed. */
	void onReceiveMsgProcessingCardData();
	/** Saving to the SD card failed. */
	void onReceiveMsgSDCardDFailed(String strMSRData);
	/** A failure: 1 to 4 a config that cannot be loaded (see UniMagConfigHelper), 5 an auto-config that found no profile. */
	void onReceiveMsgFailureInfo(int index, String strMessage);
	/** Auto-config progress in percent. */
	void onReceiveMsgAutoConfigProgress(int progressValue);
	/** Auto-config progress: percent, result of the template tried (1 answered, 0 not) and its name. */
	void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName);
	/** Auto-config found the profile the reader answers to. */
	void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);
	/** Asks the user; true lets the SDK go on (nType 0: connect to the device just plugged in). */
	boolean getUserGrant(int nType, String strMessage);
}
