/*
 * Hosts ApprovalFragment in a plain container layout; the fragment reads the approval state from
 * this activity's intent under EXTRA_APPROVAL_STATE.
 */
package de.belmeza.yellowfleetapp.core.gps.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

public class ApprovalSurface extends BaseActivity
{
	public  static final String EXTRA_APPROVAL_STATE = ApprovalSurface.class.getName() + ".approval.state";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container);

		// Prepare main fragment if needed
		if(savedInstanceState == null)
		{
			// The fragment is added only on a fresh start, since a restored state brings it back
			// on its own; ApprovalFragment finds itself by this class-name tag after a re-read.
			getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragmentXml, new ApprovalFragment(), ApprovalFragment.class.getName())
				.commit();
		}
	}
}
