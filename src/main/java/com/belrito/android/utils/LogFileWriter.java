/*
 * Collects lines with a timestamp in an in-memory buffer and appends them to one log file. The
 * write happens every 50 lines, on every line once flushOnEveryWrite is set, or on an explicit
 * flush. Each instance owns its logs directory, and its synchronized methods keep the buffer and
 * files consistent between threads. getLogsArchiveFile flushes first and then zips the directory,
 * so the archive holds every line added so far.
 */
package com.belrito.android.utils;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Buffers log lines and writes them to a log file in the application's logs directory on external
 * storage; the files can be packed into one archive to be sent.
 */
public class LogFileWriter {
	/**
	 * These are fixed strings read from Build when the class loads.
	 */
	public static final String OS_VERSION = "Android " + Build.VERSION.RELEASE;
	public static final String DEVICE = Build.MANUFACTURER + " " + Build.MODEL;

	private static final String LOG_FILE_NAME = "application.log";
	private static final String ARCHIVE_FILE_NAME = "logs.zip";
	/** Lines kept in memory before they are written, unless every write is flushed. */
	private static final int BUFFER_LINES = 50;
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	private final String appName;
	private final String versionName;
	private final String hashesInfo;
	private final File logsDirectory;
	private final List<String> buffer = new ArrayList<String>();
	private boolean flushOnEveryWrite;

	public LogFileWriter(String appName, String versionName, String hashesInfo) {
		this.appName = appName;
		this.versionName = versionName;
		this.hashesInfo = hashesInfo;
		// The directory is only created when lines are first written.
		this.logsDirectory = new File(Environment.getExternalStorageDirectory(), appName + File.separator + "logs");
	}

	public String getAppName() {
		return appName;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getHashesInfo() {
		return hashesInfo;
	}

	public File getLogsDirectory() {
		return logsDirectory;
	}

	public synchronized void setFlushOnEveryWrite(boolean flushOnEveryWrite) {
		this.flushOnEveryWrite = flushOnEveryWrite;
		if (flushOnEveryWrite) {
			// Turning this on writes out any lines already waiting, so none lag behind the new
			// ones.
			flushBuffer();
		}
	}

	public synchronized void add(String line) {
		// The format object is static and not thread-safe, and the method lock only covers this
		// instance, so the format gets its own lock.
		synchronized (TIME_FORMAT) {
			buffer.add(TIME_FORMAT.format(new Date()) + " " + line);
		}
		// With the default setting, the 50th buffered line triggers the write.
		if (flushOnEveryWrite || buffer.size() >= BUFFER_LINES) {
			flushBuffer();
		}
	}

	/**
	 * Appends the buffered lines to the log file; lines that can't be written are dropped.
	 */
	public synchronized void flushBuffer() {
		if (buffer.isEmpty()) {
			return;
		}
		logsDirectory.mkdirs();
		FileWriter out = null;
		try {
			// Passing true opens the file in append mode, so each flush adds to the end.
			out = new FileWriter(new File(logsDirectory, LOG_FILE_NAME), true);
			for (String line : buffer) {
				out.write(line);
				out.write('\n');
			}
		} catch (IOException e) {
			android.util.Log.e("LogFileWriter", "Can't write the log file", e);
		} finally {
			// Clearing in finally drops the lines after a failed write as well, so the buffer
			// can't grow without bound.
			buffer.clear();
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	public synchronized void deleteAllLogs() {
		// Buffered lines are discarded too, and any earlier archive is deleted along with the
		// files.
		buffer.clear();
		File[] files = logsDirectory.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Packs every file of the logs directory (the log and crash files) into one zip file.
	 *
	 * @throws FileNotFoundException if there is no log to pack, or the archive can't be written
	 */
	public synchronized File getLogsArchiveFile() throws FileNotFoundException {
		flushBuffer();
		File archive = new File(logsDirectory, ARCHIVE_FILE_NAME);
		File[] files = logsDirectory.listFiles();
		List<File> logs = new ArrayList<File>();
		if (files != null) {
			for (File file : files) {
				// The archive from an earlier call is left out because it is about to be
				// overwritten, and subdirectories are skipped as well.
				if (file.isFile() && !file.equals(archive)) {
					logs.add(file);
				}
			}
		}
		if (logs.isEmpty()) {
			throw new FileNotFoundException("No logs in " + logsDirectory);
		}
		try {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
			try {
				byte[] data = new byte[8192];
				for (File log : logs) {
					zip.putNextEntry(new ZipEntry(log.getName()));
					InputStream in = new FileInputStream(log);
					try {
						for (int read; (read = in.read(data)) > 0; ) {
							zip.write(data, 0, read);
						}
					} finally {
						in.close();
					}
					zip.closeEntry();
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			// Write failures are reported as the one checked exception the method declares.
			throw new FileNotFoundException("Can't write " + archive + ": " + e.getMessage());
		}
		return archive;
	}

	public Uri getLogsArchiveUri() throws FileNotFoundException {
		return Uri.fromFile(getLogsArchiveFile());
	}
}
