package de.belmeza.yellowfleetapp.core.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.NumberCommon;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Interactive dialog to pick one or two number values
 */
public class NumberRangePicker
{
	/**
	 * Bundle keys that carry the current values across a configuration change.
	 */
	private static final String PARAM_WORK_TOTAL_TIME_FIRST   = "time.picker.save.tm.first";
	private static final String PARAM_WORK_TOTAL_TIME_SECOND  = "time.picker.save.tm.second";

	//-----------------------------------------------------------------------------------------
	private static int countOfPlaces(int value)
	{
		// Counts decimal digits, ignoring the sign: 0 gives 1, 59 gives 2, 100 gives 3, -42 gives
		// 2.
		return value == 0 ? 1 : (int) Math.log10(Math.abs(value)) + 1;
	}

	//-----------------------------------------------------------------------------------------
	// called just one time for each the new dialog that is build
	private static void initShiftDlg(@NonNull BaseDialogInline.AdjustData adData, int screenHeight, int firstMaxRange, int firstMinRange,
	                                    int firstDefValue, boolean intFirstAddZeroPadding,
	                                    int secondMaxRange, int secondMinRange, int secondDefValue, boolean intSecondAddZeroPadding)
	{
		/* Check for input value */
		final InputFilter onlyDigits = (src, start, end, dst, dstart, dend) -> {
			// Returning "" drops the whole insertion if any character is not a digit, so a minus
			// sign cannot be typed. Returning null keeps the input.
			for (int i = start; i < end; i++) if (!Character.isDigit(src.charAt(i))) return "";
			return null;
		};
		// The second set of controls exists only when its min is below its max. show() uses the
		// same test.
		final boolean hasSecondTime = secondMinRange < secondMaxRange;
		
		// counts of places
		/* Calculate HOUR width */
		final int zeroMax = Math.max(firstMaxRange, secondMaxRange);
		// state is null on first creation. Otherwise it holds values stored by
		// configChangeShiftDlg, and these override the defaults.
		final Bundle  state = adData.state();
		/* Restore or set this values */
		if (null != state)
		{
			firstDefValue = state.getInt(PARAM_WORK_TOTAL_TIME_FIRST, firstDefValue);
			if (hasSecondTime)
				secondDefValue = state.getInt(PARAM_WORK_TOTAL_TIME_SECOND, secondDefValue);
		}

		final Dialog dialog = adData.dialog();
		// Allows 25 per digit of the larger max, at least 50, then converts with dpToPx: max 59
		// gives 50, max 999 gives 75. Both areas get this width.
		final int w = GraphicHelper.dpToPx(dialog.getContext(), Math.max(countOfPlaces(zeroMax)*25, 50));
		
		final ViewGroup area1 = dialog.findViewById(R.id.first_area);
		final ViewGroup area2 = dialog.findViewById(R.id.second_area);
		
		ViewGroup.LayoutParams prm1 = area1.getLayoutParams();
		prm1.width = w;
		area1.setLayoutParams(prm1);

		EditText hour = dialog.findViewById(R.id.first_set);

		/* Now we must create AUTO REPEAT data class. THis click listener realize automatics increasing when button was pressed over  */
		class AutoRepeatTouchListener implements View.OnTouchListener
		{
			private       float mStartY = 0;
			private final float mMaxScreenY;
			private final boolean mUp;
			private final int mvMax;
			private final int mvMin;
			private Timer mAutoCounter = null;
			private final EditText mField;
			/**
			 * Set once the timer has stepped, so the following ACTION_UP adds no extra single
			 * step.
			 */
			private final AtomicBoolean mAutoCounting = new AtomicBoolean(false);
			/**
			 * Generation counter incremented on every press and release, so a tick from an earlier
			 * press does nothing.
			 */
			private final AtomicInteger mAutoStage = new AtomicInteger(0);
			/**
			 * Step size for timer ticks, 1 to 11, set by how far the finger is dragged.
			 */
			private final AtomicInteger mGrowing   = new AtomicInteger(1);

			//-------------------------------------------------------------------------------------
			private AutoRepeatTouchListener(EditText aField, int aMin, int aMax, boolean aUp, int aYMax)
			{
				super();
				mField = aField;
				mUp = aUp;
				mvMin = aMin;
				mvMax = aMax;
				mMaxScreenY = aYMax;
			}

			//-------------------------------------------------------------------------------------
			/* Do process digit change one by one or with rate change */
			private void process(int aStep)
			{
				final String txt = mField.getText().toString().trim();
				// Empty text counts as the minimum before stepping.
				int value = (txt.isEmpty() ? mvMin : Integer.parseInt(txt)) + (mUp ? aStep : -aStep);

				// Wraps to the opposite bound, not modulo: with 0..59, 58 plus a step of 5 gives
				// 0, not 3.
				if ( value < mvMin) value = mvMax;
				else
					if ( value > mvMax) value = mvMin;
				mField.setText(String.valueOf(value));
			}

			//-------------------------------------------------------------------------------------
			/* If it is long click with rate increasing */
			@Override
			public boolean onTouch(@NonNull View v, @NonNull MotionEvent event)
			{
				// Returns true for every event, so the button's own click handling never runs.
				switch (event.getActionMasked())
				{
					case MotionEvent.ACTION_DOWN:
						v.setPressed(true);
						mStartY = event.getRawY();
						
						// The reference point is one button height beyond the button in its step
						// direction.
						if (mUp)
							mStartY = mStartY - v.getHeight();
						else
							mStartY = mStartY + v.getHeight();

						// The first repeat comes after the long-press timeout, then one every
						// timeout ms.
						final int timeout = ViewConfiguration.getLongPressTimeout();
						// Captured so that this timer's ticks stop once a later event bumps the
						// counter, even if a tick is already running when cancel is called.
						final int stage = mAutoStage.incrementAndGet();
						mGrowing.set(1);
						mAutoCounter = new Timer();
						mAutoCounter.schedule(new TimerTask() {
							@Override
							public void run()
							{
								if (mAutoStage.get() == stage)
								{
									mAutoCounting.set(true);
									// Timer ticks run on a background thread, so the text change
									// is posted to the UI thread.
									ChainableFuture.runAsyncUI(() -> process(mGrowing.get()));
								}
							}
						}, timeout, timeout);
						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:

						mAutoStage.incrementAndGet();
						if (mAutoCounter != null)
						{
							mAutoCounter.cancel();
							mAutoCounter.purge();
							mAutoCounter = null;
						}
						
						v.setPressed(false);
						// A plain tap steps once and CANCEL never steps. After auto-repeat, the
						// release only clears the flag.
						if ( !mAutoCounting.getAndSet(false) && event.getActionMasked() == MotionEvent.ACTION_UP) process(1);
						break;
					
					case MotionEvent.ACTION_MOVE:
						final float sy = event.getRawY();
						float fr = 0;
						// Up: the fraction of the way from the reference point to the top of the
						// screen. Down: the fraction of the way to mMaxScreenY. Outside these
						// regions the step stays 1.
						if ( mUp &&  (sy >= 0) && (sy <= mStartY))
							fr = 1 - NumberCommon.clamp(sy / mStartY, 0, 1f);
						else
							if ( (!mUp) &&
									 (sy >= mStartY) && (sy <= mMaxScreenY))
								fr = NumberCommon.clamp(NumberCommon.clamp(sy - mStartY, 0, mMaxScreenY) / (mMaxScreenY - mStartY), 0, 1f);

						// 10 - max value of increasing
						mGrowing.set(Math.round(fr * 10f) + 1);
				}
				return true;
			}
		}

		dialog.findViewById(R.id.first_up).setOnTouchListener(new AutoRepeatTouchListener(hour, firstMinRange, firstMaxRange, true, screenHeight));
		dialog.findViewById(R.id.first_down).setOnTouchListener(new AutoRepeatTouchListener(hour, firstMinRange, firstMaxRange, false, screenHeight));
		// The default is set before the filter and watcher are attached, so it is shown unclamped
		// and unpadded until the next change.
		hour.setText(String.valueOf(firstDefValue));
		hour.setFilters(new InputFilter[] { onlyDigits });

		/* Set only value in range which we need. Fix zero padding value */
		class ValueRangeTextWatcher implements TextWatcher
		{
			final private int mvMax;
			final private int mvMin;
			/**
			 * Guards against the re-entry that clear() and append() below cause.
			 */
			private boolean mInChanging = false;
			final private int mZeros;

			//-------------------------------------------------------------------------------------
			private ValueRangeTextWatcher(int aMin, int aMax, boolean aZeros)
			{
				super();
				mvMin = aMin;
				mvMax = aMax;
				// Pad width is the digit count of max: with max 59, 5 shows as "05". A width of 0
				// disables padding.
				mZeros = aZeros ? countOfPlaces(aMax) : 0;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable e)
			{
				if ( mInChanging ) return;
				final String val = e.toString();
				int value;
				// Empty or unparsable text, such as too many digits, becomes the minimum, so
				// clearing the field puts min back at once.
				if ( val.isEmpty())
					value = mvMin;
				else
					try
					{
						value = Integer.parseInt(val);
					}
					catch (Throwable ex)
					{
						value = mvMin;
					}

				// Typed values are clamped, while the buttons wrap.
				value = NumberCommon.clamp(value, mvMin, mvMax);
				
				// Pad with leading zeros up to the places of the max value (it is column width)
				int addZero = mZeros - countOfPlaces(value);
				StringBuilder sb = new StringBuilder();
				
				for ( int i = 0; i < addZero; i++ ) sb.append('0');
				sb.append(value);
				String zaddedval = sb.toString();
				
				/* Change a text */
				if (! zaddedval.equals(val))
				{
					mInChanging = true;
					e.clear();
					e.append(zaddedval);
					mInChanging = false;
				}
			}
		}
		
		hour.addTextChangedListener(new ValueRangeTextWatcher(firstMinRange, firstMaxRange, intFirstAddZeroPadding));

		/* If dialog contains second set of controls - show it  */
		if (hasSecondTime)
		{
			ViewGroup.LayoutParams prm2 = area2.getLayoutParams();
			prm2.width = w;
			area2.setLayoutParams(prm2);
			EditText min = dialog.findViewById(R.id.second_set);
			dialog.findViewById(R.id.second_up).setOnTouchListener(new AutoRepeatTouchListener(min, secondMinRange, secondMaxRange, true, screenHeight));
			dialog.findViewById(R.id.second_down).setOnTouchListener(new AutoRepeatTouchListener(min, secondMinRange, secondMaxRange, false, screenHeight));
			min.setText(String.valueOf(secondDefValue));
			min.setFilters(new InputFilter[] { onlyDigits });
			min.addTextChangedListener(new ValueRangeTextWatcher(secondMinRange, secondMaxRange, intSecondAddZeroPadding));
		}
		else
		{
			// With no second value, the delimiter and second area are hidden.
			dialog.findViewById(R.id.delimiter).setVisibility(View.GONE);
			area2.setVisibility(View.GONE);
		}
	}
	
