package com.zallatia.unimagsdk;

import static com.zallatia.unimagsdk.UniMagManager.TaskStartRet.NO_CONFIG;
import static com.zallatia.unimagsdk.UniMagManager.TaskStartRet.NO_READER;
import static com.zallatia.unimagsdk.UniMagManager.TaskStartRet.NOT_CONNECTED;
import static com.zallatia.unimagsdk.UniMagManager.TaskStartRet.SDK_BUSY;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;
import IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReader.ReaderType;
import IDTech.MSR.uniMag.uniMagReader.SupportStatus;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zallatia.unimagsdk.config.UmXmlParser;
import com.zallatia.unimagsdk.config.UniMagConfigHelper;
import com.zallatia.unimagsdk.io.IOManager;
import com.zallatia.unimagsdk.io.ToneType;
import com.zallatia.unimagsdk.tasks.AutoConfigTask;
import com.zallatia.unimagsdk.tasks.ClearBufferTask;
import com.zallatia.unimagsdk.tasks.CommandTask;
import com.zallatia.unimagsdk.tasks.CommandTestTask;
import com.zallatia.unimagsdk.tasks.ConnectTask;
import com.zallatia.unimagsdk.tasks.FwGetChallengeTask;
import com.zallatia.unimagsdk.tasks.FwSendPowerTask;
import com.zallatia.unimagsdk.tasks.FwUpdateTask;
import com.zallatia.unimagsdk.tasks.GetReaderTypeTask;
import com.zallatia.unimagsdk.tasks.SwipeTask;
import com.zallatia.unimagsdk.tasks.Task;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Base functionality layer for the IDTech UniMag SDK. This class
 * is used for, among other things,
 * <ul>
 * <li>detecting attached readers
 * <li>connecting to readers
 * <li>sending commands to the reader
 * <li>receiving card swipes
 * </ul>
 * Each operation runs as a {@link Task} on its own thread; only one task runs at a time.
 * @see IOManager
 * @see uniMagReader
 */

public class UniMagManager {
	/**
	 * Major SDK version
	 */
	private final static int SDK_VER_MAJOR = 4;
	/**
	 * Minor SDK version
	 * @see #SDK_VER_MAJOR
	 */
	private final static int SDK_VER_MINOR = 0;
	/**
	 * Combined SDK version string
	 */
	private final static String SDK_VER_STRING = "UniMag II SDK Ver 4.0";
	/**
	 * Log tag
	 */
	private static final String TAG = "SDK";
	
	/**
	 * Messaging object, used for decoupling UI code from logic code
	 */
	private final uniMagReaderMsg _umrMsg;
	/**
	 * App context
	 */
	private final Context _context;
	/**
	 * I/O manager class - used to facilitate Reader connections and low-level command input/output
	 */
	private final IOManager _ioManager;
	/**
	 * Helper for configuration files
	 */
	private final UniMagConfigHelper _configHelper;
	
	/**
	 * Listener used to wrap {@link BroadcastReceiver} implementations
	 * for {@link Intent}s listened to
	 */
	private final BroadcastReceiver _listener;
	/**
	 * Lock guarding changes of the attached and connected states
	 * together with the playing tone.
	 */
	private final Object _actLock;
	
	// State/persistent run-time and initialization data below
	//
	/**
	 * True: we have called {@link Context#registerReceiver(BroadcastReceiver, IntentFilter)} and that call has
	 * not been "undone" by a call to {@link Context#unregisterReceiver(BroadcastReceiver)}.
	 * <p>False otherwise.
	 */
	private volatile boolean _state_isListenerRegistered = false;
	/**
	 * True: a device is attached to the headset jack
	 * <p>False otherwise.
	 */
	private volatile boolean _state_isAttached = false;
	
	
	/**
	 * True: a connection with the card reader has been established.
	 * <p>False otherwise.
	 */
	private volatile boolean _state_isConnected = false;
	
	/**
	 * The type of reader found, or null if unknown.
	 */
	private volatile uniMagReader.ReaderType _state_readerType = null;
	
	
	
