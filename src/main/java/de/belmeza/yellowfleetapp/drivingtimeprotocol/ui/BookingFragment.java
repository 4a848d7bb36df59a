/*
 * Walks a driver through one driving-time booking on a single screen: picking or typing a license
 * plate, entering an odometer reading, choosing a booking action, optionally choosing a closing
 * time, and signing, before the booking is saved. All steps share one BookingData model, and
 * setView dispatches on the state that model reports. Each step handler writes its input into the
 * model and then calls setView again, so which panel follows is decided by BookingData and not by
 * this class. The model is kept across recreation under the "booking_data" key. Signing goes out
 * through the mOpenForm registration, and its result comes back into the same model before
 * saveData runs.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.TimeUtils;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.model.BookingData;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.model.Utils;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.provider.DrivingTimeProvider;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime.DrivingTimeBase;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A single onClick dispatches by view id for the next arrows and all booking buttons; the time
 * field and the editors use their own listeners.
 */
public class BookingFragment extends Fragment implements View.OnClickListener
{
	private static final String TAG = "DrivingTimeBookingF";

	/** Form ID of the drive signature  */
	public static final int SIGN_DRIVE_FINISH = -20;

	/**
	 * Result handler for the signature form started in signDrive. A null result shows a "not
	 * finished" dialog and resets the action to 0 instead of saving. A non-null result is stored
	 * as the sign, and the booking is then saved.
	 */
	private final Contracts.Registration<Contracts.FormInputCustom, Long> mOpenForm = new Contracts.Registration<>(Contracts.OpenForm::new, pnf ->
	{
		if(pnf == null)
		{
			Logger.get().e(TAG, "signDrive() failed, null-PNF-ID");
			new AlertDialog.Builder(requireActivity())
					.setTitle(requireActivity().getTitle())
					.setMessage(R.string.driving_time_not_finished)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			// Clears the action chosen before signing (7 on both finish paths in onClick); what
			// state that yields is decided by BookingData.
			this.mBookingData.setAction(0);
			return;
		}

		this.mBookingData.setSign(pnf);
		saveData();
	});
	/**
	 * Subscription token from onViewCreated, released in onDestroy; 0 means no subscription is
	 * held.
	 */
	private long mKeyboardToken = 0;

	/**
	 * The one model every step writes into; onCreate replaces it with saved state, the fragment
	 * arguments or a fresh instance.
	 */
	private BookingData mBookingData = new BookingData();

	private EditText mEdCarIdent;
	private TextView mTvOdometerHelp;
	private EditText mEdOdometer;
	private TextView mTvViewInitDriver;
	private TextView mTvViewInitCar;
	private TextView mTvSetTime;
	private TextView mTvDriveEndTo;
	private TextView mTvErrorCarIdent;
	private TextView mTvErrorOdometer;
	private ImageView mIvInputCarIdentNext;
	private ConstraintLayout mClViewCar;
	private ConstraintLayout mClViewOdometer;
	private ConstraintLayout mClViewBooking;
	private ConstraintLayout mClSetTime;

	private ListView mListViewCarIdent;

	private Button mBtnViewBookingDrive;
	private Button mBtnViewBookingBreak;
	private Button mBtnViewBookingDrivingBreak;
	private Button mBtnViewBookingDriveFinish;
	private Button mBtnViewBookingDiverse;
	private Button mBtnViewBookingStandby;

	private ImageView mIvInputOdometerNext;
	private ImageView mIvSetTimeNext;

	private EditText mEtRemarks;
	private TimePickerDialog mTimePickerDialog;

	/**
	 * Id of the view that opened the time picker; it is only stored here.
	 */
	private int mEditId;
	//******************  Constructors    ********************************************************/

	/**
	 * Creates and returns the argument-bundle for this fragment.
	 * @param viewModel The model for initializing the fragment.
	 */
	public static Bundle arguments(final BookingData viewModel)
	{
		// The same "booking_data" key is read back in onCreate and written in onSaveInstanceState,
		// so all three must stay in sync.
		final Bundle args = new Bundle();
		args.putParcelable("booking_data", viewModel);
		return args;
	}

