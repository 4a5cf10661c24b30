package com.lorbera.icr;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Same copy-from-assets setup as IcrDBRecordingRules, but over the recording_log table in impi.db.
 */
public class IcrDBRecordings extends SQLiteOpenHelper {

	//The Android's default system path of your application database.
    private static String DB_PATH = "/data/data/com.lorbera.icr/databases/";

    private static String DB_NAME = "impi.db";

    private SQLiteDatabase db;

    private final Context context;
    
    private final String TAG = this.getClass().getName();

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     */
    public IcrDBRecordings(Context context) {
    	super(context, DB_NAME, null, 1);
        this.context = context;
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
    }

	/**
	 * Opens the database if it exists, otherwise copies it from the assets.
	 * Returns true when the database was copied.
	 * */
	public boolean createDataBase() throws IOException {
		String myPath = DB_PATH + DB_NAME;
		boolean dbCopied = false;
		File dbfile = new File(myPath);
		if (dbfile.exists()) {
			// database already exists
			openDataBase();
		} else {
			// database doesn't exist
			dbCopied = true;
			copyDataBase();
		}

		return dbCopied;
	}

	public void openDataBase() {	
		String ePath = DB_PATH + DB_NAME;
		// Open database. Wait for it to be accessible if necessary.
		boolean dbOpen = false;
		while (!dbOpen) {
			try {				
				db = SQLiteDatabase.openDatabase(ePath, null, SQLiteDatabase.OPEN_READWRITE);
				dbOpen = true;
			} catch (SQLiteException e) {
				// Put a Please Wait progress dialog
				ProgressDialog myDialog = new ProgressDialog(context);
	            myDialog.setMessage("Please wait...");
	            myDialog.setTitle("Waiting for database");            
	            myDialog.show();

				try {
					SystemClock.sleep(1000L);
				} catch (Exception te) {
					te.printStackTrace();
				}

				// dismiss progress dialog
				myDialog.dismiss();
			}
		}

	}

	/**
	 * Copies the database from the local assets-folder to the system folder, from where it can be accessed and handled.
	 * This is done by transferring bytestream.
	 */

	private void copyDataBase() throws IOException {
		// Open your local db as the input stream
		InputStream myInput = context.getAssets().open(DB_NAME);
		// Path of the target db
		String outFileName = DB_PATH + DB_NAME;
	  File f = new File(DB_PATH);
    f.mkdir();
		// Open the target db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	public synchronized void close() {
	    if(db != null) db.close();
		super.close();
	}
	
	public void onCreate(SQLiteDatabase db) {
	}
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
	}
	
