/*
 * Finds the first template profile the reader answers on. For each template in order it loads the
 * profile, plays the power tone, waits POWER_UP_MS and sends one connect or test command; any
 * frame back counts as an answer. It stops at the first answer, on cancel or when the templates
 * run out, then stops the tone and loads the manager's own profile back before reporting.
 */
package com.zallatia.unimagsdk.tasks;

import IDTech.MSR.XMLManager.StructConfigParameters;

import com.zallatia.unimagsdk.UniMagManager;
import com.zallatia.unimagsdk.io.ToneType;

import java.util.Collections;
import java.util.List;

/**
 * Tries each template profile (power, then the connect or test command) until the reader answers.
 */
public class AutoConfigTask extends Task {
	private final boolean _withCommand;
	private final List<StructConfigParameters> _templates;

	public AutoConfigTask(UniMagManager manager, boolean connectWithCommand, List<StructConfigParameters> templates) {
		super(manager);
		_withCommand = connectWithCommand;
		// A null list acts as an empty one: the loop never runs and the failure message counts 0
		// templates.
		_templates = templates != null ? templates : Collections.<StructConfigParameters>emptyList();
	}

	@Override
	public UniMagManager.TaskType getType() {
		return UniMagManager.TaskType.AutoConfig;
	}

	@Override
	protected void execute() {
		StructConfigParameters found = null;
		for(int i = 0; i < _templates.size() && found == null && !isCancelled(); i++) {
			StructConfigParameters template = _templates.get(i);
			_io.setConfig(template);
			_io.getTonePlayer().setPlayingTone(ToneType.POWER);
			pause(POWER_UP_MS);
			boolean answered = exchange(new byte[] {_withCommand ? CMD_CONNECT : CMD_TEST}) != null;
			if(isCancelled()) {
				break;
			}
			// Progress counts tries, not answers: with 4 templates the second try reports 100*2/4
			// = 50.
			int percent = 100 * (i + 1) / _templates.size();
			msg().onReceiveMsgAutoConfigProgress(percent);
			msg().onReceiveMsgAutoConfigProgress(percent, answered ? 1 : 0, template.getName());
			if(answered) {
				found = template;
			}
		}
		// back to the profile loaded before
		_io.getTonePlayer().setPlayingTone(null);
		_io.setConfig(_manager.getIntern_StructConfigParameters());
		if(isCancelled()) {
			return;
		}
		if(found != null) {
			msg().onReceiveMsgAutoConfigCompleted(found.clone());
		} else {
			msg().onReceiveMsgFailureInfo(5, "auto-config: the reader answered none of " + _templates.size() + " templates");
		}
	}
}