	/**
	 * Creates a new instance of this fragment.
	 * @param viewModel The model for initializing the fragment.
	 * @return new fragment instance
	 */
	public static BookingFragment newInstance(final BookingData viewModel)
	{
		Logger.get().d(TAG, "newInstance()");
		final BookingFragment fragment = new BookingFragment();
		fragment.setArguments(arguments(viewModel));
		return fragment;
	}

	@Override
	public void onAttach(@NonNull final Context context)
	{
		// Adding the registration as a lifecycle observer here ties it to this fragment before any
		// step can reach signDrive and call launch on it.
		super.onAttach(context);

		//Register the PNF-activity for this component
		this.getLifecycle().addObserver(mOpenForm);
	}

	//******************  Lifecycle ********************************************************/

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Publishes a bar request with the host activity as payload on every creation.
		Flow.instance().surePublish(FlowEvent.MAIN_UI_CHILD_REQUIRE_BAR, requireActivity());

		// Priority is saved state first, then arguments, then a new empty model, so a restored
		// instance keeps its progress rather than restarting from the arguments.
		if(savedInstanceState != null && savedInstanceState.containsKey("booking_data"))
			mBookingData = savedInstanceState.getParcelable("booking_data");
		else if(getArguments().containsKey("booking_data"))
			mBookingData = getArguments().getParcelable("booking_data");
		else
			mBookingData = new BookingData();

