package com.zallatia.unimagsdk.tasks;

import com.zallatia.unimagsdk.UniMagManager;

/**
 * Drops the frames received and tells the reader to clear its own buffer.
 */
public class ClearBufferTask extends Task {
	/** The id its result is reported under. */
	public static final int COMMAND_ID = -1;

	public ClearBufferTask(UniMagManager manager) {
		super(manager);
	}

	@Override
	public UniMagManager.TaskType getType() {
		return UniMagManager.TaskType.Command;
	}

	@Override
	protected void execute() {
		reportResult(COMMAND_ID, exchange(new byte[] {CMD_CLEAR_BUFFER}));
	}
}
