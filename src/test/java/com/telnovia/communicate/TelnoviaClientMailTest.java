/*
 * Checks TelnoviaClient.sendEmail from end to end against a GreenMail SMTP server on a local,
 * dynamically chosen port. setUp starts the server, creates the account the client logs in with,
 * and points Mail at the server through the telnovia.smtp system properties; tearDown stops the
 * server, clears those properties and drops the client singleton. The test reads the received
 * message back and checks its subject, recipient, text part and zip attachment.
 */
package com.telnovia.communicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.io.FileWriter;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelnoviaClientMailTest {

	/**
	 * dynamicPort() takes a free port, so runs do not clash on a fixed SMTP port.
	 */
	private final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

	@Before
	public void startMailServer() {
		greenMail.start();
		// Without this account the client's SMTP login would be refused and nothing would arrive.
		greenMail.setUser("logs@mail.example", "YOUR_MAIL_PASSWORD");
		System.setProperty("telnovia.smtp.host", "127.0.0.1");
		System.setProperty("telnovia.smtp.port", Integer.toString(greenMail.getSmtp().getPort()));
	}

	@After
	public void stopMailServer() {
		greenMail.stop();
		// The singleton keeps its settings, so resetting it stops this client from reaching later
		// tests.
		TelnoviaClient.resetInstance();
		System.clearProperty("telnovia.smtp.host");
		System.clearProperty("telnovia.smtp.port");
	}

	@Test
	public void logFileIsMailedZipped() throws Exception {
		File log = File.createTempFile("telnovia", ".log");
		try (FileWriter w = new FileWriter(log)) {
			w.write("trip log");
		}
		TelnoviaClient.resetInstance();
		TelnoviaClient client = TelnoviaClient.getInstance("http://127.0.0.1:1/", "", "", "", RuntimeEnvironment.getApplication());

		// An empty string is the success result; a failure would return error text instead.
		assertEquals("", client.sendEmail(log.getPath(), "log attached", "Debug log"));

		// Waits up to 5000 ms for one message, because delivery may finish after sendEmail
		// returns.
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage msg = greenMail.getReceivedMessages()[0];
		assertEquals("Debug log", msg.getSubject());
		assertEquals("support@mail.example", msg.getAllRecipients()[0].toString());
		Multipart parts = (Multipart) msg.getContent();
		// Two parts: the body text first, then the log file zipped as "<name>.zip".
		assertEquals(2, parts.getCount());
		assertEquals("log attached", parts.getBodyPart(0).getContent().toString());
		assertEquals(Part.ATTACHMENT, parts.getBodyPart(1).getDisposition());
		assertEquals(log.getName() + ".zip", parts.getBodyPart(1).getFileName());
		// The zip is removed once sent.
		assertFalse(new File(log.getPath() + ".zip").exists());
	}
}