	//-----------------------------------------------------------------------------------------
	/* Read the values of the controls */
	@NonNull
	private static Pair<Integer, Integer> readTimeValue(@NonNull Dialog dialog, int firstMinRange, int secondMinRange, boolean hasSecondTime)
	{
		//noinspection ConstantConditions
		final String txt = ((EditText)dialog.findViewById(R.id.first_set)).getText().toString().trim();
		
		final int hour   = txt.isEmpty() ? firstMinRange : Integer.parseInt(txt);

		// Without a second set, the second value is always secondMinRange.
		int min = secondMinRange;
		if ( hasSecondTime )
		{
			final String txt2 = ((EditText) dialog.findViewById(R.id.second_set)).getText().toString().trim();
			min = txt2.isEmpty() ? firstMinRange : Integer.parseInt(txt2);
		}
		return Pair.create(hour, min);
	}

	//-----------------------------------------------------------------------------------------
	/* Save values of controls when configuration was changed  */
	private static void configChangeShiftDlg(@NonNull BaseDialogInline.AdjustData adData, int firstMinRange, int secondMinRange,
	                                            boolean hasSecondTime)
	{
		/* Read time value */
		final Pair<Integer, Integer> values = readTimeValue(adData.dialog(), firstMinRange, secondMinRange, hasSecondTime);
		/* Store values in the state */
		final Bundle  state = Objects.requireNonNull(adData.state());
		// This step needs a non-null state Bundle; requireNonNull throws otherwise.
		state.putInt(PARAM_WORK_TOTAL_TIME_FIRST, values.first);
		if (hasSecondTime)
			state.putInt(PARAM_WORK_TOTAL_TIME_SECOND, values.second);
	}

