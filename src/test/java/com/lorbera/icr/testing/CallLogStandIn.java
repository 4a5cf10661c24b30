package com.lorbera.icr.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CallLog;

import org.robolectric.annotation.Implements;

/**
 * Stand-in of the phone's call log (content://call_log/calls), backed by an in-memory SQLite
 * table with the columns the app reads: _id, number, date, duration, type, name, new.
 * Selection, sort order and the "limit" query parameter work as on a phone, so
 * PhoneStateReciever, CallLog.Calls.getLastOutgoingCall and expense.CallMonitor all read it.
 *
 * Register it in a test with
 *   Robolectric.buildContentProvider(CallLogStandIn.class).create(CallLog.AUTHORITY);
 * and add rows with CallLogStandIn.addCall(resolver, number, type, date, durationSeconds)
 * or resolver.insert(CallLog.Calls.CONTENT_URI, values).
 * Robolectric's own shadow of CallLog.Calls answers getLastOutgoingCall from a value a test
 * sets; a test that names RealCalls in @Config(shadows = ...) has the real method read this log.
 */
public class CallLogStandIn extends ContentProvider {
	private SQLiteDatabase db;

	/** Empty shadow: CallLog.Calls runs its real code (getLastOutgoingCall queries the log). */
	@Implements(CallLog.Calls.class)
	public static class RealCalls {
	}

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " number TEXT, date INTEGER, duration INTEGER, type INTEGER,"
						+ " name TEXT, new INTEGER DEFAULT 1)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int o, int n) {
			}
		}.getWritableDatabase();
		return true;
	}

	/** Adds one call; type is CallLog.Calls.INCOMING_TYPE, OUTGOING_TYPE or MISSED_TYPE. */
	public static Uri addCall(android.content.ContentResolver resolver, String number, int type,
			long date, long durationSeconds) {
		ContentValues cv = new ContentValues();
		cv.put(CallLog.Calls.NUMBER, number);
		cv.put(CallLog.Calls.TYPE, type);
		cv.put(CallLog.Calls.DATE, date);
		cv.put(CallLog.Calls.DURATION, durationSeconds);
		return resolver.insert(CallLog.Calls.CONTENT_URI, cv);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("calls");
		String limit = uri.getQueryParameter("limit");
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("calls", null, values);
		return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("calls", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("calls", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return CallLog.Calls.CONTENT_TYPE;
	}
}
