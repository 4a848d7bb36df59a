/*
 * A composite input row that inflates a layout holding an editable field, an NFC button, a barcode
 * button and a conditional hint label, and forwards most text, hint, filter and style calls to the
 * inner field. Construction runs prepare (inflate, wire long-click), then setAttributes (copy XML
 * attributes onto the field), then init (register this object as text, focus and click listener,
 * record the hint colour, apply button visibility). Button visibility is set from a bit mask
 * combined with the device's reported NFC and camera hardware, and clicks go to a single
 * OnScanButtonClickListener. Each text change reruns the condition supplier, whose result fills
 * the hint label.
 */
package de.belmeza.yellowfleetapp.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.utils.InputFilterUtils;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings({"unused", "SameParameterValue", "ComparatorCombinators"})
public class ScannableEditTextView extends LinearLayout implements TextWatcher, View.OnFocusChangeListener, View.OnClickListener
{
	private static final String TAG        = "ScannableEditTextView";
	private static final int    HEADER_NONE = 0;

	private static final String SCHEMA_ANDROID = "http://schemas.android.com/apk/res/android";
	// Scan buttons are bit flags: NFC is 1, BARCODE is 2, ALL is 3. AUTO (-1) is resolved from
	// hardware in setScanButtons, and NONE is the empty mask.
	private static final int    BUTTONS_BASE   = 1;
	private static final int    BUTTONS_NFC    = BUTTONS_BASE;
	private static final int    BUTTONS_BARCODE = BUTTONS_BASE << 1;
	private static final int    BUTTONS_ALL    = BUTTONS_NFC | BUTTONS_BARCODE;
	public static final  int    BUTTONS_AUTO   = -1;
	public static final int BUTTONS_NONE = 0;

	// Length cap applied in setAttributes when the XML gives no android maxLength.
	public static final int INPUT_MAX_LENGTH = 500;

	public enum ScannableButtons
	{
		BARCODE, NFC
	}

	// Inner field; it stays null if the inflated layout lacks its id, which is why nearly every
	// method checks it first.
	private Edt   mInput;
	private TextView  mCondHint;
	private ImageButton mNfc;
	private ImageButton mBarcode;

	private OnScanButtonClickListener mListener;

	// Maps the current text to the hint label's text; the hint label is driven only while this is
	// non-null.
	private Supplier<String, String> mCondHint_Predicate = null;
	// Placeholder hint for the label, added once the text is non-empty.
	private String mCondHint_Hint = null;
	// When true, the label's placeholder is removed again as the text becomes empty;
	// setConditionHint sets it false when given a non-empty initial value.
	private boolean mCondHint_Reset = true;

	// When null, the field's long-click listener returns false, so the long click is not consumed.
	private Runnable mLongClickNotify = null;

	// Current button bit mask, already clamped or resolved by setScanButtons.
	private int mButtons;
    // Hint colour captured in init, after the XML attributes were applied; restored by
    // setDefaultHintColor.
    private int mDefaultHintColor = 0;

    /*************************************************************************************************************
	 * Construction
	 *************************************************************************************************************/

	public ScannableEditTextView(Context context)
	{
		// setAttributes(null) returns at once, so mButtons stays 0 and init hides both buttons.
		super(context);

		prepare(context);
		setAttributes(null);
		init();
	}

	public ScannableEditTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// In the layout editor preview nothing is inflated, so the view stays empty.
		if (isInEditMode())
			return;