		//Take odometer and license plate from a finish item passed with the intent
		Bundle intent = getActivity().getIntent().getExtras();
		// Only on first creation, so a recreated fragment does not overwrite restored progress
		// with the intent values. An intent whose item_type maps to FINISH pre-fills odometer and
		// plate and sets action -2.
		if(savedInstanceState == null && intent != null && DrivingTimeBase.TYPE.get(intent.getInt("item_type", 0)) == DrivingTimeBase.TYPE.FINISH)
		{
			long odometer = intent.getLong("odometer");
			String licencePlate = intent.getString("car_ident");

			mBookingData.setOdometer(odometer);
			mBookingData.setCarIdent(licencePlate);
			mBookingData.setAction(-2);
		}
	}

	@Override
	public void onResume()
	{
		Logger.get().d(TAG, "onResume()");
		super.onResume();

		// The three main panels are hidden so that setView can show only the one matching the
		// current state; the time panel is not reset here.
		mClViewCar.setVisibility(View.GONE);
		mClViewOdometer.setVisibility(View.GONE);
		mClViewBooking.setVisibility(View.GONE);

		setView();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(Logger.get().isEnabled()) Logger.get().d(TAG, "onSaveInstanceState()");
		// Writes the whole model so onCreate can restore the current step after recreation.
		outState.putParcelable("booking_data", mBookingData);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_driving_time_booking, container, false);
	}

	@Override
	public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		mTvViewInitDriver = view.findViewById(R.id.dt_view_init_tv_driver);
		mTvViewInitCar = view.findViewById(R.id.dt_view_init_tv_car);

		mClViewCar = view.findViewById(R.id.cl_view_car);
		mIvInputCarIdentNext = view.findViewById(R.id.dt_view_car_iv_next);
		mEdCarIdent = view.findViewById(R.id.dt_view_car_ed_value);
		mTvErrorCarIdent = view.findViewById(R.id.errorLicensePlate);
		mListViewCarIdent = view.findViewById(R.id.lvLastCarIdents);

		mClViewOdometer = view.findViewById(R.id.cl_view_odometer);
		mIvInputOdometerNext = view.findViewById(R.id.dt_view_odometer_iv_next);
		mEdOdometer = view.findViewById(R.id.dt_view_odometer_ed_value);
		mTvErrorOdometer = view.findViewById(R.id.errorOdometer);
		mTvOdometerHelp = view.findViewById(R.id.tvHelpOdometer);

		mClViewBooking = view.findViewById(R.id.cl_view_booking);
		mBtnViewBookingDrive = view.findViewById(R.id.dt_view_booking_btn_drive);
		mBtnViewBookingBreak = view.findViewById(R.id.dt_view_booking_btn_break);
		mBtnViewBookingDrivingBreak = view.findViewById(R.id.dt_view_booking_btn_drive_break);
		mBtnViewBookingDriveFinish = view.findViewById(R.id.dt_view_booking_btn_drive_finish);
		mBtnViewBookingDiverse = view.findViewById(R.id.dt_view_booking_btn_diverse);
		mBtnViewBookingStandby = view.findViewById(R.id.dt_view_booking_btn_standby);
		mEtRemarks = view.findViewById(R.id.etRemark);

		mClSetTime = view.findViewById(R.id.cl_view_time);
		mTvDriveEndTo = view.findViewById(R.id.tvDriveEndTo);

		mTvSetTime = view.findViewById(R.id.tvTimeEndDrive);
		mTvSetTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openTimePickerDialog(view);
			}
		});

		mIvSetTimeNext = view.findViewById(R.id.dt_view_set_time_iv_next);

		//Hide keyboard on event to hide keyboard
		mKeyboardToken = Flow.instance().subscribe(FlowEvent.GLOBAL_HIDE_KEYBOARD, msg -> GraphicHelper.keyboardHide(requireActivity(), null));

		// All four step panels start hidden; setView in onResume decides which one becomes
		// visible.
		mClViewCar.setVisibility(View.GONE);
		mClViewOdometer.setVisibility(View.GONE);
		mClViewBooking.setVisibility(View.GONE);
		mClSetTime.setVisibility(View.GONE);

		// Nine click sources route into this fragment's onClick, which tells them apart by view
		// id.
		mIvInputCarIdentNext.setOnClickListener(this);
		mIvInputOdometerNext.setOnClickListener(this);
		mBtnViewBookingDrive.setOnClickListener(this);
		mBtnViewBookingBreak.setOnClickListener(this);
		mBtnViewBookingDiverse.setOnClickListener(this);
		mBtnViewBookingDrivingBreak.setOnClickListener(this);
		mBtnViewBookingStandby.setOnClickListener(this);
		mBtnViewBookingDriveFinish.setOnClickListener(this);
		mIvSetTimeNext.setOnClickListener(this);

		mTvErrorCarIdent.setVisibility(View.GONE);
		mTvErrorOdometer.setVisibility(View.GONE);

		mListViewCarIdent.setVisibility(View.GONE);

		// Only the send action is handled. Empty text is consumed but ignored, so the step does
		// not advance. The keyboard is hidden only in landscape before the plate is stored and
		// setView moves on.
		mEdCarIdent.setOnEditorActionListener((v, actionId, event) ->
		{
			if(actionId == EditorInfo.IME_ACTION_SEND)
			{
				if(!mEdCarIdent.getText().toString().isEmpty())
				{
					if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) GraphicHelper.keyboardHide(getActivity(), null);
					mBookingData.setCarIdent(mEdCarIdent.getText().toString());
					setView();
				}
				return true;
			}
			return false;
		});

		// Same send handling as the plate field, but the keyboard is always hidden; range
		// validation happens in finishOdometerView.
		mEdOdometer.setOnEditorActionListener((v, actionId, event) ->
		{
			if(actionId == EditorInfo.IME_ACTION_SEND)
			{
				if(!mEdOdometer.getText().toString().isEmpty())
				{
					GraphicHelper.keyboardHide(requireActivity(), null);
					finishOdometerView();
				}
                return true;
			}
			return false;
		});
	}

	@Override
	public void onDestroy()
	{
		// Releases the keyboard-hide subscription made in onViewCreated; zeroing marks that none
		// is held.
		Flow.instance().unsubscribe(mKeyboardToken);
		mKeyboardToken = 0;
		super.onDestroy();
	}

	//******************  Control    ********************************************************/

	/** Sets the view dependent to the work time state (cycle)  */
	private void setView()
	{
		Logger.get().d(TAG, "setView()");

		int state = mBookingData.getState();
		// The state numbers come from BookingData: 11 plate, 12 odometer, 30 signature, 50 and 60
		// booking buttons (60 with finish disabled), 70 closing time. Any other value finishes the
		// host activity.
		switch(state)
		{
			case 11:
				setViewToCarIdent();
				break;
			case 12:
				setViewToOdometer();
				break;
			case 30:
				signDrive();
				break;
			case 50:
				initBooking(false);
				break;
			case 60:
				initBooking(true);
				break;
			case 70:
				initCloseDrive();
				break;
			default:
				getActivity().finish();
		}
	}

	/**
	 * Lower bound for the closing time. initCloseDrive fills it with the drive start as a short
	 * time string, and getTime reads it as the minimum.
	 */
	private String mDriveEndTime = "";

	/**
	 * Shows the time selection to close the drive.
	 * The time will be limited from drive start to 23:59
	 */
	private void initCloseDrive()
	{
		// The drive start comes from the "ts_from" intent extra. It is shown as the hint, so an
		// empty field means the start time both here and in getTime and openTimePickerDialog.
		Logger.get().d(TAG, "initCloseDrive()");

		setHeader(true);

		//Get drive start time
		long driveLastModifiedDate = getActivity().getIntent().getExtras().getLong("ts_from");
		String driveStartTime = DateTimeUtils.toShortTimeString(driveLastModifiedDate);

		//Default set from drive start time
		mDriveEndTime = driveStartTime;
		mTvSetTime.setHint(mDriveEndTime);

		//Set the last possible time to 23:59
		mTvDriveEndTo.setText("23:59");

		mClSetTime.setVisibility(View.VISIBLE);
	}

	/** Shows a list of cached license plates of open drive  */
	private void setViewToCarIdent()
	{
		Logger.get().d(TAG, "setViewToCarIdent()");

		// Recent plates come from the provider, with the driver hexkey as the only selection
		// argument. Each row's car_ident is added in cursor order. With no rows the list stays
		// hidden and has no adapter, so the height helper below returns early.
		try(Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(DrivingTimeProvider.getUri(DrivingTimeProvider.CONTENT_LAST_CAR_IDENTS), null, null, new String[]{mBookingData.getDriverHexkey()}, null))
		{
			if(cursor != null && cursor.moveToFirst())
			{
				List<String> licenseList = new ArrayList<>();
				do
				{
					licenseList.add(cursor.getString(cursor.getColumnIndexOrThrow("car_ident")));
				} while(cursor.moveToNext());

				mListViewCarIdent.setVisibility(View.VISIBLE);
				// The item layout differs on Garmin devices, but both are read through
				// android.R.id.text1.
				int layout = Device.get().isGarmin() ? R.layout.list_item_gen_single_garmin : R.layout.list_item_gen_single;
				mListViewCarIdent.setAdapter(new ArrayAdapter<String>(getContext(), layout, android.R.id.text1, licenseList));

				// Tapping a row takes its text as the plate and advances exactly like typing it
				// and pressing next.
				mListViewCarIdent.setOnItemClickListener((adapterView, view, position, id) ->
				{
					String text = ((TextView)view.findViewById(android.R.id.text1)).getText().toString();
					mBookingData.setCarIdent(text);
					setView();
				});
			}
		}

		// Called after the adapter is set so every row is measured, then the plate panel is shown
		// with the driver-only header.
		setListViewHeightBasedOnChildren(mListViewCarIdent);
		mClViewCar.setVisibility(View.VISIBLE);
		setHeader(false);
	}

	/**
	 * Sizes the ListView to the summed height of all rows plus dividers so that every row shows at
	 * once. For example, three rows of 48 px with a 1 px divider give 48*3 + 1*2 = 146 px.
	 */
	private void setListViewHeightBasedOnChildren(ListView listView)
	{
		ListAdapter listAdapter = listView.getAdapter();

		if(listAdapter == null)
		{
			// pre-condition
			return;
		}

		// Get listView's total height.

		int totalHeight = 0;

		// Get listView's items width.
		int itemWidth = listView.getWidth();

		// Get listView's item width measureSpec.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.UNSPECIFIED);

		// The previous row view is passed back as the convert view, so the adapter may reuse one
		// view for all measurements.
		View item = null;

		// Loop all list data.
		for(int i = 0; i < listAdapter.getCount(); i++)
		{
			// Get each list item's View reference.
			item = listAdapter.getView(i, item, listView);

			// For the first list item: set LayoutParams with wrapped height.
			if(i == 0) item.setLayoutParams(new ViewGroup.LayoutParams(widthMeasureSpec, ViewGroup.LayoutParams.WRAP_CONTENT));

			// A height spec of 0 decodes as UNSPECIFIED with size 0, letting each row report its
			// natural height.
			item.measure(widthMeasureSpec, 0);
			totalHeight += item.getMeasuredHeight();
		}

		// Get listview layout params.
		ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
		// Dividers sit only between rows, so with one row the divider term is zero.
		layoutParams.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// Set listview height.
		listView.setLayoutParams(layoutParams);
		listView.requestLayout();
	}

	/** Shows the odometer entry field  */
	private void setViewToOdometer()
	{
		// Only the odometer panel is shown. The field defaults to the model's odometer, which is
		// then replaced by the newest booking for the same plate whose odometer is not -1, ordered
		// by entry_date.
		Logger.get().d(TAG, "setViewToOdometer()");

		setHeader(true);
		mClViewCar.setVisibility(View.GONE);
		mClViewBooking.setVisibility(View.GONE);
		mClSetTime.setVisibility(View.GONE);

		mClViewOdometer.setVisibility(View.VISIBLE);

		//Init with current ODO
		long odometer = mBookingData.getOdometer();

		//Take the latest ODO of this car to predict new odometer
		try(Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(DrivingTimeProvider.getUri(DrivingTimeProvider.CONTENT_BOOKING), null, "car_ident = ? AND odometer != -1 ", new String[]{mBookingData.getCarIdent()}, "entry_date DESC"))
		{
			if(cursor != null && cursor.moveToFirst()) odometer = cursor.getLong(cursor.getColumnIndexOrThrow("odometer"));
		}

		mEdOdometer.setText(String.valueOf(odometer));
		mEdOdometer.requestFocus();

		// The hint ">= N" is also the validation minimum: checkOdometerRange drops its first three
		// characters, so this format must stay in step with that code. For example, a last booking
		// of 45200 gives the field "45200" and the hint ">= 45200".
		mTvOdometerHelp.setText(String.format(">= %s", String.valueOf(odometer)));
	}

	/**
	 * Sets the header text.
	 * First the Driver-Name, in second line optional the CarNumber
	 * @param setCarInfo true to show the license plate line
	 */
	private void setHeader(boolean setCarInfo)
	{
		// Names longer than 20 characters are cut to their first 19 characters plus the ellipsis
		// string. A name of exactly 20 characters is kept whole.
		String offlineDrivername = mBookingData.getDrivername();
		String drivername = offlineDrivername.length() > 20 ? offlineDrivername.substring(0, 19) + getResources().getString(R.string.ellipsis) : offlineDrivername;
		Spannable driverTitle = new SpannableString(String.format("%s: %s", getResources().getString(R.string.driver), drivername));
		// The span length is the label length plus one, so the label and its colon are coloured.
		// For example, "Driver" (6 characters) colours characters 0 to 7, that is "Driver:".
		driverTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_dark)), 0, getResources().getString(R.string.driver).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mTvViewInitDriver.setText(driverTitle);

		// The plate line appears only when requested; the plate-entry step passes false because no
		// plate has been chosen yet.
		if(setCarInfo)
		{
			Spannable carIdent = new SpannableString(String.format("%s: %s", getResources().getString(R.string.license_plate), mBookingData.getCarIdent()));
			carIdent.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_dark)), 0, getResources().getString(R.string.license_plate).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mTvViewInitCar.setVisibility(View.VISIBLE);
			mTvViewInitCar.setText(carIdent);
		}
		else
			mTvViewInitCar.setVisibility(View.GONE);

		mTvViewInitDriver.setText(driverTitle);
	}

	/**
	 * Validates and finish odometer input by clicking on "Next" button.
	 * This can be done also with keyboard.
	 */
	private void finishOdometerView()
	{
		Logger.get().d(TAG, "finishOdometerView()");

		// The help text holds the minimum; on failure the error label is shown, and the model and
		// step stay unchanged.
		String odo = mEdOdometer.getText().toString();
		String odoHelp = mTvOdometerHelp.getText().toString();
		if(!checkOdometerRange(odo, odoHelp))
		{
			//Show error message if odometer was entered wrong
			mTvErrorOdometer.setVisibility(View.VISIBLE);
			return;
		}

		// After the range check passes, the value is stored and setView moves to whatever state
		// follows.
		mBookingData.setOdometer(Integer.valueOf(odo));
		setView();
	}

	/** Opens the PNF-activity to enter the sign  */
	private void signDrive()
	{
		// Builds an in-memory form with one mandatory signature entry at position 1 and id
		// SIGN_DRIVE_FINISH; its id type becomes ALLOCATION if none is set. determineSurePnfID
		// hands the fragment and an id to a callback that launches mOpenForm, whose handler above
		// receives the result.
		Logger.get().d(TAG, "signDrive()");

		//Build signature-PNF layout
		ArrayList<CustomDialogTable.CustomDialogEntry> pnfEntries = new ArrayList<>();

		CustomDialogTable.CustomDialogEntry signature = new CustomDialogTable.CustomDialogEntry();
		signature.Position = 1;
		signature.Title = getResources().getString(R.string.signature);
		signature.Mandatory = true;
		signature.Type = CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_SIGNATURE;
		signature.setValue("");
		pnfEntries.add(signature);

		CustomDialogTable pnf = new CustomDialogTable();
		pnf.Id = SIGN_DRIVE_FINISH;
		pnf.Title = getResources().getString(R.string.sign_drive);
		pnf.Entries = pnfEntries.toArray(new CustomDialogTable.CustomDialogEntry[0]);
		pnf.setIdTypeIfNone(PnfTable.ID_TYPE.ALLOCATION);

		FormUtils.determineSurePnfID(this, (fragment, pnf_id) -> fragment.mOpenForm.launch(new Contracts.FormInputCustom(pnf, pnf_id)));
	}

	/**
	 * This method is used to get a valid time in close drive mode.
	 * The entered time is limited between the start of the drive and 23:59.
	 * @return Returns true if a valid time is set, else false.
	 */
	private boolean getTime()
	{
		// Checks the picked time against the window from mDriveEndTime to 23:59, and an empty
		// field counts as the minimum. A valid time turns the text white and sets the entry date
		// from the start timestamp's date plus that time. An invalid time turns it red and leaves
		// the entry date untouched. For example, a start of 08:30 with a pick of 07:15 returns
		// false.
		Logger.get().d(TAG, "getTime()");
		Bundle extras = getActivity().getIntent().getExtras();
		long driveStartTime = extras.getLong("ts_from");

		String min = mDriveEndTime;
		String max = "23:59";
		String entered = mTvSetTime.getText().toString();
		String prefferedTime = entered.isEmpty() ? min : entered;

		if(TimeUtils.checkTimeRange(prefferedTime, min, max))
			mTvSetTime.setTextColor(Color.WHITE);
		else
		{
			mTvSetTime.setTextColor(Color.RED);
			return false;
		}

		long date = Utils.getTSfromDate(driveStartTime, prefferedTime);
		mBookingData.setEntryDate(date);
		return true;
	}

	/** Shows the booking-buttons  */
	private void initBooking(boolean driveIsOpen)
	{
		Logger.get().d(TAG, "initBooking()");

		setHeader(true);

		// The button matching the last action is disabled and drawn as active, using the same
		// numbers onClick assigns: 1 drive, 2 driving break, 3 break, 4 diverse, 5 standby. Other
		// values leave every button as it is.
		switch(mBookingData.getLastAction())
		{
			default:
				break;
			case 1:
				mBtnViewBookingDrive.setEnabled(false);
				mBtnViewBookingDrive.setBackground(getResources().getDrawable(R.drawable.button_background_normal_active));
				mBtnViewBookingDrive.setTextColor(getResources().getColor(R.color.text_light));
				mBtnViewBookingDrive.setTypeface(mBtnViewBookingDrive.getTypeface(), Typeface.BOLD);
				break;
			case 2:
				mBtnViewBookingDrivingBreak.setEnabled(false);
				mBtnViewBookingDrivingBreak.setBackground(getResources().getDrawable(R.drawable.button_background_normal_active));
				mBtnViewBookingDrivingBreak.setTextColor(getResources().getColor(R.color.text_light));
				mBtnViewBookingDrivingBreak.setTypeface(mBtnViewBookingDrivingBreak.getTypeface(), Typeface.BOLD);
				break;
			case 3:
				mBtnViewBookingBreak.setEnabled(false);
				mBtnViewBookingBreak.setBackground(getResources().getDrawable(R.drawable.button_background_normal_active));
				mBtnViewBookingBreak.setTextColor(getResources().getColor(R.color.text_light));
				mBtnViewBookingBreak.setTypeface(mBtnViewBookingBreak.getTypeface(), Typeface.BOLD);
				break;
			case 4:
				mBtnViewBookingDiverse.setEnabled(false);
				mBtnViewBookingDiverse.setBackground(getResources().getDrawable(R.drawable.button_background_normal_active));
				mBtnViewBookingDiverse.setTextColor(getResources().getColor(R.color.text_light));
				mBtnViewBookingDiverse.setTypeface(mBtnViewBookingDiverse.getTypeface(), Typeface.BOLD);
				break;
			case 5:
				mBtnViewBookingStandby.setEnabled(false);
				mBtnViewBookingStandby.setBackground(getResources().getDrawable(R.drawable.button_background_normal_active));
				mBtnViewBookingStandby.setTextColor(getResources().getColor(R.color.text_light));
				mBtnViewBookingStandby.setTypeface(mBtnViewBookingStandby.getTypeface(), Typeface.BOLD);
				break;
		}

		// State 60 calls this with true, and then the finish button cannot be used.
		if(driveIsOpen)
		{
			mBtnViewBookingDriveFinish.setEnabled(false);
		}

		mClViewCar.setVisibility(View.GONE);
		mClViewOdometer.setVisibility(View.GONE);
		mClViewBooking.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(final View view)
	{
		Logger.get().d(TAG, "onClick()");

		// The remark is copied before every dispatch, so any save, including one after signing,
		// carries the current text.
		mBookingData.setRemark(mEtRemarks.getText().toString());

		if(view.getId() == R.id.dt_view_car_iv_next)
		{
			mBookingData.setCarIdent(mEdCarIdent.getText().toString());
			setView();
		}
		else if(view.getId() == R.id.dt_view_odometer_iv_next)
		{
			finishOdometerView();
		}
		else if(view.getId() == R.id.dt_view_booking_btn_drive)
		{
			// Each booking button sets its action number and saves at once without another
			// setView.
			mBookingData.setAction(1);
			saveData();
		}
		else if(view.getId() == R.id.dt_view_booking_btn_break)
		{
			mBookingData.setAction(3);
			saveData();
		}
		else if(view.getId() == R.id.dt_view_booking_btn_drive_break)
		{
			mBookingData.setAction(2);
			saveData();
		}
		else if(view.getId() == R.id.dt_view_booking_btn_diverse)
		{
			mBookingData.setAction(4);
			saveData();
		}
		else if(view.getId() == R.id.dt_view_booking_btn_standby)
		{
			mBookingData.setAction(5);
			saveData();
		}
		else if(view.getId() == R.id.dt_view_booking_btn_drive_finish)
		{
			// Finish does not save here: it sets action 7, stamps the current time and lets the
			// resulting state pick the next screen.
			mBookingData.setAction(7);
			mBookingData.setEntryDate(System.currentTimeMillis());
			setView();
		}
		else if(view.getId() == R.id.dt_view_set_time_iv_next)
		{
			// On the time screen setView runs only if getTime accepted the time; otherwise the
			// step stays with the field in red.
			mBookingData.setAction(7);
			if(getTime()) setView();
		}
	}

	/** Launches sending of aggregated data to the server  */
	private void saveData()
	{
		// BookingData.saveData returns a chained result. On success a toast naming the driver is
		// shown and then the host activity is finished; on failure the error is logged and an
		// error toast appears.
		Logger.get().d(TAG, "saveData()");
		mBookingData.saveData()
				.thenAcceptAsync(result -> AppUtils.successToast(String.format(getResources().getString(R.string.message_worktime_booking_completed), mBookingData.getDrivername()), true))
				.thenAcceptUI(result -> GraphicHelper.ensureActivityBy(this).finish())
				.whenCompleteAsync(Logger.onFailedResult(TAG, "saveData() failed", ex -> AppUtils.toast(R.string.error, true)));
	}

	/**
	 * Checks the entered odometer: it must not be empty, not 0 and
	 * not less than the value shown in the hint.
	 * @param odometer Odometer Field
	 * @param odometerHelp Hint with the minimal odometer
	 * @return Returns true if the odometer is allow.
	 */
	private boolean checkOdometerRange(String odometer, String odometerHelp)
	{
		if(Logger.get().isEnabled()) Logger.get().d(TAG, "checkOdometerRange()");

		// An empty entry fails without showing the error label here; finishOdometerView shows it.
		if(odometer.isEmpty()) return false;

		// The help text is ">= N", so substring(3) leaves N. With ">= 45200", 45100 fails and
		// 45300 passes. Zero is rejected even when the hint is ">= 0".
		int odo = Integer.parseInt(odometer);
		//Cut off the '>= ' prefix of the hint
		int odoPrevDay = Integer.parseInt(odometerHelp.substring(3));

		if(odo >= odoPrevDay && odo != 0) return true;

		mTvErrorOdometer.setVisibility(View.VISIBLE);
		return false;
	}

	/** Handles click on "select time"   */
	private void openTimePickerDialog(@NonNull View view)
	{
		// Uses the field text, or the hint when it is empty (the drive start set in
		// initCloseDrive), split at ':' into hour and minute. For example, "08:30" gives 8 and 30.
		TextView textField = (TextView) view;
		String preselectedTimeString = textField.getText().toString();
		if(preselectedTimeString.isEmpty()) preselectedTimeString = textField.getHint().toString();
		String[] split = preselectedTimeString.split(":");
		int hourOfDay = Integer.parseInt(split[0]);
		int minute = Integer.parseInt(split[1]);

		showTimePickerDialog(hourOfDay, minute, view.getId());
	}

	private void showTimePickerDialog(int hourOfDay, int minute, int id)
	{
		// Opens a 24-hour picker preset to the parsed time. The chosen hour and minute are written
		// back joined by a colon, for example 14 and 30 as "14:30", and getTime revalidates
		// immediately to recolour the field.
		mEditId = id;
		mTimePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute)
			{
				mTvSetTime.setText(String.format("%d:%d", hour, minute));
				getTime();
			}
		}, hourOfDay, minute, true);
		mTimePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Dropping the reference on dismiss means a new dialog is built on every tap.
				mTimePickerDialog = null;
			}
		});
		mTimePickerDialog.show();
	}
}
