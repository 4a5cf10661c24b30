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

public class IcrDBRecordingRules extends SQLiteOpenHelper {

	//The Android's default system path of your application database.
    private static String DB_PATH = "/data/data/com.lorbera.icr/databases/";

    private static String DB_NAME = "impi_recording_rules.db";

    private SQLiteDatabase db;

    private final Context context;
    
    private final String TAG = this.getClass().getName();

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     */
    public IcrDBRecordingRules(Context context) {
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
		// Retries without limit once a second until the file opens; this blocks the calling thread
		// and shows a dialog, so it must run where a dialog can be shown.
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
		// Creates only the last directory level and ignores failure; the FileOutputStream below
		// throws if the directory is still missing.
		f.mkdir();
		// Open the target db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read() returns -1 at the end of the stream, which ends the loop.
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
	
	public void setRulesEntry(String[] values)
	{
		db.beginTransaction();		
	    ContentValues cv = new ContentValues();	    
		cv.put("msisdn", values[0]);	    
	    cv.put("start_time", values[1]);			    	   	
	    cv.put("end_time", values[2]);
	    cv.put("calendar_entry", values[3]);
	    // A direction or record value that is not a number is stored as NULL instead of failing
	    // the insert.
	    cv.put("direction", toInteger(values[4]));
	    cv.put("description", values[5]);	    
	    cv.put("record", toInteger(values[6]));	    
	    db.insert("recording_rules", null, cv);
	    db.setTransactionSuccessful();
	    db.endTransaction();	    
	}	

	// Parses the value, or gives null when it is not a number.
	private static Integer toInteger(String value)
	{
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	public void deleteRule(String value)
	{
		db.beginTransaction();		
		// Every rule with this exact msisdn is removed; none matching is not an error.
		db.execSQL("DELETE FROM recording_rules WHERE " +
			"msisdn = ?", new Object[]{value});
		db.setTransactionSuccessful();
		db.endTransaction();  
	}
	
	public boolean findNumber(String number)
	{		 
		boolean blFound = false;
		String strNumberLookUp = "";
		int iCount;
		Cursor cur;
		 Log.d(TAG,"findNumber(String number):" + number);
		 
		// Numbers longer than 9 digits are shortened before the lookup.
		if(number != null)
		{
			// For numbers longer than 9 characters only the last 9 digits are looked up, so
			// "+27821234567" and "0821234567" find the same rule.
			if(number.length()-9 > 0)
			{
				strNumberLookUp = number.substring(number.length()-9);
			}
			else
			{
				strNumberLookUp = number;
			}
		}
		
		// The match is a substring LIKE, so "123456789" also matches a stored "+27123456789". A
		// null number searches with "%%" and matches every rule.
		cur = db.rawQuery("SELECT * FROM  recording_rules WHERE" +
				" msisdn LIKE ?",new String[]{"%" + strNumberLookUp + "%"});
		iCount = cur.getCount();
		cur.close();
		Log.d(TAG,"Count: " + iCount);
		if(iCount > 0){
			blFound = true;
		}
	    return blFound;	
	}
	
	public Cursor getRulesEntries()
	{		
		// The caller owns the returned cursor and must close it.
		return db.rawQuery("SELECT * FROM  recording_rules",new String[]{});
	         
	}
}
