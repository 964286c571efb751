package IDTech.MSR.uniMag;

import android.content.Context;

import com.zallatia.unimagsdk.UniMagManager;
import com.zallatia.unimagsdk.UniMagManager.TaskStartRet;
import com.zallatia.unimagsdk.UniMagManager.TaskType;

/**
 * The SDK's public front: hands each call on to a {@link UniMagManager}.
 */
public class uniMagReader {
	/**
	 * The kinds of reader the SDK tells apart by their version answer.
	 */
	public enum ReaderType {
		UM_II,
		SHUTTLE,
		UNKNOWN
	}

	/**
	 * Whether a config profile supports a reader type on this device.
	 */
	public enum SupportStatus {
		SUPPORTED,
		UNSUPPORTED
	}

	private final UniMagManager _manager;

	public uniMagReader(uniMagReaderMsg umrMsg, Context context) {
		_manager = new UniMagManager(umrMsg, context);
	}

	public void registerListen() {
		_manager.listener_register();
	}

	public void unregisterListen() {
		_manager.listener_unregister();
	}

	public void release() {
		_manager.release();
	}

	public void setXMLFileNameWithPath(String pathFileName) {
		_manager.config_setPath(pathFileName);
	}

	public boolean loadingConfigurationXMLFile(boolean validateXML) {
		return _manager.config_load(validateXML);
	}

	/**
	 * @return true if a swipe task was started
	 */
	public boolean startSwipeCard() {
		// Any other TaskStartRet value gives false.
		return _manager.task_start_swipe() == TaskStartRet.SUCCESS;
	}

	/**
	 * Stops the running swipe task; other tasks go on.
	 */
	public void stopSwipeCard() {
		// The running task is checked first so that a task of another type is not stopped by this
		// call.
		if(_manager.getState_getRunningTask() == TaskType.Swipe) {
			_manager.task_stop();
		}
	}
}
