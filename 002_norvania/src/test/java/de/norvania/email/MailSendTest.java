/*
 * Sends EMail objects through MailSend and checks the copies stored by the local SMTP service.
 * That service writes one file per recipient, with X-MailFrom and X-RcptTo headers added. Each
 * test puts a unique token into the sender address, so only its own mails are counted in the
 * shared mail directory. The tests cover address parsing, header encoding, dot-stuffed content,
 * delivery by MX record, and a smart host with and without POP3-before-SMTP authentication.
 */
package de.norvania.email;

import static org.junit.jupiter.api.Assertions.*;

import de.norvania.util.HelperExtract;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

/**
 * Sends through the services .ci/run starts: SMTP (aiosmtpd) on 127.0.0.1:25 storing into the Maildir
 * /tmp/welvora-mail with its protocol trace in /tmp/welvora-smtpd.log, DNS (dnsmasq) on 127.0.0.1:53
 * with x.example's MX on localhost, POP3 (dovecot) on 127.0.0.1:110 taking the password PASSWORD.
 */
class MailSendTest {
	/**
	 * Stored mails are read from the Maildir's new subdirectory.
	 */
	static final File MAILDIR = new File("/tmp/welvora-mail/new");

	static EMail mail(String strToken) throws Exception {
		EMail em = new EMail();
		em.setMailFrom("Versand <versand." + strToken + "@x.example>");
		return em;
	}

	/** The received copies of the mail whose sender carries strToken. */
	static List<MimeMessage> received(String strToken) throws Exception {
		List<MimeMessage> list = new ArrayList<>();
		// listFiles returns null if the directory is missing, so nothing has been received yet.
		File[] files = MAILDIR.listFiles();
		// Files are searched as raw ISO-8859-1 text, so the marker header is found without parsing
		// each mail.
		for (File f : files == null ? new File[0] : files)
			if (new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains("X-MailFrom: versand." + strToken + "@"))
				try (InputStream in = new FileInputStream(f)) {
					list.add(new MimeMessage(Session.getInstance(new Properties()), in));
				}
		return list;
	}

	@Test
	void composeAndSendByMX() throws Exception {
		String strToken = "mx" + System.nanoTime();
		EMail em = mail(strToken);
		em.addRecipient("Max Muster <max@x.example>");
		em.addRecipientCC("\"Erika Beispiel\" <erika@x.example>");
		// The list is split into two addresses, each added as BCC.
		for (String s : HelperExtract.getRFC822_Recipients("Kurt Kunde <kurt@x.example>, \"Info\" <info@x.example>"))
			em.addRecipientBCC(s);
		em.setReplyTo("antwort@x.example");
		// The umlauts, question mark and underscore must survive header encoding, where the
		// question mark and underscore have their own meaning in RFC 2047 encoded words.
		em.setSubject("Grüße aus München? 100% ok_");
		// Lines starting with a dot, and a line holding only a dot, test SMTP dot-stuffing, since
		// a lone dot would otherwise end the DATA section.
		em.setContent("Hallo Max,\n.versteckt\n.\nSchöne Grüße");

		new MailSend("127.0.0.1").send(em);

		List<MimeMessage> copies = received(strToken);
		Set<String> rcpts = new TreeSet<>();
		for (MimeMessage m : copies)
			rcpts.add(m.getHeader("X-RcptTo")[0]);
		// BCC recipients get their own copies too, so all four addresses appear as recipients.
		assertEquals(Set.of("erika@x.example", "info@x.example", "kurt@x.example", "max@x.example"), rcpts);

		MimeMessage m = copies.get(0);
		assertEquals("Grüße aus München? 100% ok_", m.getSubject());
		assertEquals(new InternetAddress("versand." + strToken + "@x.example", "Versand"), m.getFrom()[0]);
		assertArrayEquals(new InternetAddress[] {new InternetAddress("max@x.example", "Max Muster")}, m.getRecipients(Message.RecipientType.TO));
		assertArrayEquals(new InternetAddress[] {new InternetAddress("erika@x.example", "Erika Beispiel")}, m.getRecipients(Message.RecipientType.CC));
		assertNull(m.getHeader("BCC"));
		assertEquals("antwort@x.example", m.getReplyTo()[0].toString());
		// The body arrives with CRLF line ends and one trailing line end added.
		assertEquals("Hallo Max,\n.versteckt\n.\nSchöne Grüße\n", ((String) m.getContent()).replace("\r\n", "\n"));

		// the server saw each SMTP command end with CRLF
		String strLog = new String(Files.readAllBytes(new File("/tmp/welvora-smtpd.log").toPath()), "ISO-8859-1");
		assertTrue(strLog.contains("readline: b'MAIL FROM: <versand." + strToken + "@x.example>\\r\\n'"));
	}

	@Test
	void sendBySmartHost() throws Exception {
		String strToken = "sh" + System.nanoTime();
		MailSend ms = new MailSend("127.0.0.1");
		EMail em = mail(strToken);
		em.addRecipient("max@x.example");
		em.setSubject("Smarthost");

		ms.setSmartHost("127.0.0.1", MailSend.AUTH_NONE, null, null);
		ms.send(em);
		// received counts every copy sent with this token, so each later send raises the count by
		// one.
		assertEquals(1, received(strToken).size());

		ms.setSmartHost("127.0.0.1", MailSend.AUTH_SMTP_AFTER_POP3, "max@x.example", "PASSWORD");
		ms.send(em);
		assertEquals(2, received(strToken).size());

		ms.setSmartHost("127.0.0.1", MailSend.AUTH_SMTP_AFTER_POP3, "max@x.example", "wrong");
		// With the wrong password the POP3 login fails, the send throws, and no further copy is
		// stored.
		assertThrows(MailSendException.class, () -> ms.send(em));
		assertEquals(2, received(strToken).size());
	}
}
