package de.belmeza.yellowfleetapp.workflows.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.DateTimePicker;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.GuiUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.views.ScannableEditTextView;
import de.belmeza.yellowfleetapp.workflows.model.TourCreateData;
import de.belmeza.yellowfleetapp.workflows.model.TourCreateModel;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public class TourCreateActivity extends BaseActivity implements DateTimePicker.DateTimeCallback
{
  public static final String TAG_BASE       = "TourCreate";
  private static final String TAG            = TAG_BASE + "_Activity";
  private static final String SAVE_FRAG      = "save_frag";

  /**
   * The Fragment containing the layout
   */
  private TourCreateFragment mFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_container);

    // A fresh fragment starts empty. After recreation, the instance saved under SAVE_FRAG is
    // reused so entered values are kept.
    if (savedInstanceState == null)
    {
      mFragment = new TourCreateFragment();
    }
    else
    {
      mFragment = (TourCreateFragment) getSupportFragmentManager().getFragment(savedInstanceState, SAVE_FRAG);
    }

    getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragmentXml, mFragment)
            .commit();

    // show the back arrow
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
  }

  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Pairs with getFragment in onCreate under the same key.
    getSupportFragmentManager().putFragment(outState, SAVE_FRAG, mFragment);
  }

  @Override
  public void onBackPressed()
  {
    if (Logger.get().isEnabled()) { Logger.get().d(TAG, "onBackPressed()"); }

    // Without changes the activity leaves at once. Otherwise it asks first, and "no" keeps it
    // open.
    if (!hasChanges())
    {
      setResult(RESULT_CANCELED);
      finish();
    }
    else
    {
      new AlertDialog.Builder(this)
              .setTitle(Objects.requireNonNull(getSupportActionBar()).getTitle())
              .setMessage(R.string.cancel_recording)
              .setCancelable(false)
              .setNegativeButton(android.R.string.no, null)
              .setPositiveButton(android.R.string.yes, (dialog, which) ->
              {
                setResult(RESULT_CANCELED);
                finish();
              })
              .show();
    }
  }

  @Override
  public void onDateTimeSet(boolean validInput, int id, DateTimePicker.Type type,
      int year, int month, int day, int hour, int minute, int second,
      GregorianCalendar calendar, DateTime dateTime, int viewId)
  {
    // id is the picker's request code and viewId the date field it was opened for. The fragment
    // ignores any id other than its REQUEST_CODE.
    mFragment.setDateTime(id, calendar, viewId);
  }

  /**
   * Creates the Order create Fragment.
   */
  public static class TourCreateFragment extends Fragment implements ScannableEditTextView.OnScanButtonClickListener, View.OnClickListener, TextWatcher
  {
    private static final String TAG          = TAG_BASE + "_Fragment";
    
    /** Request code for date and time picker */
    private static final int REQUEST_CODE   = 0x162e; // 5678
    
    /** Define element members. */
    private ScannableEditTextView mOrderNumber;
    private ScannableEditTextView mOrderDescription;
    private ScannableEditTextView mOrderName1;
    private ScannableEditTextView mOrderName2;
    private EditText mOrderStreet;
    private EditText mOrderHouseNumber;
    private EditText mOrderZipCode;
    private EditText mOrderCity;
    private EditText mOrderCountry;
    private ScannableEditTextView mOrderContact;
    private TextView mOrderDateFrom;
    private TextView mOrderDateTo;
    private TextView mOrderAction;
    private ScannableEditTextView mOrderPackageCount;
    private ScannableEditTextView mOrderUnit;
    private TextView mOrderDialog;
    private LinearLayout mOrderDialogView;
    private TextView mSummaryMessage;

    // Input field taking the scan result
    private ScannableEditTextView mInput                        = null;
    /**
     * A null result, or no target field, is dropped. The text is selected so the next typing
     * replaces it.
     */
    private final Contracts.Registration<Contracts.PickNfc.Input, NfcResultParser> mGetNfc = new Contracts.Registration<>(
      Contracts.PickNfc::new, (result) ->
    {
      if ((result != null) && (mInput != null))
      {
        mInput.setText(result.getResult(false));
        mInput.selectAll();
      }
    });
    private final Contracts.Registration<Pair<String,String>, String> mGetBarCode =
    new Contracts.Registration<>(Contracts.PickBarCode::new, (result) ->
    {
      if ((result != null) && (mInput != null))
      {
        mInput.setText(result);
        mInput.selectAll();
      }
    });
  
    /**
     * Default empty constructor.
     */
    public TourCreateFragment() {}
  
    /**
     * Creates the view.
     * @param inflater inflater
     * @param container container view
     * @param savedInstanceState saved instance
     * @return created view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
      return inflater.inflate(R.layout.fragment_order_create, container, false);
    }
  
    /**
     * Called immediately after onCreateView() has returned, but before any saved state has been restored in to the view. This gives subclasses a chance to initialize themselves once they know their view hierarchy has been completely created. The fragment's view hierarchy is not however attached to its parent at this point.
     * @param view The View returned by onCreateView().
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
      if (Logger.get().isEnabled()) { Logger.get().d(TAG, "onViewCreated()"); }
    
      super.onViewCreated(view, savedInstanceState);
    
      // Initialize the different elements of the view
      mOrderNumber = view.findViewById(R.id.order_number);
      mOrderDescription = view.findViewById(R.id.order_description);
      mOrderDescription.setTag(mOrderDescription.getId());
      mOrderName1 = view.findViewById(R.id.order_name1);
      mOrderName2 = view.findViewById(R.id.order_name2);
      mOrderStreet = view.findViewById(R.id.order_street);
      mOrderHouseNumber = view.findViewById(R.id.order_house_number);
      mOrderZipCode = view.findViewById(R.id.order_zip_code);
      mOrderCity = view.findViewById(R.id.order_city);
      mOrderCountry = view.findViewById(R.id.order_country);
      mOrderContact = view.findViewById(R.id.order_contact);
      mOrderDateFrom = view.findViewById(R.id.order_date_from);
      mOrderDateTo = view.findViewById(R.id.order_date_to);
      mOrderAction = view.findViewById(R.id.order_action);
      // Starts as short 0, the same type openSpinner stores (0, 10 or 20). getValues casts the tag
      // to Short.
      mOrderAction.setTag((short) 0);
      mOrderPackageCount = view.findViewById(R.id.order_package_count);
      mOrderPackageCount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      mOrderUnit = view.findViewById(R.id.order_unit);
      mOrderDialog = view.findViewById(R.id.order_dialog);
      mOrderDialogView = view.findViewById(R.id.ll_form);
      // Stays hidden until the model reports a default form.
      mOrderDialogView.setVisibility(View.GONE);
      mSummaryMessage = view.findViewById(R.id.summaryMessage);
      // Shown only when send() finds an empty order number.
      mSummaryMessage.setVisibility(View.GONE);
    
      // Observe the model
      new ViewModelProvider(this).get(TourCreateModel.class)
        .getData()
        .observe(getViewLifecycleOwner(), data ->
      {
        // Initialize the fields
        mOrderNumber.setText(data.Number);
        mOrderDescription.setText(data.Description);
        mOrderName1.setText(data.Name1);
        mOrderName2.setText(data.Name2);
        mOrderStreet.setText(data.Street);
        mOrderHouseNumber.setText(data.HouseNumber);
        mOrderZipCode.setText(data.ZipCode);
        mOrderCity.setText(data.City);
        mOrderCountry.setText(data.Country);
        mOrderContact.setText(data.Contact);
        mOrderDateFrom.setText(formatCalendar(data.DateFrom));
        mOrderDateTo.setText(formatCalendar(data.DateTo));
        // getValues and the picker read the calendar back from these tags, not from the text.
        mOrderDateFrom.setTag(data.DateFrom);
        mOrderDateTo.setTag(data.DateTo);
        // Maps the action code to an array index. For example, code 20 gives index 2, and an
        // unknown code gives index 0.
        mOrderAction.setText(getResources().getStringArray(R.array.order_action)[getSelectedAction(data.Action)]);
        mOrderAction.setTag(data.Action);
        mOrderUnit.setText(data.Unit);
        mOrderPackageCount.setText(String.valueOf(data.UnitCount));
      });
    
      // Observe the dialog
      new ViewModelProvider(this).get(TourCreateModel.class)
        .getDefaultForm()
        .observe(getViewLifecycleOwner(), data ->
      {
        // A null form leaves the form row hidden.
        if (data != null)
        {
          mOrderDialogView.setVisibility(View.VISIBLE);
          mOrderDialog.setText(data.Title);
        }
      });
    
      // Set event listeners
      mOrderAction.setOnClickListener(this);
      mOrderDateFrom.setOnClickListener(this);
      mOrderDateTo.setOnClickListener(this);
      // Only the order number is watched, because it is the field whose emptiness shows the
      // summary message.
      mOrderNumber.addTextChangedListener(this);
    
      // Adjust action filter
      mOrderPackageCount.addFilterNumeric(false, false);
    
      // Register the scan button click listeners
      mOrderNumber.setListener(this);
      mOrderName1.setListener(this);
      mOrderName2.setListener(this);
      mOrderContact.setListener(this);
      mOrderPackageCount.setListener(this);
      mOrderUnit.setListener(this);
      mOrderDescription.setListener(this);
    }
  
    /**
     * Retrieve the values of the fields.
     * @return values of the fields
     */
    private @NotNull TourCreateData getValues()
    {
      Logger.get().d(TAG, "store()");
      return new TourCreateData(
      mOrderNumber.getText(),
      mOrderDescription.getText(),
      mOrderName1.getText(),
      mOrderName2.getText(),
      mOrderStreet.getText().toString(),
      mOrderHouseNumber.getText().toString(),
      mOrderZipCode.getText().toString(),
      mOrderCity.getText().toString(),
      mOrderContact.getText(),
      ((GregorianCalendar) mOrderDateFrom.getTag()),
      ((GregorianCalendar) mOrderDateTo.getTag()),
      (Short) mOrderAction.getTag(),
      mOrderUnit.getText(),
      mOrderPackageCount.getText(),
      mOrderCountry.getText().toString()
      );
    }
  
    /**
     * Called when the Fragment is paused.
     */
    @Override
    public void onPause()
    {
      Logger.get().d(TAG, "onPause()");
      // Writes the current input back into the view model. When the view is recreated, the data
      // observer refills the fields from it.
      TourCreateData data = getValues();
    
      new ViewModelProvider(this).get(TourCreateModel.class).setData(data);
    
      super.onPause();
    }
  
    /**
     * Image the menu and lifecycle to the activity.
     * @param context contect of the activity
     */
    @Override
    public void onAttach(@NonNull Context context)
    {
      super.onAttach(context);
    
      final Lifecycle lifecycle = getLifecycle();
   
      // Create the menu
      lifecycle.addObserver(new YfMenu(YfMenu.CreateStrategy.CLEAR, R.menu.menu_send, this::yfOptionsItemSelected, this::yfPrepareOptionsMenu));
    
      // Register the NFC
      lifecycle.addObserver(mGetNfc);
    
      // Register the barcode
      lifecycle.addObserver(mGetBarCode);
    }
  
    /**
     * Prepare the menu.
     * @param menu the menu instance
     */
    @SuppressWarnings("unused")
    public void yfPrepareOptionsMenu(@NotNull Menu menu)
    {
      MenuItem sendItem = menu.findItem(R.id.action_send);
      if (sendItem != null)
      {
        sendItem.setVisible(true);
      }
    }
  
    /**
     * Handle menu item selected.
     * @param item item selected
     * @return is the item handled
     */
    @SuppressWarnings("unused")
    public boolean yfOptionsItemSelected(@NotNull MenuItem item)
    {
      final int id = item.getItemId();
    
      if (id == android.R.id.home)
      {
        // Routed through the activity so home gets the same unsaved-changes confirmation as the
        // back key.
        requireActivity().onBackPressed();
        return true;
      }
      else if (id == R.id.action_send)
      {
        // Check the fields, handle the data and send it to the server
        send();
        return true;
      }
    
      return false;
    }
  
    /**
     * Called when a view has been clicked.
     * @param view The view that was clicked.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View view)
    {
      // Open the spinner
      if (view.getId() == R.id.order_action)
      {
        openSpinner();
      }
      // Show picker and set result to text view
      else if (view.getId() == R.id.order_date_from || view.getId() == R.id.order_date_to)
      {
        // Show DateTime picker
        showDateTimePicker(view.getId(), (view.getTag() != null) ? (GregorianCalendar) view.getTag() : new GregorianCalendar());
      }
    }
  
    /**
     * Open the spinner dialog.
     */
    private void openSpinner()
    {
      // Preselects the item from the current tag. With no tag, the first item is used.
      short action = ((mOrderAction.getTag() != null) ? getSelectedAction((short)mOrderAction.getTag()) : 0);
    
      new AlertDialog.Builder(requireActivity())
              .setTitle(R.string.action)
              .setCancelable(true)
              .setSingleChoiceItems(getResources().getStringArray(R.array.order_action), action, (dialog, position) ->
              {
                mOrderAction.setText(getResources().getStringArray(R.array.order_action)[position]);
    
                // Index to code: 0→0, 1→10, 2→20. getSelectedAction is the inverse. Both must
                // match the order of R.array.order_action.
                switch (position)
                {
                  case 1:
                    mOrderAction.setTag((short) 10);
                    break;
    
                  case 2:
                    mOrderAction.setTag((short) 20);
                    break;
    
                  case 0:
                  default:
                  mOrderAction.setTag((short) 0);
                  break;
                }
    
                dialog.dismiss();
              })
              .show();
    }
  
    /**
     * This method is called to notify you that, within s, the
     * count characters beginning at start have just replaced old text that
     * had length before.  It is an error to attempt to make changes to s from
     * this callback.
     * @param s character sequence
     * @param start start position
     * @param before chracters before
     * @param count count characters
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
  
    /**
     * This method is called to notify you that, within s, the
     * count characters beginning at start are about to be replaced
     * by new text with length after.  It is an error to attempt to
     * make changes to s from this callback.
     * @param s character sequence
     * @param start start position
     * @param count characters to be replaced
     * @param after count of new characters
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  
    /**
     * This method is called to notify you that, somewhere within
     * s, the text has been changed.  It is legitimate to make
     * further changes to s from this callback, but be careful not to
     * get yourself into an infinite loop, because any changes you make
     * will cause this method to be called again recursively.
     * @param s altered editable
     */
    @Override
    public void afterTextChanged(Editable s)
    {
      // Only non-empty text hides the message. Clearing the field does not bring it back until the
      // next send().
      if (!TextUtils.isEmpty(s))
      {
        mSummaryMessage.setText("");
        mSummaryMessage.setVisibility(View.GONE);
      }
    }
  
    /**
     * Read a BarCode or an NFC tag.
     *
     * @param view the view field taking the result
     * @param button identifies the button used
     */
    @Override
    public void onScanButtonClick(ScannableEditTextView view, ScannableEditTextView.ScannableButtons button)
    {
      Logger.get().d(TAG, "onScanButtonClick() " + button);
    
      // Set before launching so the result callbacks know their target. Other buttons update
      // mInput but launch nothing.
      mInput = view;
    
      if (button == ScannableEditTextView.ScannableButtons.NFC)
      {
        mGetNfc.launch(null);
      }
      else if (button == ScannableEditTextView.ScannableButtons.BARCODE)
      {
        mGetBarCode.launch(null);
      }
    }
  
    /**
     * Check the data and send to the server.
     */
    private void send()
    {
      Logger.get().d(TAG, "send()");
    
      // Every check runs instead of stopping at the first. This way each over-long field gets its
      // own error, and errors counts them all.
      int errors = 0;
    
      // An empty or whitespace-only number is reported in the summary line rather than on the
      // field itself.
      if (mOrderNumber.getText().trim().equals(""))
      {
        mSummaryMessage.setText(R.string.mandatory_field);
        mSummaryMessage.setVisibility(View.VISIBLE);
        errors++;
      }
      // Maximum lengths in characters: number 20, description 500, unit 50, names 100, contact
      // 200, street 100, house number 10, zip code 10, city 100, country 3.
      if (mOrderNumber.length() > 20)
      {
        mOrderNumber.setError(String.format(getString(R.string.error_maximum_field_length), "20"));
        errors++;
      }
      if (mOrderDescription.length() > 500)
      {
        mOrderDescription.setError(String.format(getString(R.string.error_maximum_field_length), "500"));
        errors++;
      }
      if (mOrderUnit.length() > 50)
      {
        mOrderUnit.setError(String.format(getString(R.string.error_maximum_field_length), "50"));
        errors++;
      }
      if (mOrderName1.length() > 100)
      {
        mOrderName1.setError(String.format(getString(R.string.error_maximum_field_length), "100"));
        errors++;
      }
      if (mOrderName2.length() > 100)
      {
        mOrderName2.setError(String.format(getString(R.string.error_maximum_field_length), "100"));
        errors++;
      }
      if (mOrderContact.length() > 200)
      {
        mOrderContact.setError(String.format(getString(R.string.error_maximum_field_length), "200"));
        errors++;
      }
      if (mOrderStreet.length() > 100)
      {
        mOrderStreet.setError(String.format(getString(R.string.error_maximum_field_length), "100"));
        errors++;
      }
      if (mOrderHouseNumber.length() > 10)
      {
        mOrderHouseNumber.setError(String.format(getString(R.string.error_maximum_field_length), "10"));
        errors++;
      }
      if (mOrderZipCode.length() > 10)
      {
        mOrderZipCode.setError(String.format(getString(R.string.error_maximum_field_length), "10"));
        errors++;
      }
      if (mOrderCity.length() > 100)
      {
        mOrderCity.setError(String.format(getString(R.string.error_maximum_field_length), "100"));
        errors++;
      }
      if (mOrderCountry.length() > 3)
      {
        mOrderCountry.setError(String.format(getString(R.string.error_maximum_field_length), "3"));
        errors++;
      }
    
      // Any error stops here with a toast. Nothing is stored and no order is created.
      if (errors != 0)
      {
        AppUtils.toast(R.string.input_error, true);
        return;
      }
    
      // Store the result in the model and create the order
      new ViewModelProvider(this).get(TourCreateModel.class).createOrder(requireActivity(), getValues());
    }
  
    /**
     * Format the date and time as string.
     * @param date date to format
     * @return formatted date and time
     */
    private String formatCalendar(@NotNull GregorianCalendar date)
    {
      // Two-digit day and month, four-digit year and 24-hour time, separated by dots and a space.
      return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(date.getTime());
    }

    /**
     * Open the DateTimePicker
     * @param id date field Id
     * @param calendar date to init the picker
     */
    private void showDateTimePicker(int id, @NotNull GregorianCalendar calendar)
    {
      // Opened with REQUEST_CODE and the field's view id. The callback hands both back, so
      // setDateTime knows which field to fill.
      new DateTimePicker(requireActivity().getSupportFragmentManager(), TAG,
              REQUEST_CODE, DateTimePicker.Type.DATETIME,
              calendar,
              false,
              true,
              id,
              null);
    }

    /**
     * Store selected date and time. Update element.
     *
     * @param id ID of the picker to handle
     * @param calendar date to store
     * @param viewId ID of the date field
     */
    public void setDateTime(int id, GregorianCalendar calendar, int viewId)
    {
      Logger.get().d(TAG, formatCalendar(calendar));

      // Only results for REQUEST_CODE are handled; any other id is ignored.
      switch (id)
      {
        case REQUEST_CODE:    // Date
          AppUtils.runOnMainLoop(() ->
          {
            // Tag and text are updated together so getValues and the display agree. The colour
            // changes to primary once a date has been chosen.
            if (viewId == R.id.order_date_from)
            {
              mOrderDateFrom.setTag(calendar);
              mOrderDateFrom.setText(formatCalendar(calendar));
              mOrderDateFrom.setTextColor(GuiUtils.getColor(getContext(), R.color.text_primary));
            }
            else if (viewId == R.id.order_date_to)
            {
              mOrderDateTo.setTag(calendar);
              mOrderDateTo.setText(formatCalendar(calendar));
              mOrderDateTo.setTextColor(GuiUtils.getColor(getContext(), R.color.text_primary));
            }
          });
          break;
      }
    }
  
    /**
     * Return the selected action.
     * @param action identifier of the current action
     * @return the position of the current action in the spinner
     */
    private short getSelectedAction(int action)
    {
      // Inverse of the mapping in openSpinner. Any unknown code falls back to position 0.
      switch (action)
      {
        case 10:
          return 1;
      
        case 20:
          return 2;
      
        default:
          return 0;
      }
    }
  }
}
