/*
 * Lists the dictaphone recordings from the recordings database, records new ones through
 * AudioRecorderService, and lets the user play, annotate, delete, email and upload them.
 * updateList copies the database rows into rInfo, and refreshList turns rInfo into comma-joined
 * strings for a new DictaphoneRecordingAdapter, so a change to the database is followed by
 * updateList and then refreshActivity. setButtons wires the shared toolbar and action buttons for
 * single-item mode and setMultiSelect rewires them for checkbox mode; the popup menu's entry
 * switches between the two. Recording start and stop run on background threads that post "forward"
 * or "back" to handler, which flips the ViewFlipper between the recording screen and the list. An
 * upload sends one check request per file, posts the files once the matching number of check
 * replies has arrived in onGetResult, and reports in onPostResult after counting post replies the
 * same way.
 */
package com.lorbera.icr;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorbera.icr.util.EmailHandler;
import com.lorbera.icr.util.GlobalVariables;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DictaphoneRecordingActivity extends Activity   implements HttpResultCallback{

    private ImageButton imgbtnRecord, imgbtnSearch, imgbtnMenu;
    private RelativeLayout rlvMultiSelect;
    private ViewFlipper vf;
    private PopupWindow popupWindow;
    private LayoutInflater layoutInflater;
    public static final int MENU_ONE = Menu.FIRST;
    public static final int MENU_TWO = Menu.FIRST + 1;
    private View popupView;
    /**
     * True between the first and second press of the record button; both record listeners, in
     * setButtons and in setMultiSelect, read and flip it to choose between starting and stopping.
     */
    private boolean isPressed = false;
    private final String TAG = this.getClass().getName();
    /**
     * One comma-joined string per recording, rebuilt by refreshList from rInfo and handed to the
     * adapter; it holds the same rows in the same order as rInfo.
     */
    private String[] values = null;
    /**
     * Each database use in this class assigns a fresh helper here, opens it and closes it before
     * returning, so no connection is kept open between operations.
     */
    private IcrDBRecordings db = null;
    private DictaphoneRecordingAdapter adapter = null;
    /**
     * Hosting activity from getParent; the record, search and menu buttons are looked up in its
     * layout rather than this one's, so setButtons and setMultiSelect depend on this activity
     * being embedded in another.
     */
    private Activity parent = null;
    private Button btnListen = null;
    private Button btnEmail = null;
    private Button btnDelete = null;
    private Button btnNote = null;
    private Button btnClose = null;
    private Button btnUpload = null;
    public ListView lvRecordings = null;
    private LinearLayout ll1 = null;
    public LinearLayout actionMenu = null;
    private TextView txtName = null;
    private Chronometer timer = null;
    private boolean isRecording = false;
    /**
     * Position in rInfo that the action buttons work on; -1 means nothing chosen and makes the
     * single-item delete do nothing. Switching to multi-select sets it to 0 so the multi-select
     * delete passes its guard.
     */
    public int selectedItem = -1;
    /**
     * Earliest date seen so far while updateList walks the rows, kept as yyyy-MM-dd text and
     * parsed again for each row.
     */
    private String currentDate = null;
    /**
     * Parallel lists for an upload: oldName holds local file paths and newName, at the same index,
     * the checksum-based name each file is sent under. Both are replaced with new lists at the
     * start of every upload.
     */
    private ArrayList<String> oldName = new ArrayList<String>();
    private ArrayList<String> newName = new ArrayList<String>();
    private String singleSelectOldName = "";
    private String singleSelectNewName = "";
    /**
     * Note passed with the upload post request; one value is sent for the whole batch.
     */
    private String uploadNote = null;
    /**
     * In-memory copy of the dictaphone rows in cursor order. Positions here, adapter rows and
     * cursor rows are indexed in parallel throughout the class, so they must come from the same
     * query order.
     */
    private List<recordingInfo> rInfo = new ArrayList<recordingInfo>();

    /**
     * Check replies received in the current upload, compared with selectedUploadedItems so that
     * only the reply bringing the two level triggers the post.
     */
    private int uploadCount = 0;
    /**
     * Post replies received in the current upload, counted against selectedUploadedItems in
     * onPostResult the same way.
     */
    private int uploadPostCount = 0;
    /**
     * Number of files a check request is sent for in the current upload; 1 for a single upload,
     * the count of successfully hashed rows in multi-select.
     */
    private int selectedUploadedItems = 0;
    /**
     * True while the list checkboxes are hidden, that is, in single-item mode; the popup's
     * multi-select entry reads it to decide which way to switch.
     */
    public boolean isCheckBoxesGone = true;
    /**
     * True when the next menu-button press should open the popup and false when it should close
     * it; the popup entry sets it back to true after dismissing.
     */
    private boolean click = true;
    private boolean popupWindowActive = false;
    
    /* Debug Mode */
    private boolean isDebugModeOn = false;

    /**
     * Holds one dictaphone row with every value as a string; the flags isSelected and
     * isStartNewDay are kept as the text true or false because refreshList joins all fields into
     * one string for the adapter.
     */
    private class recordingInfo{
        public String getUid() {
            return uid;
        }
        public void setUid(String uid) {
            this.uid = uid;
        }
        public String getDate() {
            return date;
        }
        public void setDate(String date) {
            this.date = date;
        }
        public String getTime() {
            return time;
        }
        public void setTime(String time) {
            this.time = time;
        }
        public String getType() {
            return type;
        }
        public void setType(String type) {
            this.type = type;
        }
        public String getDirection() {
            return direction;
        }
        public void setDirection(String direction) {
            this.direction = direction;
        }
        public String getMsisdn() {
            return msisdn;
        }
        public void setMsisdn(String msisdn) {
            this.msisdn = msisdn;
        }
        public String getLocation() {
            return location;
        }
        public void setLocation(String location) {
            this.location = location;
        }
        public String getBackup() {
            return backup;
        }
        public void setBackup(String backup) {
            this.backup = backup;
        }
        public String getIsSelected() {
            return isSelected;
        }
        public void setIsSelected(String isSelected) {
            this.isSelected = isSelected;
        }
        public String getNote() {
            return note;
        }
        public void setNote(String note) {
            this.note = note;
        }

        public String getIsStartNewDay() {
            return isStartNewDay;
        }
        public void setIsStartNewDay(String isStartNewDay) {
            this.isStartNewDay = isStartNewDay;
        }
        private String uid;
        private String date;
        private String time;
        private String type;
        private String direction;
        private String msisdn;
        private String location;
        private String backup;
        private String isSelected;
        private String note;
        private String isStartNewDay;
    }

    /**
     * Created with the no-argument constructor while the activity object is built on the main
     * thread, so messages are handled there; the recording threads post to it because only that
     * thread may change views. Each message carries a "message" string of forward or back.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String aResponse = msg.getData().getString("message");
            // forward arrives after the recording service is seen running: hide the action menu
            // and slide the recording screen, child 1, in from the right.
            if (aResponse.compareTo("forward") == 0){
                /* Show the recording screen */
                actionMenu.setVisibility(ViewFlipper.GONE);
                vf.setInAnimation(inFromRightAnimation());
                vf.setOutAnimation(outToLeftAnimation());
                vf.setDisplayedChild(1);
            }
            // back arrives after stopping: slide the list, child 0, back in from the left and
            // reload it so the new recording appears.
            if (aResponse.compareTo("back") == 0){
                /* Show the list screen */
                vf.setInAnimation(inFromLeftAnimation());
                vf.setOutAnimation(outToRightAnimation());
                vf.setDisplayedChild(0);
                // updateList must run before refreshActivity, which only rebuilds the adapter
                // strings from rInfo and does not read the database itself.
                updateList();
                removeSelected();
                refreshActivity();
            }
        }
    };

    /**
     * Both callbacks only write a log line and change no state.
     */
    private ServiceConnection connection = new ServiceConnection(){

        public void onServiceConnected(ComponentName className, IBinder iservice) {
            Log.d(TAG, "onServiceConnected");
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dictaphone_recording);
        Log.d(TAG,"void onCreate(Bundle savedInstanceState) ");
        // getParent returns the activity this one is embedded in; the toolbar buttons wired in
        // setButtons are found in that activity's layout.
        parent = getParent();
        ll1 = (LinearLayout) findViewById(R.id.lldata1);
        vf = (ViewFlipper) findViewById(R.id.ViewFlipper);
        actionMenu = (LinearLayout) findViewById(R.id.action_menu);
        // The action menu starts hidden; the popup's multi-select entry shows it and most actions
        // hide it again.
        actionMenu.setVisibility(ViewFlipper.GONE);
        timer = (Chronometer) findViewById(R.id.chronotimer);
        txtName = (TextView) findViewById(R.id.txtName);
        // Keeps the screen on while this activity exists; onDestroy clears the same flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // setAdapter builds the adapter while lvRecordings is still null, so refreshList skips
        // attaching it; setListView then finds the list and attaches that adapter. setButtons runs
        // in between and needs the parent activity's views.
        setAdapter();
        setButtons();
        setListView();
    }

    /**
     * Rebuilds rInfo from the dictaphone rows, one recordingInfo per row in cursor order, and
     * marks the rows that start a new day. Columns are read by index: 0 note, 1 uid, 2 date, 3
     * time, 4 type, 7 location (the file path), 8 backup; column 9 is never read, its slot is used
     * for the day flag.
     */
    private void updateList(){

        rInfo.clear();
        db = new IcrDBRecordings(this);
        db.openDataBase();
        Cursor cursor = db.getDictaphoneEntries();
        cursor.moveToFirst();
        boolean isActive = false;
        // Starts later than any expected recording date, so the first row whose date parses is
        // earlier than it and opens the first day group.
        currentDate = "2038-12-31";

        for (int i = 0; i < cursor.getCount(); i++) {
            recordingInfo ri = new recordingInfo();

            // Cases run in index order within one row, so case 9 sees the isActive value that case
            // 2 set from this same row's date.
            for (int j = 0; j < 10; j++) {
                switch (j) {

                    case 0:
                        ri.setNote(cursor.getString(j));
                        break;
                    case 1:
                        ri.setUid(cursor.getString(j));
                        break;
                    case 2:
                        ri.setDate(cursor.getString(j));

                        try {

                            // Both dates are parsed with a fixed pattern and English locale; if
                            // either parse throws, the empty catch leaves isActive at the previous
                            // row's value and currentDate unchanged.
                            Date curtDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(currentDate);
                            Date selDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(cursor.getString(j));

                            // A row starts a new day only when its date is strictly earlier than
                            // every date before it, which marks the first row of each day when the
                            // cursor returns newest first. Example: rows for day 5, day 5 and day
                            // 4 give true, false, true.
                            if (curtDate.after(selDate)) {
                                currentDate = DateFormat.format("yyyy-MM-dd", selDate).toString();
                                isActive = true;
                            } else {
                                isActive = false;
                            }

                        } catch (Exception e) {

                        }

                        break;
                    case 3:
                        ri.setTime(cursor.getString(j));
                        break;
                    case 4:
                        ri.setType(cursor.getString(j));
                        break;
                    case 5:
                        // Dictaphone rows have no call direction or phone number, so these two
                        // fields hold the literal text null.
                        ri.setDirection("null");
                        break;
                    case 6:
                        ri.setMsisdn("null");
                        break;
                    case 7:
                        ri.setLocation(cursor.getString(j));
                        break;
                    case 8:
                        ri.setBackup(cursor.getString(j));
                        break;
                    case 9: {

                        Log.d(TAG, "isActive: " + isActive);

                        if (isActive) {
                            ri.setIsStartNewDay("true");
                        } else {
                            ri.setIsStartNewDay("false");
                        }

                        break;
                    }

                }
            }

            // Every row starts unselected after a reload, which clears any selection made before.
            ri.setIsSelected("false");
            rInfo.add(ri);
            cursor.moveToNext();
        }

        // Cursor and helper are closed here; from now on rInfo is the only copy of the rows the
        // rest of the class reads.
        cursor.close();
        db.close();

    }

    /**
     * Loads the rows and builds the first adapter; onCreate calls it before the list view is
     * looked up.
     */
    private void setAdapter(){
        updateList();
        refreshList();
    }

    /**
     * Creates a new adapter on each call rather than updating the existing one, and attaches it
     * only when lvRecordings has been found.
     */
    private void refreshList(){
        values = new String[rInfo.size()];
        for(int i = 0; i < rInfo.size(); i++){
            recordingInfo ri = rInfo.get(i);
            // Eleven fields joined with commas in a fixed order; the adapter receives nothing
            // else, so a change to this order has to be matched wherever these strings are split.
            // A null field becomes the text null through string concatenation.
            values[i] = ri.getNote()   + "," +
                    ri.getUid()     + "," +
                    ri.getDate()    + "," +
                    ri.getTime() 	+ "," +
                    ri.getType() 	+ "," +
                    ri.getDirection() 	+ "," +
                    ri.getMsisdn()	+ "," +
                    ri.getLocation()	+ "," +
                    ri.getBackup()	+ "," +
                    ri.getIsSelected() + "," +
                    ri.getIsStartNewDay();
        }
        adapter = new DictaphoneRecordingAdapter(this, values);
        if (lvRecordings != null){
            lvRecordings.setAdapter(adapter);
        }

    }

    /**
     * Finds the list and attaches the adapter that setAdapter built.
     */
    private void setListView(){
        lvRecordings = (ListView) findViewById(R.id.lvStorageSelect);
        lvRecordings.setAdapter(adapter);
    }

    /**
     * Clears the selection flag on every row; the list only shows the change after refreshList
     * rebuilds the strings.
     */
    public void removeSelected(){
        for (int i=0; i < rInfo.size(); i++){
            recordingInfo ri = rInfo.get(i);
            ri.setIsSelected("false");
        }
    }

    /**
     * Marks the row at this position selected; a position outside rInfo makes ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    public void addSelected(int posistion){
        recordingInfo ri = rInfo.get(posistion);
        ri.setIsSelected("true");
    }

    /**
     * Looks up the multi-select entry inside popupView, so it must run after popupView has been
     * inflated; setButtons and setMultiSelect each call it right after inflating a new popup.
     */
    private void settupPopupListeners(){

        rlvMultiSelect= (RelativeLayout) popupView.findViewById(R.id.rlv_multi_select);

        rlvMultiSelect.setOnClickListener(new OnClickListener() {
            // Dismissing here also sets click to true so the next menu-button press opens the
            // popup again.
            public void onClick(View v) {
                popupWindow.dismiss();
                click = true;
                popupWindowActive = false;
                // Hidden checkboxes mean single-item mode, so this branch switches to
                // multi-select; the other branch switches back.
                if (isCheckBoxesGone == true){
                    // setMultiSelect rewires the buttons before the checkboxes are shown; setting
                    // selectedItem to 0 lets the multi-select delete pass its guard even though no
                    // single row was chosen.
                    setMultiSelect();
                    actionMenu.setVisibility(ViewFlipper.VISIBLE);
                    selectedItem = 0;
                    removeSelected();
                    addCheckboxes();
                    adapter.adapterRefresh();
                }else{
                    // Back to single-item mode: hide the menu, clear the flags, restore the
                    // single-item listeners, hide the checkboxes, rebuild the list and scroll back
                    // to the last chosen row.
                    actionMenu.setVisibility(ViewFlipper.GONE);
                    removeSelected();
                    setButtons();
                    removeCheckboxes();
                    refreshActivity();
                    lvRecordings.setSelection(selectedItem);
                    adapter.adapterUnfresh();
                }

            }
        });
    }

    /**
     * Hides every checkbox the adapter currently holds and records single-item mode in
     * isCheckBoxesGone.
     */
    private void removeCheckboxes(){
        ArrayList<CheckBox> checkboxes = new ArrayList<CheckBox>();
        checkboxes = adapter.getCheckboxes();
        Log.d(TAG, "checkboxes.size()="+checkboxes.size());

        for (int c=0; c < checkboxes.size(); c++ ){
            checkboxes.get(c).setVisibility(View.GONE);
        }

        isCheckBoxesGone = true;

    }

    /**
     * Shows every checkbox the adapter currently holds and records multi-select mode in
     * isCheckBoxesGone.
     */
    private void addCheckboxes(){
        ArrayList<CheckBox> checkboxes = new ArrayList<CheckBox>();
        checkboxes = adapter.getCheckboxes();

        for (int c=0; c < checkboxes.size(); c++ ){
            checkboxes.get(c).setVisibility(View.VISIBLE);
        }

        isCheckBoxesGone = false;

    }

    /**
     * Wires single-item mode: the search, record and menu buttons in the parent's layout and the
     * action buttons in this layout. Each call inflates a new popup and replaces the earlier
     * listeners, so calling it again after setMultiSelect restores single-item behaviour.
     */
    public void setButtons(){

        imgbtnSearch = (ImageButton) parent.findViewById(R.id.img_btn_search);
        imgbtnSearch.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent searchIntent = new Intent(DictaphoneRecordingActivity.this, SearchActivity.class);
                startActivity(searchIntent);

            }
        });

        imgbtnRecord = (ImageButton) parent.findViewById(R.id.img_btn_record);
        imgbtnRecord.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // The file name is built from the current local time with dashes and an
                // underscore, so names sort in time order as plain text and contain no colons.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH);
                String datetime = dateFormat.format(new Date());
                String filename = datetime + ".wav";
                Intent recordingIntent = new Intent(DictaphoneRecordingActivity.this, AudioRecorderService.class);

                // First press starts recording and turns the icon red; the second press stops it.
                // When the service is no longer listed, stopRecording is skipped, so no back
                // message is posted and the screen is not flipped.
                if (isPressed == false){
                    isPressed = true;
                    GlobalVariables.isDictaphoneOn = true;
                    Log.d(TAG, "Record button pressed");
                    startRecording(recordingIntent, filename);
                    imgbtnRecord.setImageResource(R.drawable.ic_action_microphone_red);
                }else {
                    isPressed = false;
                    GlobalVariables.isDictaphoneOn = false;
                    Log.d(TAG, "Stop button pressed");
                    if (isServiceRunning()){
                        stopRecording(recordingIntent);
                    }
                    imgbtnRecord.setImageResource(R.drawable.ic_action_microphone);
                }

            }
        });

        imgbtnMenu = (ImageButton) parent.findViewById(R.id.img_btn_menu);
        imgbtnMenu.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // The click flag decides whether this press opens the popup below the menu button,
                // 3 pixels down, or closes it.
                if(click) {
                    popupWindow.showAsDropDown(imgbtnMenu, 0, 3);
                    popupWindowActive = true;
                    click = false;
                }else{
                    popupWindow.dismiss();
                    popupWindowActive = false;
                    click = true;
                }

            }
        });

        layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.context_menu, null);
        popupWindow = new PopupWindow(imgbtnMenu, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        popupWindow.setContentView(popupView);
        // A background drawable is set so that, with setOutsideTouchable, a touch outside the
        // popup dismisses it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);

        // Must follow the inflation above because it looks up the multi-select entry in popupView.
        settupPopupListeners();

        btnEmail = (Button) findViewById(R.id.btnEmail);
        btnEmail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Emails the file of the row at selectedItem.
                onClick_btnEmail_send_single();

            }
        });

        btnListen = (Button) findViewById(R.id.btnListen);
        btnListen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                recordingInfo ri = rInfo.get(selectedItem);
                String filename = ri.getLocation();
                // The text after the last dot is looked up as the extension for the MIME type; for
                // a path ending in rec.wav that is wav. A path with no dot is used whole as the
                // extension.
                String[] fileExtension = filename.split("\\.");
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension[fileExtension.length - 1]);
                Log.d(TAG, "-> "+filename);

                Intent i = new Intent();
                i.setAction(android.content.Intent.ACTION_VIEW);
                File file = new File(filename);
                // Opens the file with a file: URI in whichever installed app handles that MIME
                // type.
                i.setDataAndType(Uri.fromFile(file),mime);
                startActivity(i);

            }
        });
        btnListen.setVisibility(View.VISIBLE);

        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Does nothing until an item has been chosen, that is, while selectedItem is -1.
                if (selectedItem != -1){
                    final View view = LayoutInflater.from(DictaphoneRecordingActivity.this)
                            .inflate(R.layout.custom_question_popup, null);

                    view.setPadding(0, 0, 0, 0);
                    TextView txt = (TextView)view.findViewById(R.id.txtCaption);
                    txt.setText("Delete Recording");

                    final AlertDialog alert = new AlertDialog.Builder(DictaphoneRecordingActivity.this)
                            .setView(view)
                            .create();

                    final recordingInfo ri = rInfo.get(selectedItem);
                    TextView txtQuestion = (TextView) view.findViewById(R.id.txtQuestion);
                    // The question names the recording by its stored date and time so the user can
                    // tell which one will go.
                    txtQuestion.setText("Do you really want to delete\n"+ri.getDate()+" "+ri.getTime()+"?");
                    Button btnOk = (Button)view.findViewById(R.id.btnOk);
                    Button btnCancel = (Button)view.findViewById(R.id.btnCancel);

                    btnOk.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick (View v){
                            // Deletes the database row by uid first, then the audio file at the
                            // stored path, then hides the menu and reloads the list so the row
                            // disappears.
                            int uid = Integer.parseInt(ri.getUid());
                            String filename = ri.getLocation();

                            db = new IcrDBRecordings(DictaphoneRecordingActivity.this);
                            db.openDataBase();
                            db.deleteEntry(uid);
                            db.close();

                            File file = new File(filename);
                            file.delete();

                            actionMenu.setVisibility(ViewFlipper.GONE);
                            alert.dismiss();
                            updateList();
                            refreshActivity();

                        }

                    });

                    btnCancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick (View v){
                            alert.dismiss();
                            // Cancelling rebuilds the adapter strings from rInfo without reloading
                            // from the database.
                            refreshList();
                        }
                    });

                    alert.setView(view, 0, 0, 0, 0);
                    alert.show();
                }

            }
        });

        btnNote = (Button) findViewById(R.id.btnNote);
        btnNote.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final View view = LayoutInflater.from(DictaphoneRecordingActivity.this)
                        .inflate(R.layout.custom_note_popup, null);

                view.setPadding(0, 0, 0, 0);

                final AlertDialog alert = new AlertDialog.Builder(DictaphoneRecordingActivity.this)
                        .setView(view)
                        .create();

                EditText sView = (EditText) view.findViewById(R.id.txtEntry);
                db = new IcrDBRecordings(DictaphoneRecordingActivity.this);
                db.openDataBase();
                // The dialog reads the note fresh from the database rather than from rInfo; the
                // text null-msg returned by getNote is treated as no note and leaves the field
                // empty.
                String uid = rInfo.get(selectedItem).getUid();
                String note = db.getNote(Integer.parseInt(uid));

                if (note.compareTo("null-msg") != 0){
                    sView.setText(note);
                }

                db.close();

                Button btnSet = (Button)view.findViewById(R.id.btnSet);
                btnSet.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick (View v){

                        EditText eView = (EditText) view.findViewById(R.id.txtEntry);
                        Log.d(TAG, "SET");
                        Log.d(TAG, eView.getText().toString());

                        // selectedItem is read again when Set is pressed, so the note is saved to
                        // whichever row is chosen at that moment.
                        String uid = rInfo.get(selectedItem).getUid();
                        String note = eView.getText().toString();

                        db = new IcrDBRecordings(DictaphoneRecordingActivity.this);
                        db.openDataBase();
                        db.updateNote(Integer.parseInt(uid),note);
                        db.close();

                        alert.dismiss();
                        actionMenu.setVisibility(ViewFlipper.GONE);
                        // Reload after the update so the list shows the new note, then clear the
                        // selection flags before rebuilding the adapter.
                        updateList();
                        alert.dismiss();

                        removeSelected();
                        refreshActivity();

                    }

                });

                Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick (View v){
                        alert.dismiss();
                    }
                });

                alert.setView(view, 0, 0, 0, 0);
                alert.show();
            }
        });

        btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionMenu.setVisibility(ViewFlipper.GONE);
                removeSelected();
                refreshActivity();
                // Scrolls the list back to the row that was chosen after the rebuild.
                lvRecordings.setSelection(selectedItem);
            }
        });

        btnUpload = (Button) findViewById(R.id.btnUpload);
        btnUpload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Single upload: one file, one check request, so the post is sent on the first
                // check reply.
                recordingInfo ri = rInfo.get(selectedItem);
                String filename = ri.getLocation();
                String[] split = filename.split("\\.");

                uploadNote = ri.getNote();

                // Counters are reset before the request so replies from an earlier upload do not
                // count toward this one.
                uploadCount = 0;
                uploadPostCount = 0;
                selectedUploadedItems = 0;
                selectedUploadedItems++;

                oldName = new ArrayList<String>();
                newName = new ArrayList<String>();

                try {

                    // The upload name is the MD5 of the file's contents in hex plus the original
                    // extension, for example 32 hex digits followed by .wav, so identical files
                    // get the same name.
                    String filenameMD5 = createChecksum(filename,"MD5");
                    oldName.add(filename);
                    Log.d(TAG, filename);
                    newName.add(filenameMD5 + "." + split[split.length-1]);
                    Log.d(TAG, singleSelectNewName);

                    IcrHttpGet httpGet = new IcrHttpGet(DictaphoneRecordingActivity.this, DictaphoneRecordingActivity.this);
                    if (httpGet.isNetworkAvailable() == true) {
                        // Only the check request is sent here; the file itself is posted later
                        // from onGetResult using oldName and newName.
                        httpGet.sendUploadCheckReq(filenameMD5);
                    } else {
                        msgBox("Network Error", getResources().getText(R.string.no_network).toString());

                    }

                } catch (Exception e) {
                    // A missing or unreadable file makes createChecksum throw; the message is
                    // shown and no request is sent.
                    e.printStackTrace();
                    msgBox("Error", e.getMessage());
                }
            }
        });

    }

    /**
     * Wires checkbox mode: the same toolbar and action buttons as setButtons, but email, delete
     * and upload act on every row checked in the adapter, and Listen is hidden because it plays
     * one file only.
     */
    private void setMultiSelect(){

        // Unlike the listener in setButtons, this record listener leaves the button image
        // unchanged.
        imgbtnRecord = (ImageButton) parent.findViewById(R.id.img_btn_record);
        imgbtnRecord.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH);
                String datetime = dateFormat.format(new Date());
                String filename = datetime + ".wav";
                Intent recordingIntent = new Intent(DictaphoneRecordingActivity.this, AudioRecorderService.class);

                if (isPressed == false){
                    isPressed = true;
                    GlobalVariables.isDictaphoneOn = true;
                    Log.d(TAG, "Record button pressed");
                    startRecording(recordingIntent, filename);
                }else {
                    isPressed = false;
                    GlobalVariables.isDictaphoneOn = false;
                    Log.d(TAG, "Stop button pressed");
                    if (isServiceRunning()){
                        stopRecording(recordingIntent);
                    }
                }

            }
        });

        imgbtnMenu = (ImageButton) parent.findViewById(R.id.img_btn_menu);
        imgbtnMenu.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                if(click) {
                    popupWindow.showAsDropDown(imgbtnMenu, 0, 3);
                    popupWindowActive = true;
                    click = false;
                }else{
                    popupWindow.dismiss();
                    popupWindowActive = false;
                    click = true;
                }

            }
        });

        layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.context_menu, null);
        popupWindow = new PopupWindow(imgbtnMenu, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        popupWindow.setContentView(popupView);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);

        settupPopupListeners();

        btnEmail = (Button) findViewById(R.id.btnEmail);
        btnEmail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                /* Check if user account details has been captured */
                if (checkAccountCredentials() == true){
                    onClick_btnEmail();
                }

            }
        });

        btnListen = (Button) findViewById(R.id.btnListen);
        btnListen.setVisibility(View.GONE);

        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Also requires selectedItem to lie inside rInfo; since switching to this mode
                // sets it to 0, the dialog opens whenever the list is not empty.
                if (selectedItem != -1 && selectedItem < rInfo.size()){
                    final View view = LayoutInflater.from(DictaphoneRecordingActivity.this)
                            .inflate(R.layout.custom_question_popup, null);

                    view.setPadding(0, 0, 0, 0);
                    TextView txt = (TextView)view.findViewById(R.id.txtCaption);
                    txt.setText("Delete Recording");

                    final AlertDialog alert = new AlertDialog.Builder(DictaphoneRecordingActivity.this)
                            .setView(view)
                            .create();

                    final recordingInfo ri = rInfo.get(selectedItem);

                    TextView txtQuestion = (TextView) view.findViewById(R.id.txtQuestion);
                    txtQuestion.setText("Do you really want to delete\nthe selected item/s?");
                    Button btnOk = (Button)view.findViewById(R.id.btnOk);
                    Button btnCancel = (Button)view.findViewById(R.id.btnCancel);

                    btnOk.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick (View v){

                            // Entry c of checkSelected belongs to cursor row c of a new query,
                            // where column 1 is the uid and column 7 the file path.
                            boolean[] selectedItems = adapter.checkSelected();

                            db = new IcrDBRecordings(DictaphoneRecordingActivity.this);
                            db.openDataBase();
                            Cursor cursor = db.getDictaphoneEntries();
                            cursor.moveToFirst();
                            isCheckBoxesGone = true;

                            for (int c=0; c < cursor.getCount(); c++){

                                if (selectedItems[c] == true){
                                    int uid = Integer.parseInt(cursor.getString(1));
                                    String filename = cursor.getString(7);

                                    Log.d(TAG, "Selected Item: "+ c);
                                    Log.d(TAG, "Uid: "+ uid);

                                    // A new helper is opened and closed for each deleted row while
                                    // the cursor from the first one is still being iterated; that
                                    // first one is closed below.
                                    IcrDBRecordings dbEntry = new IcrDBRecordings(DictaphoneRecordingActivity.this);
                                    dbEntry.openDataBase();
                                    dbEntry.deleteEntry(uid);
                                    dbEntry.close();

                                    File file = new File(filename);
                                    file.delete();

                                    actionMenu.setVisibility(ViewFlipper.GONE);

                                }

                                // The cursor advances for every row, checked or not, so cursor
                                // position and checkSelected index stay aligned.
                                cursor.moveToNext();

                            }

                            db.close();
                            cursor.close();
                            alert.dismiss();
                            // Reload after all deletions so the list drops the removed rows.
                            updateList();
                            refreshActivity();

                        }

                    });

                    btnCancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick (View v){
                            alert.dismiss();
                        }
                    });

                    alert.setView(view, 0, 0, 0, 0);
                    alert.show();
                }

            }
        });

        btnNote = (Button) findViewById(R.id.btnNote);
        btnNote.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final View view = LayoutInflater.from(DictaphoneRecordingActivity.this)
                        .inflate(R.layout.custom_note_popup, null);

                view.setPadding(0, 0, 0, 0);

                final AlertDialog alert = new AlertDialog.Builder(DictaphoneRecordingActivity.this)
                        .setView(view)
                        .create();

                EditText sView = (EditText) view.findViewById(R.id.txtEntry);
                db = new IcrDBRecordings(DictaphoneRecordingActivity.this);
                db.openDataBase();
                String uid = rInfo.get(selectedItem).getUid();
                String note = db.getNote(Integer.parseInt(uid));

                if (note.compareTo("null-msg") != 0){
                    sView.setText(note);
                }

                db.close();

                Button btnSet = (Button)view.findViewById(R.id.btnSet);
                btnSet.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick (View v){

                        EditText eView = (EditText) view.findViewById(R.id.txtEntry);
                        Log.d(TAG, "SET");
                        Log.d(TAG, eView.getText().toString());

                        String uid = rInfo.get(selectedItem).getUid();
                        String note = eView.getText().toString();

                        db = new IcrDBRecordings(DictaphoneRecordingActivity.this);
                        db.openDataBase();
                        db.updateNote(Integer.parseInt(uid),note);
                        db.close();

                        alert.dismiss();
                        actionMenu.setVisibility(ViewFlipper.GONE);
                        updateList();
                        alert.dismiss();

                        removeSelected();
                        refreshActivity();

                    }

                });

                Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick (View v){
                        alert.dismiss();
                    }
                });

                alert.setView(view, 0, 0, 0, 0);
                alert.show();
            }
        });

        btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionMenu.setVisibility(ViewFlipper.GONE);
                removeSelected();
                refreshActivity();
                // Closing leaves checkbox mode: the single-item listeners come back and the
                // checkboxes are hidden.
                setButtons();
                removeCheckboxes();

            }
        });

        // Upload Button
        btnUpload = (Button) findViewById(R.id.btnUpload);
        btnUpload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counters are reset at the start so the reply counting in onGetResult and
                // onPostResult begins from zero for this batch.
                uploadCount = 0;
                uploadPostCount = 0;
                selectedUploadedItems =0;

                /* This prevents a crash where the value is null */
                String username = "";
                String password = "";
                String pin = "";

                IcrDBSettings dbSettings = new IcrDBSettings(DictaphoneRecordingActivity.this);
                dbSettings.openDataBase();
                // Appending to an empty string turns a missing setting into the text null, which
                // the check below rejects along with an empty value.
                username = username + dbSettings.getSettings(IcrDBSettings.Settings.USERNAME);
                password = password + dbSettings.getSettings(IcrDBSettings.Settings.PASSWORD);
                pin = pin + dbSettings.getSettings(IcrDBSettings.Settings.PIN);
                dbSettings.close();

                if (username.equals("") || username.equals("null") || username == null
                        || password.equals("") || password.equals("null") || password == null
                        || pin.equals("") || pin.equals("null") || pin == null){

                    // Missing credentials stop the upload before any file is hashed or any request
                    // is sent.
                    msgBox(getString(R.string.user_account), getString(R.string.no_user_account_error));

                }else{

                    db = new IcrDBRecordings(DictaphoneRecordingActivity.this);
                    db.openDataBase();
                    Cursor cursor = db.getDictaphoneEntries();
                    cursor.moveToFirst();

                    // Entry c of selectedItems is paired with cursor row c; the loop below moves
                    // the cursor once per entry.
                    boolean[] selectedItems = adapter.checkSelected();
                    ArrayList<String> filenameMD5 = new ArrayList<String>();
                    Log.d(TAG, "selectedItems.length=" + selectedItems.length);
                    Log.d(TAG, "cursor.getCount()=" + cursor.getCount());

                    oldName = new ArrayList<String>();
                    newName = new ArrayList<String>();

                    // Collect the checksum names of the selected recordings
                    for (int c = 0; c < selectedItems.length; c++) {

                        if (selectedItems[c] == true) {

                            String filename = cursor.getString(7);
                            Log.d(TAG,"filename="+filename);
                            String[] split = filename.split("\\.");

                            // Overwritten for each checked row, so the post sends the note of the
                            // last checked file.
                            uploadNote = cursor.getString(0);

                            try {

                                // If this first checksum throws, nothing is added to any list and
                                // the row is left out of the batch.
                                filenameMD5.add(createChecksum(filename, "MD5"));
                                oldName.add(filename);
                                newName.add(createChecksum(filename, "MD5") +"."+ split[split.length - 1]);
                                // selectedUploadedItems counts only the rows whose checksum worked,
                                // the ones a request is sent for, so the reply count reaches it.
                                selectedUploadedItems++;
                                Log.d(TAG,"selectedUploadedItems="+selectedUploadedItems);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        cursor.moveToNext();
                    }

                    IcrHttpGet httpGet = new IcrHttpGet(DictaphoneRecordingActivity.this, DictaphoneRecordingActivity.this);

                    if (httpGet.isNetworkAvailable() == true) {

                        // One check request per collected checksum; with no rows checked the list
                        // is empty and nothing is sent.
                        for (int c=0; c < filenameMD5.size(); c++){
                            Log.d(TAG,"for loop filenameMD5("+c+")="+filenameMD5.get(c));
                            httpGet.sendUploadCheckReq(filenameMD5.get(c));
                        }
                    } else {
                        msgBox("Network Error", getResources().getText(R.string.no_network).toString());
                    }


                    cursor.close();
                    db.close();
                }

            }
        });

    }

    /**
     * Shows a dialog with only a title and a message and no buttons; it is cancelable, so the back
     * key closes it.
     */
    public void msgBox(String aTitle, String aMessage){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(aTitle);
        alertDialog.setMessage(aMessage);
        alertDialog.show();

    }

    /**
     * Updates the recording screen at once on the main thread, then starts AudioRecorderService
     * from a background thread and posts forward only after the service appears in the running
     * list.
     */
    private void startRecording(final Intent intent, final String filename){

        try {
            isRecording = true;

            txtName.setText(filename);
            // Setting the base to the current elapsed time makes the chronometer count up from
            // zero.
            timer.setBase(SystemClock.elapsedRealtime());
            timer.start();

            Thread thread1 = new Thread() {
                public void run() {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("filename", filename);
                        // Passes the file name, the microphone as audio source and the type value
                        // as extras to the service.
                        bundle.putInt("audiosource", MediaRecorder.AudioSource.MIC);
                        // dictaphone recording type
                        bundle.putInt("type", 1);

                        intent.putExtras(bundle);
                        startService(intent);

                        while (isServiceRunning() != true);

                        // Reached only after the polling loop above sees the service running, so
                        // the screen flips once recording is under way; the loop polls with no
                        // pause.
                        Message msgObj = handler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString("message", "forward");
                        msgObj.setData(b);
                        handler.sendMessage(msgObj);

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            thread1.start();

        }
        catch (Exception e2) {
            Log.d("Recording err", e2.getMessage());
        }

    }

    /**
     * Stops the service and resets the timer on the main thread, then a background thread posts
     * back to the handler and keeps polling until the service has left the running list.
     */
    private void stopRecording(final Intent intent){

        if (stopService(intent)){
        }
        isRecording = false;
        txtName.setText("");
        // Resetting the base before stopping leaves the chronometer showing zero for the next
        // recording.
        timer.setBase(SystemClock.elapsedRealtime());
        timer.stop();

        Thread thread1 = new Thread() {
            public void run() {
                try {

                    Bundle b = new Bundle();
                    Message msgBack = handler.obtainMessage();
                    b.putString("message","back");
                    msgBack.setData(b);
                    handler.sendMessage(msgBack);
                    while (isServiceRunning()){}
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        thread1.start();


    }

    public void onDestroy(){
        super.onDestroy();
        Log.d(TAG,"void onDestroy() ");
        // Clears the keep-screen-on flag that onCreate added.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Rebuilds the adapter from rInfo and notifies the list; it does not read the database, so
     * callers run updateList first when rows have changed.
     */
    public void refreshActivity(){
        Log.d(TAG, "public void refreshActivity()");
        refreshList();
        ((BaseAdapter) lvRecordings.getAdapter()).notifyDataSetChanged();
    }

    /**
     * A return from any started activity, whatever the request or result code, rebuilds the list
     * from rInfo.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        refreshActivity();
    }

    public void onBackPressed(){
        Log.d(TAG, "public void onBackPressed()");

        // While recording, back only stops the recording and returns to the list, as the record
        // button's second press does (which also resets the button and the dictaphone flag). It
        // takes a second press to leave. When not recording, any service still running is stopped
        // before finishing.
        if (isRecording){
            // performClick runs whichever record listener is attached at this moment, the one from
            // setButtons or the one from setMultiSelect.
            imgbtnRecord.performClick();
        }else {
            if (isServiceRunning() == true){
                Intent recordingIntent = new Intent(DictaphoneRecordingActivity.this, AudioRecorderService.class);
                stopService(recordingIntent);
            }
            finish();
        }

    }

    /**
     * Reports whether AudioRecorderService is among the running services by comparing class names;
     * Integer.MAX_VALUE asks for the whole list.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AudioRecorderService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Slides a view from one parent width to the right into place over 350 ms, speeding up as it
     * goes; it pairs with outToLeftAnimation so the entering and leaving screens move together.
     */
    public static Animation inFromRightAnimation() {

        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(350);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    /**
     * Slides the leaving view one parent width to the left over 350 ms; used with
     * inFromRightAnimation when the recording screen appears.
     */
    public static Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoLeft.setDuration(350);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    /**
     * Slides the entering view in from one parent width to the left; used with outToRightAnimation
     * when returning to the list.
     */
    public static Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromLeft.setDuration(350);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    /**
     * Slides the leaving view one parent width to the right over 350 ms.
     */
    public static Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoRight.setDuration(350);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    /** This method returns the checksum for the file specified.
     * @param filename The file path of the file
     * @param type The checksum algorithm that should be used e.g. MD5, SHA1 etc
     * @return The checksum for the file passed in
     * @throws Exception If there is an error creating the checksum
     */
    public String createChecksum(String filename, String type) throws Exception {

        // Reads the whole file through the digest named by type; MessageDigest.getInstance throws
        // for an unknown algorithm name.
        InputStream fis =  new FileInputStream(filename);

        byte[] buffer = new byte[1024];
        MessageDigest complete = MessageDigest.getInstance(type);
        int numRead;

        // Reads 1024 bytes at a time until read returns -1; a read of 0 bytes adds nothing to the
        // digest.
        do {
            numRead = fis.read(buffer);
            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }
        } while (numRead != -1);

        fis.close();
        byte[] digest =  complete.digest();

        final int len = digest.length;
        // Two hex digits per digest byte, so a 16-byte MD5 digest gives 32 characters.
        StringBuilder sb = new StringBuilder(len << 1);

        for (int i = 0; i < len; i++) {
            // Masking with 0xf0 before shifting removes the sign extension of a negative byte:
            // byte -1 (0xFF) gives 15 for both digits, written ff, and byte 0x0A gives 0a, keeping
            // the leading zero.
            sb.append(Character.forDigit((digest[i] & 0xf0) >> 4, 16));
            sb.append(Character.forDigit(digest[i] & 0xf, 16));
        }

        return sb.toString();
    }


    /**
     * Handles check replies. uploadCount rises once per parsed reply, and only the reply that
     * makes it equal selectedUploadedItems is acted on, using that reply's error code, upload
     * parts and session id for the whole batch.
     */
    @Override
    public void onGetResult(final String xml, Type reqtype) {
        Log.d(TAG, xml);

        switch (reqtype) {


            case UPLOAD_CHECK_REQUEST: {
                try {
                    IcrXmlParser parser = new IcrXmlParser();
                    IcrXmlParser.UploadCheckInfo uploadCheckInfo = parser.parseUploadCheck(xml);

                    // If parsing throws, the empty catch below ends handling before this line, so
                    // that reply is not counted.
                    uploadCount++;

                    if (uploadCount == selectedUploadedItems){

                        // Error 0: post every file in oldName under the matching name in newName
                        // with this reply's upload parts and session id, plus the batch note.
                        if (Integer.parseInt(uploadCheckInfo.getError()) == 0) {
                            Log.d(TAG, "before IcrHttpPost request = new IcrHttpPost(this, this)" );
                            IcrHttpPost request = new IcrHttpPost(DictaphoneRecordingActivity.this, DictaphoneRecordingActivity.this);
                            request.sendPostReq(oldName, uploadCheckInfo.getUploadparts(), uploadCheckInfo.getSessionid(), newName, 1, uploadNote);
                        }else if (Integer.parseInt(uploadCheckInfo.getError()) == 8){
                            Log.d(TAG, "uploadCount=" + uploadCount);
                            // Error 8 with more than one file shows the app's own upload check
                            // text, since only the last reply's message is at hand; a single file
                            // shows the server's message.
                            if (uploadCount > 1){
                                msgBox("Error: " + uploadCheckInfo.getError(), getString(R.string.upload_check_error));
                            }else {
                                msgBox("Error: " + uploadCheckInfo.getError(), uploadCheckInfo.getMessage());
                            }
                        } else {
                            // Any other error code shows the server's message with the code in the
                            // title.
                            Log.d(TAG, "Upload Check error message");
                            msgBox("Error: " + uploadCheckInfo.getError(), uploadCheckInfo.getMessage());
                        }

                    }

                } catch (Exception e) {

                }
                break;
            }

            default:
                break;
        }

    }

    /**
     * Handles post replies the same way: uploadPostCount rises per parsed reply and only the reply
     * that brings it level with selectedUploadedItems is reported; success shows the server's
     * message under the app title.
     */
    @Override
    public void onPostResult(final String xml, Type reqtype) {

        switch (reqtype) {

            case UPLOAD_REQUEST:
                try {
                    IcrXmlParser parser = new IcrXmlParser();
                    IcrXmlParser.UploadInfo uploadInfo = parser.parseUpload(xml);
                    uploadPostCount++;

                    Log.d(TAG, "uploadPostCount =" + uploadPostCount + "\nselectedUploadedItems=" + selectedUploadedItems);


                    if (uploadPostCount == selectedUploadedItems) {
                        Log.d(TAG, "uploadPostCount == selectedUploadedItems");

                        if (Integer.parseInt(uploadInfo.getError()) == 0) {
                            msgBox("IMPI Call Recorder", uploadInfo.getMessage());
                        }else if (Integer.parseInt(uploadInfo.getError()) == 8) {
                            // Error 8 with a count above one uses the app's own text, matching the
                            // check handling in onGetResult.
                            if (uploadPostCount > 1) {
                                msgBox("Error: " + uploadInfo.getError(), getString(R.string.upload_check_error));
                            } else {
                                msgBox("Error: " + uploadInfo.getError(), uploadInfo.getMessage());
                            }
                        } else {
                            msgBox("Error " + uploadInfo.getError(), uploadInfo.getMessage());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;

        }

    }

    /**
     * Emails the file of the row at selectedItem through EmailHandler.
     */
    public void onClick_btnEmail_send_single(){
        recordingInfo ri = rInfo.get(selectedItem);
        EmailHandler email = new EmailHandler(this);
        email.sendEmail(ri.getLocation());
    }

    /**
     * Collects the file path, column 7, of each checked row, pairing checkSelected entry c with
     * cursor row c, and passes the whole list to EmailHandler in one call.
     */
    public void onClick_btnEmail(){

        db = new IcrDBRecordings(this);
        db.openDataBase();
        Cursor cursor = db.getDictaphoneEntries();
        cursor.moveToFirst();
        boolean selectedItems[] = adapter.checkSelected();
        ArrayList<String> list = new ArrayList<String>();

        for (int c = 0; c < cursor.getCount(); c++) {
            Log.d(TAG, "selectedItems["+c+"]="+selectedItems[c]);
            if (selectedItems[c] == true) {
                list.add(cursor.getString(7));
            }

            cursor.moveToNext();
        }

        EmailHandler email = new EmailHandler(this);
        // Called even when nothing is checked, in which case the list is empty.
        email.sendMultipleEmails(list);

        db.close();
        cursor.close();

    }

    /** Checks if the user has setup their account details
     * @return True If credentials exits
     */
    private boolean checkAccountCredentials(){
        boolean valid = true;

        String username = "";
        String password = "";
        String pin = "";

        IcrDBSettings dbSettings = new IcrDBSettings(this);
        dbSettings.openDataBase();
        // Appending to an empty string turns a missing setting into the text null, so a missing
        // value fails the check below just like an empty one.
        username = username + dbSettings.getSettings(IcrDBSettings.Settings.USERNAME);
        password = password + dbSettings.getSettings(IcrDBSettings.Settings.PASSWORD);
        pin = pin + dbSettings.getSettings(IcrDBSettings.Settings.PIN);
        dbSettings.close();

        if (username.equals("") || username.equals("null") || username == null
                || password.equals("") || password.equals("null") || password == null
                || pin.equals("") || pin.equals("null") || pin == null) {

            // The dialog is shown here before returning false, so callers need not report the
            // missing account themselves.
            msgBox(getString(R.string.user_account), getString(R.string.no_user_account_error));
            valid = false;
        }

        return valid;
    }
}
