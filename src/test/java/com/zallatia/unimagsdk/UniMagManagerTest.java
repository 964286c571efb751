/*
 * These tests check UniMagManager against UniMagReaderStandIn, recording every callback instead of
 * reacting to it. Dynamic proxies for uniMagReaderMsg and uniMagReaderToolsMsg put each callback
 * into one queue as its name followed by its arguments. Tests then take the callbacks in order
 * with a 5 s limit. Because tasks run one at a time, run first waits for the previous task to end,
 * idling the main looper so posted work can finish. The tests cover refused starts, commands, task
 * replacement, firmware tools, auto-configuration, config loading and saved logs.
 */
package com.zallatia.unimagsdk;

import static android.os.Looper.getMainLooper;
import static com.zallatia.unimagsdk.UniMagManager.TaskStartRet.NOT_CONNECTED;
import static com.zallatia.unimagsdk.UniMagManager.TaskStartRet.NO_CONFIG;
import static com.zallatia.unimagsdk.UniMagManager.TaskStartRet.NO_READER;
import static com.zallatia.unimagsdk.UniMagManager.TaskStartRet.SDK_BUSY;
import static com.zallatia.unimagsdk.UniMagManager.TaskStartRet.SUCCESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;
import IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg;
import IDTech.MSR.uniMag.uniMagReader.ReaderType;
import IDTech.MSR.uniMag.uniMagReader.SupportStatus;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;

