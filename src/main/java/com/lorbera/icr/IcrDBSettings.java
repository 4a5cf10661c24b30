package com.lorbera.icr;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Patterns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores key/value settings in a prebuilt SQLite file copied from assets; each Settings value maps
 * to a lowercase type string in the settings table.
 */
public class IcrDBSettings extends SQLiteOpenHelper {
	/**
	 * Type of setting to store / fetch
	 */
	public enum Settings  {
		/** Type = server */
		SERVER, 
		/** Type = username */
		USERNAME, 
		/** Type = password */
		PASSWORD,   
		/** Type = pin */
		PIN,        
		/** Type = registered */
		REGISTERED, 
		/** Type = storage */
		STORAGE,
		/** Type = firstname */
		FIRSTNAME,
		/** Type = lastname */
		LASTNAME,
		/** Type = enable_recording */
		ENABLE_RECORDING,
		/** Type = auto_record */
		AUTO_RECORD,
		/** Type = auto_record_list */
		AUTO_RECORD_LIST,
		/** Type = output_format */
		OUTPUT_FORMAT,
		/** Type = audio_encoder */
		AUDIO_ENCODER,
		/** Type = channel */
		CHANNEL,
		/** Type = audio_source */
		AUDIO_SOURCE,
		/** Type = first_run */
		FIRST_RUN,
		/** Type = package */
		PACKAGE,
		/** Type = expense_manager */
		EXPENSEMANAGER,
		/** Type = expense_sms_in */
		EXPENSESMSIN,
		/** Type = expense_sms_out */
		EXPENSESMSOUT,
		/** Type = expense_call_in */
		EXPENSECALLIN,
		/** Type = expense_call_out */
		EXPENSECALLOUT
	};
	  
	private static String DB_PATH = "/data/data/com.lorbera.icr/databases/";  // Database Path
   private static String DB_NAME = "impi_settings.db";                           // Database Name
   private SQLiteDatabase db;              										      // Database Object
   private final Context context;                  							         // Context
   private final String TAG = this.getClass().getName();						      // Log tag
   
   /**
    * Database settings helper constructor
    * 
    * @param context Application context
    */
   public IcrDBSettings(Context context) { 
   	  // Version 1 with empty onCreate and onUpgrade: the schema comes wholly from the copied asset
   	  // file, not from this helper.
   	  super(context, DB_NAME, null, 1);   // Default version to 1
      this.context = context;                  
      DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
   }	

   /**
    * Create a new database for our settings
    * @return true if we have created a new database otherwise false
    * @throws IOException
    */
   public boolean createDataBase() throws IOException{
 	   String sFile = DB_PATH + DB_NAME;
 	   boolean bDBCreated = false;
 	   File tFileName = new File(sFile);
 	  
 	   // An existing file is opened in place and never replaced from assets, so changes to the
 	   // bundled database reach only fresh installs.
 	   if(tFileName.exists()) {
 		   openDataBase();   		
 	   } else {
 		   bDBCreated = true;
	      // The copied file is not opened here, so db stays null until openDataBase is called;
	      // getSettings and setSettings would then fail on db.
	      copyDataBase();
 	   } 

 	   return bDBCreated;
   }
    
 	/**
 	 * Open the database
 	 */
 	public void openDataBase() {  
 	   String sPath = DB_PATH + DB_NAME;
 	   boolean bDbOpened = false;
 	   // Retries until the open succeeds, once a second, showing a dialog each time; with a file
 	   // that never opens this loop does not end and blocks the calling thread.
 	   while(!bDbOpened) {
 	      try {
 	         db = SQLiteDatabase.openDatabase(sPath, null, SQLiteDatabase.OPEN_READWRITE);
 	         bDbOpened = true;
 	      } catch(SQLiteException e) {
 	         ProgressDialog progress = new ProgressDialog(context);
 	         progress.setMessage("Please wait...");
 	         progress.setTitle("Waiting for database");
 	         progress.show();
 	         
 	         // To dismiss the dialog
 	         try{
 	           // SystemClock.sleep ignores interrupts, so this catch only covers other runtime
 	           // failures.
 	           SystemClock.sleep(1000);
 	         } catch(Exception te) {
 	           te.printStackTrace();
 	         }
             progress.dismiss();
 	      }
 	   }
 	}

