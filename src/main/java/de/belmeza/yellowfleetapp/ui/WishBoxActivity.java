/*
 * Shows a free-text feedback form and, on send, encodes the text and submits it through
 * PNAProcessor together with the device IMEI, the driver name and the platform string. The send
 * handler hands the work to an asynchronous stage and finishes the activity at once, so the
 * success toast can appear after the screen has closed. The nested Observer binds to the wish box
 * module mask; its lifecycle hooks do nothing and it only supplies a measurement title.
 */
package de.belmeza.yellowfleetapp.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

public class WishBoxActivity extends BaseActivity {
	private static final String TAG = "WishBoxActivity";

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wish_box);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The listener is a field initializer, so it already exists when onCreate runs.
		findViewById(R.id.btn_send).setOnClickListener(mOnSend);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			// The up arrow is routed to the back dispatcher, and the superclass is still called
			// and its result returned.
			getOnBackPressedDispatcher().onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Click handler for send
	 */
	private final View.OnClickListener mOnSend = v -> {
		EditText edit = findViewById(R.id.edit_feedback);

		String textIn = edit.getText().toString();
		// Empty input does nothing and keeps the activity open; whitespace-only text counts as
		// non-empty and is sent.
		if(!textIn.isEmpty()) {
			ChainableFuture.completedFuture(textIn).thenAcceptAsync((String t) -> {
				// Runs on a background stage, not on the click thread; the escape step works on
				// the already encoded output, so the three calls must stay in this order.
				final String tmp = CompressibleJSONObject.escape(Base64YF.encode(AppUtils.fromString(t, StandardCharsets.UTF_8.name())));
				// Values are added in this order (IMEI, driver name, "android", encoded text) and
				// the send result comes back on the UI thread.
				PNAProcessor.number(155).addValues(
						DeviceIdentification.get().getImei(),
						Driver.get().getName(),
						"android",
						tmp
				).handleExt().whenCompleteUI((aLong, exception) -> {
					if(exception == null) {
						AppUtils.successToast(getString(R.string.message_sending), false);
					}
					else {
						// A failed send is only logged; the user gets no message and the activity
						// is already finishing.
						Logger.get().e(TAG, "onSend()", exception);
					}
				});
			});

			//	Close activity
			finish();
		}
	};

	/**
	 * Wish box module observer
	 */
	public static class Observer extends ModuleObserver {

		/**
		 * Default constructor
		 */
		public Observer() {
			// Registers the observer for the wish box module mask only.
			super(ModuleManager.EModule.WISH_BOX.mask());
		}

		/*
		 * (non-Javadoc)
		 * @see de.belmeza.yellowfleetapp.core.module.ModuleObserver#init()
		 */
		@Override
		protected void init() {
			//	Empty by design
		}

		/*
		 * (non-Javadoc)
		 * @see de.belmeza.yellowfleetapp.core.module.ModuleObserver#start()
		 */
		@Override
		public void start() {
			//	Empty by design
		}

		/*
		 * (non-Javadoc)
		 * @see de.belmeza.yellowfleetapp.core.module.ModuleObserver#stop()
		 */
		@Override
		public void stop() {
			//	Empty by design
		}

		/*
		 * (non-Javadoc)
		 * @see de.belmeza.yellowfleetapp.core.module.ModuleObserver#update(boolean)
		 */
		@Override
		public void update(boolean ordinaryBoot) {
			//	Empty by design
		}

		/*
		 * (non-Javadoc)
		 * @see de.belmeza.yellowfleetapp.core.module.ModuleObserver#getMeasurementTitles()
		 */
		@Override
		protected ArrayList<String> getMeasurementTitles() {
			// Returns a mutable list holding the single wish box title.
			return new ArrayList<>(Collections.singletonList(getString(R.string.wish_box)));
		}
	}
}
