/*
 * Broadcast receiver that records phone calls into the expense database once they end. onReceive
 * reads three settings, remembers the caller or callee in static state and, when the matching
 * direction is enabled, registers a PhoneStateListener; the first IDLE state it sees unregisters
 * the listener and calls getCallLog. getCallLog reads the newest call-log row, filters it again by
 * direction, formats date, time and duration, and looks up a profile for the number. Rows not
 * matched in the database are stored, and those with no profile raise a notification with the
 * unassigned total.
 */
package com.lorbera.icr.expense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorbera.icr.IcrDBSettings;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class CallMonitor extends BroadcastReceiver {

    private final String TAG = this.getClass().getName();
    private static boolean done = false;
    private static int count = 0;
    /**
     * Static, so every receiver instance shares these; getCallLog later reads incoming and
     * outgoing as last stored by onReceive.
     */
    private static String enabled = null;
    private static String incoming = null;
    private static String outgoing = null;
    private static String remote_party;
    /**
     * Kept per instance because the listener, a field of the same instance, still uses it after
     * onReceive returns.
     */
    private Context context;
    private Intent intent;
    private EXDatabase exdb = null;

    @Override
    public void onReceive(Context c, Intent i) {
        context = c;
        intent = i;

        IcrDBSettings sdb = new IcrDBSettings(context);
        sdb.openDataBase();
        enabled = sdb.getSettings(IcrDBSettings.Settings.EXPENSEMANAGER);
        incoming = sdb.getSettings(IcrDBSettings.Settings.EXPENSECALLIN);
        outgoing = sdb.getSettings(IcrDBSettings.Settings.EXPENSECALLOUT);
        sdb.close();

        // Any value other than the exact string "false" counts as enabled; a null setting throws
        // here.
        if (enabled.compareTo("false") != 0)
        {
            // The two extras tell incoming and outgoing broadcasts apart; if neither is present,
            // both direction checks are skipped and listening still starts.
            String incoming_number = intent.getExtras().getString("incoming_number");
            String outgoing_number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

            if (incoming_number != null) // incoming call
            {
                remote_party = incoming_number;
                // Returning here registers no listener, so nothing is recorded for this call.
                if (incoming.compareTo("false") == 0) return;
            }
            if (outgoing_number != null) // calling (outgoing)
            {
                remote_party = outgoing_number;
                if (outgoing.compareTo("false") == 0) return;
            }

            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int events = PhoneStateListener.LISTEN_CALL_STATE;
            // Starts listening for call-state changes. IDLE marks the end of the call, and that is
            // when the listener stops and the call log is read.
            telephony.listen(phoneStateListener, events);
        }

    }

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        private final String TAG = getClass().getName();

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            String stateString = "UNKNOWN";

            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // The first IDLE state stops this listener and triggers getCallLog.
                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this, PhoneStateListener.LISTEN_NONE);
                getCallLog();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                break;
            }
            Log.i(">>> Broadcast", "onCallStateChanged " + stateString);
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    private void getCallLog() {
        String[] strfields = new String[]{android.provider.CallLog.Calls._ID, android.provider.CallLog.Calls.NUMBER,
                android.provider.CallLog.Calls.DATE, android.provider.CallLog.Calls.DURATION,
                android.provider.CallLog.Calls.TYPE};

        // Sorting by _id descending puts the most recently written call first, and only that first
        // row is read.
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, strfields, null, null, "_id DESC");

        // An empty call log ends the work with nothing stored.
        if (!cursor.moveToFirst()) { cursor.close(); return; }
        DateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
        DateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
        long datatime = cursor.getLong(2);

        String date = dateFormatter.format(new Date(datatime));
        String time = timeFormatter.format(new Date(datatime));

        // CallLog.Calls.DURATION is in seconds and is logged as it is.
        long duration = cursor.getLong(3);

        String direction = "";
        String description = "Call";

        // Call types other than these three keep an empty direction and are still stored.
        switch (cursor.getInt(4)) {
        case CallLog.Calls.INCOMING_TYPE:
            direction = "Incoming";
            if (incoming.compareTo("false") == 0) { cursor.close(); return; }
            break;
        case CallLog.Calls.MISSED_TYPE:
            direction = "Missed";
            // Missed calls are dropped if either direction is disabled.
            if (outgoing.compareTo("false") == 0 || incoming.compareTo("false") == 0) { cursor.close(); return; }
            break;
        case CallLog.Calls.OUTGOING_TYPE:
            direction = "Outgoing";
            if (outgoing.compareTo("false") == 0) { cursor.close(); return; }
            break;
        }
        // The number fills both the remote party and number slots; this local hides the static
        // field of the same name.
        String remote_party = cursor.getString(1);
        String number = cursor.getString(1);
        cursor.close();
        String imei = EXUtil.getIMEI(context);
        String personame = "";

        if (EXUtil.getFriendlyName(context, number) != null) {
            personame = EXUtil.getFriendlyName(context, number);
        }

        exdb = new EXDatabase(context);
        exdb.openDataBase();
        // A null profile marks the call as unassigned and selects the branch that notifies.
        String profilename = exdb.findProfile(number);
        exdb.close();

        if (profilename != null) {
            // Column order passed to matchEntry and setCallEntry: date, time, duration, direction,
            // description, remote party, number, IMEI, contact name, profile; a 95-second outgoing
            // call gives "95" and "Outgoing".
            String[] elements = new String[]{date, time, "" + duration, direction, description, remote_party, number,
                    imei, personame, profilename};
            exdb = new EXDatabase(context);
            exdb.openDataBase();

            // A true result skips the insert and only closes the database.
            if (exdb.matchEntry(elements) == true) {
                exdb.close();
            } else {
                exdb.setCallEntry(elements);
                exdb.close();
            }

        } else {
            String[] elements = new String[]{date, time, "" + duration, direction, description, remote_party, number,
                    imei, personame, profilename};

            exdb = new EXDatabase(context);
            exdb.openDataBase();

            if (exdb.matchEntry(elements) == true) {
                exdb.close();
            } else {
                exdb.setCallEntry(elements);
                // Read after the insert, so the notification shows the unassigned count as it
                // stands once this call is added.
                int count = exdb.getUnassignedCount();
                exdb.close();
                EXNotification notifyUnassign = new EXNotification(context);
                notifyUnassign.showNotification(count);
            }

        }

    }
}
