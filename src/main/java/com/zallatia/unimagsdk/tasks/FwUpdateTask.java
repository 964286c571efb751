/*
 * Runs the update as a chain of exchanges: the begin command with the challenge appended, then a
 * block command per slice of the file, each needing a lone ACK before the next goes. The first
 * non-zero result ends the loop and is the one reported.
 */
package com.zallatia.unimagsdk.tasks;

import IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg;

import com.zallatia.unimagsdk.UniMagManager;

import java.util.Arrays;

/**
 * Sends the challenge back, then the firmware in blocks (128 bytes to a UniMag II, else 64),
 * each acknowledged by the reader.
 */
public class FwUpdateTask extends Task {
	private final uniMagReaderToolsMsg _tools;
	private final boolean _isUniMag2;
	private final byte[] _fileData;
	private final byte[] _challenge;

	public FwUpdateTask(UniMagManager manager, uniMagReaderToolsMsg toolsMsg, boolean isUniMag2, byte[] fileData, byte[] challenge) {
		super(manager);
		_tools = toolsMsg;
		_isUniMag2 = isUniMag2;
		_fileData = fileData;
		_challenge = challenge;
	}

	@Override
	public UniMagManager.TaskType getType() {
		return UniMagManager.TaskType.FwUpdate;
	}

	@Override
	protected void execute() {
		int block = _isUniMag2 ? 128 : 64;
		int result = resultOf(exchange(withCommand(CMD_FW_BEGIN, _challenge)));
		// A 300-byte file in 128-byte blocks goes as 128, 128 and 44 bytes, reporting 42, 85 and
		// 100 percent.
		for(int at = 0; result == 0 && at < _fileData.length; at += block) {
			int end = Math.min(at + block, _fileData.length);
			result = resultOf(exchange(withCommand(CMD_FW_BLOCK, Arrays.copyOfRange(_fileData, at, end))));
			if(result == 0) {
				_tools.onReceiveMsgUpdateFirmwareProgress(100 * end / _fileData.length);
			}
		}
		// A cancel makes exchange return null, which ends the loop with result 1; that result is
		// then not reported.
		if(!isCancelled()) {
			_tools.onReceiveMsgUpdateFirmwareResult(result);
		}
	}

	private static byte[] withCommand(byte command, byte[] data) {
		byte[] payload = new byte[data.length + 1];
		payload[0] = command;
		System.arraycopy(data, 0, payload, 1, data.length);
		return payload;
	}

	/**
	 * @return 0 for an ACK, 1 for no answer, 2 for any other answer
	 */
	private static int resultOf(byte[] answer) {
		return answer == null ? 1 : answer.length == 1 && answer[0] == ACK ? 0 : 2;
	}
}
