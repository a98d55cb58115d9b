/*
 * Checks "Tip a friend". Sending with no number fails and writes nothing. Sending to a number then
 * writes one message to a text outbox file, whose header, body and sign-up line are checked. The
 * outbox is deleted first so that a file left by an earlier run cannot pass the assertions.
 */
package com.dalvivik.buddylocator2;

import static com.dalvivik.buddylocator2.BuddiesTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import stubs.Phone;

public class SmsTest {
	@Test
	public void theTipLandsInTheOutboxAndNoNumberFails() throws Exception {
		Path outbox = Path.of(System.getProperty("user.dir"), "target/sms-outbox.txt");
		Files.deleteIfExists(outbox);
		MIDlet midlet = BuddiesTest.start();
		((Settings) Phone.call(midlet, "getSettings")).setEmail("me@example.org");
		select(midlet, "Tools");
		Form form = (Form) select(midlet, "Tip a friend");

		Phone.command(form, "Send SMS");
		Phone.waitUntil(() -> "Sending failed".equals(Phone.current(midlet).getTitle()));
		assertTrue(!Files.exists(outbox));

		((TextField) form.get(0)).setString("+4712345678");
		Phone.command(form, "Send SMS");
		Phone.waitUntil(() -> "SMS sent".equals(Phone.current(midlet).getTitle()));
		// A finished send leaves the progress gauge at 100.
		assertEquals(100, ((Gauge) form.get(2)).getValue());
		String sent = Files.readString(outbox);
		assertTrue(sent, sent.startsWith("To: +4712345678\n"));
		// The body is the form's second field, placed after a blank line that follows the header
		// and before a "----" separator.
		assertTrue(sent, sent.indexOf("\n\n" + ((TextField) form.get(1)).getString() + "\n----\n") != -1);
		assertTrue(sent.indexOf("add me - me@example.org - as your buddy") != -1);
	}
}