// --------------------------Tables--------------------------------------------------
	public void setDictaphoneEntry(String[] values)
	{
		db.beginTransaction();		
	    ContentValues cv = new ContentValues();	    
		cv.put("date", values[0]);	    
	    cv.put("time", values[1]);		
	    // The type column separates the two lists: 2 is read by getDictaphoneEntries() and 1 by
	    // getRecordingsEntries().
	    cv.put("type", "2");	//2 for dictaphone    	   	
	    cv.put("location", values[2]);
	    cv.put("backedup",values[3]);
	    // "null-msg" marks a dictaphone entry with no note; the list adapter shows it as
	    // "Dictaphone Recording".
	    cv.put("note", "null-msg");	    
	    db.insert("recording_log", null, cv);
	    db.setTransactionSuccessful();
	    db.endTransaction();	    
	}
	
	public void setRecordingsEntry(String[] values)
	{
		db.beginTransaction();		
	    ContentValues cv = new ContentValues();	    
		cv.put("date", values[0]);	    
	    cv.put("time", values[1]);		
	    cv.put("type", "1");	//1 for regular recording    	   	
	    cv.put("location", values[2]);
	    // Regular recordings get no note, unlike dictaphone entries.
	    cv.put("backedup",values[3]);
	    
	    db.insert("recording_log", null, cv);
	    db.setTransactionSuccessful();
	    db.endTransaction();	    
	}
	
	public void updateNote(int uid, String note)
	{
		db.beginTransaction();
	    ContentValues cv = new ContentValues();

	    cv.put("note", note);
		db.update("recording_log", cv, "uid=" + uid, null);
	    db.setTransactionSuccessful();
	    db.endTransaction();	    
	}
	public String getNote(int uid)
	{
		db.beginTransaction();
		Cursor cursor;
		cursor = db.rawQuery("SELECT note FROM  recording_log WHERE uid = " +uid + "",new String[]{});
	    // Assumes a row with this uid exists; on none, getString(0) throws and the transaction is
	    // left open.
	    cursor.moveToFirst();
	    String note = cursor.getString(0);
	    cursor.close();
	    db.setTransactionSuccessful();
	    db.endTransaction();
	    return note;
	}
	public void setRecordingCallInfo(String[] values)
	{
		db.beginTransaction();
	    ContentValues cv = new ContentValues();
		cv.put("direction", values[0]);	    
	    cv.put("msisdn", values[1]);
		// This inserts a new row holding only direction and msisdn, with no type, so neither list
		// query returns it.
		db.insert("recording_log", null, cv);
	    db.setTransactionSuccessful();
	    db.endTransaction();	    
	}	
	public Cursor getDictaphoneEntries()
	{		
		Cursor temp;
		temp = db.rawQuery("SELECT * FROM  recording_log WHERE type = 2 ORDER BY date DESC, time DESC",new String[]{});
		// The loop below leaves the cursor past the last row; callers must reposition it before
		// reading.
		temp.moveToFirst();

	    for (int i=0; i<temp.getCount(); i++)
	    {
	    	temp.moveToNext();
	    }	  
		return temp;
	         
	}
	public Cursor getRecordingsEntries()
	{		
		Cursor temp;
		temp = db.rawQuery("SELECT * FROM  recording_log WHERE type = 1 ORDER BY date DESC, time DESC",new String[]{});
		temp.moveToFirst();

	    for (int i=0; i<temp.getCount(); i++)
	    {
	    	temp.moveToNext();
	    }	  
		return temp;
	         
	}
	public void updateCallGroup(int uid, String date, String time, String location, String backedup)
	{
		// Turns the row into a regular recording (type 1) and always resets backedup to "false".
		db.execSQL("UPDATE recording_log SET " +
				"date=?," + 
				" time =?," + " type = 1," + " location =?," + " backedup ='" + "false" + "'" +
			    " WHERE uid=" + uid, new Object[]{date, time, location});	    	 
	    
	}
	public void deleteEntry(int uid)
	{
		db.execSQL("DELETE FROM recording_log WHERE " +
				"uid = " + uid);	    	 
	}
	public Cursor getSearchEntries(boolean byDate, String start, String end, boolean byNumber, String number)
	{
		// Calls and dictaphone entries, newest first: with byDate those dated from start to end
		// (yyyy-MM-dd, both included), with byNumber those whose msisdn contains number.
		return db.rawQuery("SELECT * FROM  recording_log WHERE type IN (1, 2)" +
				" AND (? = 'false' OR date BETWEEN ? AND ?)" +
				" AND (? = 'false' OR msisdn LIKE ?) ORDER BY date DESC, time DESC",
				new String[]{String.valueOf(byDate), start, end, String.valueOf(byNumber), "%" + number + "%"});
	}
	public int getLastId()
	{
		int lastId= 0;
		Cursor cursor;	
		Log.d(TAG,"getLastId()");
		// MAX(uid) on an empty table is NULL, which getInt reads as 0.
		cursor = db.rawQuery("SELECT MAX(uid) FROM  recording_log",new String[]{});
		cursor.moveToFirst();
		lastId = cursor.getInt(0);
		cursor.close();
		return lastId;
	}
}
