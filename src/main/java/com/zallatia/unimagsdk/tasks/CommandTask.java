package com.zallatia.unimagsdk.tasks;

import com.zallatia.unimagsdk.UniMagManager;

/**
 * Sends the caller's command and reports the reader's answer under the caller's id.
 */
public class CommandTask extends Task {
	private final byte[] _command;
	private final int _id;

	public CommandTask(UniMagManager manager, byte[] command, int localCommandID) {
		super(manager);
		_command = command;
		_id = localCommandID;
	}

	@Override
	public UniMagManager.TaskType getType() {
		return UniMagManager.TaskType.Command;
	}

	@Override
	protected void execute() {
		// reportResult turns no answer into an empty array and stays silent once cancelled.
		reportResult(_id, exchange(_command));
	}
}
