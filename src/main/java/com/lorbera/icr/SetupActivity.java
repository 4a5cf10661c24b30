/*
 * Runs a first-launch setup wizard across ViewFlipper children 0 to 3: a first page, a
 * storage-folder picker, recording encoder and format choices, and an account page offering login,
 * registration or skip. Each forward button writes its page's choices to IcrDBSettings by opening
 * it, setting values and closing it, then slides to the next child. The folder picker keeps the
 * browsed path in folder, rebuilds its list through updateStorageList and loadFileList, and falls
 * back to oldFolder when a listing throws. Login and registration send requests through
 * IcrHttpGet, and replies come back to onGetResult as XML. On success, onGetResult stores account
 * values, clears the first-run flag and opens MainActivity. Registration first resolves the e-mail
 * domain with DomainCheck while the calling thread waits on a latch.
 */
package com.lorbera.icr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lorbera.icr.IcrDBSettings.Settings;
import com.lorbera.icr.IcrXmlParser.LoginInfo;
import com.lorbera.icr.IcrXmlParser.RegisterInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;

/**
 * Implements HttpResultCallback so the IcrHttpGet instances created here can hand their replies
 * back to onGetResult.
 */
public class SetupActivity extends Activity implements HttpResultCallback {
	private final String TAG = this.getClass().getName();
	
	private ViewFlipper vf;
	Button btnNextStorage= null;
	Button btnNextRecording= null;
	Button btnNextRegister= null;
	
	Button btnBackStorage= null;
	Button btnCreateFolder= null;
	Button btnBackRecording= null;
	
	Button btnSkip= null;
	Button btnLogin= null;
	Button btnRegister= null;
	
	TextView txtCurrentFolder= null;
	
	/**
	 * Path being browsed. Every update leaves it ending in "/", so a child name can be appended
	 * directly. It starts at the external storage root.
	 */
	private String folder = Environment.getExternalStorageDirectory()+"/";
	/**
	 * Value of folder before the most recent list click. loadFileList restores it when listing the
	 * new path throws.
	 */
	private String oldFolder = "";
	
    /**
     * File built from folder on each loadFileList call.
     */
    private File mPath= null;
    private String mChosenFile;
    /**
     * Directory names shown in lvStorageSelect, with ".." first unless folder is "/".
     */
    private String[] mFileList;
    private ListView lvStorageSelect= null;
    
    /**
     * Held in fields because register() and onGetResult read them after the register dialog's
     * click handler has returned.
     */
    private String txtName= null;
    private String txtLastname= null;
    private String txtEmail= null;

