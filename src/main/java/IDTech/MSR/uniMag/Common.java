package IDTech.MSR.uniMag;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the SDK keeps its files.
 */
public class Common {
	/**
	 * @return true if external storage is mounted
	 */
	public static boolean isStorageExist() {
		// Only MEDIA_MOUNTED counts; a read-only mount gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * @return the path of the external storage's root
	 */
	public static String getSDRootFilePath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * @return the external storage's root if it is mounted, else the app's own files folder
	 */
	public static File getDir_externalOrSandbox(Context context) {
		// The same call can give two different roots on one device, depending on the mount state
		// at that moment.
		return isStorageExist() ? new File(getSDRootFilePath()) : context.getFilesDir();
	}
}
