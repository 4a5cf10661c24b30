/*
 * Sends requests straight to a local backup server with backup.send and reads each reply with
 * IcrXmlParser, checking the error codes and fields for registration, login, upload checks and
 * uploads. The requests are query strings built here with the same parameter names IcrHttpPost
 * uses for uploads. The last test restarts the server on the same data folder to show that
 * uploaded files are kept and still recognised.
 */
package com.lorbera.icr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lorbera.icr.testing.Backup.md5;

import com.lorbera.icr.IcrXmlParser.LoginInfo;
import com.lorbera.icr.IcrXmlParser.RegisterInfo;
import com.lorbera.icr.IcrXmlParser.UploadCheckInfo;
import com.lorbera.icr.IcrXmlParser.UploadInfo;
import com.lorbera.icr.testing.Backup;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The backup server's replies, read by IcrXmlParser, for every request and error code of PROTOCOL.md. */
@RunWith(RobolectricTestRunner.class)
public class BackupProtocolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final IcrXmlParser parser = new IcrXmlParser();
	private Backup backup;

	@After
	public void stop() {
		// backup stays null in the parser-only test, which starts no server.
		if (backup != null) {
			backup.server.stop();
		}
	}

	@Test
	public void parserReadsTheRootsChildrenAndNullForWhatIsMissing() throws Exception {
		// " 0 " is trimmed to "0", the entities in message are decoded, and lastname is absent, so
		// it reads as null.
		LoginInfo login = parser.parseLogin("<?xml version=\"1.0\"?>\n<r>\n <error> 0 </error>\n"
				+ " <message>A &amp; B &lt;ok&gt;</message><firstname>Ann</firstname></r>");
		assertEquals("0", login.getError());
		assertEquals("A & B <ok>", login.getMessage());
		assertEquals("Ann", login.getFirstname());
		assertNull(login.getLastname());
		// An empty string gives a reply whose error is null instead of an exception.
		assertNull(parser.parseUpload("").getError());
	}

	@Test
	public void accountsRegisterOnceAndLogInWithTheirPin() throws Exception {
		backup = new Backup(tmp.newFolder());
		RegisterInfo reg = backup.register("Ann Marie", "Lee", "a+b@localhost");
		assertEquals("0", reg.getError());
		assertEquals("a+b@localhost", reg.getUsername());
		// The server generates an 8-character alphanumeric password and a 4-digit PIN.
		assertTrue(reg.getPassword().matches("[A-Za-z0-9]{8}"));
		assertTrue(reg.getPin().matches("[0-9]{4}"));

		// A second registration of the same address gets error 2. A surname of one space counts as
		// empty and gets error 3, with a message naming the field.
		assertEquals("2", backup.register("Bob", "Day", "a+b@localhost").getError());
		RegisterInfo empty = backup.register("Bob", " ", "bob@localhost");
		assertEquals("3", empty.getError());
		assertEquals("The field surname is empty.", empty.getMessage());

		// A GET carries no body, hence the null.
		LoginInfo in = parser.parseLogin(backup.send("GET", login(reg, reg.getPin()), null));
		assertEquals("0", in.getError());
		assertEquals("Ann Marie", in.getFirstname());
		assertEquals("Lee", in.getLastname());
		assertEquals("0", in.getPackagetype());
		// The PIN is compared as text: "0" followed by a PIN such as "1234" gives "01234", which
		// is refused with error 1.
		assertEquals("1", parser.parseLogin(backup.send("GET", login(reg, "0" + reg.getPin()), null)).getError());
	}

	/** Checks open a session and count its parts; uploads need the session, the MD5 and a new file. */
	@Test
	public void uploadsAreCheckedCountedVerifiedAndKept() throws Exception {
		File data = tmp.newFolder();
		backup = new Backup(data);
		RegisterInfo reg = backup.register("Ann", "Lee", "ann@localhost");
		byte[] a = "first recording".getBytes("UTF-8");
		byte[] b = "second recording".getBytes("UTF-8");

		// A wrong PIN on a check gets error 1, like a failed login.
		UploadCheckInfo wrong = check(backup, reg, md5(a), "1234x");
		assertEquals("1", wrong.getError());
		UploadCheckInfo first = check(backup, reg, md5(a), reg.getPin());
		UploadCheckInfo second = check(backup, reg, md5(b), reg.getPin());
		assertEquals("0", second.getError());
		// Checks in one session are counted: the first check reports 1 part, the second 2, and
		// both share the same session id.
		assertEquals("1", first.getUploadparts());
		assertEquals("2", second.getUploadparts());
		assertEquals(first.getSessionid(), second.getSessionid());

		// An unknown session gets 1. The name of a with the bytes of b gets 4, as the MD5 does not
		// match. Matching bytes get 0, whatever the extension, .3gp or .wav. Sending a again gets
		// 8.
		assertEquals("1", upload(backup, "nosession", md5(a) + ".3gp", a).getError());
		assertEquals("4", upload(backup, first.getSessionid(), md5(a) + ".3gp", b).getError());
		assertEquals("0", upload(backup, first.getSessionid(), md5(a) + ".3gp", a).getError());
		assertEquals("0", upload(backup, first.getSessionid(), md5(b) + ".wav", b).getError());
		assertEquals("8", upload(backup, first.getSessionid(), md5(a) + ".3gp", a).getError());
		// A file with a correct MD5 but no check before it in the session gets error 1.
		assertEquals("1", upload(backup, first.getSessionid(), md5("x".getBytes()) + ".3gp",
				"x".getBytes()).getError());
		backup.server.stop();

		// A new server on the same folder still holds a's exact bytes, and a check for b, already
		// uploaded, gets 8.
		backup = new Backup(data);
		assertArrayEquals(a, Files.readAllBytes(backup.server.storedFile("ann@localhost", md5(a) + ".3gp").toPath()));
		assertEquals("8", check(backup, reg, md5(b), reg.getPin()).getError());
	}

	/**
	 * Only the username is encoded. The password and PIN match [A-Za-z0-9] and digits, so they
	 * need no escaping.
	 */
	private static String login(RegisterInfo reg, String pin) throws Exception {
		return "action=login&username=" + Backup.enc(reg.getUsername()) + "&password="
				+ reg.getPassword() + "&pin=" + pin;
	}

	private UploadCheckInfo check(Backup backup, RegisterInfo reg, String md5, String pin) throws Exception {
		// Reuses the login query with the action switched to uploadcheck, and adds the bare MD5 as
		// filename with no extension.
		return parser.parseUploadCheck(backup.send("GET", login(reg, pin).replace("=login", "=uploadcheck")
				+ "&filename=" + md5, null));
	}

	private UploadInfo upload(Backup backup, String session, String name, byte[] body) throws Exception {
		// uploadparts 2 and type 1 are fixed here; the note is encoded like the username.
		return parser.parseUpload(backup.send("POST", "action=upload&sessionid=" + session
				+ "&uploadparts=2&filename=" + name + "&type=1&note=" + Backup.enc("a note"), body));
	}
}