	@ Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);
		
		vf = (ViewFlipper) findViewById(R.id.ViewFlipper);
		
		// Creates the settings database before any button handler opens it.
		this.checkSettings();
        
		btnNextStorage = (Button) findViewById(R.id.btnNextStorage);
		btnNextStorage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vf.setInAnimation(inFromRightAnimation());
				vf.setOutAnimation(outToLeftAnimation());
				vf.setDisplayedChild(1);
			}
		});
		
		//Storage Select
		lvStorageSelect = (ListView) findViewById(R.id.lvStorageSelect);
		txtCurrentFolder= (TextView) findViewById(R.id.txtCurrentFolder);
		// Fills the list once so the picker is populated before the first click.
		this.updateStorageList();
		lvStorageSelect.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView txtFolder= (TextView) view.findViewById(R.id.label);
				String newFolder= txtFolder.getText().toString();
								
				oldFolder= folder;
				
				// Example: folder "/storage/emulated/0/" splits into "", "storage", "emulated",
				// "0". Joining all but the last part with "/" gives "/storage/emulated/".
				// "/storage/" splits into "" and "storage" and becomes "/". "/" splits into an
				// empty array, so the length-0 branch sets "/".
				if (newFolder.compareTo("..") == 0) {
					//Going up the folder, so cut off the last part of the folder string
					String[] split= folder.split("\\/");
					folder= "";
					if (split.length == 0) {
						folder= "/";
					}
					for (int i=0; i<split.length-1; i++) {
						folder += split[i]+"/";
					}
				}
				else {
					// Descends into the clicked row's label. The trailing "/" keeps the ending
					// rule for the next click.
					folder += txtFolder.getText().toString()+"/";
				}
				
				updateStorageList();
		        txtCurrentFolder.setText(folder);
		        
			}
        	
        });
		
		//Storage Select
        txtCurrentFolder.setText(folder);
        
        btnCreateFolder= (Button) findViewById(R.id.btnCreateFolder);
        btnCreateFolder.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LayoutInflater factory = LayoutInflater.from(SetupActivity.this);
		        final View view = factory.inflate(R.layout.custom_string_popup, null);
		        view.setPadding(0, 0, 0, 0);
		        TextView txtCap = (TextView) view.findViewById(R.id.txtCaption);
			    txtCap.setText("Create Folder");
        
		        final AlertDialog alert= new AlertDialog.Builder(SetupActivity.this).setView(view).create();
		        final Button btnOk= (Button) view.findViewById(R.id.btnOk);
		        btnOk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TextView txtEntry= (TextView) view.findViewById(R.id.txtEntry);
						
						// The displayed path already ends in "/", so appending the typed name
						// gives a child of the current folder.
						String newFolder= txtCurrentFolder.getText().toString()+txtEntry.getText().toString();
						Log.d(TAG, "newFolder Sanitised");
						newFolder= IcrDBSettings.sanitiseText(newFolder);
						Log.d(TAG, newFolder);
						
						File folder = new File(newFolder);
						boolean success = false;
						// success stays false when the name already exists. The error toast then
						// shows and the dialog stays open for another try.
						if (!folder.exists()) {
						    // mkdir creates only the last path element. It returns false if the
						    // parent is missing or not writable.
						    success = folder.mkdir();
						}
						if (success) {
						    // The new folder is a child of the displayed folder, so reloading the
						    // list makes it appear.
						    updateStorageList();
						    alert.dismiss();
						    Toast.makeText(SetupActivity.this, "Successfull folder creation", Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(SetupActivity.this, "Error creating " + newFolder, Toast.LENGTH_SHORT).show();
						}
						
					}
		        });
		        
		        final Button btnCancel= (Button) view.findViewById(R.id.btnCancel);
		        btnCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						alert.dismiss();
					}
		        });
		        
		        // Sets the view again with zero spacing so the custom layout fills the dialog edge
		        // to edge.
		        alert.setView(view,0,0,0,0);
		        alert.show();
			}
        });
        
		btnNextRecording = (Button) findViewById(R.id.btnNextRecording);
		btnNextRecording.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				IcrDBSettings dbSettings= new IcrDBSettings(SetupActivity.this);
				dbSettings.openDataBase();
				// Saves the displayed path text, which matches folder after every update.
				dbSettings.setSettings(Settings.STORAGE, txtCurrentFolder.getText().toString());
				dbSettings.close();
				
				vf.setInAnimation(inFromRightAnimation());
				vf.setOutAnimation(outToLeftAnimation());
				vf.setDisplayedChild(2);
			}
		});
		
		btnNextRegister = (Button) findViewById(R.id.btnNextRegister);
		btnNextRegister.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				RadioGroup rgAudioEncoder= (RadioGroup) findViewById(R.id.rgAudioEncoder);
				// getCheckedRadioButtonId returns -1 when nothing is checked. That falls to
				// default and keeps ae at 0, the same as the default button.
				int audioEncoder= rgAudioEncoder.getCheckedRadioButtonId();
				int ae= 0;
		        
		        switch (audioEncoder) {
		        	case R.id.rbAEDefault:
		        		ae= 0;
		        		break;
		        	case R.id.rbAEAMRNarrow:
		        		ae= 1;
		        		break;
		        	case R.id.rbAEAMRWide:
		        		ae= 2;
		        		break;
		        	case R.id.rbAEAACLC:
		        		ae= 3;
		        		break;
		        	case R.id.rbAEAACHE:
		        		ae= 4;
		        		break;
		        	case R.id.rbAEAACELD:
		        		ae= 5;
		        		break;
		        	default:
		        		break;
		        }
		        
		        RadioGroup rgOutputFormat= (RadioGroup) findViewById(R.id.rgOutputFormat);
				int outputFormat= rgOutputFormat.getCheckedRadioButtonId();
				int of= 0;
		        
		        // Same mapping idea as the encoder: each output-format button gives a fixed code 0
		        // to 4, and an unmatched id leaves 0.
		        switch (outputFormat) {
		        	case R.id.rbOFDefault:
		        		of= 0;
		        		break;
		        	case R.id.rbOF3GPP:
		        		of= 1;
		        		break;
		        	case R.id.rbOFMPEG4:
		        		of= 2;
		        		break;
		        	case R.id.rbOFAMRNB:
		        		of= 3;
		        		break;
		        	case R.id.rbOFAMRWB:
		        		of= 4;
		        		break;	
		        	default:
		        		break;
		        }
		        
		        IcrDBSettings dbSettings= new IcrDBSettings(SetupActivity.this);
				dbSettings.openDataBase();
				// Codes are stored as decimal strings, so readers must parse them back to int.
				dbSettings.setSettings(Settings.AUDIO_ENCODER, ""+ae);
				dbSettings.setSettings(Settings.OUTPUT_FORMAT, ""+of);
				dbSettings.close();
				
				vf.setInAnimation(inFromRightAnimation());
				vf.setOutAnimation(outToLeftAnimation());
				vf.setDisplayedChild(3);
			}
		});
		
		// This button returns to child 1, the storage page, so it sits on the recording page.
		btnBackStorage = (Button) findViewById(R.id.btnBackStorage);
		btnBackStorage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vf.setInAnimation(inFromLeftAnimation());
				vf.setOutAnimation(outToRightAnimation());
				vf.setDisplayedChild(1);
			}
		});
		
		// Returns to child 2, the recording page, from the account page.
		btnBackRecording= (Button) findViewById(R.id.btnBackRecording);
		btnBackRecording.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vf.setInAnimation(inFromLeftAnimation());
				vf.setOutAnimation(outToRightAnimation());
				vf.setDisplayedChild(2);
			}
		});
		
		btnLogin= (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LayoutInflater factory = LayoutInflater.from(SetupActivity.this);
		        final View view = factory.inflate(R.layout.login_popup, null);
			    view.setPadding(0, 0, 0, 0);
			    TextView txtCap = (TextView) view.findViewById(R.id.txtCaption);
			    txtCap.setText("Login");
		    
			    final AlertDialog alert= new AlertDialog.Builder(SetupActivity.this).setView(view).create();
				final Button btnOk= (Button) view.findViewById(R.id.btnOk);
				btnOk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String txtUsername= ((TextView) view.findViewById(R.id.txtUsername)).getText().toString();
						String txtPassword= ((TextView) view.findViewById(R.id.txtPassword)).getText().toString();
						String txtPin= ((TextView) view.findViewById(R.id.txtPin)).getText().toString();
						
						Log.d(TAG, txtUsername);
						
						IcrDBSettings dbSettings= new IcrDBSettings(SetupActivity.this);
						dbSettings.openDataBase();
						// Credentials are written before the network check, so they stay stored
						// even when no request is sent.
						dbSettings.setSettings(Settings.USERNAME, txtUsername);
						dbSettings.setSettings(Settings.PASSWORD, txtPassword);
						dbSettings.setSettings(Settings.PIN, txtPin);
						dbSettings.close();
						
						// The activity is passed in both positions. As the HttpResultCallback, it
						// gets the login reply in onGetResult under LOGIN_REQUEST.
						IcrHttpGet httpGet= new IcrHttpGet(SetupActivity.this, SetupActivity.this);
						if (httpGet.isNetworkAvailable()) {
							httpGet.sendLoginReq();
						}
						else {
							// Only a message box appears here. The login dialog stays open so the
							// user can retry.
							msgBox("Network Error", getResources().getText(R.string.no_network).toString());
						}
					}
				});
				final Button btnCancel= (Button) view.findViewById(R.id.btnCancel);
				btnCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						alert.dismiss();
					}
				});
				alert.setView(view,0,0,0,0);
				alert.show();
			}
		});
		
		btnRegister= (Button) findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LayoutInflater factory = LayoutInflater.from(SetupActivity.this);
		        final View view = factory.inflate(R.layout.register_popup, null);
			    view.setPadding(0, 0, 0, 0);
			    
			    TextView txtCap = (TextView) view.findViewById(R.id.txtCaption);
			    txtCap.setText("Register");
		        
		        final AlertDialog alert= new AlertDialog.Builder(SetupActivity.this).setView(view).create();
				final Button btnOk= (Button) view.findViewById(R.id.btnOk);
		        btnOk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.d(TAG, "REGISTER OKAY!!");
						
						txtName= ((TextView) view.findViewById(R.id.txtName)).getText().toString();
						txtLastname= ((TextView) view.findViewById(R.id.txtLastname)).getText().toString();
						txtEmail= ((TextView) view.findViewById(R.id.txtEmail)).getText().toString();
						
						Log.d(TAG, txtName);
						Log.d(TAG, txtLastname);
						Log.d(TAG, txtEmail);
						
						// A failed pattern match does not block registration. It asks for
						// confirmation, and "Yes" calls register() with the same fields.
						if (isEmail(txtEmail) == true) {
							register();
						}
						else {
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int which) {
							        switch (which){
								        case DialogInterface.BUTTON_POSITIVE:
								            Log.d(TAG, "Yes button clicked");
								            register();
								            break;
	
								        case DialogInterface.BUTTON_NEGATIVE:
								            //No button clicked
								        	Log.d(TAG, "No button clicked");
								            break;
							        }
							    }
							};
							
							AlertDialog.Builder builder = new AlertDialog.Builder(SetupActivity.this);
							builder.setMessage(R.string.is_email_correct).setPositiveButton("Yes", dialogClickListener)
							    .setNegativeButton("No", dialogClickListener).setTitle(R.string.app_name).show();
						}
					}
		        });
		        final Button btnCancel= (Button) view.findViewById(R.id.btnCancel);
		        btnCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						alert.dismiss();
					}
		        });
		        alert.setView(view,0,0,0,0);
		        alert.show();
			}
		});
		
		btnSkip= (Button) findViewById(R.id.btnSkip);
		btnSkip.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					IcrDBSettings settings= new IcrDBSettings(SetupActivity.this);
					settings.openDataBase();
					// Any database exception is only printed. The app still moves to MainActivity,
					// so a failed write can leave the first-run flag unset.
					settings.setSettings(Settings.FIRST_RUN, "false");
					settings.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(new Intent(SetupActivity.this, MainActivity.class));
				// Finishing removes the wizard from the back stack, so Back from MainActivity does
				// not return here.
				finish();
			}
		});

	}
	
	/**
	 * Reads txtName, txtLastname and txtEmail, which the register dialog must have set first. The
	 * request is sent only when the domain resolves and a network is available.
	 */
	private void register() {
		try {
			// This blocks until the lookup in isDomainValid ends, before any network request is made.
			if (isDomainValid(txtEmail) == true) {
				IcrHttpGet httpGet= new IcrHttpGet(this, this);
				if (httpGet.isNetworkAvailable()) {
					httpGet.sendRegisterReq(txtName, txtLastname, txtEmail, "0");
				}
				else {
					msgBox("Network Error", getResources().getText(R.string.no_network).toString());
				}
			}
			else {
				// Shown when the domain is empty or did not resolve.
				msgBox(getString(R.string.invalid_domain), getString(R.string.try_again));
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Calls createDataBase and then close. An IOException is only printed, and setup continues
	 * without further handling.
	 */
	private void checkSettings() {
		IcrDBSettings dbSettings= new IcrDBSettings(SetupActivity.this);
		
		try {
            dbSettings.createDataBase();
            dbSettings.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

	}
	
	/**
	 * Reloads mFileList for the current folder and attaches a new adapter each time, replacing the
	 * old rows.
	 */
	public void updateStorageList() {
		this.loadFileList();
		
		lvStorageSelect.setAdapter(new SetupActivityStorageAdapter(this, mFileList));
	}
	
	/**
	 * Offsets are in parent widths. The view starts one width to the right (+1.0) and slides to 0
	 * over 350 ms, speeding up as it goes. The other three animations mirror this with -1.0 and 0
	 * swapped.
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
		
	public static Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoLeft.setDuration(350);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}
		
	public static Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromLeft.setDuration(350);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}
		
	public static Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoRight.setDuration(350);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}
		
	private void loadFileList() {
		try {
			// Rebuilt from folder each call, so the listing always follows the latest path change.
			mPath = new File(folder);
			if(mPath.exists()) {
				
				FilenameFilter filter = new FilenameFilter() {
		            public boolean accept(File dir, String filename) {
		                File sel = new File(dir, filename);
		                return sel.isDirectory();
		            }
		        };
		        // At the root there is no parent to go up to, so no ".." row is added.
		        if (folder.compareTo("/") == 0) {
		        	mFileList = mPath.list(filter);
		        }
		        else {
		        	// File.list returns null when the path cannot be listed. tmp.length then
		        	// throws and lands in the catch, which rolls folder back.
		        	String[] tmp= mPath.list(filter);
		        	// One extra slot for "..". Example: two subfolders give a three-element array:
		        	// "..", then the two names in list order.
		        	mFileList= new String[tmp.length+1];
		        	mFileList[0]= "..";
		        	for (int i=0; i<tmp.length; i++) {
		        		mFileList[i+1]= mPath.list(filter)[i];
		        	}
		        }
			}
			else {
				// A missing path gives an empty list without rolling back, so folder keeps the new
				// value.
				mFileList= new String[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
			// Rolls back, re-lists the previous path and shows it. updateStorageList calls back
			// into this method.
			folder= oldFolder;
			updateStorageList();
			txtCurrentFolder.setText(folder);
		}
	}
	
	/**
	 * Shows a title and message without buttons. The user leaves it with Back or by touching
	 * outside.
	 */
	public void msgBox(String aTitle, String aMessage) {
		AlertDialog alertDialog = new AlertDialog.Builder(SetupActivity.this).create();
    	alertDialog.setTitle(aTitle);
    	alertDialog.setMessage(aMessage);
    	alertDialog.show();
    }
	
	@ Override
	public void onGetResult(String xml, Type reqtype) {
		switch (reqtype) {
			case REGISTER_REQUEST:
				try {
					IcrXmlParser parser= new IcrXmlParser();
					RegisterInfo registerInfo= parser.parseRegister(xml);
					
					// An error code of 0 means success. A non-numeric code makes parseInt throw,
					// and the catch below only logs it.
					if(Integer.parseInt(registerInfo.getError()) == 0) {
						IcrDBSettings settings= new IcrDBSettings(this);
						settings.openDataBase();
						settings.setSettings(Settings.USERNAME, registerInfo.getUsername());
						settings.setSettings(Settings.PASSWORD, registerInfo.getPassword());
						settings.setSettings(Settings.PIN, registerInfo.getPin());
						// Names come from the register dialog's fields, not from the reply. The
						// username, password and PIN come from the reply.
						settings.setSettings(Settings.FIRSTNAME, txtName);
						settings.setSettings(Settings.LASTNAME, txtLastname);
						// New registrations always store package "1". The login path takes the
						// package from the reply.
						settings.setSettings(Settings.PACKAGE, "1");
						settings.setSettings(Settings.FIRST_RUN, "false");
						settings.setSettings(Settings.REGISTERED, "true");
						settings.close();
						
						AlertDialog alertDialog = new AlertDialog.Builder(this).create();
						alertDialog.setTitle("IMPI Backup");
						alertDialog.setMessage(registerInfo.getMessage());
						// Setup ends only when the user presses OK. That opens MainActivity and
						// finishes this activity.
						alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(SetupActivity.this, MainActivity.class));
								SetupActivity.this.finish();
							}
						});
						alertDialog.show();
					}
					else {
						msgBox("Error: " + registerInfo.getError(), registerInfo.getMessage());
					}
				}
				catch (Exception e) {
					Log.d(TAG, e.toString());
					e.printStackTrace();
				}
				break;
			case LOGIN_REQUEST:
				try {
					IcrXmlParser parser= new IcrXmlParser();
					LoginInfo loginInfo= parser.parseLogin(xml);
					
					// Username, password and PIN are not written here because the login dialog
					// stored them before the request was sent.
					if(Integer.parseInt(loginInfo.getError()) == 0) {
						IcrDBSettings settings= new IcrDBSettings(SetupActivity.this);
						settings.openDataBase();
						
						settings.setSettings(Settings.FIRSTNAME, loginInfo.getFirstname());
						settings.setSettings(Settings.LASTNAME, loginInfo.getLastname());
						settings.setSettings(Settings.PACKAGE, loginInfo.getPackagetype());
						settings.setSettings(Settings.FIRST_RUN, "false");
						settings.setSettings(Settings.REGISTERED, "true");
						
						settings.close();
						
						AlertDialog alertDialog = new AlertDialog.Builder(this).create();
						alertDialog.setTitle("IMPI Backup");
						alertDialog.setMessage(loginInfo.getMessage());
						alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(SetupActivity.this, MainActivity.class));
								SetupActivity.this.finish();
							}
						});
						alertDialog.show();
					}
					else {
						msgBox("Error: " + loginInfo.getError(), loginInfo.getMessage());
					}
				}
				catch (Exception e) {
					Log.d(TAG, e.toString());
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
		
	}
	
	@ Override
	public void onPostResult(String xml, Type reqtype) {
		
	}
	
	private boolean isEmail(String email) {
		// Uses matches(), so the whole string must fit the platform e-mail pattern, not just a
		// part of it.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	/**
	 * Returns false without a lookup when the domain is empty. Otherwise it blocks until
	 * DomainCheck counts its latch down.
	 */
	private boolean isDomainValid(String email) throws InterruptedException {
		boolean domainValid= false;
		String domain= email.substring(email.indexOf('@') + 1, email.length());
		Log.d(TAG, "domain="+domain);
		
		if (!domain.equals("")) {
			DomainCheck check= new DomainCheck(this, domain);
			// execute() returns at once. The lookup runs on a worker thread while this method
			// waits on the calling thread, which here is the UI thread.
			check.execute();
			// Wait for the background lookup to finish before reading its result
			check.lookedUp.await();
			// isValidDomain is true only if the worker resolved the host.
			domainValid= check.isDomainValid();
		}
		
		return domainValid;
	}
	
	/**
	 * Single-use lookup task. An AsyncTask can be executed only once, so isDomainValid creates a
	 * new one per check.
	 */
	private class DomainCheck extends AsyncTask<Object, Void, Object> {
		private String domainAddress= "";
		private boolean isValidDomain= false;
		/**
		 * Count of 1: the single countDown in doInBackground releases the thread waiting in
		 * isDomainValid.
		 */
		private final CountDownLatch lookedUp= new CountDownLatch(1);
		private SetupActivity setupAct;
		
		public DomainCheck(SetupActivity setupAct, String domain) {
			this.setupAct= setupAct;
			this.domainAddress= domain;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Throws UnknownHostException when the name cannot be resolved, which the outer
				// catch turns into false.
				InetAddress address = InetAddress.getByName(domainAddress);
				Log.d(this.getClass().getName(),"EMAIL ADDRESS:-" + address.getHostAddress() );
				// Set before countDown. The latch's happens-before ordering makes the true value
				// visible to the thread returning from await.
				isValidDomain= true;
				lookedUp.countDown();
				try {
					// The waiting thread has already been released by countDown, so this pause
					// only delays the end of the worker task.
					Thread.sleep(7000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			} catch (UnknownHostException e) {
				// The failure branch also counts down, so the thread waiting in isDomainValid does
				// not wait forever on an unknown host.
				isValidDomain= false;
				lookedUp.countDown();
			}
			return null;
		}
		
		/**
		 * Only meaningful after lookedUp.await() has returned. Before that, it reads the initial
		 * false.
		 */
		public boolean isDomainValid() {
			return isValidDomain;
		}
		
	}
}
