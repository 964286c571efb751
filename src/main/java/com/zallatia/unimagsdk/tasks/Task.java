package com.zallatia.unimagsdk.tasks;

import IDTech.MSR.uniMag.uniMagReaderMsg;

import com.zallatia.unimagsdk.UniMagManager;
import com.zallatia.unimagsdk.io.IOManager;

/**
 * One operation of the SDK, run on its own thread. A frame's first payload byte is the command;
 * the reader answers with a frame whose first byte repeats it, or with {@link #ACK} alone.
 */
public abstract class Task implements Runnable {
	public static final byte ACK = 0x06;
	public static final byte NAK = 0x15;
	public static final byte CMD_CONNECT = 0x10;
	public static final byte CMD_VERSION = 0x11;
	public static final byte CMD_CLEAR_BUFFER = 0x12;
	public static final byte CMD_TEST = 0x13;
	public static final byte CMD_FW_CHALLENGE = 0x20;
	public static final byte CMD_FW_BEGIN = 0x21;
	public static final byte CMD_FW_BLOCK = 0x22;
	/** How long the reader is given to answer a command. */
	protected static final long ANSWER_TIMEOUT_MS = 1000;
	/** How long the power tone plays before the reader is spoken to. */
	protected static final long POWER_UP_MS = 100;

	protected final UniMagManager _manager;
	protected final IOManager _io;
	/**
	 * Volatile because cancel is called from another thread than the one running the task.
	 */
	private volatile boolean _cancelled = false;

	protected Task(UniMagManager manager) {
		_manager = manager;
		_io = manager.getIntern_IOManager();
	}

	public abstract UniMagManager.TaskType getType();

	/**
	 * Asks the task to end; it does so within a moment, quietly.
	 */
	public void cancel() {
		_cancelled = true;
	}

	protected boolean isCancelled() {
		return _cancelled;
	}

	@Override
	public final void run() {
		try {
			execute();
		} finally {
			// task_stop() clears the state of a task it cancelled; a signal would clear the next one
			if(!_cancelled) {
				_manager.task_signalStoppedStatus();
			}
		}
	}

	protected abstract void execute();

	protected uniMagReaderMsg msg() {
		return _manager.getIntern_uniMagReaderMsg();
	}

	/**
	 * @return the next frame from the reader within ms, or null on timeout or cancel
	 */
	protected byte[] receive(long ms) {
		long end = System.currentTimeMillis() + ms;
		try {
			// The wait is polled in slices of at most 20 ms so a cancel is seen quickly, while end
			// keeps the total wait at ms. With ms of 0 or less, it returns null at once.
			for(long left = ms; left > 0 && !_cancelled; left = end - System.currentTimeMillis()) {
				byte[] frame = _io.receive(Math.min(left, 20));
				if(frame != null) {
					return frame;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return null;
	}

	/**
	 * Drops stale frames, sends the payload and waits for the answer.
	 * @return the answer, or null if none came or the task was cancelled
	 */
	protected byte[] exchange(byte[] payload) {
		// Clearing first keeps a stale frame from being taken as this command's answer.
		_io.clear();
		_io.send(payload);
		return receive(ANSWER_TIMEOUT_MS);
	}

	/**
	 * Reports the answer (empty if none) as the result of command id, unless cancelled.
	 */
	protected void reportResult(int id, byte[] answer) {
		if(!_cancelled) {
			msg().onReceiveMsgCommandResult(id, answer == null ? new byte[0] : answer);
		}
	}

	protected void pause(long ms) {
		try {
			// The interrupt flag stays set, so the next receive ends at once with null.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
