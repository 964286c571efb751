package com.zallatia.unimagsdk.tasks;

import com.zallatia.unimagsdk.UniMagManager;

/**
 * Waits for the reader's card packet.
 */
public class SwipeTask extends Task {
	private final double _timeoutSec;

	public SwipeTask(UniMagManager manager, double timeoutSec) {
		super(manager);
		_timeoutSec = timeoutSec;
		_io.clear(); // a card read before the swipe was asked for is not this swipe's
	}

	@Override
	public UniMagManager.TaskType getType() {
		return UniMagManager.TaskType.Swipe;
	}

	@Override
	protected void execute() {
		// Seconds to milliseconds: 2.5 gives 2500.
		byte[] card = receive((long) (_timeoutSec * 1000));
		if(card != null) {
			msg().onReceiveMsgProcessingCardData();
			// Passes 1 when the packet's first byte is 0x02, else 0; an empty packet gives 0.
			msg().onReceiveMsgCardData((byte) (card.length > 0 && card[0] == 0x02 ? 1 : 0), card);
		} else if(!isCancelled()) {
			msg().onReceiveMsgTimeout("no card was swiped in " + _timeoutSec + " s");
		}
	}
}
