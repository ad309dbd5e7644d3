/*
 * Activity that only runs the superclass onCreate, sets no content view, and returns true so its
 * options menu is shown with no items added.
 */
package com.raldenex.ryfibluetoothlibrary;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
