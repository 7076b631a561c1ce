/*
 * Installs itself as the process-wide default uncaught-exception handler the first time
 * getInstance runs, keeping the handler that was there before. When enabled, each crash is written
 * to its own timestamped file in Log's logs directory. The file holds app, version, OS, device and
 * hash details from Log's shared file writer, then the stack trace of the exception and of each
 * cause. The earlier handler then runs whether or not the report was written.
 * Log.setApplicationName must run first, because the report reads Log.fileWriter.
 */
package com.belrito.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final static String TAG = ExceptionHandler.class.getSimpleName();
	/**
	 * Hour-minute-second-millisecond comes before the date, so two crashes within the same
	 * millisecond get the same file name.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH-mm-ss-SSS_yyyy-MM-dd");
	private final Thread.UncaughtExceptionHandler defaultExceptionHandler;	
	private static ExceptionHandler instance;
	private boolean isEnabled = false;
	
	private ExceptionHandler(){
		// The existing handler is saved before this one replaces it, so that uncaughtException can
		// pass the crash on to it.
		this.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	public static ExceptionHandler getInstance(){
		if( instance == null) {
				instance = new ExceptionHandler();
		}
		return instance;
	}
	
	public void setEnabled(boolean isEnabled){
		Log.d(TAG, "Save crashes in Local file: " + isEnabled);
		this.isEnabled = isEnabled;
	}
	
	@Override
	public void uncaughtException(final Thread t, final Throwable e) {
		// Any failure while building the report, including a missing file writer, is swallowed so
		// the chained handler still receives the crash.
		try {
			if (isEnabled) {
				Log.e(TAG, "Local file crash reporting caught. Building report.");
				writeExceptionToFile(t, e);
			}
		} catch (final Throwable ignored) {
		}
		if (defaultExceptionHandler != null) {
			defaultExceptionHandler.uncaughtException(t, e);
		}
	}
	
	private void writeExceptionToFile(Thread t, Throwable e){
		try {
			final String timestamp = TIME_FORMAT.format(new Date());
			final File logFile = new File(Log.getLogsDirectory(), "crash_" + timestamp + ".log");
			
			// If the file already exists this returns false, and the FileOutputStream below
			// overwrites it.
			logFile.createNewFile();
			final PrintWriter out = new PrintWriter(new FileOutputStream(logFile));
			final LogFileWriter fw = Log.fileWriter;
			out.write(fw.getAppName() + " " + fw.getVersionName() + " " + LogFileWriter.OS_VERSION + " " + LogFileWriter.DEVICE + "\n");
			out.write(fw.getHashesInfo() + "\n");
			out.write("[StackTrace]=");
			writeStackTrace(e, out);
			out.flush();
			out.close();
		} catch (final IOException e1) {
			Log.e(TAG, e1.getMessage(), e1);
		}		
	}
	
	private void writeStackTrace(Throwable th, PrintWriter printWriter){
		// printStackTrace already prints "Caused by" sections, so each cause also appears again as
		// its own block.
		while (th != null) {
			th.printStackTrace(printWriter);
			th = th.getCause();
		}
	}	
}
