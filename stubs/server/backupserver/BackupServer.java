/*
 * A stand-in for the app's backup server (not part of the app). It serves, on 127.0.0.1 only,
 * the requests the app sends to SERVER + "_phone/?action=...":
 *   GET  register (firstname, surname, email, package) -> username, password, pin | 2 taken, 3 empty
 *   GET  login (username, password, pin)               -> firstname, lastname, packagetype | 1
 *   GET  uploadcheck (username, password, pin, filename=<md5>) -> sessionid, uploadparts | 1, 8
 *   POST upload (sessionid, uploadparts, filename=<md5>.<ext>, type, note), body the file
 *                                                      -> message | 1 session, 4 MD5, 8 held
 * Every reply is <response> with error (0 = success), message and those fields, computed from
 * the request. Accounts and uploads are kept in memory and in the data folder it is given.
 *
 *   java stubs/server/backupserver/BackupServer.java 8080 /tmp/icr-server
 *
 * then the app's SERVER setting is http://localhost:8080/ (the shipped default).
 *
 * Data folder: accounts/<email>.properties (names, package, password, PIN, session id and
 * upload parts) and uploads/<email>/<md5>.<ext> (the bytes) with <md5>.<ext>.properties (type,
 * note), where <email> is URL-encoded with '.' as %2E.
 */
package backupserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class BackupServer {

	public static final int OK = 0;
	public static final int WRONG_CREDENTIALS = 1;
	public static final int EMAIL_TAKEN = 2;
	public static final int FIELD_EMPTY = 3;
	public static final int MD5_MISMATCH = 4;
	public static final int ALREADY_HELD = 8;

	private static final String ALPHANUM = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";

	private final File dataFolder;
	private final Map<String, Account> accounts = new TreeMap<String, Account>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;

	private static class Account {
		Properties props = new Properties();
		/* upload name (md5.ext) -> its properties (type, note) */
		Map<String, Properties> uploads = new TreeMap<String, Properties>();

		String get(String key) {
			return props.getProperty(key, "");
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java BackupServer.java <port> <data folder>");
			System.exit(2);
		}
		BackupServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Backup server stand-in on http://127.0.0.1:" + server.getPort()
				+ "/_phone/ keeping its data in " + server.getDataFolder().getAbsolutePath());
	}

	/** Loads what the data folder holds and serves on 127.0.0.1:port (0 picks a free port). */
	public static BackupServer start(int port, File dataFolder) throws IOException {
		BackupServer server = new BackupServer(dataFolder);
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.http.createContext("/_phone/", server.new PhoneHandler());
		server.http.start();
		return server;
	}

	private BackupServer(File dataFolder) throws IOException {
		this.dataFolder = dataFolder;
		new File(dataFolder, "accounts").mkdirs();
		new File(dataFolder, "uploads").mkdirs();
		load();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public File getDataFolder() {
		return dataFolder;
	}

	/** A copy of what the server holds for an account (names, package, password, pin, ...), or null. */
	public synchronized Properties account(String email) {
		Account account = accounts.get(email);
		return account == null ? null : (Properties) account.props.clone();
	}

	/** The stored file an account holds under that upload name (md5.ext), or null. */
	public synchronized File storedFile(String email, String name) {
		Account account = accounts.get(email);
		if (account == null || !account.uploads.containsKey(name)) {
			return null;
		}
		return new File(uploadFolder(email), name);
	}

	public void stop() {
		http.stop(0);
	}

	private class PhoneHandler implements HttpHandler {
		public void handle(HttpExchange exchange) throws IOException {
			try {
				Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
				byte[] body = readAll(exchange.getRequestBody());
				String action = query.get("action");
				String method = exchange.getRequestMethod();
				String reply = null;
				if ("GET".equals(method) && "register".equals(action)) {
					reply = register(query);
				} else if ("GET".equals(method) && "login".equals(action)) {
					reply = login(query);
				} else if ("GET".equals(method) && "uploadcheck".equals(action)) {
					reply = uploadCheck(query);
				} else if ("POST".equals(method) && "upload".equals(action)) {
					reply = upload(query, body);
				}
				if (reply == null) {
					send(exchange, 404, "text/plain", "no such request: " + method + " action=" + action);
				} else {
					send(exchange, 200, "text/xml; charset=utf-8", reply);
				}
			} catch (RuntimeException e) {
				send(exchange, 500, "text/plain", e.toString());
			}
		}
	}

	/* GET action=register&firstname=&surname=&email=&package= */
	synchronized String register(Map<String, String> q) throws IOException {
		String[] required = { "firstname", "surname", "email", "package" };
		for (int i = 0; i < required.length; i++) {
			if (value(q, required[i]).trim().length() == 0) {
				return reply(FIELD_EMPTY, "The field " + required[i] + " is empty.", null);
			}
		}
		String email = value(q, "email").trim();
		if (accounts.containsKey(email)) {
			return reply(EMAIL_TAKEN, "The address " + email + " is already registered.", null);
		}
		Account account = new Account();
		account.props.setProperty("firstname", value(q, "firstname"));
		account.props.setProperty("surname", value(q, "surname"));
		account.props.setProperty("email", email);
		account.props.setProperty("package", value(q, "package"));
		account.props.setProperty("password", randomText(ALPHANUM, 8));
		account.props.setProperty("pin", randomText("0123456789", 4));
		accounts.put(email, account);
		saveAccount(account);

		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("username", email);
		fields.put("password", account.get("password"));
		fields.put("pin", account.get("pin"));
		return reply(OK, "Welcome " + account.get("firstname") + " " + account.get("surname")
				+ ", your backup account " + email + " is ready. Password: " + account.get("password")
				+ " PIN: " + account.get("pin"), fields);
	}

	/* GET action=login&username=&password=&pin= */
	synchronized String login(Map<String, String> q) {
		Account account = authenticate(q);
		if (account == null) {
			return reply(WRONG_CREDENTIALS, "Wrong username, password or PIN.", null);
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("firstname", account.get("firstname"));
		fields.put("lastname", account.get("surname"));
		fields.put("packagetype", account.get("package"));
		return reply(OK, "Logged in as " + account.get("email") + ". Welcome back, "
				+ account.get("firstname") + ".", fields);
	}

	/* GET action=uploadcheck&username=&password=&pin=&filename=<md5> */
	synchronized String uploadCheck(Map<String, String> q) throws IOException {
		Account account = authenticate(q);
		if (account == null) {
			return reply(WRONG_CREDENTIALS, "Wrong username, password or PIN.", null);
		}
		String md5 = value(q, "filename");
		if (heldName(account, md5) != null) {
			return reply(ALREADY_HELD, "The recording " + md5 + " is already backed up.", null);
		}
		if (account.get("sessionid").length() == 0) {
			account.props.setProperty("sessionid", randomText("0123456789abcdef", 32));
		}
		int parts = parts(account) + 1;
		account.props.setProperty("uploadparts", "" + parts);
		saveAccount(account);

		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("sessionid", account.get("sessionid"));
		fields.put("uploadparts", "" + parts);
		return reply(OK, "The recording " + md5 + " may be uploaded.", fields);
	}

	/*
	 * POST action=upload&sessionid=&uploadparts=&filename=<md5>.<ext>&type=&note=, body the file.
	 * A session with no checked upload left counts as unknown once the file is known to be new.
	 */
	synchronized String upload(Map<String, String> q, byte[] body) throws IOException {
		String sessionid = value(q, "sessionid");
		Account account = null;
		for (Account a : accounts.values()) {
			if (sessionid.length() > 0 && sessionid.equals(a.get("sessionid"))) {
				account = a;
			}
		}
		if (account == null) {
			return reply(WRONG_CREDENTIALS, "Unknown session " + sessionid + ".", null);
		}
		String name = value(q, "filename");
		String md5 = name.indexOf('.') < 0 ? name : name.substring(0, name.indexOf('.'));
		if (!name.matches("[0-9a-f]{32}(\\.[A-Za-z0-9]+)?") || !md5.equals(md5Hex(body))) {
			return reply(MD5_MISMATCH, "The file " + name + " arrived damaged: its MD5 is "
					+ md5Hex(body) + ".", null);
		}
		if (heldName(account, md5) != null) {
			return reply(ALREADY_HELD, "The recording " + md5 + " is already backed up.", null);
		}
		if (parts(account) == 0) {
			return reply(WRONG_CREDENTIALS, "Session " + sessionid + " has no upload checked.", null);
		}
		File folder = uploadFolder(account.get("email"));
		folder.mkdirs();
		write(new File(folder, name), body);
		Properties info = new Properties();
		info.setProperty("type", value(q, "type"));
		info.setProperty("note", value(q, "note"));
		saveProperties(info, new File(folder, name + ".properties"));
		account.uploads.put(name, info);
		account.props.setProperty("uploadparts", "" + (parts(account) - 1));
		saveAccount(account);
		return reply(OK, "The recording " + name + " (" + body.length + " bytes) is backed up.", null);
	}

	private Account authenticate(Map<String, String> q) {
		Account account = accounts.get(value(q, "username"));
		if (account == null
				|| !account.get("password").equals(value(q, "password"))
				|| !account.get("pin").equals(value(q, "pin"))) {
			return null;
		}
		return account;
	}

	private static String heldName(Account account, String md5) {
		for (String name : account.uploads.keySet()) {
			if (name.equals(md5) || name.startsWith(md5 + ".")) {
				return name;
			}
		}
		return null;
	}

	private static int parts(Account account) {
		String parts = account.get("uploadparts");
		return parts.length() == 0 ? 0 : Integer.parseInt(parts);
	}

	private static String value(Map<String, String> q, String key) {
		String v = q.get(key);
		return v == null ? "" : v;
	}

	private String randomText(String alphabet, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
		}
		return sb.toString();
	}

	static String reply(int error, String message, Map<String, String> fields) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n");
		element(sb, "error", "" + error);
		element(sb, "message", message);
		if (fields != null) {
			for (Map.Entry<String, String> e : fields.entrySet()) {
				element(sb, e.getKey(), e.getValue());
			}
		}
		return sb.append("</response>\n").toString();
	}

	private static void element(StringBuilder sb, String name, String text) {
		sb.append("  <").append(name).append('>')
				.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(name).append(">\n");
	}

	static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw == null) {
			return q;
		}
		String[] pairs = raw.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
						URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
			} else if (pairs[i].length() > 0) {
				q.put(URLDecoder.decode(pairs[i], "UTF-8"), "");
			}
		}
		return q;
	}

	static String md5Hex(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				sb.append(String.format("%02x", digest[i] & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/* ---- data folder ---- */

	private static String folderName(String email) throws UnsupportedEncodingException {
		return URLEncoder.encode(email, "UTF-8").replace(".", "%2E").replace("*", "%2A");
	}

	private File uploadFolder(String email) {
		try {
			return new File(new File(dataFolder, "uploads"), folderName(email));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private void saveAccount(Account account) throws IOException {
		saveProperties(account.props, new File(new File(dataFolder, "accounts"),
				folderName(account.get("email")) + ".properties"));
	}

	private void load() throws IOException {
		File[] files = new File(dataFolder, "accounts").listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			if (!files[i].getName().endsWith(".properties")) {
				continue;
			}
			Account account = new Account();
			account.props = loadProperties(files[i]);
			File[] held = uploadFolder(account.get("email")).listFiles();
			if (held != null) {
				for (int j = 0; j < held.length; j++) {
					String name = held[j].getName();
					if (!name.endsWith(".properties")) {
						account.uploads.put(name, loadProperties(new File(held[j].getPath() + ".properties")));
					}
				}
			}
			accounts.put(account.get("email"), account);
		}
	}

	private static Properties loadProperties(File file) throws IOException {
		Properties props = new Properties();
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		}
		return props;
	}

	private static void saveProperties(Properties props, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			props.store(out, null);
		} finally {
			out.close();
		}
	}

	private static void write(File file, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