   @Override
   public void onCreate(SQLiteDatabase db) {
   }    

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
   }   

   /**
    * Copy the database from assets folder
    * @throws IOException 
    */
   private void copyDataBase() throws IOException{
      InputStream myInput = context.getAssets().open(DB_NAME);    // Open your local db as the input stream
      String sOutFileName = DB_PATH + DB_NAME;        			      // Path to the output db
      File folder = new File(DB_PATH);
      // mkdir creates only the last folder and its result is ignored; if the folder cannot be
      // made, the FileOutputStream below throws.
      folder.mkdir();
      OutputStream myOutput = new FileOutputStream(sOutFileName); // Open the empty db as the output stream
      byte[] buffer = new byte[1024];                             // Transfer bytes from the inputfile to the outputfile
      int length;
      // read returns -1 at end of stream; a zero-length read would also stop the copy, which a
      // blocking asset stream does not return.
      while ((length = myInput.read(buffer))>0) {
         myOutput.write(buffer, 0, length);
      }
                                                              // Close the streams
      myOutput.flush();
      // The streams are not closed if a read or write throws, and a partial file then counts as
      // existing on the next createDataBase call.
      myOutput.close();
      myInput.close();
   }
   /**
    * Get settings from settings database
    * 
    * @param type One of the types from Settings
    * @return Required string if present otherwise null
    */
   public String getSettings(Settings type) {
      String sType = null;
      String sReturn = null;

      switch(type) {
      	case SERVER:
      		sType = "server";
      		break;
      	case USERNAME:
      		sType = "username";
      		break;
      	case PASSWORD:
      		sType = "password";
      		break;
      	case PIN:
      		sType = "pin";
      		break;
      	case REGISTERED:
      		sType = "registered";
      		break;
      	case STORAGE:
      		sType = "storage";
      		break;
      	case FIRSTNAME:
      		sType = "firstname";
      		break;
      	case LASTNAME:
      		sType = "lastname";
      		break;
      	case ENABLE_RECORDING:
      		sType = "enable_recording";
      		break;
      	case AUTO_RECORD:
      		sType = "auto_record";
      		break;
      	case AUTO_RECORD_LIST:
      		sType = "auto_record_list";
      		break;
      	case OUTPUT_FORMAT:
      		sType = "output_format";
      		break;  
      	case AUDIO_ENCODER:
      		sType = "audio_encoder";
      		break;
      	case CHANNEL:
      		sType = "channel";
      		break;
      	case AUDIO_SOURCE:
      		sType = "audio_source";
      		break;
      	case FIRST_RUN:
      		sType = "first_run";
      		break;  
      	case PACKAGE:
      		sType = "package";
      		break;
      	case EXPENSEMANAGER:
      		sType = "expense_manager";
      		break;  
      	case EXPENSESMSIN:
      		sType = "expense_sms_in";
      		break;
      	case EXPENSESMSOUT:
      		sType = "expense_sms_out";
      		break;
      	case EXPENSECALLIN:
      		sType = "expense_call_in";
      		break;
      	case EXPENSECALLOUT:
      		sType = "expense_call_out";
      		break;
      }

      // The type name comes only from the switch above, so the quoted string is one of the fixed
      // names; a Settings value with no case leaves sType null and the query matches no row.
      String sQuery = "SELECT * FROM  settings WHERE type = " + "'" + sType + "'";
      Cursor c = db.rawQuery(sQuery, new String[] { });

      if (c.moveToFirst()) {
         // Column 1 is read as the value, so this relies on the settings table keeping type before
         // value in its column order.
         sReturn = c.getString(1);
         c.close();
      } else {
      	c.close();
      }

      return sReturn;
   }

   /**
    * Set settings within settings database
    * 
    * @param type One of the types from Settings
    * @param value Required string value
    */
   public void setSettings(Settings type, String value) {
      String sType = null;

      switch(type) {
      	case SERVER:
      		sType = "server";
      		break;
      	case USERNAME:
      		sType = "username";
      		break;
      	case PASSWORD:
      		sType = "password";
      		break;
      	case PIN:
      		sType = "pin";
      		break;
      	case REGISTERED:
      		sType = "registered";
      		break;
      	case STORAGE:
      		// Only storage, firstname and lastname are sanitised; every other value is stored as
      		// given.
      		if (value != null) {
      			value = sanitiseText(value);
      		}

      		sType = "storage";
      		break;
      	case FIRSTNAME:
      		Log.d(TAG, "value=" + value);

      		sType = "firstname";

      		if (value != null) {
      			value = sanitiseText(value);
      		}
      		break;
      	case LASTNAME:
      		sType = "lastname";

      		if (value != null) {
      			value = sanitiseText(value);
      		}
      		break;
      	case ENABLE_RECORDING:
      		sType = "enable_recording";
      		break;
      	case AUTO_RECORD:
      		sType = "auto_record";
      		break;
      	case AUTO_RECORD_LIST:
      		sType = "auto_record_list";
      		break;
      	case OUTPUT_FORMAT:
      		sType = "output_format";
      		break; 
      	case AUDIO_ENCODER:
      		sType = "audio_encoder";
      		break;
      	case CHANNEL:
      		sType = "channel";
      		break;
      	case AUDIO_SOURCE:
      		sType = "audio_source";
      		break;
      	case FIRST_RUN:
      		sType = "first_run";
      		break;  
      	case PACKAGE:
      		sType = "package";
      		break;
      	case EXPENSEMANAGER:
      		sType = "expense_manager";
      		break;
      	case EXPENSESMSIN:
      		sType = "expense_sms_in";
      		break;
      	case EXPENSESMSOUT:
      		sType = "expense_sms_out";
      		break;
      	case EXPENSECALLIN:
      		sType = "expense_call_in";
      		break;
      	case EXPENSECALLOUT:
      		sType = "expense_call_out";
      		break;
      }

   	// This is an UPDATE only: a type with no row in the bundled database is silently not stored,
   	// and getSettings keeps returning null for it.
   	String sQuery = "UPDATE settings SET value=? WHERE type=?";

   	db.beginTransaction();
   	// A null value clears the setting to SQL NULL, which getSettings returns as null.
   	db.execSQL(sQuery, new Object[] { value, sType });
   	db.setTransactionSuccessful();
   	db.endTransaction();
	}   
	
	/**
    * Close the database
    */
   @Override
   public synchronized void close() {
      // db is only set by openDataBase, so this guards a close before any open.
      if (db != null) {
         db.close();            	
      }

      super.close();
   }

	/**
	 * Santise text and ensure we do not store invalid characters
	 * 
	 * @param text Required text
	 * @return Text with invalid characters removed
	 */
	public static String sanitiseText(String text) {
		Log.d("com.lorbera.icr.IcrDBSettings", "text=" + text);

		// Removes backslash, pipe and the other listed symbols, plus newline, dot and hyphen, so
		// "Ann-Marie O'Neil" becomes "AnnMarie ONeil"; a null text throws.
		String sRegEx = "[\\\\|!`~=+_@#$%^&*{}<>():;'\"\n.-]";

		return text.replaceAll(sRegEx, "");
	}

	/**
	 * Given an email address, validate that it has @ domain.com format
	 * 
	 * @param email Email Address
	 * @return true if we have correct format otherwise false
	 */
	public static boolean isEmail(String email) {
		// A null email throws here rather than returning false.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
