/*
 * Lists the stored call recordings and lets the user play, email, delete, annotate and upload
 * them, one at a time or, after switching to multi-select mode from a popup menu, several at once.
 * updateList copies every database row into rInfo, refreshList turns rInfo into comma-joined
 * strings for a new CallRecordingActivityAdapter, and refreshActivity rebuilds the list and tells
 * it to redraw. setButtons wires the action buttons to act on selectedItem, while setMultiSelect
 * rewires the same buttons to walk a fresh database cursor in step with the adapter's checkbox
 * states. An upload first sends one MD5-keyed check request per file; onGetResult and onPostResult
 * count replies against selectedUploadedItems and act only when the last one arrives.
 */
package com.lorbera.icr;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbera.icr.cmc.IMPICheck;
import com.lorbera.icr.util.EmailHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Passes itself to IcrHttpGet and IcrHttpPost as the HttpResultCallback, so the replies to upload
 * requests come back to onGetResult and onPostResult.
 */
public class CallRecordingActivity extends Activity implements HttpResultCallback{

	public static final int MENU_ONE = Menu.FIRST;
	public static final int MENU_TWO = Menu.FIRST + 1;
	private IMPICheck[] chkBox;
	private final String TAG = getClass().getName();
	/**
	 * One comma-joined string per rInfo entry, in rInfo order, rebuilt by refreshList and handed
	 * to the adapter.
	 */
	private String[] values = null;
	/**
	 * Replaced by a new IcrDBRecordings for each database access, and every use opens and closes
	 * it within the same handler.
	 */
	private IcrDBRecordings db = null;
	private CallRecordingActivityAdapter adapter = null;
	/**
	 * The menu button is looked up in this parent's view tree, so setButtons and setMultiSelect
	 * expect this activity to be hosted inside another activity.
	 */
	private Activity parent = null;
	private Button btnListen = null;
	private Button btnEmail = null;
	private Button btnDelete = null;
	private Button btnNote = null;
	private Button btnClose = null;
	private Button btnUpload = null;

	/**
	 * Stays null until setListView runs, which is why refreshList checks it before attaching an
	 * adapter.
	 */
	public ExpandableListView lvRecordings = null;
	private LinearLayout ll1 = null;
	/** Action menu layout */
	public LinearLayout actionMenu = null;
	private TextView txtName = null;
	private boolean isRecording = false;
	/** Index of the selected item in the list */ 
	public int selectedItem = -1;
	/** Earliest date seen while building the list; used to mark the start of a new day. */	
	private String currentDate = null;
	/**
	 * Local file paths to upload, index-aligned with newName; both lists are passed together to
	 * IcrHttpPost.sendPostReq.
	 */
	private ArrayList<String> oldName = new ArrayList<String>();
	/**
	 * Upload names built as the file's MD5 hex digest plus its original extension, e.g. "<32 hex
	 * digits>.amr" for a file ending in ".amr".
	 */
	private ArrayList<String> newName = new ArrayList<String>();
	/**
	 * Note sent with an upload; in multi-select mode it holds the note of the last selected file,
	 * because each selected row overwrites it.
	 */
	private String uploadNote = null;
	/**
	 * One entry per database row in cursor order, so an index here matches a list position,
	 * selectedItem and an index into the adapter's selection array.
	 */
	private List<recordingInfo> rInfo = new ArrayList<recordingInfo>();
	/**
	 * Counts upload-check replies received; onGetResult acts only when it equals
	 * selectedUploadedItems.
	 */
	private int uploadCount = 0; // handle multiple upload result
	/**
	 * Counts upload replies received; onPostResult reports only when it equals
	 * selectedUploadedItems.
	 */
	private int uploadPostCount = 0; // handle multiple upload result
	/**
	 * Counts the files whose check request was sent; a file whose checksum fails is not counted.
	 */
	private int selectedUploadedItems = 0; // handle multiple upload result
	/**
	 * True while in single-selection mode; the popup's multi-select entry reads it to decide which
	 * way to switch.
	 */
	public boolean isCheckBoxesGone = true;
	private String singleSelectOldName = "";
	private String singleSelectNewName = "";
	/**
	 * True when the next menu press should open the popup, false when it should close it.
	 */
	private boolean click = true;
	/**
	 * Tracks whether the popup is shown; it is set alongside click.
	 */
	private boolean popupWindowActive = false; 
	private boolean isDebugModeOn = false;
	private RelativeLayout rlvMultiSelect;
	private ImageButton imgbtnSearch;
	private ImageButton imgbtnRecord;
	private ImageButton imgbtnMenu;
	private PopupWindow popupWindow;
	private LayoutInflater layoutInflater;
	private View popupView;

