package com.zallatia.unimagsdk.tasks;

import com.zallatia.unimagsdk.UniMagManager;

/**
 * Drops the frames received and tells the reader to clear its own buffer.
 */
public class ClearBufferTask extends CommandTask {
	/** The id its result is reported under. */
	public static final int COMMAND_ID = -1;

	public ClearBufferTask(UniMagManager manager) {
		// exchange drops the frames received here before sending the command.
		super(manager, new byte[] {CMD_CLEAR_BUFFER}, COMMAND_ID);
	}
}
