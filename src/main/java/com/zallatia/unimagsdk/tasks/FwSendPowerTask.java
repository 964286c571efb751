/*
 * Switches the tone player to the FIRMWARE tone, twice the profile's tone frequency, and reports
 * result 0 at once; no frame is sent or awaited.
 */
package com.zallatia.unimagsdk.tasks;

import IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg;

import com.zallatia.unimagsdk.UniMagManager;
import com.zallatia.unimagsdk.io.ToneType;

/**
 * Plays the firmware-mode tone, which keeps playing after the task.
 */
public class FwSendPowerTask extends Task {
	private final uniMagReaderToolsMsg _tools;

	public FwSendPowerTask(UniMagManager manager, uniMagReaderToolsMsg toolsMsg) {
		super(manager);
		_tools = toolsMsg;
	}

	@Override
	public UniMagManager.TaskType getType() {
		return UniMagManager.TaskType.FwUpdate;
	}

	@Override
	protected void execute() {
		_io.getTonePlayer().setPlayingTone(ToneType.FIRMWARE);
		_tools.onReceiveMsgSendPowerResult(0);
	}
}