	/**
	 * Each message must carry a "message" string in its data bundle: "forward" hides the action
	 * menu, and "back" reloads the rows from the database, clears selections and redraws the list.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String aResponse= msg.getData().getString("message");
			if(aResponse.compareTo("forward") == 0) {
				actionMenu.setVisibility(View.GONE);
			}
			if(aResponse.compareTo("back") == 0) {
				updateList();
				removeSelected();
				refreshActivity();
			}
		}
	};

	/**
	 * Only logs connection and disconnection.
	 */
	private ServiceConnection connection = new ServiceConnection() {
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
		setContentView(R.layout.activity_call_recording);
		Log.d(TAG,"void onCreate(Bundle savedInstanceState) ");

		parent = getParent();
		ll1 = (LinearLayout)findViewById(R.id.lldata1);
		actionMenu = (LinearLayout)findViewById(R.id.action_menu);
		actionMenu.setVisibility(View.GONE);
		
		txtName = (TextView)findViewById(R.id.txtName);
		
		setAdapter();// update values array
		setButtons();
		setListView();// update the custom adapter
		removeCheckboxes();
	}

	/**
	 * Rebuilds rInfo from the database, reading columns 0 to 8 in a fixed order and deriving
	 * column slot 9 from the date. For rows arriving newest first with days D, D and D-1, the
	 * first row is earlier than the starting value and is marked as the start of a day, the second
	 * is not earlier than D and is not marked, and the third is earlier and is marked.
	 */
	private void updateList() {
		String date = null;
		String time = null;
		String type = null;
		String direction = null;
		String msisdn = null;
		String location = null;
		String backup = null;
		String note = null;
		String uid = null;
		boolean isActive = false; // mark date entry active
		// Slot 9 is never read from the cursor; it only writes the isActive flag that case 2
		// computed for the same row.
		int columnCount  = 10;
		rInfo.clear();

		db = new IcrDBRecordings(this);
		db.openDataBase();
		Cursor cursor = db.getRecordingsEntries();
		// On an empty cursor getCount is zero, so the loop below never runs and rInfo stays empty.
		cursor.moveToFirst();
		
		// The starting value is later than any record date, so the first row whose date parses is
		// always marked as the start of a day.
		currentDate = "2038-12-31"; // future date
		for(int i =0; i < cursor.getCount(); i++) {
			recordingInfo ri = new recordingInfo();
			for(int c = 0; c < columnCount; c++) {
				switch(c) {
				case 0: // Note
					note = cursor.getString(c);
					ri.setNote(note);
					break;
				case 1: // UID
					uid = cursor.getString(c);
					ri.setUid(uid);
					break;
				case 2: // DATE
					date = cursor.getString(c);
					ri.setDate(date);
					// Check if current date is after selected date
					Date curtDate = null;
					Date selDate  = null;
					// If either date fails to parse, the exception is swallowed and isActive keeps
					// the value from the previous row.
					try {
						curtDate = new SimpleDateFormat("yyyy-MM-dd").parse(currentDate);
						selDate = new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(c));
						// Uses a strict comparison, so a row on the same day as the earliest date
						// seen so far is not marked.
						if(curtDate.after(selDate)) {
							currentDate = DateFormat.format("yyyy-MM-dd", selDate).toString();
							isActive = true;
						} else {
							isActive = false;
						}
					}
					catch (Exception e) {
					}
					break;
				case 3: // TIME
					time = cursor.getString(c);
					ri.setTime(time);
					break;
				case 4: // TYPE
					type = cursor.getString(c);
					ri.setType(type);
					break;
				case 5: // DIRECTION
					direction = cursor.getString(c);
					ri.setDirection(direction);
					break;
				case 6: // MSISDN
					msisdn = cursor.getString(c);
					ri.setMsisdn(msisdn);
					break;
				case 7: // LOCATION
					location = cursor.getString(c);
					ri.setLocation(location);
					break;
				case 8: // BACKUP
					backup = cursor.getString(c);
					ri.setBackup(backup);
					break;
				// Case 2 runs before this case in the same pass, so isActive already reflects this
				// row's date.
				case 9: // IS START OF A NEW DAY
					Log.d(TAG, "isActive: " + isActive );
					if (isActive) {
						ri.setIsStartNewDay("true");
					} else {
						ri.setIsStartNewDay("false");
					}
					break;
				default:
					break;

				}// switch(c) {
			}// for(int c = 0; c < columnCount; c++) {
			// Every reload clears the selection flags, so any selection made before updateList is
			// lost.
			ri.setIsSelected("false");
			rInfo.add(ri);
			cursor.moveToNext();
		}// for(int i =0; i < cursor.getCount(); i++) {
		cursor.close();
		db.close();
	}

	private void setAdapter() {
		updateList();
		refreshList();
	}

	/**
	 * Creates a new adapter on every call rather than updating the old one. The fields are joined
	 * in the order note, uid, date, time, type, direction, msisdn, location, backup, isSelected,
	 * isStartNewDay.
	 */
	private void refreshList() {
		values = new String[rInfo.size()];// update values
		for(int i =0; i < rInfo.size(); i++) {
			recordingInfo ri = rInfo.get(i);
			values[i] = ri.getNote()+","+ri.getUid()+","+ri.getDate()+","+ri.getTime()+","+ri.getType()+","+ri.getDirection()+","+ri.getMsisdn()+","+ri.getLocation()+","+ri.getBackup()+","+ri.getIsSelected()+","+ri.getIsStartNewDay(); 
		}

		adapter = new CallRecordingActivityAdapter(this, values);// update the custom adapter
		// During onCreate this runs before setListView, so the list is still null here and gets
		// the adapter later.
		if(lvRecordings != null) {
			lvRecordings.setAdapter(adapter);
		} 
	}
	
	private void setListView() {
		lvRecordings = (ExpandableListView) findViewById(R.id.lvStorageSelect);
		lvRecordings.setGroupIndicator(null); // to remove built-in icon 
		lvRecordings.setAdapter(adapter);
	}

	/**
	 * Only changes the flags in rInfo; the list shows the change after the next refreshList.
	 */
	public void removeSelected() {

		for(int i = 0; i < rInfo.size(); i++) {
			recordingInfo ri = rInfo.get(i);
			ri.setIsSelected("false");
		}
	}
	

	/**
	 * The position must be a valid rInfo index, otherwise ArrayList.get throws
	 * IndexOutOfBoundsException.
	 */
	public void addSelected(int posistion) {

		recordingInfo ri = rInfo.get(posistion);
		ri.setIsSelected("true");
	}
	
	/**
	 * Must run after popupView is inflated, because it finds the multi-select row inside that
	 * view.
	 */
	private void settupPopupListeners() {
		rlvMultiSelect = (RelativeLayout)popupView.findViewById(R.id.rlv_multi_select);
		
		rlvMultiSelect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// MultiSelect Buttons Listener
				popupWindow.dismiss();
				// The popup is now dismissed, so the next menu press must open it again.
				click = true;
				popupWindowActive = false;

				if (isCheckBoxesGone) { 
					setMultiSelect();
					actionMenu.setVisibility(View.VISIBLE);
					// Setting selectedItem to 0 lets the multi-select delete handler pass its
					// selectedItem check when the list has at least one row.
					selectedItem = 0;
					removeSelected();
					addCheckboxes();
					adapter.adapterRefresh();
				} else { 
					actionMenu.setVisibility(View.GONE);
					removeSelected();
					selectedItem = -1;

					// Rewiring through setButtons also replaces popupWindow and popupView, so the
					// multi-select handlers set by setMultiSelect no longer apply.
					setButtons();
					removeCheckboxes();
					refreshActivity();
					lvRecordings.setSelection(selectedItem);
					adapter.adapterUnfresh();
				}//	if (isCheckBoxesGone) {
			}
		});//  rlvMultiSelect.setOnClickListener(new OnClickListener() {
	}
	// remove selection boxes
	private void removeCheckboxes() {
		// Hides only the checkboxes the adapter has created so far and marks single-selection
		// mode.
		Log.d(TAG, "private void removeCheckboxes()");
		ArrayList<CheckBox> checkboxes = new ArrayList<CheckBox>();
		
		checkboxes = adapter.getCheckboxes();
		Log.d(TAG, "checkboxes.size()=" + checkboxes.size());
		for(int i=0; i < checkboxes.size(); i++) {
			checkboxes.get(i).setVisibility(CheckBox.GONE);
		}// for(int i=0; i < checkboxes.size(); i++) {
		isCheckBoxesGone = true;
	}

	// add selection boxes
	private void addCheckboxes() {
		Log.d(TAG, "private void addCheckboxes()");
		ArrayList<CheckBox> checkboxes = new ArrayList<CheckBox>();

		checkboxes = adapter.getCheckboxes();
		Log.d("->", "checkboxes.size()=" + checkboxes.size());
		for(int i=0; i < checkboxes.size(); i++) {
			checkboxes.get(i).setVisibility(CheckBox.VISIBLE);
		}
		isCheckBoxesGone = false;
	}

	/**
	 * Wires the buttons for single-selection mode. Each call inflates a new popup view and
	 * PopupWindow and sets new listeners, replacing whatever setMultiSelect installed.
	 */
	public void setButtons() {
		imgbtnMenu = (ImageButton)parent.findViewById(R.id.img_btn_menu);
		

		imgbtnMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// The same button both opens and closes the popup, with click deciding which; the
				// popup drops 3 pixels below the button.
				if (click) {
					popupWindow.showAsDropDown(imgbtnMenu, 0, 3); 
					popupWindowActive = true;
					click = false;
				} else {
					popupWindow.dismiss();
					popupWindowActive = false;
					click = true;
				}//if (click) {
			}
		});//imgbtnMenu.setOnClickListener(new OnClickListener() {

		layoutInflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		popupView = layoutInflater.inflate(R.layout.context_menu, null);

		// imgbtnMenu is only the initial content view; setContentView replaces it with the
		// inflated menu straight away.
		popupWindow = new PopupWindow(imgbtnMenu,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(popupView);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		
		settupPopupListeners();
		
		btnEmail = (Button) findViewById(R.id.btnEmail);
		btnEmail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onClick_btnEmail_send_single();
			}// public void onClick(View v) {
		});// btnEmail.setOnClickListener(new OnClickListener() {

		btnListen = (Button) findViewById(R.id.btnListen);
		btnListen.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The MIME type comes from the text after the last dot, so "call.amr" splits into
				// "call" and "amr" and MimeTypeMap is asked for "amr". selectedItem must be a
				// valid index here.
				recordingInfo ri = rInfo.get(selectedItem);
				String filename = ri.getLocation();

				// Implicit intent
				String[] fileExtension = filename.split("\\.");
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension[fileExtension.length-1]);
				Log.d(TAG,"-> " + filename);

				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(new File(filename)), mime);
				startActivity(i);
			}// public void onClick(View v) {
		});
		btnListen.setVisibility(View.VISIBLE);

		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Does nothing while no row is selected.
				if(selectedItem != -1) {
					final View view = LayoutInflater.from(CallRecordingActivity.this).inflate(R.layout.custom_question_popup, null);
					view.setPadding(0, 0, 0, 0);

					TextView txtCaption = (TextView)view.findViewById(R.id.txtCaption);
					txtCaption.setText("Delete Recording");

					final AlertDialog alert = new AlertDialog.Builder(CallRecordingActivity.this).setView(view).create();
					final recordingInfo ri = rInfo.get(selectedItem);

					TextView txtQuestion = (TextView)view.findViewById(R.id.txtQuestion);
					txtQuestion.setText("Do you really want to delete\n" + ri.getDate() + " " + ri.getTime() + "?");

					Button btnOk = (Button)view.findViewById(R.id.btnOk);
					Button btnCancel = (Button)view.findViewById(R.id.btnCancel);

					btnOk.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// The uid column holds a number as text; parseInt throws on anything
							// else.
							int uid = Integer.parseInt(ri.getUid());
							String filename = ri.getLocation();
							isCheckBoxesGone = true;

							db = new IcrDBRecordings(CallRecordingActivity.this);
							db.openDataBase();
							db.deleteEntry(uid);
							db.close();

							File file = new File(filename);
							// File.delete returns false instead of throwing when the file is
							// missing, and the database row is already gone by then.
							file.delete();

							actionMenu.setVisibility(View.GONE);
							alert.dismiss();
							// Reloading from the database before refreshActivity keeps rInfo,
							// values and the list in step after the removal.
							updateList();
							refreshActivity();
						}// public void onClick(View v) {	
					});// btnOk.setOnClickListener(new OnClickListener() {

					btnCancel.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							alert.dismiss();
							// Rebuilds the adapter from the unchanged rInfo so the list drops any
							// transient selection state.
							refreshList();
						}// public void onClick(View v) {
					});// btnCancel.setOnClickListener(new OnClickListener() {	


					alert.setView(view, 0, 0, 0, 0);
					alert.show();
				}//if(selectedItem != -1) {
			}// public void onClick(View v) {
		});// btnDelete.setOnClickListener(new OnClickListener() {

		btnNote = (Button)findViewById(R.id.btnNote);
		btnNote.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final View view = LayoutInflater.from(CallRecordingActivity.this).inflate(R.layout.custom_note_popup, null);
				view.setPadding(0, 0, 0, 0);
				final AlertDialog alert = new AlertDialog.Builder(CallRecordingActivity.this).setView(view).create();

				EditText sView = (EditText)view.findViewById(R.id.txtEntry);
				db = new IcrDBRecordings(CallRecordingActivity.this);
				db.openDataBase();

				recordingInfo ri = rInfo.get(selectedItem);
				String uid = ri.getUid();

				// "null-msg" is treated as a marker for no note, so the entry field is left empty
				// in that case, just as when the note is null.
				String note = db.getNote(Integer.parseInt(uid));
				if (note != null && note.compareTo("null-msg") != 0) {		
					sView.setText(note);
				}
				db.close();

				Button btnSetButton = (Button)view.findViewById(R.id.btnSet);
				btnSetButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						EditText eView = (EditText)view.findViewById(R.id.txtEntry);
						Log.d(TAG, "SET");
						Log.d(TAG, eView.getText().toString());

						// Reads selectedItem again when Set is pressed, so the note goes to
						// whichever row is selected at that moment.
						String uid = rInfo.get(selectedItem).getUid();
						String note = eView.getText().toString();
						db = new IcrDBRecordings(CallRecordingActivity.this);
						db.openDataBase();

						db.updateNote(Integer.parseInt(uid), note);
						db.close();

						alert.dismiss();
						actionMenu.setVisibility(View.GONE);

						// Reloads from the database so the list shows the new note.
						updateList();
						alert.dismiss();
						removeSelected();					
						refreshActivity();
					}// public void onClick(View v) {			
				});//btnSetButton.setOnClickListener(new OnClickListener() {

				Button btnCancelButton = (Button)view.findViewById(R.id.btnCancel);
				btnCancelButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						alert.dismiss();				
					}// public void onClick(View v) {		
				});// btnCancel.setOnClickListener(new OnClickListener() {

				alert.setView(view, 0, 0, 0, 0);
				alert.show();

			}// public void onClick(View v) {
		});//  btnNote.setOnClickListener(new OnClickListener() {

		btnClose = (Button)findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				actionMenu.setVisibility(View.GONE);
				removeSelected();
				refreshActivity();
				lvRecordings.setSelection(selectedItem);

			}// public void onClick(View v) {
		});//  btnClose.setOnClickListener(new OnClickListener() {

		btnUpload =  (Button)findViewById(R.id.btnUpload);
		btnUpload.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				recordingInfo ri = rInfo.get(selectedItem);
				String filename = ri.getLocation();
				String[] split = filename.split("\\.");

				// A single upload needs exactly one reply, so selectedUploadedItems ends at 1 and
				// the first check reply triggers the post in onGetResult.
				uploadNote = ri.getNote();

				uploadCount = 0;
				uploadPostCount = 0;
				selectedUploadedItems = 0; // reset the counter for the next upload button click	
				selectedUploadedItems++;

				oldName = new ArrayList<String>();
				newName = new ArrayList<String>();
				try {
					// createChecksum throws if the file cannot be read; the catch below then shows
					// the exception message instead of sending anything.
					String filenameMD5 = createChecksum(filename,"MD5");

					oldName.add(filename);// old name
					Log.d(TAG, filename);
					newName.add(filenameMD5 +"."+split[split.length-1]);// new name

					Log.d(TAG, newName.get(0));
					IcrHttpGet httpGet = new IcrHttpGet(CallRecordingActivity.this, CallRecordingActivity.this);
					// Sends only the check request here; the upload itself starts in onGetResult
					// once the reply arrives.
					if(httpGet.isNetworkAvailable()) {
						httpGet.sendUploadCheckReq(filenameMD5);
					} else {	
						msgBox("Network Error", CallRecordingActivity.this.getResources().getText(R.string.no_network).toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					msgBox("Error", e.getMessage());
				}
			}// public void onClick(View v) {
		});// btnUpload.setOnClickListener(new OnClickListener() {
	}
	
	// MultiSelect Buttons
	private void setMultiSelect() {
		imgbtnMenu = (ImageButton)parent.findViewById(R.id.img_btn_menu);

		imgbtnMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (click) {
					popupWindow.showAsDropDown(imgbtnMenu, 0, 3); 
					popupWindowActive = true;
					click = false;
				} else {
					popupWindow.dismiss();
					popupWindowActive = false;
					click = true;
				}//if (click) {
			}
		});//imgbtnMenu.setOnClickListener(new OnClickListener() {

		layoutInflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		popupView = layoutInflater.inflate(R.layout.context_menu, null);

		popupWindow = new PopupWindow(imgbtnMenu,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(popupView);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		
		settupPopupListeners();

		btnEmail = (Button) findViewById(R.id.btnEmail);
		btnEmail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Sending email in this mode requires a stored username, password and PIN;
				// checkAccountCredentials shows the error itself.
				if (checkAccountCredentials() ) {
					onClick_btnEmail();
				}

			}// public void onClick(View v) {
		});// btnEmail.setOnClickListener(new OnClickListener() {

		btnListen =  (Button)findViewById(R.id.btnListen);
		btnListen.setVisibility(View.GONE);

		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Here the selectedItem check only gates showing the dialog; the rows actually
				// deleted come from the checkbox states.
				if(selectedItem != -1 && selectedItem < rInfo.size()) {
					final View view = LayoutInflater.from(CallRecordingActivity.this).inflate(R.layout.custom_question_popup, null);
					view.setPadding(0, 0, 0, 0);

					TextView txtCaption = (TextView)view.findViewById(R.id.txtCaption);
					txtCaption.setText("Delete Recording");

					final AlertDialog alert = new AlertDialog.Builder(CallRecordingActivity.this).setView(view).create();
					final recordingInfo ri = rInfo.get(selectedItem);
					TextView txtQuestion = (TextView)view.findViewById(R.id.txtQuestion);

					Button btnOk = (Button)view.findViewById(R.id.btnOk);
					Button btnCancel = (Button)view.findViewById(R.id.btnCancel);

					txtQuestion.setText(getString(R.string.deletion_message)); // resource string

					btnOk.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int uid = 0;
							String filename = null;
							boolean[] selectedItems = null;
							String isChecked = "";
							Cursor cursor = null;

							// The loop below indexes this array by cursor row, so it must have at
							// least one entry per database row, in the same order the rows were
							// loaded into the list.
							selectedItems = adapter.checkSelected();

							db = new IcrDBRecordings(CallRecordingActivity.this);
							db.openDataBase();
							cursor = db.getRecordingsEntries();

							cursor.moveToFirst();
							// Marks single-selection mode so the next multi-select toggle shows
							// the checkboxes again.
							isCheckBoxesGone = true;
							for(int c = 0; c < cursor.getCount(); c++) {
								isChecked = "" + selectedItems[c];
								if (isChecked.equalsIgnoreCase("true")) {
									// Column 1 is the uid and column 7 the file path, matching the
									// column order in updateList.
									uid = Integer.parseInt(cursor.getString(1));
									filename = cursor.getString(7);

									Log.d(TAG, "Selected Item: " + c);
									Log.d(TAG, "Uid: " + uid);

									IcrDBRecordings dbEntry = new IcrDBRecordings(CallRecordingActivity.this);
									dbEntry.openDataBase();
									dbEntry.deleteEntry(uid);
									dbEntry.close();
									File file = new File(filename);
									file.delete();										
									actionMenu.setVisibility(View.GONE);
								}// if (isChecked.equalsIgnoreCase("true")) {
								// The cursor advances for every row, checked or not, to stay
								// aligned with selectedItems.
								cursor.moveToNext();	
							}// for(int c = 0; c < cursor.getCount(); c++)
							db.close();
							cursor.close();

							alert.dismiss();
							updateList();
							refreshActivity();
						}// public void onClick(View v) {	
					});// btnOk.setOnClickListener(new OnClickListener() {

					btnCancel.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							alert.dismiss();
						}// public void onClick(View v) {
					});// btnCancel.setOnClickListener(new OnClickListener() {	


					alert.setView(view, 0, 0, 0, 0);
					alert.show();
				}//if(selectedItem != -1) {
			}// public void onClick(View v) {
		});// btnDelete.setOnClickListener(new OnClickListener() {

		btnNote = (Button)findViewById(R.id.btnNote);
		btnNote.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final View view = LayoutInflater.from(CallRecordingActivity.this).inflate(R.layout.custom_note_popup, null);
				view.setPadding(0, 0, 0, 0);
				final AlertDialog alert = new AlertDialog.Builder(CallRecordingActivity.this).setView(view).create();

				EditText sView = (EditText)view.findViewById(R.id.txtEntry);
				db = new IcrDBRecordings(CallRecordingActivity.this);
				db.openDataBase();

				recordingInfo ri = rInfo.get(selectedItem);
				String uid = ri.getUid();

				String note = db.getNote(Integer.parseInt(uid));
				if (note != null && note.compareTo("null-msg") != 0) {		
					sView.setText(note);
				}
				db.close();

				Button btnSetButton = (Button)view.findViewById(R.id.btnSet);
				btnSetButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						EditText eView = (EditText)view.findViewById(R.id.txtEntry);
						Log.d(TAG, "SET");
						Log.d(TAG, eView.getText().toString());

						String uid = rInfo.get(selectedItem).getUid();
						String note = eView.getText().toString();
						db = new IcrDBRecordings(CallRecordingActivity.this);
						db.openDataBase();

						db.updateNote(Integer.parseInt(uid), note);
						db.close();

						alert.dismiss();
						actionMenu.setVisibility(View.GONE);

						updateList();
						alert.dismiss();
						removeSelected();					
						refreshActivity();
					}// public void onClick(View v) {			
				});//btnSetButton.setOnClickListener(new OnClickListener() {

				Button btnCancelButton = (Button)view.findViewById(R.id.btnCancel);
				btnCancelButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						alert.dismiss();				
					}// public void onClick(View v) {		
				});// btnCancel.setOnClickListener(new OnClickListener() {

				alert.setView(view, 0, 0, 0, 0);
				alert.show();

			}// public void onClick(View v) {
		});//  btnNote.setOnClickListener(new OnClickListener() {

		btnClose = (Button)findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				actionMenu.setVisibility(View.GONE);
				removeSelected();
				refreshActivity();
				// Returning to single-selection mode rewires the buttons and hides the checkboxes
				// again.
				setButtons();
				removeCheckboxes();
			}// public void onClick(View v) {
		});//  btnClose.setOnClickListener(new OnClickListener() {

		btnUpload =  (Button)findViewById(R.id.btnUpload);
		btnUpload.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String username = "";
				String password = "";
				String pin = "";

				IcrDBSettings dbSettings = new IcrDBSettings(CallRecordingActivity.this);

				// reset all data
				oldName = new ArrayList<String>();
				newName = new ArrayList<String>();
				uploadCount = 0;
				uploadPostCount = 0;
				selectedUploadedItems = 0;


				dbSettings.openDataBase();
				username += dbSettings.getSettings(IcrDBSettings.Settings.USERNAME);
				password += dbSettings.getSettings(IcrDBSettings.Settings.PASSWORD);
				// Concatenating with "" turns a null setting into the text "null", which is why
				// the check below compares against "null" as well as the empty string.
				pin 	 += dbSettings.getSettings(IcrDBSettings.Settings.PIN);
				dbSettings.close();

				if(!username.equals("") && !username.equals("null") && username != null
						&& !password.equals("") && !password.equals("null") && password != null
						&& !pin.equals("") && !pin.equals("null") && pin != null) {


					db = new IcrDBRecordings(CallRecordingActivity.this);
					db.openDataBase();
					Cursor cursor = db.getRecordingsEntries();
					cursor.moveToFirst();
					// selectedItems has one entry per list row and the cursor is advanced once per
					// entry, keeping both in step.
					boolean[] selectedItems = adapter.checkSelected();

					ArrayList<String> filenameMD5 = new ArrayList<String>();
					// Both the array index and the cursor move once per entry, so entry c
					// describes database row c.
					for(int c = 0; c < selectedItems.length; c++) {
						if (selectedItems[c]) {

							String filename = cursor.getString(7);

							Log.d(TAG, "filename=" + filename);

							String[] split = filename.split("\\.");

							uploadNote = cursor.getString(0); // store current note


							try {
								// The digest is computed twice per file, once for the check
								// request list and once for the new name.
								filenameMD5.add(createChecksum(filename,"MD5"));

								oldName.add(filename);// old name
								newName.add(createChecksum(filename,"MD5") +"."+split[split.length-1]);// new name
								// Counts the files whose check request is sent; onGetResult and
								// onPostResult wait until this many responses have arrived.
								selectedUploadedItems++;

							} catch (Exception e) {
								e.printStackTrace();
							}
						}// if (selectedItems[c]) {
						cursor.moveToNext();
					}// for(int c = 0; c < selectedItems.length; c++)

					IcrHttpGet httpGet = new IcrHttpGet(CallRecordingActivity.this, CallRecordingActivity.this);
					if(httpGet.isNetworkAvailable()) {
						// Sends one check request per file that produced a checksum; the replies
						// arrive in onGetResult, which counts them.
						for(int c = 0; c < filenameMD5.size(); c++) {
							Log.d(TAG, "for loop filenameMD5(" + c + ")=" + filenameMD5.get(c));
							httpGet.sendUploadCheckReq(filenameMD5.get(c));
						}
					} else {	
						msgBox("Network Error", CallRecordingActivity.this.getResources().getText(R.string.no_network).toString());
					}
					cursor.close();
					db.close();
				} else {
					msgBox(CallRecordingActivity.this.getString(R.string.user_account), CallRecordingActivity.this.getString(R.string.no_user_account_error));
				}
			}// public void onClick(View v) {
		});// btnUpload.setOnClickListener(new OnClickListener() {
	}

	/**
	 * Shows a plain dialog with a title and message and no buttons.
	 */
	public void msgBox(String aTitle, String aMessage) {	
		AlertDialog alertDialog = new AlertDialog.Builder(CallRecordingActivity.this).create();
		alertDialog.setTitle(aTitle);
		alertDialog.setMessage(aMessage);
		alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onBackPressed() { // OS soft key "BACK"
		finish();
	}

	/**
	 * Scans every running service, with no limit on the count, and returns true when one of them
	 * is AudioRecorderService by class name.
	 */
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (AudioRecorderService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG,"void onDestroy() ");

	}

	/**
	 * refreshList installs a new adapter first, so the notify call reaches that new adapter, read
	 * back from the list.
	 */
	public void refreshActivity() {
		Log.d(TAG, "public void refreshActivity()");
		refreshList();// Update values array
		((BaseAdapter) lvRecordings.getAdapter()).notifyDataSetChanged();
	}// public void refreshActivity() {


	/**
	 * Streams the file through the named digest in 1024-byte chunks and returns the result as
	 * lower-case hex, two characters per byte; a byte 0x3A becomes "3a". MD5 gives 16 bytes, so 32
	 * characters.
	 */
	public String createChecksum(String filename, String algorithm) throws Exception {
		InputStream fis =  new FileInputStream(filename);

		byte[] buffer = new byte[1024];
		MessageDigest complete = MessageDigest.getInstance(algorithm);
		int numRead;
		do {
			// read returns -1 only at end of stream; a zero-length read adds nothing and the loop
			// carries on.
			numRead = fis.read(buffer);
			if (numRead > 0) {
				complete.update(buffer, 0, numRead);
			}
		} while (numRead != -1);

		fis.close();
		byte[] digest = complete.digest();
		final int len = digest.length;
		// Sized for two hex characters per digest byte.
		final StringBuilder sb = new StringBuilder(len << 1);
		for (int i = 0; i < len; i++) {
			sb.append(Character.forDigit((digest[i] & 0xf0) >> 4, 16));
			sb.append(Character.forDigit(digest[i] & 0x0f, 16));
		}
		return sb.toString();
	}

	// Handling Responses from Upload Check Requests
	@Override
	public void onGetResult(String xml, HttpResultCallback.Type reqtype) {
		Log.d(TAG, xml);
		switch (reqtype) {
		case UPLOAD_CHECK_REQUEST:
			try {
				IcrXmlParser parser = new IcrXmlParser();
				IcrXmlParser.UploadCheckInfo uploadCheckInfo = parser.parseUploadCheck(xml);
				uploadCount++; // Track the number of results

				// Upload after receiving the result of last upload check request
				if(uploadCount == selectedUploadedItems) {
					// A non-numeric error field makes parseInt throw; the catch below only prints
					// the stack trace.
					if(Integer.parseInt(uploadCheckInfo.getError()) == 0) {// 0 = OK
						Log.d(TAG, "before IcrHttpPost request = new IcrHttpPost(this, this)"  );
						IcrHttpPost request = new IcrHttpPost(this, this);
						request.sendPostReq(oldName, uploadCheckInfo.getUploadparts(), uploadCheckInfo.getSessionid(), newName, 0, uploadNote);
					} else if(Integer.parseInt(uploadCheckInfo.getError()) == 8) {
						// For error 8 with more than one file, a fixed resource message replaces
						// the server's message.
						if(uploadCount >1) {
							msgBox("Error: " + uploadCheckInfo.getError(), getString(R.string.upload_check_error));// upload check error
						} else {
							msgBox("Error: " + uploadCheckInfo.getError(), uploadCheckInfo.getMessage());
						}
					} else {// other error
						// Get errors from the server
						Log.d(TAG, "Upload Check error message");
						msgBox("Error: " + uploadCheckInfo.getError(), uploadCheckInfo.getMessage());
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

	/** Handling Responses from Upload Requests */
	@Override	
	public void onPostResult(String xml, HttpResultCallback.Type reqtype) {
		switch (reqtype) {
		case UPLOAD_REQUEST:
			try {
				IcrXmlParser parser = new IcrXmlParser();
				IcrXmlParser.UploadInfo uploadInfo = parser.parseUpload(xml); 
				uploadPostCount++;
				Log.d(TAG, "uploadPostCount =" + uploadPostCount + "\nselectedUploadedItems=" + selectedUploadedItems);
				if(uploadPostCount == selectedUploadedItems) { 
					Log.d(TAG, "uploadPostCount == selectedUploadedItems");
					if(Integer.parseInt(uploadInfo.getError()) == 0) {// 0 = OK
						msgBox("IMPI Call Recorder", uploadInfo.getMessage());
					} else if(Integer.parseInt(uploadInfo.getError()) == 8) {
						// As in onGetResult, error 8 for a batch of more than one file shows the
						// fixed resource message instead of the server's.
						if(uploadPostCount > 1) {
							msgBox("Error: " + uploadInfo.getError(), getString(R.string.upload_check_error));// upload check error
						} else {
							msgBox("Error: " + uploadInfo.getError(), uploadInfo.getMessage());
						}
					} else {// other error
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
	  * selectedItem must be a valid rInfo index; the selected row's file path is handed to
	  * EmailHandler.
	  */
	 public void onClick_btnEmail_send_single() {
		 recordingInfo ri = rInfo.get(selectedItem);

		 EmailHandler email = new EmailHandler(CallRecordingActivity.this);
		 email.sendEmail(ri.getLocation());
	 }
	 
	// Send Email
	public void onClick_btnEmail() {
		boolean[] selectedItems = null;
		Cursor cursor = null;
		ArrayList<String> fileList = new ArrayList<String>();

		db = new IcrDBRecordings(CallRecordingActivity.this);		
		db.openDataBase();
		cursor = db.getRecordingsEntries();
		cursor.moveToFirst();

		selectedItems = adapter.checkSelected();

		for(int c = 0; c < cursor.getCount(); c++) {
			Log.d(TAG, "selectedItems[" + c + "]=" + selectedItems[c]);
			if (selectedItems[c]) {
				// Compose a file list
				fileList.add(cursor.getString(7));
			}
			cursor.moveToNext();
		}// for(int c...
		
		EmailHandler email = new EmailHandler(this);
		email.sendMultipleEmails(fileList);
		

		db.close();
		cursor.close();
	}

	// Checks that the user's account data is stored
	private boolean checkAccountCredentials() {
		boolean valid = false;
		String username = "";
		String password = "";
		String pin = "";

		IcrDBSettings dbSettings = new IcrDBSettings(CallRecordingActivity.this);
		dbSettings.openDataBase();
		username += dbSettings.getSettings(IcrDBSettings.Settings.USERNAME);
		password += dbSettings.getSettings(IcrDBSettings.Settings.PASSWORD);
		pin 	 += dbSettings.getSettings(IcrDBSettings.Settings.PIN);
		dbSettings.close();

		if(!username.equals("") && !username.equals("null") && username!=null
				&& !password.equals("") && !password.equals("null") && password!=null
				&& !pin.equals("") && !pin.equals("null") && pin!=null) {
			valid = true;
		} else {
			msgBox(this.getString(R.string.user_account), this.getString(R.string.no_user_account_error));
			valid = false;
		}
		return valid;
	}

	/**
	 * Holds one database row's fields as strings; isSelected and isStartNewDay hold the text
	 * "true" or "false".
	 */
	private class recordingInfo {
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

		public recordingInfo() {

		}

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
	}

}
