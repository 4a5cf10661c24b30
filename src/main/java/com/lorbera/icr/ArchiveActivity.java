package com.lorbera.icr;

import android.app.Activity;
import android.os.Bundle;

/**
 * The archive tab's screen. MainActivity names it for a tab that it does not set up.
 */
public class ArchiveActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_archive);
	}
}
