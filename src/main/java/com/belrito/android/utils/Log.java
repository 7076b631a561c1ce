/*
 * Static logging front end. Each call goes to logcat when logging is enabled and, separately, to a
 * shared LogFileWriter when file writing is enabled. Both switches start off and are set only
 * through the enable and disable methods. setApplicationName creates the writer. The archive,
 * directory, delete and flush-setting methods forward to it and need it created first.
 */
package com.belrito.android.utils;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Log {
	/**
	 * Tag prefixes: getTagClient(Foo.class) returns "CC - Foo" and getTagUI(Foo.class) returns "UI
	 * - Foo".
	 */
	public static final String CC = "CC - ";
	public static final String UI = "UI - ";
	private static boolean enabledLogging;
	private static boolean enabledWriteToFile;
	/**
	 * Package-visible so ExceptionHandler can read app details from it. Null until
	 * setApplicationName is called.
	 */
	protected static LogFileWriter fileWriter;
	
	public static String getTagClient(Class<?> _class){
		final String res = (CC + _class.getSimpleName());
		return res;
	}
	
	public static String getTagUI(Class<?> _class){
		final String res = (UI + _class.getSimpleName());
		return res;
	}
	
	/**
	 * started, finished and detector are info-level aliases that differ only in name.
	 */
	public static void started(String tag, String msg){
		i(tag, msg);
	}
	
	public static void finished(String tag, String msg){
		i(tag, msg);
	}

	public static void detector(String tag, String msg){
		i(tag, msg);
	}	
	
	public static void i(String tag, String msg){
		if(enabledLogging){
			android.util.Log.i(tag, msg);
        }
		// The file write does not depend on enabledLogging; writeToFile checks only
		// enabledWriteToFile.
		writeToFile(tag, msg);
	}
	
	public static void d(String tag, String msg){
		if(enabledLogging){
			android.util.Log.d(tag, msg);
        }
		writeToFile(tag, msg);
	}
	
	public static void v(String tag, String msg){
		if(enabledLogging){
			android.util.Log.v(tag, msg);
        }
		writeToFile(tag, msg);
	}
	
	public static void w(String tag, String msg){
		if(enabledLogging){
			android.util.Log.w(tag, msg);
        }
		writeToFile(tag, msg);
	}
	
	public static void e(String tag, String msg){
		if(enabledLogging){
			android.util.Log.e(tag, msg);
        }
		writeToFile(tag, msg);
	}
	
	public static void e(String tag, String msg, Throwable tr){
		if(enabledLogging){
			android.util.Log.e(tag, msg, tr);
        }
		writeToFile(tag, msg, tr);
	}
	
	public static void i(String tag, String msg, Throwable tr){
		if(enabledLogging){
			android.util.Log.i(tag, msg, tr);
        }		
		writeToFile(tag, msg, tr);
	}
	
	public static void setApplicationName(final String appName, final String verisonName){
		// Delegates with an empty hashes string.
		setApplicationName(appName, verisonName, "");
	}
	
	public static void setApplicationName(final String appName, final String verisonName, final String hashesInfo){
		// Each call replaces the shared writer with a new instance.
		fileWriter = new LogFileWriter(appName, verisonName, hashesInfo);
	}

	public static Uri getLogsArchiveUri() throws FileNotFoundException{
		return fileWriter.getLogsArchiveUri();
	}
	
	public static File getLogsArchiveFile() throws FileNotFoundException{
		return fileWriter.getLogsArchiveFile();
	}
	
	public static void deleteAllLogs(){
		fileWriter.deleteAllLogs();
	}
	
	public static void setFlushOnEveryWrite(boolean flushOnEveryWrite){
		fileWriter.setFlushOnEveryWrite(flushOnEveryWrite);
	}
	
	public static void enableLogging(){
		enabledLogging = true;
	}
	
	public static void disableLogging(){
		enabledLogging = false;
	}
	
	public static void enableWriteToFile(){
		enabledWriteToFile = true;
	}
	
	public static void disableWriteToFile(){
		enabledWriteToFile = false;
	}
	
	public static File getLogsDirectory(){
		return fileWriter.getLogsDirectory();
	}
	
	public static void flushBuffer(){
		// flushBuffer is the only forwarding method that checks the file switch; the others call
		// the writer unconditionally.
		if(enabledWriteToFile){
			fileWriter.flushBuffer();
		}
	}
	
	private static void writeToFile(final String tag, final String msg, final Throwable tr){
		String excptStr = null;
		// The stack trace is rendered only when file writing is on and a throwable was given, so
		// no string is built otherwise.
		if(enabledWriteToFile){
			if(tr != null){
				final StringWriter sw = new StringWriter();
				final PrintWriter pw = new PrintWriter(sw);
				tr.printStackTrace(pw);
				excptStr = sw.toString();
			}
		}
		// The message and trace are joined with a newline, then pass through the same switch check
		// on the shared path.
		writeToFile(tag, msg + "\n" +excptStr);
	}
	
	private static void writeToFile(final String tag, final String msg){
		if(enabledWriteToFile){
			// Each entry is the tag, one space, then the message, for example "CC - Foo started".
			fileWriter.add(tag + " " + msg);
		}
	}
}
