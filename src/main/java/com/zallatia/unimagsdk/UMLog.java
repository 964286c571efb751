package com.zallatia.unimagsdk;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The SDK's log: to logcat (info only when verbose) and, while open, to a text file.
 */
public class UMLog {
	/**
	 * Volatile because i() reads it without taking the class lock.
	 */
	private static volatile boolean _verbose = false;
	/**
	 * Touched only under the class lock (open, close, write).
	 */
	private static Writer _file = null;

	public static void setEnableVerbose(boolean flag) {
		_verbose = flag;
	}

	public static void i(String tag, String msg) {
		// The file gets info lines even when verbose is off.
		if(_verbose) {
			Log.i(tag, msg);
		}
		write(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
		write(tag, msg);
	}

	/**
	 * Opens a new log file named prefix + time + ".txt" in dir; closes the one open before.
	 */
	public static synchronized void open(File dir, String prefix) {
		// Closes first, so only one file is ever open.
		close();
		try {
			// If the directory cannot be made, FileWriter throws below; _file stays null and lines
			// go only to logcat.
			dir.mkdirs();
			// A prefix of "um" gives a name such as "um1234567890123.txt".
			_file = new FileWriter(new File(dir, prefix + System.currentTimeMillis() + ".txt"));
		} catch (IOException e) {
			Log.w("UMLog", "cannot open log file: " + e);
		}
	}

	public static synchronized void close() {
		if(_file != null) {
			try {
				_file.close();
			} catch (IOException e) {
				Log.w("UMLog", "cannot close log file: " + e);
			}
			// Cleared even when close failed, so later writes stop.
			_file = null;
		}
	}

	/**
	 * @return how many files starting with prefix were deleted from dir
	 */
	public static int deleteLogs(File dir, String prefix) {
		int count = 0;
		// null when dir is not a directory or cannot be read; 0 is then returned.
		File[] files = dir.listFiles();
		if(files != null) {
			for(File f : files) {
				// Counts only files actually deleted.
				if(f.getName().startsWith(prefix) && f.delete()) {
					count++;
				}
			}
		}
		return count;
	}

	private static synchronized void write(String tag, String msg) {
		if(_file != null) {
			try {
				_file.write(System.currentTimeMillis() + " " + tag + ": " + msg + "\n");
				// Flushed after each line, so the file is complete up to the last line written.
				_file.flush();
			} catch (IOException e) {
				Log.w("UMLog", "cannot write log file: " + e);
			}
		}
	}
}
