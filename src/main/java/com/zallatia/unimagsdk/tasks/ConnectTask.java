/*
 * Powers the reader with the POWER tone and, after POWER_UP_MS, either sends the connect command
 * and expects a lone ACK, or, without connect-by-command, takes the reader as answering at once.
 */
package com.zallatia.unimagsdk.tasks;

import com.zallatia.unimagsdk.UniMagManager;
import com.zallatia.unimagsdk.io.ToneType;

/**
 * Powers the reader and, with connect-by-command, waits for it to acknowledge the connect command.
 */
public class ConnectTask extends Task {
	private final boolean _withCommand;

	public ConnectTask(UniMagManager manager, boolean connectWithCommand) {
		super(manager);
		_withCommand = connectWithCommand;
	}

	@Override
	public UniMagManager.TaskType getType() {
		return UniMagManager.TaskType.Connect;
	}

	@Override
	protected void execute() {
		_io.getTonePlayer().setPlayingTone(ToneType.POWER);
		pause(POWER_UP_MS);
		byte[] answer = _withCommand ? exchange(new byte[] {CMD_CONNECT}) : new byte[] {ACK};
		// No answer, any other answer or a cancel stops the tone; the timeout message is sent only
		// when not cancelled.
		if(answer != null && answer.length == 1 && answer[0] == ACK && !isCancelled()) {
			_manager.cxn_setConnected(ToneType.POWER);
		} else {
			_io.getTonePlayer().setPlayingTone(null);
			if(!isCancelled()) {
				msg().onReceiveMsgTimeout("the reader did not answer the connect command");
			}
		}
	}
}
