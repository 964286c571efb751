package IDTech.MSR.uniMag.UniMagTools;

/**
 * Callbacks of the firmware tasks. A result or return code of 0 is success, 1 a reader that did
 * not answer, 2 a reader that refused.
 */
public interface uniMagReaderToolsMsg {
	/** The reader's firmware update challenge. */
	void onReceiveMsgChallengeResult(int returnCode, byte[] data);
	/** Firmware update progress in percent. */
	void onReceiveMsgUpdateFirmwareProgress(int progressValue);
	/** Firmware update finished. */
	void onReceiveMsgUpdateFirmwareResult(int result);
	/** The firmware-mode tone is playing. */
	void onReceiveMsgSendPowerResult(int result);
}