	/**
	 * Currently running task, or null if no task is running.
	 */
	private volatile Task _state_task = null;
	/**
	 * Currently running task's thread. Kept so that {@link #task_stop()}
	 * can wait for the task to finish after cancelling it.
	 */
	private volatile Thread _state_task_thread = null;
	
	// Persistent configuration data for our components below
	//
	/**
	 * {@link IOManager} configuration
	 * @see IOManager#setConfig(StructConfigParameters)
	 */
	private StructConfigParameters _cfg_config;
	/**
	 * The version of the XML file {@link #_cfg_config} was loaded from,
	 * relating to {@link UniMagConfigHelper#getLoadedXmlVersion()}.
	 */
	private String _cfg_loadedXmlVersion;
	/**
	 * Configuration - length of time to wait until timing out a swipe card detection
	 */
	private double _cfg_swipeTimeoutSec;
	// Connecting the reader with a command is enabled by default.
	private boolean _cfg_connectReaderWithCommand = true;
	/**
	 * Public constructor
	 * @param umrMsg Object for messaging the I/O implementation 
	 * @param context Android app Context
	 */
	public UniMagManager(uniMagReaderMsg umrMsg, Context context) {
		
		// Both arguments are checked up front so construction fails before any helper is built.
		if(umrMsg == null || context == null) {
			throw new NullPointerException();
		}
		_umrMsg = umrMsg;
		_context = context;
		_listener = new UMListener();
		_ioManager = new IOManager(context);
		_configHelper = new UniMagConfigHelper(_umrMsg, _context, SDK_VER_MAJOR, SDK_VER_MINOR);
		_actLock = new Object();
		
		_cfg_config = null;
		_cfg_loadedXmlVersion = null;
		// The swipe timeout defaults to 20 seconds.
		_cfg_swipeTimeoutSec = 20;
		_cfg_connectReaderWithCommand = true;
		UMLog.i(TAG, "initialized");
		// This must come after _configHelper is created, because it logs manufacturer and model
		// through it.
		this.log_printAbout(); 
	}
	
	/**
	 * Releaser for the object.
	 * <ul>De-initializes the object, initiating shut-down on
	 * various long-lived objects, including
	 * <ul><li>broadcast listener unregister</li>
	 * <li>de-initialize other objects as needed (i.e. stop
	 * audio processing)</li></ul>
	 * <p>Should be called after object ceases usage.</p>
	 * @see #listener_unregister()
	 */
	public void release() {
		UMLog.i(TAG, "un-initializing");
		// The task is stopped before the IOManager is released, since tasks drive I/O through it.
		task_stop();
		if(_ioManager != null){
			_ioManager.release();
		}
		// Unregistering here stops plug events from reaching a released object.
		listener_unregister();
		UMLog.close();
		
		_state_isListenerRegistered = false;
		_state_isAttached = false;
		_state_isConnected = false;
		_state_readerType = null;
		_state_task = null;
		_state_task_thread = null;
		
		// These are the same defaults as the constructor, so a released object starts over like a
		// new one.
		_cfg_config = null;
		_cfg_loadedXmlVersion = null;
		_cfg_swipeTimeoutSec = 20;
		_cfg_connectReaderWithCommand = true;
	}
	
	/**
	 * Register the broadcast receivers.
	 * 
	 */
	public void listener_register() {
		// The flag prevents registering twice. On the unregister side it avoids the
		// IllegalArgumentException that unregisterReceiver throws for a receiver that is not
		// registered.
		if(_state_isListenerRegistered == false) {
			/*
			 * Add listener to wired headphone plug (also reflects IDTech reader connection) and voice command button press
			 */
			IntentFilter intFil = new IntentFilter();
			intFil.addAction(Intent.ACTION_HEADSET_PLUG);
			intFil.addAction(Intent.ACTION_MEDIA_BUTTON);
			intFil.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			_context.registerReceiver(_listener, intFil);
			listener_mediaButtonReceiver(true);

			_state_isListenerRegistered = true;
			UMLog.i(TAG, "registered broadcast listener");
		}
	}
 	 	 	
	
	