		prepare(context);
		setAttributes(attrs);
		init();
	}

	public void attachLongClickNotificator(Runnable listener)
	{
		mLongClickNotify = listener;
	}

	@SuppressLint("ClickableViewAccessibility")
	private void prepare(Context context)
	{
		// Inflated with attachToRoot false and then added explicitly by addView below.
		View view = LayoutInflater.from(context).inflate(R.layout.scannable_edit_text, this, false);

		mInput = view.findViewById(R.id.scannable_te_input);

		if (mInput != null)
		{
			// The callback field is read at click time, so attachLongClickNotificator works after
			// construction too.
			mInput.setOnLongClickListener((v) -> {
				if (mLongClickNotify != null)
					mLongClickNotify.run();

				return mLongClickNotify != null;
			});
		}

		mNfc     = view.findViewById(R.id.scannable_te_nfc);
		mBarcode = view.findViewById(R.id.scannable_te_barcode);

		mCondHint = view.findViewById(R.id.scannable_te_cond_hint);

		addView(view);
	}

	// Must run after setAttributes: it reads the hint colour the XML may have changed, and the
	// setScanButtons call repeats the visibility step for the mask setAttributes stored, or
	// applies NONE when there were no attributes.
	private void init()
	{
		if (mInput != null)
		{
			mInput.addTextChangedListener(this);
			mInput.setOnFocusChangeListener(this);
			mDefaultHintColor = mInput.getHintTextColors().getDefaultColor();
		}

		// Click listeners are set only when both buttons were found.
		if (mNfc != null && mBarcode != null)
		{
			mNfc.setOnClickListener(this);
			mBarcode.setOnClickListener(this);
		}

		setScanButtons(mButtons);
	}

	/*************************************************************************************************************
	 * UI Event Handling
	 *************************************************************************************************************/

	private void onNfcButtonClick()
	{
		if (mListener != null)
			mListener.onScanButtonClick(this, ScannableButtons.NFC);
	}

	private void onBarcodeButtonClick()
	{
		if (mListener != null)
			mListener.onScanButtonClick(this, ScannableButtons.BARCODE);
	}

	/*************************************************************************************************************
	 * Attribute handling
	 *************************************************************************************************************/

	@SuppressLint("CustomViewStyleable")
	private void setAttributes(AttributeSet attrs)
	{
		// Without attributes or a field, nothing is applied and mButtons keeps its default of 0.
		if ((attrs == null) || (mInput == null))
			return;

		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ScannableEditTextView);
		setScanButtons(typedArray.getInt(R.styleable.ScannableEditTextView_scanButtons, BUTTONS_NONE));
		setHeaderMode(typedArray.getInt(R.styleable.ScannableEditTextView_headerMode, HEADER_NONE));
		setUnderline(typedArray.getBoolean(R.styleable.ScannableEditTextView_underline , true));
		typedArray.recycle();

		// A result of -1 means the attribute is not a resource reference; the plain string read
		// next is then used instead, and it is null if the attribute is absent.
		int    text             = attrs.getAttributeResourceValue(SCHEMA_ANDROID, "text", -1);
		String textPlain        = attrs.getAttributeValue(SCHEMA_ANDROID, "text");
		boolean singleLine       = attrs.getAttributeBooleanValue(SCHEMA_ANDROID, "singleLine", false);
		int    maxLines         = attrs.getAttributeIntValue(SCHEMA_ANDROID, "maxLines", 			Integer.MAX_VALUE);
		int    maxLength        = attrs.getAttributeIntValue(SCHEMA_ANDROID, "maxLength", 			INPUT_MAX_LENGTH);
		int    hintId           = attrs.getAttributeResourceValue(SCHEMA_ANDROID, "hint", -1);
		String hintPlain        = attrs.getAttributeValue(SCHEMA_ANDROID, "hint");
		int    textAppearanceId = attrs.getAttributeResourceValue(SCHEMA_ANDROID, "textAppearance", -1);
		int    minEms           = attrs.getAttributeIntValue(SCHEMA_ANDROID, "minEms", -1);
		int    ems              = attrs.getAttributeIntValue(SCHEMA_ANDROID, "ems", -1);
		int    maxEms           = attrs.getAttributeIntValue(SCHEMA_ANDROID, "maxEms", -1);
		int    textColorId      = attrs.getAttributeResourceValue(SCHEMA_ANDROID, "textColor", -1);
		String textColorPlain   = attrs.getAttributeValue(SCHEMA_ANDROID, "textColor");
		int    textSizeId       = attrs.getAttributeResourceValue(SCHEMA_ANDROID, "textSize", -1);
		String typeface         = attrs.getAttributeValue(SCHEMA_ANDROID, "fontFamily");
		// -2 marks an absent inputType, so the field's own type is kept.
		int    inputType        = attrs.getAttributeIntValue(SCHEMA_ANDROID, "inputType", -2);

		if (text == -1)
			mInput.setText(textPlain);
		else
			mInput.setText(text);

		// A length filter is always added, capped at 500 when the XML sets no maxLength.
		addFilterLength(maxLength);

		mInput.setSingleLine(singleLine);
		mInput.setMaxLines(maxLines);

		if (hintId == -1)
			mInput.setHint(hintPlain);
		else
			mInput.setHint(hintId);

		// Places the cursor after any initial text.
		if (textPlain != null || text != -1)
			mInput.setSelection(mInput.getText().toString().length());
		
		if (textAppearanceId != -1)
			mInput.setTextAppearance(textAppearanceId);

		if (minEms != -1)
			mInput.setMinEms(minEms);

		if (ems != -1)
			mInput.setEms(ems);

		if (maxEms != -1)
			mInput.setMaxEms(maxEms);

		if (textColorId != -1)
			mInput.setTextColor(ImageManipulation.getColor(getContext(), textColorId));

		// A literal colour is parsed only when no colour resource was given, so the resource wins.
		if (textColorPlain != null && textColorId == -1)
			mInput.setTextColor(ImageManipulation.parseColor(textColorPlain));

		if (textSizeId != -1)
			mInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(textSizeId));

		if (inputType != -2)
			mInput.setInputType(inputType);

		if (typeface != null)
		{
			try
			{
				mInput.setTypeface(Typeface.create(typeface, Typeface.NORMAL));
			}
			catch (Exception e)
			{
				// An unusable font family is logged and the field keeps its typeface.
				Logger.get().a(TAG, "setAttributes()", e);
			}
		}
	}

	public void setUnderline(boolean underline)
	{
		if (mInput != null)
		{
			// True clears any colour filter on the existing background; false replaces the
			// background with colour 0, which is fully transparent, removing the underline.
			if (underline)
				mInput.getBackground().clearColorFilter();
			else
				mInput.setBackgroundColor(0 );
		}
	}

	// The supplier and placeholder are stored and the label is shown. With a non-empty initial
	// value, the placeholder is set right away, reset is turned off, and the supplier runs once on
	// that value. Otherwise the label stays blank until the next text change.
	public void setConditionHint(Supplier<String, String> supplier, String hint, String initial)
	{
		mCondHint_Predicate = supplier;
		mCondHint_Hint = hint;

		if (mCondHint != null)
		{
			mCondHint.setVisibility(VISIBLE);

			if (initial != null && !initial.isEmpty())
			{
				mCondHint_Reset = false;
				mCondHint.setHint(mCondHint_Hint);
				onSpecialHintChanged(initial);
			}
		}
	}

	public void setListener(OnScanButtonClickListener listener)
	{
		mListener = listener;
	}

	public int getScanButtons()
	{
		return mButtons;
	}

	/**
	 * Visibility
	 * @param buttons The desired visibility, constant of BUTTONS... (NONE, NFC, BARCODE, ALL), AUTO or an OR-Combination of BUTTONS...
	 */
	public void setScanButtons(int buttons)
	{
		if (buttons == BUTTONS_AUTO)
			mButtons = detectScanButtons();
		else if (buttons < 0 || buttons > BUTTONS_ALL)
			mButtons = BUTTONS_NONE;
		else
			mButtons = buttons;

		GraphicHelper.setVisibility(mNfc,     isNfcEnabled());
		GraphicHelper.setVisibility(mBarcode, isBarcodeEnabled());
	}

	// For a device with a camera but no NFC reader this gives 0 | 2 = 2.
	private int detectScanButtons()
	{
		return (Device.get().hasNfcReader() ? BUTTONS_NFC     : BUTTONS_NONE) |
			   (Device.get().hasCamera()     ? BUTTONS_BARCODE : BUTTONS_NONE);
	}

	public boolean isNfcEnabled()
	{
		// (mask | flag) == mask tests that the bit is set: with mask 2, 2 | 1 = 3, which is not 2,
		// so the result is false. The hardware is checked again, so an explicit flag still hides
		// the button on a device without NFC.
		return (mButtons | BUTTONS_NFC) == mButtons && Device.get().hasNfcReader();
	}

	private boolean isBarcodeEnabled()
	{
		return (mButtons | BUTTONS_BARCODE) == mButtons && Device.get().hasCamera();
	}

	/*************************************************************************************************************
	 * Setter
	 *************************************************************************************************************/


	public void setText(CharSequence text)
	{
	    setText(text, false);
    }

	public void setText(CharSequence text, boolean ignoreLimits)
	{
		if (mInput == null)
			return;

		// With ignoreLimits true the text is first passed to InputFilterUtils.test along with the
		// field's current filters, and that result is set; otherwise the text goes straight to the
		// field. Either way Edt drops it while frozen.
		CharSequence t = ignoreLimits ? InputFilterUtils.test(text, mInput.getFilters()) : text;

		mInput.setText(t);
	}

	public void setText(int id)
	{
		if (mInput != null)
			mInput.setText(id);
	}

	/*************************************************************************************************************
	 * Getter
	 *************************************************************************************************************/

	public String getText()
	{
		// Returns an empty string, never null, when there is no field.
		return mInput != null ? mInput.getText().toString() : "";
	}

	public void setHint(CharSequence hint)
	{
		if (mInput != null)
			mInput.setHint(hint);
	}

	public void setHint(int id)
	{
		if (mInput != null)
			mInput.setHint(id);
	}

	public void setHintColor(int color)
	{
		if (mInput != null)
			mInput.setHintTextColor(color);
	}

	/**
	 * Puts back the hint colour the input had when the view was built.
	 */
	public void setDefaultHintColor()
	{
		if (mInput != null)
			mInput.setHintTextColor(mDefaultHintColor);
	}

	public CharSequence getHint()
	{
		return mInput != null ? mInput.getHint() : "";
	}

	// This takes a boxed Boolean, so a primitive argument resolves to the setEnabled(boolean)
	// override below, which also updates the inner input. A null argument throws on unboxing.
	public void setEnabled(Boolean enabled)
	{
		if (mInput != null)
			mInput.setEnabled(enabled);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// The container's own state is updated too, yet isEnabled below reports only the inner
		// field.
		super.setEnabled(enabled);

		if (mInput != null)
			mInput.setEnabled(enabled);
	}

	@Override
	public boolean isEnabled()
	{
		// False when there is no field, whatever the container's state.
		return mInput != null && mInput.isEnabled();
	}

	public int length()
	{
		return mInput != null ? mInput.length() : 0;
	}

	public void addFilterLength(int length)
	{
		addFilter(new InputFilterUtils.Length(length));
	}

	public void addFilterPersId()
	{
		addFilter(new InputFilterUtils.PersId(getContext()));
	}

	public void addFilterNumeric(boolean allowDecimal, boolean allowSign)
	{
		addFilter(new InputFilterUtils.Numeric(getContext(), allowDecimal, allowSign));

		// OR-ing 1 into the number class yields the phone class
		int inputType = InputType.TYPE_CLASS_NUMBER | (allowDecimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0) | (allowSign ? 1 : 0);

		setRawInputType(inputType);
		setInputType(inputType);
	}

	// Filters run in array order, so non-length filters are appended after the existing ones, and
	// adding the same kind twice stacks them. A LengthFilter argument takes the slot of an
	// existing LengthFilter; with none present it is appended. For example, [LengthFilter(500),
	// Numeric] plus LengthFilter(10) gives [LengthFilter(10), Numeric].
	public void addFilter(InputFilter filter)
	{
		if (mInput == null)
			return;

		ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(mInput.getFilters()));

		if (!filters.isEmpty() && filter instanceof InputFilter.LengthFilter)
			for (int i = 0; i < filters.size(); i++)
				if (filters.get(i) instanceof InputFilter.LengthFilter)
				{
					filters.set(i, filter);
					// Nulled so the replacement is not appended again below.
					filter = null;
				}

		if (filter != null)
			filters.add(filter);

		mInput.setFilters(filters.toArray(new InputFilter[0]));
	}

	public InputFilter[] getFilters()
	{
		// Returns an empty array rather than null when there is no field.
		return mInput != null ? mInput.getFilters() : new InputFilter[0];
	}

	public void setInputType(int inputType)
	{
		if (mInput != null)
			mInput.setInputType(inputType);
	}

	public void setRawInputType(int inputType)
	{
		if (mInput != null)
			mInput.setRawInputType(inputType);
	}

	public void setTextAppearance(int id)
	{
		if (mInput != null)
			mInput.setTextAppearance(id);
	}

	public void setTextColor(int color)
	{
		if (mInput != null)
			mInput.setTextColor(color);
	}

	public ColorStateList getTextColors()
	{
		return mInput != null ? mInput.getTextColors() : null;
	}

	public void setTextSize(int unit, float size)
	{
		if (mInput != null)
			mInput.setTextSize(unit, size);
	}

	public void setTextSize(float size)
	{
		if (mInput != null)
			mInput.setTextSize(size);
	}

	public float getTextSize()
	{
		return mInput != null ? mInput.getTextSize() : 0;
	}

	public void setTypeface(Typeface font)
	{
		if (mInput != null)
			mInput.setTypeface(font);
	}

	public Typeface getTypeface()
	{
		return mInput != null ? mInput.getTypeface() : null;
	}

	public void addTextChangedListener(TextWatcher textWatcher)
	{
		if (mInput != null)
			mInput.addTextChangedListener(textWatcher);
	}

	public void setError(CharSequence error)
	{
		if (mInput != null)
			mInput.setError(error);
	}

	public void setSingleLine(Boolean singleLine)
	{
		if (mInput != null)
			mInput.setSingleLine(singleLine);
	}

	public void setImeOptions(int imeOptions)
	{
		if (mInput != null)
			mInput.setImeOptions(imeOptions);
	}

	public void setHeaderMode(int mHeaderMode)
	{
	}

	/*************************************************************************************************************
	 * Utils
	 *************************************************************************************************************/

	/**
	 * @return Returns the EditText itself.
	 */
	public EditText getEditText()
	{
		// Null when the layout had no input field.
		return mInput;
	}

	/**
	 * @return Returns the editable (read/write) content of the edit text.
	 *         Changes to this will be automatically reflected in the editor.
	 */
	public Editable getEditableText()
	{
		return mInput != null ? mInput.getEditableText() : null;
	}

	public void setInputPadding(int left, int top, int right, int bottom)
	{
		if (mInput != null)
			mInput.setPadding(left, top, right, bottom);
	}

	/*************************************************************************************************************
	 * Event Handling
	 *************************************************************************************************************/

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	// Runs for typed edits and for setText calls made after init, but not for text set during
	// setAttributes, which happens before this watcher is registered.
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		onSpecialHintChanged(s.toString());
	}

	// The supplier is called with the whole text. Any Throwable it raises is swallowed and treated
	// as null, which blanks the label. Example: an empty text with a null result and reset still
	// on gives label text "" and removes the placeholder.
	private void onSpecialHintChanged(String s)
	{
		if (mCondHint_Predicate != null)
		{
			String hint = null;

			try
			{
				hint = mCondHint_Predicate.supply(s);
			}
			catch (Throwable ignore)
			{ /* ignore */ }

			mCondHint.setText(hint != null ? hint : "");

			// The placeholder is restored on the first non-empty text if it is missing.
			if (!s.isEmpty() && mCondHint.getHint() == null && mCondHint_Hint != null)
				mCondHint.setHint(mCondHint_Hint);

			if (s.isEmpty() && mCondHint_Reset && mCondHint.getHint() != null)
				mCondHint.setHint(null);
		}
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}

	@Override
	public void onClick(View v)
	{
		// Dispatches by view id; clicks from other views do nothing.
		if (v.getId() == R.id.scannable_te_nfc)
			onNfcButtonClick();
		else if (v.getId() == R.id.scannable_te_barcode)
			onBarcodeButtonClick();
	}

	public void selectAll()
	{
		if (mInput != null)
			mInput.selectAll();
	}

	// Passing false freezes the inner field's setText; passing true unfreezes it.
	public void enableSetText(boolean b) {
		mInput.enableSetText(b);
	}

	/*************************************************************************************************************
	 * Other
	 *************************************************************************************************************/

	public interface OnScanButtonClickListener
	{
		void onScanButtonClick(ScannableEditTextView source, ScannableButtons button);
	}

	// A field whose two-argument setText is ignored while frozen. The single-argument and
	// resource-id setText calls on a TextView end in this overload, so all programmatic text sets
	// are blocked, while typing, which edits the Editable directly, still works.
	public static class Edt extends AppCompatEditText
    {
        /**
         * True while setText calls are being dropped.
         */
        private boolean mFreezeSetText = false;

        public Edt(Context context)
        {
            super(context);
        }

        /**
         * The constructor used when the field is inflated from XML.
         */
        public Edt(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public Edt(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
        }

        @Override
        public void setText(CharSequence text, BufferType type)
        {
            if (mFreezeSetText)
                return;

            super.setText(text, type);
        }

        private void enableSetText(boolean b)
        {
            mFreezeSetText = !b;
        }
    }
}
