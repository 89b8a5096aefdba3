/*
 * Writes one OBD2 line through Utils.saveToLog and reads the whole log file back to check its
 * timestamped form. It also checks that TelnoviaClient writes to the same file path and that
 * clearLog removes the line.
 */
package com.telnovia.g2.core.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.enums.LogTypeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppLogJobsTest {

	private static String log() throws Exception {
		// Reads the whole file in the default charset on each call, so each check sees the file as
		// it is at that moment.
		return new String(Files.readAllBytes(new File(Utils.logFilePath).toPath()));
	}

	// App lines and the cloud client's lines land, timestamped, in one log file; clearing empties it.
	@Test
	public void linesAreAppendedToTheLog() throws Exception {
		Utils.saveToLog(LogTypeEnum.OBD2, "unit answered 0x80");
		// (?s) lets .* cross line ends; the stamp is [dd/dd/dddd hh:mm:ss.mmm], followed by some
		// prefix, then the type, a colon and the text.
		assertTrue(log().matches("(?s).*\\[\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] .*OBD2: unit answered 0x80\\n.*"));
		assertTrue(Utils.logFilePath.equals(TelnoviaClient.logFilePath));
		Utils.clearLog(RuntimeEnvironment.getApplication());
		assertFalse(log().contains("unit answered"));
	}
}
