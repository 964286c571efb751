/*
 * Sends the firmware-challenge command once and hands the outcome to the tools callback; after a
 * cancel nothing is reported.
 */
package com.zallatia.unimagsdk.tasks;

import IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg;

import com.zallatia.unimagsdk.UniMagManager;

import java.util.Arrays;

/**
 * Gets the challenge the reader wants back at the start of a firmware update.
 */
public class FwGetChallengeTask extends Task {
	private final uniMagReaderToolsMsg _tools;

	public FwGetChallengeTask(UniMagManager manager, uniMagReaderToolsMsg toolsMsg) {
		super(manager);
		_tools = toolsMsg;
	}

	@Override
	public UniMagManager.TaskType getType() {
		return UniMagManager.TaskType.FwUpdate;
	}

	@Override
	protected void execute() {
		byte[] answer = exchange(new byte[] {CMD_FW_CHALLENGE});
		if(isCancelled()) {
			return;
		}
		// Result 0 carries the bytes after the echoed command byte; 1 means no answer came; 2
		// covers an answer too short or echoing another command; both failures give an empty
		// array.
		if(answer == null) {
			_tools.onReceiveMsgChallengeResult(1, new byte[0]);
		} else if(answer.length > 1 && answer[0] == CMD_FW_CHALLENGE) {
			_tools.onReceiveMsgChallengeResult(0, Arrays.copyOfRange(answer, 1, answer.length));
		} else {
			_tools.onReceiveMsgChallengeResult(2, new byte[0]);
		}
	}
}
