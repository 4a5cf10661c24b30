/*
 * Turns a server reply's XML text into a typed result. readChildren flattens the root's direct
 * children into a name-to-text map, reply copies the shared error and message, and each parse
 * method copies the fields of its own reply type. The holder classes are nested here, so the
 * parser can write their private fields while callers read them only through getters. The pull
 * parser's exceptions reach the caller unchanged.
 */
package com.lorbera.icr;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the backup server's replies. Each reply is one root element holding plain child
 * elements (error, message and the fields of the request); a child that is missing reads as null.
 */
public class IcrXmlParser {

	public LoginInfo parseLogin(String xml) throws XmlPullParserException, IOException {
		Map<String, String> values = readChildren(xml);
		LoginInfo info = reply(new LoginInfo(), values);
		info.firstname = values.get("firstname");
		info.lastname = values.get("lastname");
		info.packagetype = values.get("packagetype");
		return info;
	}

	public RegisterInfo parseRegister(String xml) throws XmlPullParserException, IOException {
		Map<String, String> values = readChildren(xml);
		RegisterInfo info = reply(new RegisterInfo(), values);
		info.username = values.get("username");
		info.password = values.get("password");
		info.pin = values.get("pin");
		return info;
	}

	public UploadCheckInfo parseUploadCheck(String xml) throws XmlPullParserException, IOException {
		Map<String, String> values = readChildren(xml);
		UploadCheckInfo info = reply(new UploadCheckInfo(), values);
		info.sessionid = values.get("sessionid");
		info.uploadparts = values.get("uploadparts");
		return info;
	}

	public UploadInfo parseUpload(String xml) throws XmlPullParserException, IOException {
		Map<String, String> values = readChildren(xml);
		return reply(new UploadInfo(), values);
	}

	/**
	 * T lets each parse method get its own subtype back. The Reply variable is what lets this code
	 * write Reply's private fields, since private members are not inherited by T.
	 */
	private static <T extends Reply> T reply(T info, Map<String, String> values) {
		Reply reply = info;
		reply.error = values.get("error");
		reply.message = values.get("message");
		return info;
	}

	/*
	 * Maps the name of every element below the root to its trimmed text.
	 */
	private Map<String, String> readChildren(String xml) throws XmlPullParserException, IOException {
		// If a child name appears twice, the later text replaces the earlier one.
		Map<String, String> values = new HashMap<String, String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));

		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			// The root is at depth 1 and its children at depth 2; deeper elements are not
			// recorded. nextText needs a text-only element, so a child that contains elements
			// makes parsing fail. For " <error> 0 </error>" the entry is "error" → "0", with
			// entities such as "&amp;" already decoded.
			if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
				String name = parser.getName();
				// nextText leaves the parser on the child's END_TAG, so next() moves past it.
				values.put(name, parser.nextText().trim());
			}
			event = parser.next();
		}
		return values;
	}

	public static class LoginInfo extends Reply {
		private String firstname;
		private String lastname;
		private String packagetype;

		public String getFirstname() {
			return firstname;
		}

		public String getLastname() {
			return lastname;
		}

		public String getPackagetype() {
			return packagetype;
		}
	}

	public static class RegisterInfo extends Reply {
		private String username;
		private String password;
		private String pin;

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}

		public String getPin() {
			return pin;
		}
	}

	public static class UploadCheckInfo extends Reply {
		private String sessionid;
		private String uploadparts;

		public String getSessionid() {
			return sessionid;
		}

		public String getUploadparts() {
			return uploadparts;
		}
	}

	/**
	 * An upload reply carries nothing beyond error and message.
	 */
	public static class UploadInfo extends Reply {
	}

	/** error (a number as text, "0" for success) and message, which every reply carries. */
	public static class Reply {
		private String error;
		private String message;

		public String getError() {
			return error;
		}

		public String getMessage() {
			return message;
		}
	}
}
