/*
 * Presents a settings screen as a ViewFlipper with three children: child 0 holds the general,
 * recording, storage and account settings, child 1 is opened by the manage button, and child 2 is
 * the folder browser. Each setting is read from IcrDBSettings when the activity is created, and
 * each change is written back at once, opening and closing a database object for every read or
 * write. Recording rules live in IcrDBRecordingRules; after every change the list is rebuilt by
 * calling setAdapter and then setRulesList. Contact picking goes out through
 * startActivityForResult, and onActivityResult fills whichever dialog last assigned the shared
 * txtName, txtNumber and imageView fields. Save sends a login request whose reply comes back
 * through onGetResult.
 */
package com.lorbera.icr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lorbera.icr.IcrDBSettings.Settings;
import com.lorbera.icr.IcrXmlParser.LoginInfo;

import java.io.File;
import java.io.FilenameFilter;

public class SlidingSettingsActivity extends Activity implements
        HttpResultCallback {
    /**
     * The log tag is the runtime class name, so a subclass would log under its own name.
     */
    private final String TAG = getClass().getName();

    private CheckBox cbEnableRecording = null;
    private CheckBox cbEnableAutoRecord = null;
    private CheckBox cbEnableSpecificRecord = null;
    /**
     * Row holding the manage button; it is visible only while the specific-record checkbox is
     * checked, both at load time and after each toggle.
     */
    private TableRow trManage = null;
    private Button btnManage = null;

    private Spinner spOutputFormat = null;
    private Spinner spAudioEncoder = null;
    private Spinner spChannel = null;

    private EditText ebUsername = null;
    private EditText ebPassword = null;
    private EditText ebPin = null;
    private EditText ebServer = null;
    private TextView edtStorageLocation = null;

    private Button btnSave = null;

    /**
     * True while child 1 or child 2 is shown, so Back slides back to child 0 instead of finishing
     * the activity.
     */
    private boolean management = false;

    private Button btnAdd = null;
    private Button btnCustom = null;

    /**
     * These dialog views are shared fields. Each dialog reassigns them when it opens, and
     * onActivityResult writes the picked contact into whatever they point to at that moment, which
     * is always the most recently opened dialog.
     */
    private TextView txtName = null;
    private TextView txtNumber = null;
    private Button btnSelect = null;
    private Button btnOk = null;
    private Button btnCancel = null;
    private Button btnDelete = null;
    private Button btnChange = null;
    /**
     * Set to true just before the contact picker is launched. onActivityResult acts only when it
     * is true and then clears it.
     */
    private boolean bAdd = false;
    private boolean bCustom = false;
    private EditText edName = null;
    private EditText edNumber = null;

    private ViewFlipper vf;

    private ListView lvRecordingRules = null;
    private ListAdapter adapter = null;

    /**
     * Logo view of the most recently opened dialog; onActivityResult puts the picked contact's
     * photo here.
     */
    private ImageView imageView = null;

    private ListView lstStorageList = null;

    /**
     * Root of external storage with a trailing slash. Done resets browsing to this folder.
     */
    private static final String defaultFolder = Environment
            .getExternalStorageDirectory() + "/";
    /**
     * Static, so it survives across instances of this activity. It holds the directory the browser
     * lists and always ends in "/" because every assignment appends one, for example
     * "/mnt/sdcard/" then "/mnt/sdcard/Music/".
     */
    private static String folder = defaultFolder;
    private File mPath = null;
    /**
     * Value of folder before the last list click; loadFileList restores it when listing throws.
     */
    private String oldFolder = "";
    /**
     * Path label on the browser screen. Done stores its text as the storage setting.
     */
    private TextView txtTheCurrentFolder = null;
    private SetupActivityStorageAdapter storageAdapter;

    private int screenId = 0;
    /**
     * Directory names for the browser list, with ".." as the first entry unless the folder is "/".
     */
    private String[] mFileList;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first because every set* call below looks up its views with
        // findViewById.
        setContentView(R.layout.activity_sliding_settings);
        vf = (ViewFlipper) findViewById(R.id.ViewFlipper);

        setGeneralSettings();
        setGlobalRecordingSettings();
        setStorageLocation();
        setAccountSettings();

        // setAdapter has to run before setRulesList, because setRulesList attaches whatever the
        // adapter field holds at that moment.
        setRulesSettings();
        setAdapter();
        setRulesList();
    }

    public void onBackPressed() {
        // Back from a sub-screen reverses the forward slide and shows child 0. It does not store
        // the browsed folder or reset folder; only Done does that.
        if (management) {
            management = false;
            vf.setInAnimation(inFromLeftAnimation());
            vf.setOutAnimation(outToRightAnimation());
            vf.setDisplayedChild(0);
        } else {
            this.finish();
        }
    }

    private void setRulesList() {
        lvRecordingRules = (ListView) findViewById(R.id.lvRecordingRules);
        lvRecordingRules.setAdapter(adapter);
        lvRecordingRules
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent,
                            final View view, final int position, final long id) {
                        // Tapping a rule opens a dialog built from ruledeletechange, prefilled
                        // with the name, number and logo copied from the tapped row's views.
                        View v = LayoutInflater.from(
                                SlidingSettingsActivity.this).inflate(
                                R.layout.ruledeletechange, null);
                        v.setPadding(0, 0, 0, 0);
                        ((TextView) v.findViewById(R.id.txtCaption))
                                .setText("Recording Rule");
                        final AlertDialog alert = new AlertDialog.Builder(
                                SlidingSettingsActivity.this).setView(v)
                                .create();

                        btnSelect = (Button) v.findViewById(R.id.btnSelect);
                        btnOk = (Button) v.findViewById(R.id.btnOk);
                        btnCancel = (Button) v.findViewById(R.id.btnCancel);
                        btnDelete = (Button) v.findViewById(R.id.btnDelete);
                        txtName = (TextView) v.findViewById(R.id.txtName);
                        txtNumber = (TextView) v.findViewById(R.id.txtNumber);
                        txtName.setText(((TextView) view
                                .findViewById(R.id.txtName)).getText());
                        txtNumber.setText(((TextView) view
                                .findViewById(R.id.txtNumber)).getText());
                        ImageView tmpImageView = (ImageView) view
                                .findViewById(R.id.logo);
                        // Points the shared imageView field at this dialog, so a contact picked
                        // with Select updates this dialog's photo rather than an older dialog's.
                        imageView = (ImageView) v.findViewById(R.id.logo);
                        imageView.setImageDrawable(tmpImageView.getDrawable());

                        // Launches the same contact picker as the Add dialog. The result rewrites
                        // this dialog's name, number and photo, which Ok then compares with the
                        // old number.
                        btnSelect
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        bAdd = true;
                                        Intent intent = new Intent(
                                                Intent.ACTION_PICK,
                                                ContactsContract.Contacts.CONTENT_URI);
                                        startActivityForResult(
                                                Intent.createChooser(intent, ""),
                                                1);
                                    }
                                });

                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // A contact picked with Select takes the rule's place: the old
                                // number goes and, as with Add, one rule per picked number comes.
                                String oldNumber = ((TextView) view
                                        .findViewById(R.id.txtNumber)).getText().toString();
                                // compareTo is zero only for identical text, so Ok on an unchanged
                                // number just closes the dialog and reloads the list.
                                if (txtNumber.getText().toString().compareTo(oldNumber) != 0) {
                                    IcrDBRecordingRules db = new IcrDBRecordingRules(
                                            SlidingSettingsActivity.this);
                                    db.openDataBase();
                                    db.deleteRule(oldNumber);
                                    db.close();
                                    // onActivityResult ends every number with "\n", and split
                                    // drops the trailing empty piece. For example, "555\n777\n"
                                    // becomes ["555", "777"], which stores two rules. An empty
                                    // text splits into one empty string, which is stored as one
                                    // rule.
                                    addContactRules(txtNumber.getText().toString()
                                            .split("\n"));
                                }
                                alert.dismiss();
                                refreshList();
                            }
                        });

                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                alert.dismiss();
                            }
                        });

                        btnDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                IcrDBRecordingRules db = new IcrDBRecordingRules(
                                        SlidingSettingsActivity.this);
                                db.openDataBase();
                                // Before deleting, a number that reads "false" is changed to the
                                // empty string, so that rule is deleted under "".
                                if (txtNumber.getText().toString()
                                        .compareTo("false") == 0) {
                                    txtNumber.setText("");
                                }
                                // Rules are deleted by their number text, which is the same key
                                // that the Ok handler uses when it replaces a rule.
                                db.deleteRule(txtNumber.getText().toString());
                                db.close();
                                alert.dismiss();
                                refreshList();
                            }
                        });

                        // Setting the view again with zero spacing on all four sides stops the
                        // dialog from adding its own padding around the custom layout.
                        alert.setView(v, 0, 0, 0, 0);
                        alert.show();
                    }
                });
    }

    /**
     * Stores one rule per number. A rule from a contact stores the number, two zero times, two
     * zero flags, the text "null" as the name and a final zero. The custom rule differs only in
     * storing the typed name.
     */
    private void addContactRules(String[] numbers) {
        // Opens and closes a separate database object for each number. An empty array stores
        // nothing.
        for (int i = 0; i < numbers.length; i++) {
            IcrDBRecordingRules db = new IcrDBRecordingRules(
                    SlidingSettingsActivity.this);
            db.openDataBase();
            String[] entries = { numbers[i], "00:00:00",
                    "00:00:00", "0", "0", "null", "0" };
            db.setRulesEntry(entries);
            db.close();
        }
    }

    /**
     * Set the Adapter for the Recording Rules List
     */
    private void setAdapter() {
        // Produces one comma-joined string per stored row, made from columns 3, 4 and 1 in that
        // order, for RecordingRulesAdapter to display. An empty table gives an empty array because
        // the loop runs getCount times.
        IcrDBRecordingRules db = new IcrDBRecordingRules(this);
        db.openDataBase();
        Cursor cursor = db.getRulesEntries();
        cursor.moveToFirst();

        String[] values = new String[cursor.getCount()];
        for (int i = 0; i < cursor.getCount(); i++) {
            values[i] = cursor.getString(3) + "," + cursor.getString(4) + ","
                    + cursor.getString(1);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        adapter = new RecordingRulesAdapter(this, values);
    }

    /**
     * Rebuilds the adapter from the database and reattaches it together with a fresh click
     * listener, so the list shows the rule just added, changed or removed.
     */
    private void refreshList() {
        setAdapter();
        setRulesList();
    }

    /**
     * Setup UI Elements on the rules page, Add & Custom Buttons
     */
    private void setRulesSettings() {
        btnAdd = (Button) findViewById(R.id.btnAdd);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                View view = LayoutInflater
                        .from(SlidingSettingsActivity.this).inflate(
                                R.layout.rule_popup, null);
                view.setPadding(0, 0, 0, 0);
                ((TextView) view.findViewById(R.id.txtCaption))
                        .setText("Add Recording Rule");
                final AlertDialog alert = new AlertDialog.Builder(
                        SlidingSettingsActivity.this).setView(view)
                        .create();

                // Reassigns the shared dialog fields to this Add dialog, so the next contact pick
                // lands here.
                btnSelect = (Button) view.findViewById(R.id.btnSelect);
                btnOk = (Button) view.findViewById(R.id.btnOk);
                btnCancel = (Button) view.findViewById(R.id.btnCancel);
                txtName = (TextView) view.findViewById(R.id.txtName);
                txtNumber = (TextView) view.findViewById(R.id.txtNumber);
                imageView = (ImageView) view.findViewById(R.id.logo);

                btnSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        bAdd = true;
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(Intent.createChooser(intent, ""),
                                1);
                    }
                });

                btnOk.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        // One rule per picked number
                        String[] numbers = txtNumber.getText().toString()
                                .split("\n");
                        // Ok does nothing while the name view reads exactly "Name".
                        // onActivityResult replaces that text with the picked contact's name, so a
                        // rule is stored only after a pick.
                        if (txtName.getText().toString().compareTo("Name") != 0) {
                            addContactRules(numbers);
                            alert.dismiss();
                            refreshList();
                        }
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        alert.dismiss();
                    }
                });

                alert.setView(view, 0, 0, 0, 0);
                alert.show();
            }
        });

        btnCustom = (Button) findViewById(R.id.btnCustom);

        btnCustom.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                View view = LayoutInflater
                        .from(SlidingSettingsActivity.this).inflate(
                                R.layout.rule_custom_popup, null);
                view.setPadding(0, 0, 0, 0);
                ((TextView) view.findViewById(R.id.txtCaption))
                        .setText("Add Recording Rule");
                final AlertDialog alert = new AlertDialog.Builder(
                        SlidingSettingsActivity.this).setView(view)
                        .create();

                // The Custom dialog has no Select button and uses its own edit fields, so contact
                // picks never fill it. It still takes over btnOk, btnCancel and imageView.
                btnOk = (Button) view.findViewById(R.id.btnOk);
                btnCancel = (Button) view.findViewById(R.id.btnCancel);
                edName = (EditText) view.findViewById(R.id.edName);
                edNumber = (EditText) view.findViewById(R.id.edNumber);
                imageView = (ImageView) view.findViewById(R.id.logo);

                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Both fields must be non-empty. Otherwise Ok leaves the dialog open and
                        // stores nothing.
                        if ((edNumber.getText().toString().length() != 0)
                                && (edName.getText().toString().length() != 0)) {
                            IcrDBRecordingRules db = new IcrDBRecordingRules(
                                    SlidingSettingsActivity.this);
                            db.openDataBase();

                            // Same seven fields as a contact rule, except that the typed name
                            // replaces "null".
                            String[] entries = { edNumber.getText().toString(),
                                    "00:00:00", "00:00:00", "0", "0",
                                    edName.getText().toString(), "0" };
                            db.setRulesEntry(entries);
                            db.close();
                            alert.dismiss();
                            refreshList();
                        }
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        alert.dismiss();
                    }
                });

                alert.setView(view, 0, 0, 0, 0);
                alert.show();
            }
        });
    }

    private void setAddButtons(final View v) {
    }

    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled picks and any result that arrives while no dialog has requested a
        // contact.
        if (resultCode == RESULT_OK && bAdd) {
            Uri contactData = data.getData();
            Cursor c = managedQuery(contactData, null, null, null, null);
            // An empty cursor leaves the dialog unchanged; bAdd is still cleared below.
            if (c.moveToFirst()) {
                String id = c.getString(c
                        .getColumnIndexOrThrow(Contacts._ID));
                String name = c
                        .getString(c
                                .getColumnIndexOrThrow(Contacts.DISPLAY_NAME));

                String hasPhone = c
                        .getString(c
                                .getColumnIndex(Contacts.HAS_PHONE_NUMBER));
                // HAS_PHONE_NUMBER is read as text and parsed; any value above zero means the
                // contact has phone rows to look up.
                if (Integer.parseInt(hasPhone) > 0) {
                    // Selects every phone row of the picked contact by matching CONTACT_ID against
                    // the contact's _ID.
                    Cursor phones = getContentResolver().query(
                            Phone.CONTENT_URI,
                            null,
                            Phone.CONTACT_ID + " = " + id,
                            null,
                            null);
                    phones.moveToFirst();

                    String numbers = new String();
                    String number = new String();
                    // Joins all numbers, each followed by "\n". For numbers "555" and "777" the
                    // result is "555\n777\n", which the Ok handlers split back into one rule per
                    // number.
                    for (int i = 0; i < phones.getCount(); i++) {
                        number = phones.getString(phones
                                .getColumnIndex(Phone.NUMBER));

                        Log.d(TAG, "Name := " + name);
                        Log.d(TAG, "Number := " + number);
                        numbers += number + "\n";
                        phones.moveToNext();
                    }
                    phones.close();
                    txtName.setText(name);
                    Log.d(TAG, numbers);
                    txtNumber.setText(numbers);

                    // The photo is looked up through the last number read in the loop, which maps
                    // back to a contact id. When the lookup finds no match it gives 0, and a null
                    // bitmap falls back to the nofoto image.
                    Bitmap bp = loadContactPhoto(getContentResolver(),
                            getContactIDFromNumber(number, this));

                    if (bp != null) {
                        imageView.setImageBitmap(bp);
                    } else {
                        imageView.setImageResource(R.drawable.nofoto);
                    }

                } else {
                    // A contact without numbers leaves the dialog's fields as they were and shows
                    // an error instead.
                    msgBox("Error", "Contact " + name + " has no number");
                }
            }
            // Cleared after every accepted result, so a later result is handled only if another
            // pick is started.
            bAdd = false;
        }
    }

    /**
     * Shows the stored storage path on child 0 and wires Change to open the folder browser.
     */
    private void setStorageLocation() {
        IcrDBSettings dbSettings = new IcrDBSettings(this);
        dbSettings.openDataBase();

        edtStorageLocation = (TextView) findViewById(R.id.edtStorageLocation);
        edtStorageLocation.setText(dbSettings
                .getSettings(Settings.STORAGE));

        dbSettings.close();

        btnChange = (Button) findViewById(R.id.btnChange);
        btnChange.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View arg0) {
                // The list is built before child 2 slides in, so the browser appears already
                // filled for the current folder.
                screenId = 2;
                setupStorageScreen();
                management = true;
                vf.setInAnimation(inFromRightAnimation());
                vf.setOutAnimation(outToLeftAnimation());
                vf.setDisplayedChild(2);

                // The create and done listeners are reattached each time Change is clicked;
                // setOnClickListener replaces the earlier listener instead of adding another.
                Button btnNewFolder = (Button) findViewById(R.id.btn_create);
                btnNewFolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Log.d(TAG, "New Folder Button Clicked");
                        final View view = LayoutInflater
                                .from(SlidingSettingsActivity.this)
                                .inflate(R.layout.custom_string_popup, null);
                        view.setPadding(0, 0, 0, 0);
                        ((TextView) view.findViewById(R.id.txtCaption))
                                .setText("Create Folder");
                        final AlertDialog alert = new AlertDialog.Builder(
                                SlidingSettingsActivity.this).setView(view)
                                .create();

                        Button btnOk = (Button) view.findViewById(R.id.btnOk);
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                TextView txtEntry = (TextView) view
                                        .findViewById(R.id.txtEntry);
                                // At this point folder is still the static field, because the
                                // local File named folder further down only comes into scope at
                                // its own declaration. Since folder ends in "/", appending the
                                // typed name gives a child path.
                                String newFolder = folder
                                        + txtEntry.getText().toString();
                                Log.d(TAG, "newFolder Sanitised");
                                newFolder = IcrDBSettings.sanitiseText(newFolder);
                                Log.d(TAG, newFolder);
                                File folder = new File(newFolder);
                                boolean success = false;
                                // success stays false when the path already exists or mkdir fails.
                                // mkdir creates only the last segment, so the parent directory
                                // must already exist. On failure the dialog stays open with an
                                // error toast.
                                if (!folder.exists()) {
                                    success = folder.mkdir();
                                }
                                if (success) {
                                    // Reloads the list so the new directory appears before the
                                    // dialog closes.
                                    updateStorageList();
                                    alert.dismiss();
                                    Toast.makeText(
                                            SlidingSettingsActivity.this,
                                            "Successfull folder creation",
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(
                                            SlidingSettingsActivity.this,
                                            "Error creating " + newFolder,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        Button btnCancel = (Button) view
                                .findViewById(R.id.btnCancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            public void onClick(final View v) {
                                alert.dismiss();
                            }
                        });

                        alert.setView(view, 0, 0, 0, 0);
                        alert.show();
                    }
                });

                Button btnDone = (Button) findViewById(R.id.btn_done);
                btnDone.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        management = false;
                        screenId = 0;
                        // Resets browsing to the external storage root, so the next Change starts
                        // there.
                        folder = defaultFolder;
                        IcrDBSettings dbSettings = new IcrDBSettings(
                                SlidingSettingsActivity.this);
                        dbSettings.openDataBase();
                        // Stores the label's path, then reads it back so child 0 shows the value
                        // exactly as the settings store returns it.
                        dbSettings
                                .setSettings(Settings.STORAGE,
                                        txtTheCurrentFolder.getText()
                                                .toString());
                        edtStorageLocation.setText(dbSettings
                                .getSettings(Settings.STORAGE));
                        dbSettings.close();
                        vf.setInAnimation(inFromLeftAnimation());
                        vf.setOutAnimation(outToRightAnimation());
                        vf.setDisplayedChild(0);
                    }
                });
            }
        });
    }

    private void setupStorageScreen() {
        lstStorageList = (ListView) findViewById(R.id.lstStorageSelect);
        lstStorageList.setAdapter(storageAdapter);
        // updateStorageList installs a fresh adapter over the one set on the line above.
        updateStorageList();
        adapter = new SetupActivityStorageAdapter(this, mFileList);

        txtTheCurrentFolder = (TextView) findViewById(R.id.txt_the_current_folder);
        // The label starts with the stored location; the first list click replaces it with folder.
        txtTheCurrentFolder.setText(edtStorageLocation.getText());
        lstStorageList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent,
                            final View view, final int position, final long id) {
                        // Kept so loadFileList can roll back if the new folder cannot be listed.
                        oldFolder = folder;
                        if (lstStorageList.getItemAtPosition(position)
                                .toString().compareTo("..") == 0) {
                            Log.d(TAG, "onItemClick() With dots");
                            // Go up one level by dropping the last path segment
                            String[] dirs = folder.split("\\/");
                            folder = "";
                            // For example, "/mnt/sdcard/" splits into ["", "mnt", "sdcard"], and
                            // joining all but the last piece with "/" gives "/mnt/". "/" splits
                            // into an empty array, so folder stays "/".
                            if (dirs.length == 0) {
                                folder = "/";
                            }
                            for (int i = 0; i < (dirs.length - 1); i++) {
                                folder += dirs[i] + "/";
                            }
                        } else {
                            Log.d(TAG, "onItemClick() Without dots");
                            // Descends into the tapped directory, for example "/mnt/sdcard/" with
                            // "Music" becomes "/mnt/sdcard/Music/".
                            folder += lstStorageList.getItemAtPosition(position)
                                    .toString() + "/";
                        }
                        updateStorageList();
                        txtTheCurrentFolder.setText(folder);
                    }
                });
    }

    /**
     * Update the Storage List with new folder names
     */
    public void updateStorageList() {
        loadFileList();
        // Builds a new adapter on every call rather than updating the old one.
        lstStorageList.setAdapter(new SetupActivityStorageAdapter(
                this, mFileList));
    }

    /**
     * Generates the Storage List for the browse storage screen
     */
    private void loadFileList() {
        try {
            mPath = new File(folder);
            // A folder that does not exist gives an empty list, without the ".." entry.
            if (mPath.exists()) {
                // Keeps only directories, so plain files never appear in the browser.
                FilenameFilter filter = new FilenameFilter() {
                    public boolean accept(final File dir, final String filename) {
                        File sel = new File(dir, filename);
                        return sel.isDirectory();
                    }
                };
                // The root gets no ".." entry, so the user cannot try to go up from "/".
                if (folder.compareTo("/") == 0) {
                    mFileList = mPath.list(filter);
                } else {
                    // File.list returns null for a path it cannot read, and the length access then
                    // throws into the catch below.
                    String[] tmp = mPath.list(filter);
                    mFileList = new String[tmp.length + 1];
                    mFileList[0] = "..";
                    for (int i = 0; i < tmp.length; i++) {
                        // Entries are shifted up by one index to leave slot 0 for "..".
                        mFileList[i + 1] = mPath.list(filter)[i];
                    }
                }
            } else {
                mFileList = new String[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
            // Restores the previous folder and rebuilds the list from it, so the browser returns
            // to a listable directory with a matching label.
            folder = oldFolder;
            updateStorageList();
            txtTheCurrentFolder.setText(folder);
        }
    }

    private void setAccountSettings() {
        ebUsername = (EditText) findViewById(R.id.editUsername);
        ebPassword = (EditText) findViewById(R.id.editPassword);
        ebPin = (EditText) findViewById(R.id.editPin);
        ebServer = (EditText) findViewById(R.id.editServer);

        // Loads the four account values into their edit fields.
        IcrDBSettings dbSettings = new IcrDBSettings(this);
        dbSettings.openDataBase();

        String txtUsername = dbSettings
                .getSettings(Settings.USERNAME);
        String txtPassword = dbSettings
                .getSettings(Settings.PASSWORD);
        String txtPin = dbSettings.getSettings(Settings.PIN);
        String txtServer = dbSettings.getSettings(Settings.SERVER);

        dbSettings.close();

        ebUsername.setText(txtUsername);
        ebPassword.setText(txtPassword);
        ebPin.setText(txtPin);
        ebServer.setText(txtServer);

        btnSave = (Button) findViewById(R.id.btnSave);

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                IcrDBSettings dbSettings = new IcrDBSettings(
                        SlidingSettingsActivity.this);
                dbSettings.openDataBase();

                dbSettings.setSettings(Settings.USERNAME, ebUsername.getText()
                        .toString());
                dbSettings.setSettings(Settings.PASSWORD, ebPassword.getText()
                        .toString());
                dbSettings.setSettings(Settings.PIN, ebPin.getText().toString());
                dbSettings.setSettings(Settings.SERVER, ebServer.getText()
                        .toString());

                // Save also stores the storage label's text along with the account fields.
                dbSettings.setSettings(Settings.STORAGE,
                        edtStorageLocation.getText().toString());

                dbSettings.close();

                IcrHttpGet httpGet = new IcrHttpGet(
                        SlidingSettingsActivity.this,
                        SlidingSettingsActivity.this);
                // The login request is sent only with a network; its reply arrives through
                // onGetResult.
                if (httpGet.isNetworkAvailable()) {
                    httpGet.sendLoginReq();
                } else {
                    msgBox("Network Error", SlidingSettingsActivity.this
                            .getResources().getText(R.string.no_network)
                            .toString());
                }
            }
        });
    }

    public void msgBox(final String aTitle, final String aMessage) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(aTitle);
        alertDialog.setMessage(aMessage);
        alertDialog.show();
    }

    private void setGlobalRecordingSettings() {
        spOutputFormat = (Spinner) findViewById(R.id.spOutputFormat);
        spAudioEncoder = (Spinner) findViewById(R.id.spAudioEncoder);
        spChannel = (Spinner) findViewById(R.id.spChannel);

        IcrDBSettings dbSettings = new IcrDBSettings(this);
        dbSettings.openDataBase();

        String outputFormat = dbSettings
                .getSettings(Settings.OUTPUT_FORMAT);
        String audioEncoder = dbSettings
                .getSettings(Settings.AUDIO_ENCODER);
        String channel = dbSettings.getSettings(Settings.CHANNEL);

        dbSettings.close();

        // Each stored value is parsed as a decimal position. A value that is not an integer throws
        // NumberFormatException here, during onCreate.
        spOutputFormat.setSelection(Integer.parseInt(outputFormat));
        spAudioEncoder.setSelection(Integer.parseInt(audioEncoder));
        spChannel.setSelection(Integer.parseInt(channel));

        spOutputFormat
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final AdapterView<?> arg0,
                            final View arg1, final int arg2, final long arg3) {
                        Log.d(TAG, arg2 + " " + arg3);
                        IcrDBSettings dbSettings = new IcrDBSettings(
                                SlidingSettingsActivity.this);
                        dbSettings.openDataBase();

                        // Stores arg3, the selected item's id, while loading treats the stored
                        // value as a position. The two agree when the spinner's adapter gives ids
                        // equal to positions.
                        dbSettings.setSettings(Settings.OUTPUT_FORMAT, ""
                                + arg3);

                        dbSettings.close();
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> arg0) {
                    }
                });

        spAudioEncoder
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final AdapterView<?> arg0,
                            final View arg1, final int arg2, final long arg3) {
                        Log.d(TAG, arg2 + " " + arg3);
                        IcrDBSettings dbSettings = new IcrDBSettings(
                                SlidingSettingsActivity.this);
                        dbSettings.openDataBase();

                        dbSettings.setSettings(Settings.AUDIO_ENCODER,
                                "" + arg3);

                        dbSettings.close();
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> arg0) {
                    }
                });

        spChannel
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final AdapterView<?> arg0,
                            final View arg1, final int arg2, final long arg3) {
                        Log.d(TAG, arg2 + " " + arg3);
                        IcrDBSettings dbSettings = new IcrDBSettings(
                                SlidingSettingsActivity.this);
                        dbSettings.openDataBase();

                        dbSettings.setSettings(Settings.CHANNEL, "" + arg3);

                        dbSettings.close();
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> arg0) {
                    }

                });
    }

    private void setGeneralSettings() {
        cbEnableRecording = (CheckBox) findViewById(R.id.cbEnableRecording);
        cbEnableAutoRecord = (CheckBox) findViewById(R.id.cbEnableAutoRecord);
        cbEnableSpecificRecord = (CheckBox) findViewById(R.id.cbEnableSpecificRecord);

        trManage = (TableRow) findViewById(R.id.trManage);
        btnManage = (Button) findViewById(R.id.btnManage);

        IcrDBSettings dbSettings = new IcrDBSettings(this);
        dbSettings.openDataBase();
        // Only the exact text "true" checks a box. Any other stored value leaves it unchecked.
        if (dbSettings.getSettings(Settings.ENABLE_RECORDING)
                .compareTo("true") == 0) {
            cbEnableRecording.setChecked(true);
        } else {
            cbEnableRecording.setChecked(false);
        }

        if (dbSettings.getSettings(Settings.AUTO_RECORD).compareTo(
                "true") == 0) {
            cbEnableAutoRecord.setChecked(true);
        } else {
            cbEnableAutoRecord.setChecked(false);
        }

        if (dbSettings.getSettings(Settings.AUTO_RECORD_LIST)
                .compareTo("true") == 0) {
            cbEnableSpecificRecord.setChecked(true);
            trManage.setVisibility(View.VISIBLE);
        } else {
            cbEnableSpecificRecord.setChecked(false);
            trManage.setVisibility(View.GONE);
        }
        dbSettings.close();

        // The listeners are attached after the initial setChecked calls, so loading the stored
        // state does not write it straight back.
        cbEnableRecording
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(
                            final CompoundButton buttonView,
                            final boolean isChecked) {
                        IcrDBSettings dbSettings = new IcrDBSettings(
                                SlidingSettingsActivity.this);
                        dbSettings.openDataBase();

                        if (isChecked) {
                            dbSettings.setSettings(Settings.ENABLE_RECORDING,
                                    "true");
                        } else {
                            dbSettings.setSettings(Settings.ENABLE_RECORDING,
                                    "false");
                        }

                        dbSettings.close();

                    }
                });

        cbEnableSpecificRecord
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(
                            final CompoundButton buttonView,
                            final boolean isChecked) {
                        IcrDBSettings dbSettings = new IcrDBSettings(
                                SlidingSettingsActivity.this);
                        dbSettings.openDataBase();

                        if (isChecked) {
                            dbSettings.setSettings(Settings.AUTO_RECORD_LIST,
                                    "true");
                            trManage.setVisibility(View.VISIBLE);
                        } else {
                            dbSettings.setSettings(Settings.AUTO_RECORD_LIST,
                                    "false");
                            trManage.setVisibility(View.GONE);
                        }
                        dbSettings.close();
                    }
                });

        cbEnableAutoRecord
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(
                            final CompoundButton buttonView,
                            final boolean isChecked) {
                        IcrDBSettings dbSettings = new IcrDBSettings(
                                SlidingSettingsActivity.this);
                        dbSettings.openDataBase();

                        if (isChecked) {
                            dbSettings.setSettings(Settings.AUTO_RECORD,
                                    "true");
                        } else {
                            dbSettings.setSettings(Settings.AUTO_RECORD,
                                    "false");
                        }
                        dbSettings.close();
                    }
                });

        // Shows child 1 with the forward slide; management makes Back return from it to child 0.
        btnManage.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                management = true;
                vf.setInAnimation(inFromRightAnimation());
                vf.setOutAnimation(outToLeftAnimation());
                vf.setDisplayedChild(1);
            }
        });
    }

    @Override
    public void onGetResult(final String xml, final Type reqtype) {
        // Only login replies are handled. Other request types fall through without action.
        switch (reqtype) {
        case LOGIN_REQUEST:
            try {
                IcrXmlParser parser = new IcrXmlParser();

                LoginInfo logininfo = parser.parseLogin(xml);

                // An error code of 0 marks success and stores the returned profile data, marks the
                // app as registered and not on its first run, and shows the server message. Any
                // other code shows the code as the title with the message.
                if (Integer.parseInt(logininfo.getError()) == 0) {
                    IcrDBSettings dbSets = new IcrDBSettings(this);
                    dbSets.openDataBase();
                    dbSets.setSettings(Settings.FIRSTNAME,
                            logininfo.getFirstname());
                    dbSets.setSettings(Settings.LASTNAME,
                            logininfo.getLastname());
                    dbSets.setSettings(Settings.PACKAGE,
                            logininfo.getPackagetype());

                    dbSets.setSettings(Settings.FIRST_RUN, "false");
                    dbSets.setSettings(Settings.REGISTERED, "true");

                    dbSets.close();
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .create();
                    alertDialog.setTitle("IMPI Backup");
                    alertDialog.setMessage(logininfo.getMessage());
                    // The empty listener is enough because an AlertDialog button dismisses the
                    // dialog on its own.
                    alertDialog.setButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int which) {
                                }
                            });
                    alertDialog.show();
                } else {
                    msgBox("Error: " + logininfo.getError(),
                            logininfo.getMessage());
                }
            } catch (Exception e) {
                // A parse failure or a non-numeric error code is only logged; the user sees no
                // dialog.
                Log.d(TAG, e.toString());
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onPostResult(final String xml, final Type reqtype) {
    }

    public static Animation inFromRightAnimation() {
        // Slides the incoming child from one parent width to the right into place. Together with
        // outToLeftAnimation it forms the forward transition into a sub-screen.
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        // All four slides last 350 ms and speed up as they go.
        inFromRight.setDuration(350);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    public static Animation outToLeftAnimation() {
        // Moves the outgoing child one parent width to the left. It is paired with
        // inFromRightAnimation.
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(350);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    public static Animation inFromLeftAnimation() {
        // Brings child 0 back in from the left when returning from a sub-screen. It is paired with
        // outToRightAnimation.
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(350);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    public static Animation outToRightAnimation() {
        // Moves the sub-screen off to the right during the return to child 0.
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoRight.setDuration(350);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    public static Bitmap loadContactPhoto(final ContentResolver cr, final int id) {
        // Delegates to the photo loader in CallRecordingActivityAdapter.
        return CallRecordingActivityAdapter.loadContactPhoto(cr, id);
    }

    /**
     * Looks up the contact id for a phone number, 0 if none matches
     */
    public static int getContactIDFromNumber(final String contactNumber,
            final Context context) {

        // Encodes the number as one path segment, for example "+1 555" becomes "%2B1%20555", so it
        // can be appended to the lookup URI.
        String UriContactNumber = Uri.encode(contactNumber);

        int phoneContactID = 0;
        Cursor contactLookupCursor = context.getContentResolver().query(
                Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                        UriContactNumber),
                new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID },
                null,
                null,
                null);
        // When several contacts match, the id from the last row wins. With no rows the result
        // stays 0.
        while (contactLookupCursor.moveToNext()) {
            phoneContactID = contactLookupCursor.getInt(contactLookupCursor
                    .getColumnIndexOrThrow(PhoneLookup._ID));
        }
        contactLookupCursor.close();

        return phoneContactID;
    }
}