	//-----------------------------------------------------------------------------------------
	/**
	 * Show dialog to pick range value
	 * @param host is the context for operation
	 * @param title is the readable title of dialog
	 * @param firstMinRange is minimal values of first control
	 * @param firstMaxRange is maximal values of first control
	 * @param firstDefValue is default values of first control
	 * @param intFirstAddZeroPadding is flag to add padding for the first control's values
	 * @param secondMinRange is minimal values of second control
	 * @param secondMaxRange is maximal values of second control
	 * @param secondDefValue is default values of second control
	 * @param intSecondAddZeroPadding is flag to add padding for the second control's values
	 * @param callback is the chain result of working of dialog
	 * @param <F> is the type of the host fragment
	 */
	public static <F extends Fragment> void show(final F host, String title,
	                                             int firstMinRange, int firstMaxRange, int firstDefValue, boolean intFirstAddZeroPadding,
	                                             int secondMinRange, int secondMaxRange, int secondDefValue, boolean intSecondAddZeroPadding,
	                                             BiConsumer<F, Pair<Integer, Integer>> callback)
	{
		final DisplayMetrics dm = new DisplayMetrics();
		// Screen height in pixels bounds the drag range of the down buttons.
		host.requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		BaseDialogInline.advance(host, 1,
				new BaseDialog.Builder(host, R.layout.time_range_picker).setTitle(title).setCancelable(false).setCancelableByNav(false)
				.setPositiveButton(android.R.string.ok).setNegativeButton(android.R.string.cancel), (fragment,  data) ->
				{
					// CREATE_DIALOG builds the controls. Every other step stores their current
					// values.
					if (data.step() == BaseDialogInline.Step.CREATE_DIALOG)
						initShiftDlg(data, dm.heightPixels, firstMaxRange, firstMinRange, firstDefValue, intFirstAddZeroPadding,
								secondMaxRange, secondMinRange, secondDefValue, intSecondAddZeroPadding);
					else
						configChangeShiftDlg(data, firstMinRange, secondMinRange, (secondMinRange < secondMaxRange));
				}, (fragment, result) ->
				{
					// Only result action 6 passes the values to callback. Any other action ends
					// without a call.
					if (result.action() == BaseDialog.ACTION_POSITIVE)
						callback.consume(fragment, readTimeValue(result.dialog(), firstMinRange, secondMinRange, (secondMinRange < secondMaxRange)));
				}).showForResult(1);
	}
}
