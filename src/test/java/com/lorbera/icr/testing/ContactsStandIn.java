/*
 * Answers the contacts queries the app makes from an in-memory list held in a static field.
 * register() must therefore run before addContact, and it clears what an earlier test added. query
 * matches the URI to one of four kinds. Each kind builds its rows in a fixed full column order,
 * which Rows then maps onto the projection the caller asked for. The write methods store nothing.
 */
package com.lorbera.icr.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of the phone's contacts provider. register() in a test's setup, then addContact(...).
 * Serves contacts/#, contacts/#/photo (data15), data/phones (by "contact_id = N" or "= ?") and
 * phone_lookup/NUMBER (numbers equal once only digits and "+" are kept). Any projection; unknown
 * columns read null.
 */
public class ContactsStandIn extends ContentProvider {
	private static final int CONTACT = 2;
	private static final int CONTACT_PHOTO = 3;
	private static final int PHONES = 4;
	private static final int LOOKUP = 5;
	/**
	 * URIs outside the four patterns get NO_MATCH, which query answers with null.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts/#", CONTACT);
		MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "phone_lookup/*", LOOKUP);
	}

	private static class Contact {
		long id;
		String name;
		byte[] photo;
		String[] numbers;
	}

	/**
	 * This list is static, so every provider instance shares it, and only register() clears it.
	 */
	private static final List<Contact> contacts = new ArrayList<Contact>();

	/** Registers the stand-in for ContactsContract.AUTHORITY, with no contacts. */
	public static void register() {
		contacts.clear();
		Robolectric.buildContentProvider(ContactsStandIn.class).create(ContactsContract.AUTHORITY);
	}

	/** Adds a contact; photo may be null (no photo). Returns its id (1, 2, ...). */
	public static long addContact(String name, byte[] photo, String... numbers) {
		Contact c = new Contact();
		// Ids follow the list size, and the list is only ever cleared as a whole, so ids run 1, 2,
		// ... in the order contacts are added.
		c.id = contacts.size() + 1;
		c.name = name;
		c.photo = photo;
		c.numbers = numbers;
		contacts.add(c);
		return c.id;
	}

	private static String normalise(String number) {
		// For example, "+27 82-111 0001" becomes "+27821110001"; lookup compares both sides in
		// this form.
		return number.replaceAll("[^0-9+]", "");
	}

	private static Contact find(long id) {
		for (Contact c : contacts) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		switch (MATCHER.match(uri)) {
			case CONTACT: {
				Rows rows = new Rows(projection, new String[] { "_id", "display_name", "has_phone_number" });
				Contact c = find(Long.parseLong(uri.getLastPathSegment()));
				if (c != null) {
					// has_phone_number holds the count of numbers as text, for example "2" for two
					// numbers. The values follow the order of all: _id, display_name,
					// has_phone_number.
					rows.add(c.id, c.name, "" + c.numbers.length);
				}
				return rows.cursor;
			}
			case CONTACT_PHOTO: {
				Rows rows = new Rows(projection, new String[] { "_id", "data15" });
				// The path segments of contacts/5/photo are contacts, 5 and photo, so index 1 is
				// the id.
				Contact c = find(Long.parseLong(uri.getPathSegments().get(1)));
				// A contact without a photo, or an unknown id, yields an empty cursor.
				if (c != null && c.photo != null) {
					rows.add(c.id, c.photo);
				}
				return rows.cursor;
			}
			case PHONES: {
				Rows rows = new Rows(projection, new String[] { "_id", "contact_id", "display_name", "data1" });
				String wanted = null;
				if (selection != null) {
					// Both "contact_id = ?" with argument "3" and "contact_id=3" give wanted "3".
					// A selection without this clause leaves wanted null, and every number is
					// returned.
					Matcher m = Pattern.compile("contact_id\\s*=\\s*(\\S+)").matcher(selection);
					if (m.find()) {
						wanted = m.group(1).equals("?") ? selectionArgs[0] : m.group(1);
					}
				}
				// dataId counts every number of every contact in list order, even numbers the
				// filter skips, so a number's _id is the same with or without a filter.
				long dataId = 0;
				for (Contact c : contacts) {
					for (String n : c.numbers) {
						dataId++;
						if (wanted == null || wanted.equals("" + c.id)) {
							rows.add(dataId, c.id, c.name, n);
						}
					}
				}
				return rows.cursor;
			}
			case LOOKUP: {
				Rows rows = new Rows(projection, new String[] { "_id", "contact_id", "display_name", "number" });
				String number = normalise(uri.getLastPathSegment());
				for (Contact c : contacts) {
					for (String n : c.numbers) {
						// An empty number after normalising matches nothing. The break adds each
						// contact at most once, on its first matching number.
						if (normalise(n).equals(number) && number.length() != 0) {
							rows.add(c.id, c.id, c.name, n);
							break;
						}
					}
				}
				return rows.cursor;
			}
			default:
				return null;
		}
	}

	/** A cursor of the asked columns, from rows given in the order of all. */
	private static class Rows {
		final String[] all;
		final String[] columns;
		final MatrixCursor cursor;

		Rows(String[] projection, String[] all) {
			this.all = all;
			// A null projection returns all columns of the kind.
			this.columns = projection == null ? all : projection;
			this.cursor = new MatrixCursor(columns);
		}

		void add(Object... values) {
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				// Values must come in the order of all; a requested column missing from all stays
				// null in the row.
				for (int j = 0; j < all.length; j++) {
					if (all[j].equals(columns[i])) {
						row[i] = values[j];
					}
				}
			}
			cursor.addRow(row);
		}
	}

	// The app only reads contacts.
	public String getType(Uri uri) { return null; }
	/**
	 * insert returns null, and delete and update report zero rows, so writes leave the contact
	 * list unchanged.
	 */
	public Uri insert(Uri uri, ContentValues values) { return null; }
	public int delete(Uri uri, String selection, String[] args) { return 0; }
	public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
