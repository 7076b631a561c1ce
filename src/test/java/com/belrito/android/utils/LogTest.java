/*
 * Checks that file logging writes lines and stack traces into a zip archive, and that deleting all
 * logs leaves nothing to archive.
 */
package com.belrito.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void writtenLinesReachTheArchiveAndAreDeleted() throws Exception {
        Log.setApplicationName("CellApp", "1.0", "hashes");
        Log.enableWriteToFile();
        Log.d("CC - Test", "first line");
        Log.e("CC - Test", "failed", new IllegalStateException("boom"));

        // getNextEntry positions the stream on the first entry, and transferTo then copies only
        // that entry's bytes.
        ZipInputStream zip = new ZipInputStream(new FileInputStream(Log.getLogsArchiveFile()));
        ZipEntry entry = zip.getNextEntry();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        zip.transferTo(content);
        zip.close();
        assertEquals("application.log", entry.getName());
        String text = content.toString("UTF-8");
        // Lines appear as the tag, a space and the message; the exception contributes its class
        // name and message.
        assertTrue(text, text.contains("CC - Test first line"));
        assertTrue(text, text.contains("IllegalStateException: boom"));

        Log.deleteAllLogs();
        try {
            Log.getLogsArchiveFile();
            fail("no logs left to archive");
        } catch (FileNotFoundException expected) {
        } finally {
            // Log keeps its settings in static state, so file writing is switched off again even
            // when an assertion fails.
            Log.disableWriteToFile();
        }
    }
}
