package de.belmeza.yellowfleetapp.parameter;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Keep;

/**
 * Activity to focus the actual top level activity
 */
@Keep
public class FocusButton extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Finishes immediately; starting it only serves to bring the app's task to the front.
		this.finish();
	}
}
