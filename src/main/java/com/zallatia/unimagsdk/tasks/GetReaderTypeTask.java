/*
 * Sends the version command, picks a reader type from the prefix of the ASCII text after the
 * echoed command byte, then reports the raw answer, or an empty one, under COMMAND_ID unless
 * cancelled.
 */
package com.zallatia.unimagsdk.tasks;

import IDTech.MSR.uniMag.uniMagReader.ReaderType;

import com.zallatia.unimagsdk.UniMagManager;

import java.nio.charset.StandardCharsets;

/**
 * Asks the reader's version and sets the reader type it names.
 */
public class GetReaderTypeTask extends Task {
	/** The id its result is reported under. */
	public static final int COMMAND_ID = -3;

	public GetReaderTypeTask(UniMagManager manager) {
		super(manager);
	}

	@Override
	public UniMagManager.TaskType getType() {
		return UniMagManager.TaskType.Command;
	}

	@Override
	protected void execute() {
		byte[] answer = exchange(new byte[] {CMD_VERSION});
		// A missing, too short or non-echoing answer leaves the reader type unchanged; text with
		// neither prefix gives UNKNOWN.
		if(answer != null && answer.length > 1 && answer[0] == CMD_VERSION) {
			String version = new String(answer, 1, answer.length - 1, StandardCharsets.US_ASCII);
			_manager.readerType_set(version.startsWith("UniMag II") ? ReaderType.UM_II
					: version.startsWith("Shuttle") ? ReaderType.SHUTTLE : ReaderType.UNKNOWN);
		}
		reportResult(COMMAND_ID, answer);
	}
}
