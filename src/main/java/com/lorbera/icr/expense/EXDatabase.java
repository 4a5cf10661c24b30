/*
 * Keeps a prebuilt SQLite file in the app's files directory that holds profiles and a call/SMS
 * activity log, and offers the reads and writes the rest of the app needs on it. createDataBase
 * copies the bundled asset when the file is missing and otherwise calls openDataBase. openDataBase
 * opens the file directly and runs upgradeEXDatabase while the stored version is below 5. Every
 * data method uses the db field set by openDataBase, so it must have run before any of them. A
 * profile keeps its numbers as one comma-joined msisdn column, which getProfiles splits and
 * addMSISDN and removeMSISDN rebuild.
 */
package com.lorbera.icr.expense;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Log;

import com.lorbera.icr.expense.EXObjects.logEntries;
import com.lorbera.icr.expense.EXObjects.profile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EXDatabase extends SQLiteOpenHelper {
   /**
    * Used both as the asset name copied by copyDataBase and as the file name under DB_PATH, so the
    * two must stay equal.
    */
   private static String DB_NAME = "phonelog.db";
   /**
    * Target schema version; openDataBase compares the file's stored version against this and
    * upgrades when it is lower.
    */
   private static final int DATABASE_VERSION = 5;
   private final String TAG=getClass().getName();

   private final Context context;
   /**
    * Opened directly by openDataBase rather than through the helper; it stays null until then,
    * including right after a copy in createDataBase.
    */
   private SQLiteDatabase db;
   private String DB_PATH = null;
   /**
    * Set only by doesThisMisisdnExist on a match and read back through the getters below; both
    * stay empty until a match is found.
    */
   private String msisdnToBeDeleted = "";
   private String profileHoldingMsisdnToBeDeleted = "";

   public EXDatabase(Context context) {
      super(context, DB_NAME, null, DATABASE_VERSION);
      this.context = context;

      // Files directory plus a trailing slash, so DB_PATH + DB_NAME forms the full file path.
      DB_PATH = this.context.getFilesDir().getPath() + "/";
   }

   // Returns true when the database file was missing and had to be copied from the assets.
   public boolean createDataBase() throws IOException {
      boolean dbCopied = false;
      String myPath = DB_PATH + DB_NAME;
      File file = new File(myPath);
      if (file.exists()){
         Log.d(TAG, "file.exists() = true");
         // Only the existing-file branch opens the database; after a copy the caller still has to
         // call openDataBase before using any data method.
         openDataBase();
      }else{
         Log.d(TAG, "file.exists() = false");
         dbCopied = true;
         this.copyDataBase();
      }
      return dbCopied;
   }

   // Retries once a second until the database can be opened, then upgrades a file older than
   // DATABASE_VERSION (a copied asset is version 0).
   public void openDataBase() {
      String ePath = DB_PATH + DB_NAME;
      boolean isOpen = false;
      while(!isOpen){
         try {
            Log.d(TAG, "Open the database");
            // Opening the file directly bypasses SQLiteOpenHelper's own version check, which is
            // why the version test below calls onUpgrade itself.
            db = SQLiteDatabase.openDatabase(ePath, null, SQLiteDatabase.OPEN_READWRITE);
            isOpen=true;
         }catch(SQLiteException ex){
            try {
               SystemClock.sleep(1000);
            } catch (final Exception te) {
               te.printStackTrace();
            }
         }
      }
      if (db.getVersion() < DATABASE_VERSION) {
         onUpgrade(db, db.getVersion(), DATABASE_VERSION);
         // Stamps the new version after the rebuild so the next open skips the upgrade.
         db.setVersion(DATABASE_VERSION);
      }
   }

   private void copyDataBase() throws IOException {
      InputStream myInput = context.getAssets().open(DB_NAME);
      String outFileName = DB_PATH + DB_NAME;
      File file = new File(DB_PATH);
      // Creates the files directory in case it is missing; the result is ignored, and an existing
      // directory is fine.
      file.mkdir();

      OutputStream myOutput = new FileOutputStream(outFileName);

      byte[] buffer = new byte[1024];
      int length;
      // read returns -1 at end of stream, so the loop copies 1024-byte chunks until the asset is
      // exhausted and writes only the bytes actually read.
      while ((length = myInput.read(buffer)) > 0) {
         myOutput.write(buffer, 0, length);
      }
      myOutput.flush();
      myOutput.close();
      myInput.close();
   }

   @Override
   public synchronized void close() {
      // Closes the directly opened handle first, since the helper's close does not know about it.
      if (db != null)
         db.close();
      super.close();
   }

   @Override
   public void onCreate(SQLiteDatabase db) {

   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Log.d(TAG, "onUpgrade(): upgradeEXDatabase(db)");
      // Both version numbers are ignored; every upgrade runs the same full rebuild of the activity
      // log table.
      upgradeEXDatabase(db);
   }

   public void addProfile(String name) {
      // Names are compared exactly and case-sensitively, so "Work" and "work" become two profiles,
      // while a repeated exact name is silently skipped.
      List<profile> profiles = getProfiles();
      for (int c = 0; c < profiles.size(); c++) {
         profile pro = profiles.get(c);
         if (pro.getName().compareTo(name) == 0)
            return;
      }

      db.beginTransaction();
      ContentValues values = new ContentValues();
      values.put("name", name);
      this.db.insert("profile", null, values);
      db.setTransactionSuccessful();
      db.endTransaction();
   }

   public void removeProfile(String name) {
      db.beginTransaction();
      // Deletes every row with that name and does nothing when none exists; the profile's numbers
      // go with the row.
      db.execSQL("DELETE FROM profile WHERE name = ?", new Object[]{name});
      db.setTransactionSuccessful();
      db.endTransaction();
   }

   public void removeAllRecords() {
      // Clears all profiles and their numbers; activity log rows keep their group_profile text.
      db.delete("profile", null, null);
   }

   public void removeAllActivityLogs() {
      db.delete("activitylog", null, null);
   }

   /**
    * Appends one number to the named profile's comma list. For example, msisdn "111,222" plus
    * "333" is written back as "111,222,333"; adding "222" returns on the way through the copy
    * without writing.
    */
   public void addMSISDN(String PROFILE, String MSISDN) {
      List<profile> profiles = getProfiles();

      String[] numbers = null;
      boolean found = false;

      for (int x = 0; x < profiles.size() && !found; x++) {
         profile pro = profiles.get(x);
         if (pro.getName().compareTo(PROFILE) == 0) {
            if (pro.getMsisdn() != null) {
               numbers = new String[pro.getMsisdn().length + 1];
               for (int c3=0; c3<pro.getMsisdn().length; c3++) {
                  numbers[c3] = pro.getMsisdn()[c3];
                  // The duplicate check runs while copying, so an existing number exits before any
                  // update is issued.
                  if(numbers[c3].compareTo(MSISDN)==0)
                     return;
               }
               numbers[numbers.length-1] = MSISDN;
            } else {
               numbers = new String[1];
               numbers[numbers.length-1] = MSISDN;
            }
            found = true;
         }
      }

      // An unknown profile leaves found false and nothing is written.
      if(found){
         String NUMBER = "";
         for(int c1=0;c1<numbers.length;c1++)
            NUMBER += numbers[c1]+",";

         db.beginTransaction();
         String query = "UPDATE profile SET msisdn = ? WHERE name = ?";
         // Drops the trailing comma left by the join loop.
         db.execSQL(query, new Object[]{NUMBER.substring(0, NUMBER.length()-1), PROFILE});
         db.setTransactionSuccessful();
         db.endTransaction();
      }
   }

   /**
    * Rebuilds the list without MSISDN and sizes the new array as one shorter than the stored list.
    * A profile that does not hold MSISDN, or does not exist, is left as it is.
    */
   public void removeMSISDN(String PROFILE, String MSISDN) {
      List<profile> profiles = getProfiles();
      String[] numbers = null;
      for (int x = 0; x < profiles.size(); x++) {
         profile pro = profiles.get(x);
         // For example, a profile holding "111,222" losing "222" yields a one-element array
         // ["111"], written back as "111".
         if (pro.getName().compareTo(PROFILE) == 0) {
            if (pro.getMsisdn() != null && Arrays.asList(pro.getMsisdn()).contains(MSISDN)) {
               numbers = new String[pro.getMsisdn().length - 1];
               int ncount = 0;
               for (int y = 0; y < pro.getMsisdn().length; y++) {
                  if (pro.getMsisdn()[y].compareTo(MSISDN) != 0) {
                     numbers[ncount] = pro.getMsisdn()[y];
                     ncount ++;
                  }
               }
            } else
               return;
         }
      }
      if (numbers == null)
         return;
      String NUMBER = "";
      for(int c1=0;c1<numbers.length;c1++){
         NUMBER += numbers[c1]+",";
      }

      db.beginTransaction();
      // An emptied list, as when "111" is removed from "111", is stored as NULL, which getProfiles
      // reads back as a profile with no numbers.
      if(NUMBER.length()==0)
         db.execSQL("UPDATE profile SET msisdn =NULL WHERE name = ?", new Object[]{PROFILE});
      else
         db.execSQL("UPDATE profile SET msisdn = ? WHERE name = ?", new Object[]{NUMBER.substring(0, NUMBER.length()-1), PROFILE});
      db.setTransactionSuccessful();
      db.endTransaction();
   }

   /**
    * Scans every profile's number list for an exact match and, on the first hit, records the
    * profile and number for getProfileHoldingMsisdnToBeDeleted and getMsisdnToBeDeleted. A miss
    * leaves those fields at their last values.
    */
   public boolean doesThisMisisdnExist(String msisdn){
      db.beginTransaction();

      Cursor cursor = db.query("profile", new String[]{"name", "msisdn"}, null, null, null, null, null);
      if(cursor!=null){
         cursor.moveToFirst();
         for(int c1=0;c1<cursor.getCount();c1++){
            String row = cursor.getString(1);
            if(row!=null){
               String[] numberArray = getNumberRowAsArray(row);
               for(int c2=0;c2<numberArray.length;c2++){
                  if((msisdn).equals(numberArray[c2])){
                     profileHoldingMsisdnToBeDeleted = cursor.getString(0);
                     msisdnToBeDeleted = msisdn;
                     // The transaction and cursor are closed before the early return, because the
                     // method exits here without reaching the cleanup at the end.
                     db.setTransactionSuccessful();
                     db.endTransaction();
                     cursor.close();
                     return true;
                  }
               }
            }
            cursor.moveToNext();
         }
         cursor.close();
      }
      db.setTransactionSuccessful();
      db.endTransaction();
      return false;
   }

   /**
    * Splits a comma list by hand, producing one element per comma plus one. For example, "111,222"
    * has one comma and gives ["111","222"], while "111," gives ["111",""].
    */
   private String[] getNumberRowAsArray(String row){
      int commaCount = 0;
      for(int c1=0;c1<row.length();c1++){
         if(row.charAt(c1)==',')
            commaCount++;
      }

      int total = commaCount+1;
      String[] numberArray = new String[total];
      int index = 0;
      for(int c1=0;c1<total;c1++){
         numberArray[c1] = "";
         for(int c2=index;c2<row.length();c2++){
            if(row.charAt(c2)==','){
               // index moves past the comma so the next element starts reading after it.
               index = c2+1;
               break;
            }
            numberArray[c1] += row.charAt(c2);
         }
      }
      return numberArray;
   }

   public String getProfileHoldingMsisdnToBeDeleted() {
      return profileHoldingMsisdnToBeDeleted;
   }

   public String getMsisdnToBeDeleted() {
      return msisdnToBeDeleted;
   }

   /**
    * Returns the name of the first profile, in getProfiles order, whose list holds MSISDN exactly,
    * or null when none does.
    */
   public String findProfile(String MSISDN) {
      List<profile> profiles = getProfiles();
      for (int x = 0; x < profiles.size(); x++) {
         String[] MSISDNS = profiles.get(x).getMsisdn();
         if (MSISDNS != null) {
            for (int y = 0; y < MSISDNS.length; y++) {
               if (MSISDNS[y].compareTo(MSISDN) == 0)
                  return profiles.get(x).getName();
            }
         }
      }
      return null;
   }

   public void updateProfile(String PROFILE,String DATE,String TIME){
      db.beginTransaction();
      // Every activity row with that date and time gets the profile, so rows sharing both values
      // are reassigned together.
      String query = "UPDATE activitylog SET group_profile = ? WHERE date = ? AND time = ?";
      db.execSQL(query, new Object[]{PROFILE, DATE, TIME});
      db.setTransactionSuccessful();
      db.endTransaction();
   }

   /**
    * Builds one profile object per row. A NULL msisdn becomes a null array, which addMSISDN,
    * removeMSISDN and findProfile test for before reading numbers.
    */
   public List<profile> getProfiles() {
      List<profile> profiles = new ArrayList<profile>();
      profile pro;

      db.beginTransaction();
      Cursor cursor = db.query("profile", new String[]{"name", "msisdn"}, null, null, null, null, null);
      if(cursor!=null){
         cursor.moveToFirst();
         for(int c1=0;c1<cursor.getCount();c1++){
            pro = new profile();
            pro.setName(cursor.getString(0));
            if(cursor.getString(1) != null)
               pro.setMsisdn(cursor.getString(1).split(","));
            else
               pro.setMsisdn(null);
            profiles.add(pro);
            cursor.moveToNext();
         }
         cursor.close();
      }
      db.setTransactionSuccessful();
      db.endTransaction();

      return profiles;
   }

   /**
    * Returns every activity row whose group_profile (column 12) is NULL, in table order; group
    * profile is left unset on these entries.
    */
   public List<logEntries> getUnassigned(){
      List<logEntries> entries = new ArrayList<logEntries>();
      logEntries ent;

      db.beginTransaction();
      Cursor cursor = db.query("activitylog", new String[]{"uid", "date", "time", "duration", "in_data", "out_data", "direction", "description", "remote_party", "number", "imei", "friendly_name", "group_profile", "msg_content"}, null, null, null, null, null);
      if(cursor!=null){
         cursor.moveToFirst();
         for(int c1=0;c1<cursor.getCount();c1++){
            // Only a NULL group_profile counts as unassigned; an empty string does not.
            if(cursor.getString(12)==null){
               ent = new logEntries();
               ent.setUid(cursor.getInt(0));
               ent.setDate(cursor.getString(1));
               ent.setTime(cursor.getString(2));
               ent.setDuration(cursor.getString(3));
               ent.setIn_data(cursor.getString(4));
               ent.setOut_data(cursor.getString(5));
               ent.setDirection(cursor.getString(6));
               ent.setDescription(cursor.getString(7));
               ent.setRemoteParty(cursor.getString(8));
               ent.setNumber(cursor.getString(9));
               ent.setImei(cursor.getString(10));
               ent.setFriendlyName(cursor.getString(11));
               ent.setMsg_content(cursor.getString(13));
               entries.add(ent);
            }
            cursor.moveToNext();
         }
         cursor.close();
      }
      db.setTransactionSuccessful();
      db.endTransaction();

      return entries;
   }

   public int getUnassignedCount() {
      int count = 0;
      db.beginTransaction();
      // Counts the rows getUnassigned would return by testing the same NULL group_profile column;
      // description is fetched but not read.
      Cursor cursor = db.query("activitylog", new String[]{"group_profile", "description"}, null, null, null, null, null);
      if(cursor!=null){
         cursor.moveToFirst();
         for(int c1=0;c1<cursor.getCount();c1++){
            if(cursor.getString(0)==null)
               count++;
            cursor.moveToNext();
         }
         cursor.close();
      }
      db.setTransactionSuccessful();
      db.endTransaction();
      return count;
   }

   /**
    * Expects a ten-element array ordered date, time, direction, description, remote_party, number,
    * imei, friendly_name, group_profile, msg_content; there is no duration slot.
    */
   public void setSMSEntry(String[] entries){
      db.beginTransaction();
      ContentValues values = new ContentValues();
      values.put("date", entries[0]);
      values.put("time", entries[1]);
      values.put("direction", entries[2]);
      values.put("description", entries[3]);
      values.put("remote_party", entries[4]);
      values.put("number", entries[5]);
      values.put("imei", entries[6]);
      values.put("friendly_name", entries[7]);
      values.put("group_profile", entries[8]);
      values.put("msg_content", entries[9]);
      db.insert("activitylog", null, values);
      db.setTransactionSuccessful();
      db.endTransaction();
   }

   /**
    * Expects a ten-element array ordered date, time, duration, direction, description,
    * remote_party, number, imei, friendly_name, group_profile; msg_content is not stored.
    */
   public void setCallEntry(String[] entries){
      db.beginTransaction();
      ContentValues values = new ContentValues();
      values.put("date", entries[0]);
      values.put("time", entries[1]);
      values.put("duration", entries[2]);
      values.put("direction", entries[3]);
      values.put("description", entries[4]);
      values.put("remote_party", entries[5]);
      values.put("number", entries[6]);
      values.put("imei", entries[7]);
      values.put("friendly_name", entries[8]);
      values.put("group_profile", entries[9]);
      db.insert("activitylog", null, values);
      db.setTransactionSuccessful();
      db.endTransaction();
   }

   /**
    * Reports whether any row already has the same date, time, description and remote_party;
    * indexes 0, 1, 4 and 5 follow the setCallEntry layout.
    */
   public boolean matchEntry(String[] entries){
      boolean result = false;
      db.beginTransaction();
      String query = "SELECT COUNT(*) FROM activitylog WHERE date = ? "+
         " AND time = ? "+
         " AND description = ? " +
         " AND remote_party = ? ";
      Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(entries[0]), String.valueOf(entries[1]),
         String.valueOf(entries[4]), String.valueOf(entries[5])});

      cursor.moveToFirst();
      // COUNT(*) always returns exactly one row, so moveToFirst and getInt(0) are valid even when
      // nothing matches.
      if(cursor.getInt(0) > 0)
         result = true;
      cursor.close();
      db.setTransactionSuccessful();
      db.endTransaction();
      return result;
   }

   public List<logEntries> getLogEntries(){
      List<logEntries> entries = new ArrayList<logEntries>();
      logEntries entry;
      db.beginTransaction();
      // Ordered by uid DESC, so the most recently inserted row comes first; uid is queried but not
      // copied into the entries.
      Cursor cursor = db.query("activitylog", new String[]{"uid", "date", "time", "duration", "in_data", "out_data", "direction", "description", "remote_party",  "number", "imei", "friendly_name", "group_profile", "msg_content"}, null, null, null, null, "uid DESC");

      if(cursor!=null){
         cursor.moveToFirst();
         for(int c1=0;c1<cursor.getCount();c1++){
            entry = new logEntries();
            entry.setDate(cursor.getString(1));
            entry.setTime(cursor.getString(2));
            entry.setDuration(cursor.getString(3));
            entry.setIn_data(cursor.getString(4));
            entry.setOut_data(cursor.getString(5));
            entry.setDirection(cursor.getString(6));
            entry.setDescription(cursor.getString(7));
            entry.setRemoteParty(cursor.getString(8));
            entry.setNumber(cursor.getString(9));
            entry.setImei(cursor.getString(10));
            entry.setFriendlyName(cursor.getString(11));
            entry.setGroupProfile(cursor.getString(12));
            entry.setMsg_content(cursor.getString(13));
            entries.add(entry);
            cursor.moveToNext();
         }
         cursor.close();
      }
      db.setTransactionSuccessful();
      db.endTransaction();
      return entries;
   }

   /**
    * Reads all activity rows from the given handle without a transaction of its own, since
    * upgradeEXDatabase calls it inside one; column indexes here are shifted by one from the other
    * queries because uid is not selected.
    */
   public List<logEntries> getEXEntries(SQLiteDatabase oldDB){
      List<logEntries> entries = new ArrayList<logEntries>();
      logEntries entry;
      Cursor cursor = oldDB.query("activitylog", new String[]{"date", "time", "duration", "in_data", "out_data", "direction", "description", "remote_party",  "number", "imei", "friendly_name", "group_profile", "msg_content"}, null, null, null, null, null);

      if(cursor!=null){
         cursor.moveToFirst();
         for(int c1=0;c1<cursor.getCount();c1++){
            entry = new logEntries();
            entry.setDate(cursor.getString(0));
            entry.setTime(cursor.getString(1));
            entry.setDuration(cursor.getString(2));
            entry.setIn_data(cursor.getString(3));
            entry.setOut_data(cursor.getString(4));
            entry.setDirection(cursor.getString(5));
            entry.setDescription(cursor.getString(6));
            entry.setRemoteParty(cursor.getString(7));
            entry.setNumber(cursor.getString(8));
            entry.setImei(cursor.getString(9));
            entry.setFriendlyName(cursor.getString(10));
            entry.setGroupProfile(cursor.getString(11));
            entry.setMsg_content(cursor.getString(12));
            entries.add(entry);
            cursor.moveToNext();
         }
         cursor.close();
      }
      return entries;
   }

   public void setEXEntries(List<logEntries> entries, SQLiteDatabase newDB){
      Log.d(TAG, "setEXEntries(): START");
      // A single ContentValues is reused; each row puts the same thirteen keys, so every value is
      // overwritten and nothing leaks from the previous row.
      ContentValues values = new ContentValues();
      Log.d(TAG, "setEXEntries(): Before FOR LOOP");
      for(int c=0;c<entries.size();c++){
         Log.d(TAG, "setEXEntries(): c="+c);
         values.put("date", entries.get(c).getDate());
         values.put("time", entries.get(c).getTime());
         values.put("duration", entries.get(c).getDuration());
         values.put("in_data", entries.get(c).getIn_data());
         values.put("out_data", entries.get(c).getOut_data());
         values.put("direction", entries.get(c).getDirection());
         values.put("description", entries.get(c).getDescription());
         values.put("remote_party", entries.get(c).getRemoteParty());
         values.put("number", entries.get(c).getNumber());
         values.put("imei", entries.get(c).getImei());
         values.put("friendly_name", entries.get(c).getFriendlyName());
         values.put("group_profile", entries.get(c).getGroupProfile());
         values.put("msg_content", entries.get(c).getMsg_content());
         // Inserts into whatever handle is passed; during an upgrade that is the same database the
         // rows were read from.
         newDB.insert("activityLog", null, values);
      }
      Log.d(TAG, "setEXEntries():Afer FOR LOOP");
   }

   /**
    * Rebuilds the activity log by reading every row into memory, dropping the table, recreating it
    * and reinserting the rows, all inside one transaction on the given handle so the rows are
    * restored with the table.
    */
   public void upgradeEXDatabase(SQLiteDatabase oldDB){
      oldDB.beginTransaction();
      // The rows must be read before the DROP below, because afterwards the table and its data are
      // gone.
      List<logEntries> entries = getEXEntries(oldDB);
      String DROP_TABLE = "DROP TABLE IF EXISTS activityLog";
      oldDB.execSQL(DROP_TABLE);
      Log.d(TAG, "upgradeEXDatabase(): entries.size()="+entries.size());

      // uid is not listed in getEXEntries or setEXEntries, so copied rows get new uids in the order
      // they are read. INTEGER PRIMARY KEY makes uid the rowid, so SQLite fills it in.
      String  CREATE_TABLE = "CREATE TABLE activityLog("
         + "uid \t\t\tINTEGER PRIMARY KEY,"
         + "date \t\t\tTEXT,"
         + "time \t\t\tTEXT,"
         + "duration \t\tTEXT,"
         + "in_data \t\tTEXT,"
         + "out_data \t\tTEXT,"
         + "direction \t\tTEXT,"
         + "description \tTEXT,"
         + "remote_party \tTEXT,"
         + "number\t\t\tTEXT,"
         + "imei\t\t\tTEXT,"
         + "friendly_name\tTEXT,"
         + "group_profile\tTEXT,"
         + "msg_content\tTEXT"
         + ");";
      oldDB.execSQL(CREATE_TABLE);
      Log.d(TAG, "upgradeEXDatabase(): New activityLog TABLE created");

      setEXEntries(entries, oldDB);

      // The drop, create and reinserts are committed together only once they have all run.
      oldDB.setTransactionSuccessful();
      oldDB.endTransaction();
   }
}