import com.zallatia.unimagsdk.device.UniMagReaderStandIn;
import com.zallatia.unimagsdk.tasks.ClearBufferTask;
import com.zallatia.unimagsdk.tasks.CommandTestTask;
import com.zallatia.unimagsdk.tasks.GetReaderTypeTask;
import com.zallatia.unimagsdk.tasks.Task;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class UniMagManagerTest {
	/**
	 * A relative path, resolved against the working directory of the test run.
	 */
	private static final String CONFIG = "src/main/res/raw/idt_unimagcfg_default.xml";
	private static final byte[] ACK = {Task.ACK};
	private static final byte[] VERSION = "\u0011Shuttle V1.0".getBytes();

	private final Context context = RuntimeEnvironment.getApplication();
	private final UniMagReaderStandIn reader = new UniMagReaderStandIn(48000, 20);
	/** Each callback as its name followed by its arguments. */
	private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
	/**
	 * events is declared above this field, so the queue already exists if the manager's
	 * constructor calls back.
	 */
	private final UniMagManager manager = new UniMagManager(recorder(uniMagReaderMsg.class), context);
	/**
	 * Shares the same queue as the manager's callbacks, so firmware callbacks and reader callbacks
	 * keep one common order.
	 */
	private final uniMagReaderToolsMsg tools = recorder(uniMagReaderToolsMsg.class);

	private <T> T recorder(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			// For example, onReceiveMsgCommandResult(7, bytes) is recorded as
			// {"onReceiveMsgCommandResult", 7, bytes}.
			Object[] event = new Object[args == null ? 1 : args.length + 1];
			event[0] = method.getName();
			if (args != null) System.arraycopy(args, 0, event, 1, args.length);
			events.add(event);
			// Returning true answers boolean callbacks such as getUserGrant, so the manager goes
			// on connecting.
			return method.getReturnType() == boolean.class ? true : null;
		}));
	}

	private Object[] next(String name) throws InterruptedException {
		Object[] event = events.poll(5, TimeUnit.SECONDS);
		// On a timeout the event is null, and the assertion fails while naming the callback it was
		// waiting for.
		assertEquals(name, event == null ? null : event[0]);
		return event;
	}

	/** Starts a task once the one before has ended, and returns its first callback. */
	private Object[] run(Supplier<UniMagManager.TaskStartRet> start, String name) throws InterruptedException {
		// Idling the looper inside the loop lets the running task's posted clean-up run, which is
		// what ends it.
		while (manager.getState_getRunningTask() != null) {
			Thread.sleep(5);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(SUCCESS, start.get());
		return next(name);
	}

	private void assertResult(int id, byte[] answer, Supplier<UniMagManager.TaskStartRet> start) throws InterruptedException {
		Object[] result = run(start, "onReceiveMsgCommandResult");
		// Element 1 is the command id and element 2 is the reader's answer.
		assertEquals(id, result[1]);
		assertArrayEquals(answer, (byte[]) result[2]);
	}

	private void plugIn() {
		// The listener is registered first, so the plug event is not missed.
		manager.listener_register();
		reader.plug(context, true);
	}

	private void connect() throws InterruptedException {
		manager.config_setPath(CONFIG);
		assertTrue(manager.config_load(true));
		plugIn();
		// The three callbacks must arrive in this order after plugging in with a loaded config.
		next("getUserGrant");
		next("onReceiveMsgToConnect");
		next("onReceiveMsgConnected");
	}

	@After
	public void tearDown() {
		// Releases the manager after each test so none of its state carries into the next.
		manager.release();
	}

	@Test
	public void taskStartsAreRefusedWithTheReason() throws Exception {
		assertEquals(NO_READER, manager.task_start_swipe());
		plugIn();
		assertEquals(NO_CONFIG, manager.task_start_connect());
		manager.config_setPath(CONFIG);
		manager.config_load(true);
		assertEquals(NOT_CONNECTED, manager.task_start_swipe());
		assertEquals(SUCCESS, manager.task_start_connect());
		assertEquals(SDK_BUSY, manager.task_start_getReaderType());
	}

	@Test
	public void commandsAnswerThroughTheReaderMsg() throws Exception {
		connect();
		// A command started with its own id, 7 here, gets that same id back in its result.
		assertResult(7, VERSION, () -> manager.task_start_command(new byte[] {Task.CMD_VERSION}, 7));
		assertResult(ClearBufferTask.COMMAND_ID, ACK, manager::task_start_clearBuffer);
		assertResult(CommandTestTask.COMMAND_ID, ACK, manager::task_start_commandTest);
		assertResult(GetReaderTypeTask.COMMAND_ID, VERSION, manager::task_start_getReaderType);
		// The reader type is set from the VERSION answer to the reader-type command.
		assertEquals(ReaderType.SHUTTLE, manager.getState_readerType());
	}

	@Test
	public void aTaskStartedBeforeTheLastOnesClearRunsKeepsRunning() throws Exception {
		connect();
		run(manager::task_start_commandTest, "onReceiveMsgCommandResult");
		while (shadowOf(getMainLooper()).isIdle()) Thread.sleep(5); // its clear is posted
		manager.task_stop();
		assertEquals(SUCCESS, manager.task_start_swipe());
		shadowOf(getMainLooper()).idle();
		assertEquals(SDK_BUSY, manager.task_start_commandTest());
	}

	@Test
	public void firmwareToolsReport() throws Exception {
		connect();
		Object[] challenge = run(() -> manager.task_start_fwGetChallenge(tools), "onReceiveMsgChallengeResult");
		assertEquals(0, challenge[1]);
		byte[] firmware = new byte[300];
		// Seeding the Random makes the 300 firmware bytes the same on every run.
		new Random(1).nextBytes(firmware);
		// The challenge bytes from the previous callback are sent back with the update.
		assertEquals(42, run(() -> manager.task_start_fwUpdate(tools, true, firmware, (byte[]) challenge[2]), "onReceiveMsgUpdateFirmwareProgress")[1]);
		assertEquals(85, next("onReceiveMsgUpdateFirmwareProgress")[1]);
		assertEquals(100, next("onReceiveMsgUpdateFirmwareProgress")[1]);
		assertEquals(0, next("onReceiveMsgUpdateFirmwareResult")[1]);
		assertArrayEquals(firmware, reader.firmware());
		assertEquals(0, run(() -> manager.task_start_fwSendPower(tools), "onReceiveMsgSendPowerResult")[1]);
	}

	@Test
	public void autoConfigFindsTheReadersTemplate() throws Exception {
		plugIn();
		assertEquals(33, run(() -> manager.task_start_autoConfig(CONFIG), "onReceiveMsgAutoConfigProgress")[1]);
		// Each progress step arrives twice: first with the percent only, then with the percent, a
		// number and a template name.
		assertEquals(Arrays.asList("onReceiveMsgAutoConfigProgress", 33, 0.0, "fast"), Arrays.asList(next("onReceiveMsgAutoConfigProgress")));
		assertEquals(66, next("onReceiveMsgAutoConfigProgress")[1]);
		assertEquals(Arrays.asList("onReceiveMsgAutoConfigProgress", 66, 1.0, "standard"), Arrays.asList(next("onReceiveMsgAutoConfigProgress")));
		// The auto-configuration finishes with the template named standard.
		assertEquals("standard", ((StructConfigParameters) next("onReceiveMsgAutoConfigCompleted")[1]).getName());
	}

	@Test
	public void configLoadsGoodFilesAndReportsBadOnes() throws Exception {
		assertEquals(SupportStatus.UNSUPPORTED, manager.getInfo_supportStatus(ReaderType.SHUTTLE));
		manager.config_setPath("missing.xml");
		assertFalse(manager.config_load(true));
		// A missing file fails the load with code 1, and unparsable XML fails it with code 2.
		assertEquals(1, next("onReceiveMsgFailureInfo")[1]);
		File bad = File.createTempFile("config", ".xml");
		// The profile tag is never closed, so the file cannot be parsed.
		Files.writeString(bad.toPath(), "<unimagcfg version=\"2\"><profile name=\"default\"");
		manager.config_setPath(bad.getPath());
		assertFalse(manager.config_load(true));
		assertEquals(2, next("onReceiveMsgFailureInfo")[1]);
		manager.config_setPath(CONFIG);
		assertTrue(manager.config_load(true));
		assertEquals("1.0", manager.getInfo_loadedXmlVersion());
		// Support for SHUTTLE comes from the loaded config; before any load it is UNSUPPORTED.
		assertEquals(SupportStatus.SUPPORTED, manager.getInfo_supportStatus(ReaderType.SHUTTLE));
		assertEquals(SupportStatus.UNSUPPORTED, manager.getInfo_supportStatus(ReaderType.UNKNOWN));
	}

	@Test
	public void savedLogsAreWrittenAndDeleted() throws Exception {
		connect();
		manager.log_setEnableSave(true);
		run(manager::task_start_commandTest, "onReceiveMsgCommandResult");
		// Saving is turned off after one command, so exactly one text log and one wave log are
		// expected.
		manager.log_setEnableSave(false);
		String[] logs = Common.getDir_externalOrSandbox(context).list((dir, name) -> name.startsWith("IDT_UniMag_Log_"));
		// After sorting, the Txt file comes before the Wav file.
		Arrays.sort(logs);
		assertEquals(2, logs.length);
		assertTrue(logs[0].startsWith("IDT_UniMag_Log_Txt_"));
		assertTrue(new String(Files.readAllBytes(new File(Common.getDir_externalOrSandbox(context), logs[0]).toPath())).contains("UniMag II SDK Ver 4.0"));
		assertTrue(logs[1].startsWith("IDT_UniMag_Log_Wav_"));
		// log_delete reports 2 here, matching the two files listed.
		assertEquals(2, manager.log_delete());
	}
}