	/**
	 * Unregister the broadcast receiver
	 * 	
	 */
	public void listener_unregister() {
		if(_state_isListenerRegistered == true) {
			/*
			 * Unregister listener intent receivers
			 */
			_context.unregisterReceiver(_listener);
			listener_mediaButtonReceiver(false);

			_state_isListenerRegistered = false;
			UMLog.i(TAG, "un-registered broadcast listener");
		}
	}
 	 	 	
	/**
	 * Helper method for (un)registering the media button receiver.
	 * Catches a bunch of errors.
	 * @param register If true: we should register, as opposed to false = should un-register
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void listener_mediaButtonReceiver(boolean register) {
		// registerMediaButtonEventReceiver exists only from API level 8. Below that, media button
		// registration is skipped.
		if(Build.VERSION.SDK_INT >= 8) {
			/*
			 * Registers the listener for media button events, which it then
			 * keeps from other receivers.
			 */
			Exception ex = null;
			AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
			// call AudioManager's methods through reflection.
			try {
				String methodName = register ?"registerMediaButtonEventReceiver" : "unregisterMediaButtonEventReceiver";
				// The method is looked up reflectively, and any lookup or invocation failure below
				// is only logged, not rethrown.
				Method regReceiver = AudioManager.class.getMethod(methodName, ComponentName.class);
				// The component is the UMListener class itself.
				regReceiver.invoke(am, new ComponentName(_context, _listener.getClass()));
			} catch (SecurityException e) { ex = e;
			} catch (NoSuchMethodException e) { ex = e;
			} catch (IllegalArgumentException e) { ex = e;
			} catch (IllegalAccessException e) { ex = e;
			} catch (InvocationTargetException e) { ex = e;
			}
			if(ex != null) {
				UMLog.w(TAG, (register ? "register" : "unregister") + " media button receiver failed: " + ex);
			}
		}
	}
	
	// Below are SDK get methods.
	// UniMag SDK getter methods returns SDK state information.
	//
	/**
	 * This is SDK getter method for Attached state.
	 * @return value is true if reader is attached; false otherwise.
	 */
	public boolean getState_isAttached() {
		return _state_isAttached;
	}
	/**
	 * This is SDK getter method for Connected state.
	 *
	 * @return value is true if the SDK is connected to the reader; false otherwise.
	 */
	public boolean getState_isConnected() {
		return _state_isConnected;
	}
	/**
	 * ReaderType getter 
	 * @return null if the reader type is not known
	 */
	public ReaderType getState_readerType() {
		return _state_readerType;
	}
	/**
	 * This returns the task that is currently running, or null if no such task is available.
	 * For implementation purposes, the {@link TaskType} is returned rather than the task itself.
	 * @return the task that is currently running, or null if no such task is available.
	 */	
	public TaskType getState_getRunningTask() {
		// Null means no task is running.
		return _state_task != null ? _state_task.getType() : null;
	}

	// Below groups of methods are SDK information getters. Information about
	// SDK version, device and loaded config are provided by these getters. 
	//
	
	/**
	 * @return SDK Version information.
	 */
	public String getInfo_SDKVersionString() {
		return SDK_VER_STRING;
	}
	/**
	 * @return device Manufacture information.
	 */
	public String getInfo_Manufacturer() {
		return _configHelper.getManufacture();
	}

	/**
	 * @return Device Model information.
	 */
	public String getInfo_Model() {
		return _configHelper.getModel();
	}
	/**
	 * @return the support status of this device for the given reader type according to the loaded config,
	 *         UNSUPPORTED if no config is loaded, or null if readerType is null.
	 */
	public SupportStatus getInfo_supportStatus(ReaderType readerType) {
		// A null reader type gives null rather than a status.
		if(readerType == null) {
			return null;
		}
		// With no config loaded, every reader type reports UNSUPPORTED.
		if(_cfg_config == null) { // config not loaded
			UMLog.w(TAG, "get mobile device support status: no config loaded");
			return SupportStatus.UNSUPPORTED;
		}
		return _cfg_config.querySupportStatus(readerType);
	}
	/**
	 * @return Loaded Xml file version
	 */
	public String getInfo_loadedXmlVersion() {
		return _cfg_loadedXmlVersion;
	}
	
	/**
	 * @return {@link uniMagReaderMsg} object for callback messaging with UI
	 */
	public uniMagReaderMsg getIntern_uniMagReaderMsg() {
		return _umrMsg;
	}
	/**
	 * @return IOManager object for talking with the HW to run commands
	 */
	public IOManager getIntern_IOManager() {
		return _ioManager;
	}
	/**
	 * @return the currently loaded config, or null if none
	 */
	public StructConfigParameters getIntern_StructConfigParameters() {
		return _cfg_config;
	}
	// Below are SDK config methods.
	//
	/**
	 * This sets SDK configuration data. New configuration is not set if
	 * there is a task started.
	 * @param config The config parameters to use for different SDK operations
	 * @return true if configuration parameters were set, false if SDK is busy.
	 */
	public boolean setCfg_config(StructConfigParameters config) {
		// Changing the config while a task runs is refused, because the task reads it.
		if(_state_task != null) {
			// can't set config while it is in use
			UMLog.w(TAG, "setting config: config not set, SDK busy running task");
			return false;
		}
		// A null config throws NullPointerException here. The IOManager gets the same object held
		// in _cfg_config.
		_cfg_config = config.clone();
		_ioManager.setConfig(_cfg_config);
		// config_load sets the version only after this call, because this line clears it.
		_cfg_loadedXmlVersion = null; // not loaded version, unknown
		return true;
	}
	
	/**
	 * This sets the timeout used by swipe tasks.
	 * @param seconds in second
	 * @return true
	 */
	public boolean setCfg_swipeTimeout(double seconds) {
		// The value is not range-checked and always returns true. It applies to swipe tasks
		// started afterwards.
		_cfg_swipeTimeoutSec = seconds;
		return true;
	}
	/**
	 * enable or disable connect reader with command, SDK enables this function as default
	 * @param flag true enable ; false disable
	 */
	public void setCfg_connectReaderWithCommand(boolean flag) {
		_cfg_connectReaderWithCommand = flag;
	}
	// Below are SDK operation methods.
	//
	/**
	 * Enable or disable verbose logging.
	 * @param flag true: enable verbose; false: disable verbose
	 */
	public void log_setEnableVerbose(boolean flag) {
		UMLog.setEnableVerbose(flag);
	}
	
	/**
	 * Enable or disable saving the log to a file.
	 * @param flag true : enable
	 *             false: disable
	 */
	public void log_setEnableSave(boolean flag) {
		if(flag) {
			// Opening a new log file writes the SDK and device header into it.
			File dir = Common.getDir_externalOrSandbox(_context);
			UMLog.open(dir, log_getPrefix());
			log_printAbout();
		} else {
			UMLog.close();
		}
		// The IOManager's own log saving follows the same flag.
		_ioManager.setSaveLog(flag);
	}

	/**
	 * Deletes the log files.
	 * @return number of files deleted
	 */
	public int log_delete() { 
		// The total adds internal, SD-root and IOManager deletions, for example 2 + 1 + 3 = 6.
		int ta = UMLog.deleteLogs(_context.getFilesDir(), log_getPrefix());
		int ts = 0;
		// The SD root is searched only when storage exists.
		if(Common.isStorageExist()) {
			ts = UMLog.deleteLogs(new File(Common.getSDRootFilePath()), log_getPrefix());
		}
		int w = _ioManager.deleteLogs();
		return ta + ts + w;
	}
	/**
	 * @return the prefix/filename pattern used to register our log files
	 */
	private String log_getPrefix() {
		return "IDT_UniMag_Log_Txt_";
	}
	/**
	 * Write some useful stuff to the log
	 */
	private void log_printAbout() {
		UMLog.i(TAG, SDK_VER_STRING);
		UMLog.i(TAG, "Device Manufacturer: " + this.getInfo_Manufacturer());
		UMLog.i(TAG, "Device Model: " + this.getInfo_Model());
		UMLog.i(TAG, "Android version: " + android.os.Build.VERSION.RELEASE);
	}
	
	// Below are configuration related SDK operation methods.
	//
	/**
	 * Set configuration file name and path, used by {@link #config_load(boolean)}.
	 * @param pathFileName is complete file path and name.
	 */
	public void config_setPath(String pathFileName) {
		_configHelper.setPathFileName(pathFileName);
	}
	
	/**
	 * Loads Xml Config file
	 * @return true if config is complete, false otherwise.
	 */
	public boolean config_load(boolean validateXML) {
		boolean rc = false;
		if(_configHelper.loadingXMLFile(validateXML) == true) {
			rc = setCfg_config(_configHelper.getConfigParams());
			// The version follows the config only when it was taken.
			if(rc) _cfg_loadedXmlVersion = _configHelper.getLoadedXmlVersion();
		}
		return rc;
	}
	
	// Below are task start methods.
	// These are to be called after required config is completed, which is
	// finished after config method is called. SDK will send status messages
	// after these methods are called. Status messages will indicate success
	// or failure information.
	//
	/**
	 * Starts a task connecting to the reader.
	 * The result is reported through {@link uniMagReaderMsg}.
	 */
	public TaskStartRet task_start_connect() {
		TaskStartRet chk = this.task_checkStatusAndWarn(NO_READER, SDK_BUSY, NO_CONFIG);
		if(chk == TaskStartRet.SUCCESS) {
			// An existing connection is dropped first so the UI receives a disconnect and the tone
			// stops before the new connect task runs.
			if(_state_isConnected == true) {
				this.cxn_setDisconnected();
			}
			task_setAndStart(new ConnectTask(this, this._cfg_connectReaderWithCommand));
			// The UI message is sent only after the task thread has been started.
			_umrMsg.onReceiveMsgToConnect();
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}
	/**
	 * Starts a task waiting for a card swipe, using the configured swipe timeout.
	 * Requires the reader to be connected.
	 */
	public TaskStartRet task_start_swipe() {
		TaskStartRet chk = this.task_checkStatusAndWarn(NO_READER, SDK_BUSY, NO_CONFIG, NOT_CONNECTED);
		if(chk == TaskStartRet.SUCCESS) {
			task_setAndStart(new SwipeTask(this, _cfg_swipeTimeoutSec));
			_umrMsg.onReceiveMsgToSwipeCard();
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}
	
	/**
	 * Send command to reader.
	 * @param command is data should be sent to reader
	 * @param localCommandID is the command id passed on to the command task.
	 * @return SUCCESS if the task was started, otherwise the reason it was not.
	 */
	public TaskStartRet task_start_command(byte[] command, int localCommandID) {
		TaskStartRet chk = this.task_checkStatusAndWarn(NO_READER, SDK_BUSY, NO_CONFIG, NOT_CONNECTED);
		if(chk == TaskStartRet.SUCCESS) {
			task_setAndStart(new CommandTask(this, command, localCommandID));
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}
	
	/**
	 * Starts a task clearing the IO buffer.
	 * 
	 */
	public TaskStartRet task_start_clearBuffer() {
		TaskStartRet chk = this.task_checkStatusAndWarn(NO_READER, SDK_BUSY, NO_CONFIG, NOT_CONNECTED);
		if(chk == TaskStartRet.SUCCESS) {
			task_setAndStart(new ClearBufferTask(this));
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}
	
	/**
	 * Starts a task detecting the reader type.
	 */
	public TaskStartRet task_start_getReaderType() {
		TaskStartRet chk = this.task_checkStatusAndWarn(NO_READER, SDK_BUSY, NO_CONFIG);
		if(chk == TaskStartRet.SUCCESS) {
			task_setAndStart(new GetReaderTypeTask(this));
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}
	
	/**
	 * Starts a command communication test task.
	 */
	public TaskStartRet task_start_commandTest() {
		TaskStartRet chk = this.task_checkStatusAndWarn(NO_READER, SDK_BUSY, NO_CONFIG);
		if(chk == TaskStartRet.SUCCESS) {
			task_setAndStart(new CommandTestTask(this));
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}
	
	/**
	 * Starts a task getting the firmware update challenge.
	 */
	public TaskStartRet task_start_fwGetChallenge(uniMagReaderToolsMsg toolsMsg) {
		TaskStartRet chk = this.task_checkStatusAndWarn(NO_READER, SDK_BUSY, NO_CONFIG);
		if(chk == TaskStartRet.SUCCESS) {
			task_setAndStart(new FwGetChallengeTask(this, toolsMsg));
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}
	
	/**
	 * Starts a firmware update task.
	 */
	public TaskStartRet task_start_fwUpdate(uniMagReaderToolsMsg toolsMsg, boolean isUniMag2, byte[] fileData, byte[] challenge) {
		TaskStartRet chk = this.task_checkStatusAndWarn(NO_READER, SDK_BUSY, NO_CONFIG);
		if(chk == TaskStartRet.SUCCESS) {
			task_setAndStart(new FwUpdateTask(this, toolsMsg, isUniMag2, fileData, challenge));
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}
	
	/**
	 * Starts a task sending power to the reader for firmware operations.
	 */
	public TaskStartRet task_start_fwSendPower(uniMagReaderToolsMsg toolsMsg) {
		TaskStartRet chk = this.task_checkStatusAndWarn(NO_READER, SDK_BUSY, NO_CONFIG);
		if(chk == TaskStartRet.SUCCESS) {
			task_setAndStart(new FwSendPowerTask(this, toolsMsg));
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}
	
	/**
	 * Starts an auto-config
	 * <ul>Does not require configuration details to be set via {@link #config_load(boolean)} /
	 * {@link #setCfg_config(StructConfigParameters)}</ul>
	 * @param strXMLFilename The file name of the config XML file holding templates, or null
	 * 	for no templates
	 * @return The result of the auto-config task execution request
	 */
	public TaskStartRet task_start_autoConfig(String strXMLFilename) {
		// This is the only start that does not require a loaded config.
		TaskStartRet chk = this.task_checkStatusAndWarn(NO_READER, SDK_BUSY);
		if(chk == TaskStartRet.SUCCESS) {
			// Templates stay null when no file is given, the file cannot be opened or parsing
			// fails. The task still starts, only without templates.
			List<StructConfigParameters> templates = null;
			if(strXMLFilename != null) {
				UmXmlParser.UMXmlParseResult parseResult = UmXmlParser.parseFile(strXMLFilename, null, null, true);
				if(parseResult.fileExists == true) {
					if(parseResult.templates != null) {
						templates = parseResult.templates;
					} else {
						UMLog.w(TAG, "AutoConfig: templates not loaded: file parsing failed");
					}
				} else {
					UMLog.w(TAG, "AutoConfig: templates not loaded: cannot open file");
				}
			}
			
			if(_state_isConnected == true) {
				this.cxn_setDisconnected();
			}
			task_setAndStart(new AutoConfigTask(this, _cfg_connectReaderWithCommand, templates));
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}
	/**
	 * The possible return values for performing a certain task
	 */
	public enum TaskStartRet 
	{
		/**
		 * Task was started successfully
		 */
		SUCCESS, 
		/**
		 * Task was not started because there was no card reader attached
		 */
		NO_READER, 
		/**
		 * The SDK is busy (one of the tasks is already running)
		 */
		SDK_BUSY,
		/**
		 * There is no config loaded
		 */
		NO_CONFIG,
		/**
		 * SDK is not connected
		 */
		NOT_CONNECTED
	}
	/**
	 * The possible {@link Task} instances, representable in a single enumerated variable
	 */
	public enum TaskType 
	{
		/**
		 * SDK is connecting to a reader
		 */
		Connect,
		/**
		 * SDK is waiting to receive a card swipe
		 */
		Swipe, 
		/**
		 * SDK is processing a general command request
		 */
		Command,
		/**
		 * SDK is processing a firmware update
		 */
		FwUpdate,
		/**
		 * SDK is auto-configuring to determine reader settings
		 */
		AutoConfig
	}
	/**
	 * Helper method for {@link #task_start_connect()}, {@link #task_start_swipe()} etc.
	 * Checks if various conditions exist that are required for tasks to start execution,
	 * and returns the first condition that doesn't exist.
	 * @param thingsToCheck the list of things which should be checked for existence
	 * @return a condition value that indicates that the particular
	 *         condition does not exist, according to {@link #_state_isAttached},
	 *         {@link #_state_isConnected}, {@link #_cfg_config}, etc
	 * @throws IllegalArgumentException If {@link TaskStartRet#SUCCESS} is passed
	 * as a parameter
	 */
	private TaskStartRet task_checkStatusAndWarn(TaskStartRet ...thingsToCheck) {
		// Checks run in argument order and the first failure is returned. For example, a detached
		// reader with a running task gives NO_READER for (NO_READER, SDK_BUSY). With no arguments
		// the result is SUCCESS.
		for(TaskStartRet thing : thingsToCheck) {
			switch(thing) {
				case SUCCESS:
					// caller error
					throw new IllegalArgumentException();
				case NO_READER:
					if(_state_isAttached == false) {
						UMLog.w(TAG, "Task not started: Reader not attached");
						return thing;
					}
					break;
				case SDK_BUSY:
					if(_state_task != null) {
						UMLog.w(TAG, "Task not started: SDK busy");
						return thing;
					}
					break;
				case NO_CONFIG:
					if(_cfg_config == null) { // config not loaded
						UMLog.w(TAG, "Task not started: SDK config not loaded");
						return thing;
					}
					break;
				case NOT_CONNECTED:
					if(_state_isConnected == false) {
						UMLog.w(TAG, "Task not started: SDK connection state is disconnected");
						return thing;
					}
					break;
			}
		}
		// check passed for all conditions
		return TaskStartRet.SUCCESS;
	}
	
	/**
	 * Sets the given task as the running task and starts it on a new thread
	 * @param task The task to set
	 */
	private void task_setAndStart(Task task) {
		// The task is published before its thread starts, so a concurrent start sees SDK_BUSY at
		// once. A swipe thread is named "UMTask_Swipe".
		_state_task = task;
		_state_task_thread = new Thread(task);
		_state_task_thread.setName("UMTask_" + _state_task.getType().toString());
		_state_task_thread.start();
	}
	/**
	 * Cancels the running task, if any, and waits for its thread to finish
	 */
	public void task_stop() {
		if(_state_task != null) {
			_state_task.cancel();
			// Blocking until it's really stopped.
			while(_state_task_thread.isAlive()) {
				// The loop only ends once the task thread is dead. An interrupt just restarts the
				// join, so this call never returns while the task still runs, and it blocks the
				// calling thread for as long as the task takes to react to cancel().
				try { 
					_state_task_thread.join();
				} catch (InterruptedException e) {}
			}
			_state_task = null;
			_state_task_thread = null;
		}
	}
	
	/**
	 * Marks that no task is running anymore.
	 * <ul>The state is cleared on the main thread through a {@link Handler}.</ul>
	 */
	public void task_signalStoppedStatus() {
		// The state is cleared later, on the main looper, not on the task thread. Until that post
		// runs, _state_task is still set, and new task starts return SDK_BUSY. A task started
		// after task_stop() in the meantime keeps its state.
		final Task task = _state_task;
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				if(_state_task == task) {
					_state_task = null;
					_state_task_thread = null;
				}
			}
		});
	}
	
	// General operation methods.
	//
	/**
	 * This method flags card reader as connected, finishing the connection job.
	 * <p>Does nothing if the reader is not attached.
	 */
	public void cxn_setConnected(ToneType newTone) {
		synchronized (_actLock) {
			// Under the same lock as the detach path, a connect that finishes after an unplug
			// cannot mark the reader connected.
			if(!_state_isAttached) { return; }
			_state_isConnected = true;
			_ioManager.getTonePlayer().setPlayingTone(newTone);
		}
		// The callback runs outside the lock. It fires only when the connected flag was actually
		// set.
		_umrMsg.onReceiveMsgConnected();
	}
	
	/**
	 * Flags card reader as disconnected, generating an event to update the UI.
	 */
	public void cxn_setDisconnected() {
		synchronized (_actLock) {
			// Already disconnected means no state change and no duplicate
			// onReceiveMsgDisconnected.
			if(!_state_isConnected) { return; }
			_state_isConnected = false;
			_ioManager.getTonePlayer().setPlayingTone(null);
		}
		_umrMsg.onReceiveMsgDisconnected();
	}
	
	/**
	 * Set connected reader type, used by upper layer to show reader type.
	 * with immediate synchronous effect
	 * @param newType The new reader type
	 */
	public void readerType_set(ReaderType newType) {
		// This is set without a lock. Null marks the type as unknown, as after a detach.
		_state_readerType = newType;
	}
	/**
	 * Used to get headset plugged event.
	 * ACTION_HEADSET_PLUG, ACTION_MEDIA_BUTTON and ACTION_AUDIO_BECOMING_NOISY are registered.
	 *
	 */
	private class UMListener extends BroadcastReceiver {
		
		/**
		 * In order to detect the headset plug event
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String act = intent.getAction();
			
			if(act.equals(Intent.ACTION_MEDIA_BUTTON)) {
				abortBroadcast(); // keeps the media button event from other receivers
			}
			
			if (act.equals(Intent.ACTION_HEADSET_PLUG)) {
				int iPlugState = intent.getIntExtra("state", -999);
				final int iFalseEvent = intent.getIntExtra("false_event", -999);
				// A missing extra reads as -999. The plug event is handled only when "false_event"
				// is absent; any present value makes the whole broadcast ignored.
				if(iFalseEvent == -999) {
					// A plug broadcast without a "state" extra is treated as a detach. State 0
					// means detached, and every other value means attached.
					if(iPlugState == -999) {
						UMLog.w(TAG, "headset plug broadcast: failed to determine plug state");
						processAttachmentStateChange(false);
					} else {
						if (iPlugState == 0) {
							processAttachmentStateChange(false);
						} else {
							processAttachmentStateChange(true);
						}
					}
				}
			}
			
			// Audio becoming noisy is treated as the reader being removed.
			if(act.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				processAttachmentStateChange(false);
			}
		}
		/**
		 * Invokes the operations required due to the attachment status of the reader
		 * (The "raw" state variable {@link #_state_isAttached} is set here along
		 * with updating the UI and stopping the running task)
		 * @param newState If true, the reader is now attached. If false, then it is not.
		 * @see UniMagManager#_state_isAttached
		 */
		private void processAttachmentStateChange(boolean newState) {
			// Repeated broadcasts with the same state, such as a noisy event after a detach, are
			// ignored.
			if(_state_isAttached == newState) {
				// if no state change, quit
				return;
			}
			
			UMLog.i(TAG, "headset " + (newState ? "attached" : "detached"));
			if(newState == true) {
				_state_isAttached = true;
				
				if(SdkCustomization.CUST == 0) {
					// Device attached: if config is loaded, ask the user whether it is the reader device
					if(_cfg_config != null) {
						final String msg ="Device detected in headphone. Press Yes if it is UniMag.";
						// A connect starts only when the user grants it. The TaskStartRet is
						// discarded, so a busy SDK simply leaves the reader unconnected.
						boolean accepted = _umrMsg.getUserGrant(0, msg);
						if(accepted) {
							task_start_connect();
						}
					}
				}
				
			} else {
				// The running task is stopped first so it cannot keep using the reader after
				// detach. This blocks the broadcast thread until the task thread ends.
				task_stop(); // stopping any currently running commands
				// This is read before cxn_setDisconnected, which fires onReceiveMsgDisconnected
				// only when it was connected. The check below sends that message in the other
				// case, so the UI gets exactly one disconnect message either way.
				final boolean orig_connectionState = _state_isConnected; 
				// Java monitors are reentrant, so the nested lock in cxn_setDisconnected does not
				// deadlock. Attached and connected go false together under _actLock, and the
				// disconnect callback runs while the lock is held.
				synchronized (_actLock) {
					_state_isAttached = false;
						cxn_setDisconnected();
				}
				// The reader type is cleared after detach so it is reported as unknown until
				// detected again.
				readerType_set(null);
				if(orig_connectionState == false) {
					_umrMsg.onReceiveMsgDisconnected();
				}
			}
		} // void processAttachmentStateChange(boolean newState)
	}
	
	
}
