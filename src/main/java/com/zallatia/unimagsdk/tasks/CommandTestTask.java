package com.zallatia.unimagsdk.tasks;

import com.zallatia.unimagsdk.UniMagManager;

/**
 * Sends the test command: an ACK as result means the reader answers, an empty one that it does not.
 */
public class CommandTestTask extends Task {
	/** The id its result is reported under. */
	public static final int COMMAND_ID = -2;

	public CommandTestTask(UniMagManager manager) {
		super(manager);
	}

	@Override
	public UniMagManager.TaskType getType() {
		return UniMagManager.TaskType.Command;
	}

	@Override
	protected void execute() {
		reportResult(COMMAND_ID, exchange(new byte[] {CMD_TEST}));
	}
}
