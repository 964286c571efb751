package com.zallatia.unimagsdk.tasks;

import com.zallatia.unimagsdk.UniMagManager;

/**
 * Sends the test command: an ACK as result means the reader answers, an empty one that it does not.
 */
public class CommandTestTask extends CommandTask {
	/** The id its result is reported under. */
	public static final int COMMAND_ID = -2;

	public CommandTestTask(UniMagManager manager) {
		// The raw answer is reported; whether it is an ACK is for the receiver of the result to
		// judge.
		super(manager, new byte[] {CMD_TEST}, COMMAND_ID);
	}
}
