/*
 * Screen for entering a new tour order by hand. The activity hosts a single form fragment and
 * passes date-time picker results on to it. The fragment fills its fields from TourCreateModel
 * data and writes them back into the model on pause. On send it asks the model in the background
 * whether to warn first, then checks field lengths, then builds a TourCreateData from the fields
 * and passes it to createOrder. The activity closes once createOrder completes. Scan buttons
 * record their target field in mInput before starting NFC or barcode capture, and the result is
 * written into that field.
 */
package de.belmeza.yellowfleetapp.tours.ui.legacy;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.dialogs.DateTimePicker;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.views.ScannableEditTextView;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Objects;

import org.joda.time.DateTime;

/**
 * Container activity. It adds the form fragment and relays DateTimePicker callbacks to it, because
 * the picker reports to the activity rather than to the fragment.
 */
public class TourCreateActivity extends BaseActivity implements DateTimePicker.DateTimeCallback {

    /**
     * Used as the log tag and also as the DateTimePicker tag in showDateTimePicker.
     */
    private static final String TAG = "CrossTour-LegacyCreateOrder";

    /**
     * Shipping action of the order. The int values (0, 10, 20) are what the action view's tag and
     * TourCreateData.Action hold. They are not the positions in the order_action string array;
     * getSelectedAction translates between the two.
     */
    private enum ShipAction {
        UNKNOWN(0),
        PICKUP(10),
        DELIVER(20);

        private final int mValue;

        ShipAction(int value) {
            mValue = value;
        }

        /**
         * Linear search over the three constants. For example, 20 gives DELIVER.
         */
        static ShipAction from(int value) {
            for (ShipAction it : ShipAction.values())
                if (it.mValue == value)
                    return it;
            // Any value that matches no constant, such as 15, falls back to UNKNOWN rather than
            // failing.
            return UNKNOWN;
        }
    }

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.activity_container);

        // requireNonNull throws at once if the theme supplies no action bar, instead of failing
        // later on a null.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Show the create fragment on first start only
        if (savedBundle == null)
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentXml, new TourCreateFragment())
                    .commit();
    }

    /**
     * Hands the picked calendar and the requesting view id to the form fragment. The fragment
     * itself checks requestCode and viewId. The other picker arguments (isSet, year, month and so
     * on) are not forwarded.
     */
    @Override // DateTimePicker.DateTimeCallback
    public void onDateTimeSet(boolean isSet, int requestCode, DateTimePicker.Type type, int year, int month, int day, int hourOfDay, int minute, int second, GregorianCalendar calendar, DateTime dateTime, int viewId) {
        // Scans the fragments currently attached to the support fragment manager. If no
        // TourCreateFragment is attached, the result is dropped silently.
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            if (fragment instanceof TourCreateFragment) {
                ((TourCreateFragment) fragment).setDateTime(requestCode, calendar, viewId);
                // Stops after the first matching fragment, so at most one form receives the date.
                break;
            }
    }


    /**
     * Form fragment. It owns every input view, the scan launchers, the options menu and back
     * handling. It relies on TourCreateModel, obtained per fragment through
     * ViewModelProvider(this), to keep form state across view recreation.
     */
    public static class TourCreateFragment extends Fragment implements ScannableEditTextView.OnScanButtonClickListener, View.OnClickListener, TextWatcher {

        /**
         * Tag for picker requests from this form. setDateTime ignores results that carry any other
         * code.
         */
        private static final int REQUEST_CODE = 5678;

        private TextView                     mOrderDialog;
        private LinearLayout                 mOrderDialogView;
        private ScannableEditTextView        mOrderName1;
        private ScannableEditTextView        mOrderNumber;
        private ScannableEditTextView        mOrderName2;
        private ScannableEditTextView        mOrderDescription;
        private EditText                     mOrderStreet;
        private EditText                     mOrderHouseNumber;
        private EditText                     mOrderZipCode;
        private EditText                     mOrderCity;
        private EditText                     mOrderCountry;
        private ScannableEditTextView        mOrderContact;
        private TextView                     mOrderDateFrom;
        private TextView                     mOrderDateTo;
        private TextView                     mOrderAction;
        private ScannableEditTextView        mOrderUnit;
        private ScannableEditTextView        mOrderPackageCount;
        private TextView                     mSummaryMessage;
        /**
         * Set in onScanButtonClick just before a capture is launched. Both result handlers write
         * into whichever field was last set here, so only one scan target exists at a time.
         */
        private ScannableEditTextView        mInput = null;    // Remembers the view to send the scan results to

        // ===========================================================================================
        // Callbacks from Scannable control
        // ===========================================================================================

        // Use intermediate contract object in which we declare the arguments to be passed to the activity that we
        // shall launch for the scan as well as what type of result is to be expected back.
        private final Contracts.Registration<Contracts.PickNfc.Input, NfcResultParser> mGetNfc = new Contracts.Registration<>(Contracts.PickNfc::new, result -> {
            // A cancelled capture yields null. A result arriving when no field was ever chosen is
            // also ignored.
            if ((result != null) && (mInput != null)) {
                mInput.setText(result.getResult(false));
                // Selecting the scanned text lets the next scan or keystroke replace it instead of
                // appending.
                mInput.selectAll();
            }
        });

        /**
         * Barcode capture takes a pair of strings as input and returns plain text. It is launched
         * with null input in onScanButtonClick.
         */
        private final Contracts.Registration<Pair<String, String>, String> mGetBarCode = new Contracts.Registration<>(Contracts.PickBarCode::new, result -> {
            if ((result != null) && (mInput != null)) {
                mInput.setText(result);
                mInput.selectAll();
            }
        });

        // ===========================================================================================
        // LifeCycle
        // ===========================================================================================

        public TourCreateFragment() {
            // Inflate the create form layout
            super(R.layout.fragment_order_create);
        }

        /**
         * Everything here is added as an observer of the fragment's lifecycle, so the menu and
         * both capture registrations follow the fragment's lifecycle rather than needing to be set
         * up by hand elsewhere.
         */
        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            final Lifecycle lifecycle = getLifecycle();

            // The menu helper routes item clicks to yfOptionsItemSelected and menu preparation to
            // yfPrepareOptionsMenu.
            lifecycle.addObserver(new YfMenu(YfMenu.CreateStrategy.CLEAR, R.menu.menu_send, this::yfOptionsItemSelected, this::yfPrepareOptionsMenu));
            lifecycle.addObserver(mGetNfc);
            lifecycle.addObserver(mGetBarCode);
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The callback is created enabled, so every system back press goes through
            // onBackAction instead of closing the activity directly.
            requireActivity().getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    onBackAction();
                }
            });
        }

        /**
         * Shared exit path for system back and the home arrow. It only acts when the host is a
         * BaseActivity; any other host makes back presses do nothing here.
         */
        private void onBackAction() {
            FragmentActivity activity = requireActivity();
            if (activity instanceof BaseActivity) {
                // With no recorded changes, the activity closes without a prompt.
                if (!((BaseActivity) activity).hasChanges()) {
                    activity.finish();
                    return;
                }

                // Ask the user for confirmation
                BaseDialog.Builder builder = new BaseDialog.Builder(this)
                        .setTitle(R.string.order_create)
                        .setMessage(R.string.cancel_recording)
                        .setCancelable(false)
                        .setNegativeButton(android.R.string.cancel)
                        .setPositiveButton(android.R.string.ok);

                // Action 6 is the positive button
                BaseDialogInline.advance(this, 1, builder, (fragment, dialogResult) -> { if (dialogResult.action() == BaseDialog.ACTION_POSITIVE){ fragment.requireActivity().finish(); }}).showForResult(1);
            }
        }

        /**
         * Binds all views, then subscribes to the model. Field values come only from the model's
         * data, not from the layout.
         */
        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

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
            // Starts the tag at 0 so getValues and openSpinner always find an Integer, even before
            // model data arrives.
            mOrderAction.setTag(ShipAction.UNKNOWN.mValue);
            mOrderPackageCount = view.findViewById(R.id.order_package_count);
            // The keyboard offers digits and a decimal separator. TourCreateData later parses this
            // text with Integer.parseInt.
            mOrderPackageCount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mOrderUnit = view.findViewById(R.id.order_unit);

            mOrderDialog = view.findViewById(R.id.order_dialog);
            mOrderDialogView = view.findViewById(R.id.ll_form);
            // The form section stays hidden until the model's default form delivers a non-null
            // value.
            mOrderDialogView.setVisibility(View.GONE);

            mSummaryMessage = view.findViewById(R.id.summaryMessage);
            // The summary line appears only when realSend finds the order number empty.
            mSummaryMessage.setVisibility(View.GONE);

            // Each emission overwrites every field. This includes values typed since the last
            // onPause, because onPause stores them back first.
            new ViewModelProvider(this).get(TourCreateModel.class).getData().observe(getViewLifecycleOwner(), data -> {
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
                // The calendars are kept in the tags because getValues and the picker read dates
                // from there, not from the formatted text.
                mOrderDateFrom.setTag(data.DateFrom);
                mOrderDateTo.setTag(data.DateTo);
                // Converts the stored ShipAction value into an array position. For example, 10
                // becomes PICKUP, which is index 1.
                mOrderAction.setText(getResources().getStringArray(R.array.order_action)[getSelectedAction(data.Action)]);
                mOrderAction.setTag(data.Action);
                mOrderUnit.setText(data.Unit);
                // UnitCount is an int, so an empty count shows as "0".
                mOrderPackageCount.setText(String.valueOf(data.UnitCount));

                // Registration happens on every data emission. A failure is only logged, so the
                // form stays usable even without change tracking.
                FragmentActivity activity = requireActivity();
                if (activity instanceof BaseActivity) {
                    try {
                        ((BaseActivity) activity).registerWatch(mOrderNumber);
                        ((BaseActivity) activity).registerWatch(mOrderDescription);
                        ((BaseActivity) activity).registerWatch(mOrderName1);
                                ((BaseActivity) activity).registerWatch(mOrderName2);
                                ((BaseActivity) activity).registerWatch(mOrderStreet);
                                ((BaseActivity) activity).registerWatch(mOrderHouseNumber);
                                ((BaseActivity) activity).registerWatch(mOrderZipCode);
                                ((BaseActivity) activity).registerWatch(mOrderCity);
                                ((BaseActivity) activity).registerWatch(mOrderCountry);
                                ((BaseActivity) activity).registerWatch(mOrderContact);
                                ((BaseActivity) activity).registerWatch(mOrderDateFrom);
                                ((BaseActivity) activity).registerWatch(mOrderDateTo);
                                ((BaseActivity) activity).registerWatch(mOrderAction);
                                ((BaseActivity) activity).registerWatch(mOrderPackageCount);
                                ((BaseActivity) activity).registerWatch(mOrderUnit);
                                ((BaseActivity) activity).registerWatch(mSummaryMessage);
                    } catch (Exception e) {
                        Logger.get().e(TAG, "registerWatch() failed", e);
                    }
                }
            });

            new ViewModelProvider(this).get(TourCreateModel.class).getDefaultForm().observe(getViewLifecycleOwner(), t -> {
                // A null default form leaves the form section hidden and the title unchanged.
                if (t != null) {
                    mOrderDialogView.setVisibility(View.VISIBLE);
                    mOrderDialog.setText(t.Title);
                }
            });

            // Treat spinner separately.
            mOrderAction.setOnClickListener(this);
            // Date fields are plain TextViews that open the picker on click instead of taking
            // typed input.
            mOrderDateFrom.setOnClickListener(this);
            mOrderDateTo.setOnClickListener(this);
            // Only the order number gets the text watcher, because it is the only field whose
            // emptiness realSend reports in the summary line.
            mOrderNumber.addTextChangedListener(this);
            mOrderPackageCount.addFilterNumeric(false, false);

            // Register the callbacks for the ScannableEditTextView fields we have.
            mOrderNumber.setListener(this);
            // All scannable fields share this fragment as their listener. onScanButtonClick tells
            // them apart by the view it receives.
            mOrderName1.setListener(this);
            mOrderName2.setListener(this);
            mOrderContact.setListener(this);
            mOrderPackageCount.setListener(this);
            mOrderUnit.setListener(this);
            mOrderDescription.setListener(this);
        }

        /**
         * Snapshot of the current form. The date and action values come from the view tags; the
         * package count is passed as text and parsed by TourCreateData.
         */
        private TourCreateData getValues() {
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
                    (GregorianCalendar) mOrderDateFrom.getTag(),
                    (GregorianCalendar) mOrderDateTo.getTag(),
                    ((Integer) mOrderAction.getTag()),
                    mOrderUnit.getText(),
                    mOrderPackageCount.getText(),
                    mOrderCountry.getText().toString()
            );
        }

        @Override
        public void onPause() {
            // Stores the form into the model before the view can be destroyed, so the data
            // observer can restore it when the view is recreated.
            TourCreateData data = getValues();
            new ViewModelProvider(this).get(TourCreateModel.class).setData(data);
            super.onPause();
        }

        // ===========================================================================================
        // Options menu
        // ===========================================================================================

        public void yfPrepareOptionsMenu(@NonNull Menu menu) {
            // The send item comes from menu_send. It is shown whenever the menu is prepared, and
            // the call does nothing if the item is absent.
            MenuItem item = menu.findItem(R.id.action_send);
            if (item != null)
                item.setVisible(true);
        }

        public boolean yfOptionsItemSelected(@NonNull MenuItem item) {
            // The home arrow takes the same confirmation path as the system back button.
            if (item.getItemId() == android.R.id.home){
                onBackAction();
                return true;
            }

            if (item.getItemId() == R.id.action_send) {
                send();
                return true;
            }

            // Returning false leaves any other item for other handlers.
            return false;
        }

        // ===========================================================================================
        // OnClick
        // ===========================================================================================

        @Override
        public void onClick(View v) {
            // Handles clicks from the action view and the two date views. All other ids are
            // ignored.
            if (v.getId() == R.id.order_action) {
                openSpinner();
                return;
            }
            // With no calendar in the tag yet, the picker opens at the current time.
            if (v.getId() == R.id.order_date_from || v.getId() == R.id.order_date_to)
                showDateTimePicker(v.getId(), ((v.getTag() == null) ? new GregorianCalendar() : (GregorianCalendar)v.getTag()));
        }

        /**
         * Maps a stored ShipAction value to its position in R.array.order_action: PICKUP to 1,
         * DELIVER to 2, and anything else to 0.
         */
        private int getSelectedAction(int action) {
            switch (ShipAction.from(action)) {
                case PICKUP:
                    return 1;
                case DELIVER:
                    return 2;
                default:
                    return 0;
            }
        }

        /**
         * Shows the action choices as a single-choice dialog, with the current action preselected.
         */
        private void openSpinner() {
            int selected = ShipAction.UNKNOWN.mValue;
            // Without this null check, a missing tag would make the Integer unboxing throw. With
            // no tag, the starting value 0 preselects position 0.
            if (mOrderAction.getTag() != null)
                selected = getSelectedAction((Integer) mOrderAction.getTag());

            new AlertDialog.Builder(requireActivity())
                    .setTitle(R.string.action)
                    .setCancelable(true)
                    .setSingleChoiceItems(getResources().getStringArray(R.array.order_action), selected, (dialog, which) -> {
                        mOrderAction.setText(getResources().getStringArray(R.array.order_action)[which]);
                        // Maps the chosen position back to a ShipAction value. For example,
                        // position 2 stores 20. Any position beyond 2 stores UNKNOWN.
                        switch(which) {
                            case 1:
                                mOrderAction.setTag(ShipAction.PICKUP.mValue);
                                break;
                            case 2:
                                mOrderAction.setTag(ShipAction.DELIVER.mValue);
                                break;
                            case 0:
                            default:
                                mOrderAction.setTag(ShipAction.UNKNOWN.mValue);
                                break;
                        }
                        // Dismisses on the first choice, so no separate confirm button is needed.
                        dialog.dismiss();
                    })
                    .show();
        }

        // ===========================================================================================
        // TextWatcher
        // ===========================================================================================

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Typing an order number hides the "mandatory" summary. Clearing the field does not
            // show it again; only realSend does that.
            if (!TextUtils.isEmpty(s)) {
                mSummaryMessage.setText("");
                mSummaryMessage.setVisibility(View.GONE);
            }
        }

        // ===========================================================================================
        // ScanButton Callbacks
        // ===========================================================================================

        // We are going to use one callback to launch the proper activity and retrieve the scan results
        @Override
        public void onScanButtonClick(ScannableEditTextView view, ScannableEditTextView.ScannableButtons type) {
            // A single handler serves both button types for every scannable field.
            Logger.get().d(TAG, "onScanButtonClick() " + type);
            // Remembers the target field before launching, because the result arrives later in an
            // asynchronous callback.
            mInput = view;

            // Button types other than NFC and BARCODE only update mInput and launch nothing.
            if (type == ScannableEditTextView.ScannableButtons.NFC)
                mGetNfc.launch(null);
            else if (type == ScannableEditTextView.ScannableButtons.BARCODE)
                mGetBarCode.launch(null);
        }

        // ===========================================================================================
        // Utility
        // ===========================================================================================

        private void send() {
            // Send entry point from the menu. It decides on a warning before doing any validation.
            Logger.get().d(TAG, "send()");
            // This thing is async.
            ChainableFuture.produceAsync(TourCreateModel::orderCreating).whenCompleteUI((continueWarning, ex) -> {
                // Both null and false go straight to validation and creation. The exception
                // argument is not inspected, so only the returned value decides.
                if ((continueWarning == null) || !continueWarning) {
                    realSend();
                } else {
                    // A true result asks for confirmation first. Only the positive button
                    // continues to realSend.
                    BaseDialog.Builder builder = new BaseDialog.Builder(this)
                            .setTitle(requireActivity().getTitle().toString())
                            .setMessage(R.string.create_new_order_warning)
                            .setPositiveButton(R.string.order_create)
                            .setNeutralButton(android.R.string.cancel);

                    // Action 6 is the positive button
                    BaseDialogInline.advance(this, 1, builder, (fragment, dialogResult) -> { if (dialogResult.action() == BaseDialog.ACTION_POSITIVE){ fragment.realSend(); }}).showForResult(1);
                }
            });
        }

        /**
         * Validates the fields, then creates the order. Every check runs, even after one has
         * failed, so all offending fields are marked in one pass.
         */
        private void realSend() {
            // Do not send if mandatory field is empty or a field is too long.
            boolean hasError = false;
            // Whitespace-only input counts as empty. This error goes to the summary line rather
            // than to the field.
            if (mOrderNumber.getText().trim().isEmpty()) {
                mSummaryMessage.setText(R.string.mandatory_field);
                mSummaryMessage.setVisibility(View.VISIBLE);
                hasError = true;
            }

            // Length limits are counted in characters. For example, a 21-character number gets the
            // message formatted with "20" and blocks sending.
            if (mOrderNumber.length() > 20) {
                mOrderNumber.setError(String.format(getString(R.string.error_maximum_field_length), "20"));
                hasError = true;
            }

            if (mOrderDescription.length() > 500) {
                mOrderDescription.setError(String.format(getString(R.string.error_maximum_field_length), "500"));
                hasError = true;
            }

            if (mOrderUnit.length() > 50) {
                mOrderUnit.setError(String.format(getString(R.string.error_maximum_field_length), "50"));
                hasError = true;
            }

            if (mOrderName1.length() > 100) {
                mOrderName1.setError(String.format(getString(R.string.error_maximum_field_length), "100"));
                hasError = true;
            }

            if (mOrderName2.length() > 100) {
                mOrderName2.setError(String.format(getString(R.string.error_maximum_field_length), "100"));
                hasError = true;
            }

            if (mOrderContact.length() > 200) {
                mOrderContact.setError(String.format(getString(R.string.error_maximum_field_length), "200"));
                hasError = true;
            }

            if (mOrderStreet.length() > 100) {
                mOrderStreet.setError(String.format(getString(R.string.error_maximum_field_length), "100"));
                hasError = true;
            }

            if (mOrderHouseNumber.length() > 10) {
                mOrderHouseNumber.setError(String.format(getString(R.string.error_maximum_field_length), "10"));
                hasError = true;
            }

            if (mOrderZipCode.length() > 10) {
                mOrderZipCode.setError(String.format(getString(R.string.error_maximum_field_length), "10"));
                hasError = true;
            }

            if (mOrderCity.length() > 100) {
                mOrderCity.setError(String.format(getString(R.string.error_maximum_field_length), "100"));
                hasError = true;
            }

            if (mOrderCountry.length() > 3) {
                mOrderCountry.setError(String.format(getString(R.string.error_maximum_field_length), "3"));
                hasError = true;
            }

            // One toast covers every failed check. The form stays open with its errors shown.
            if (hasError) {
                AppUtils.toast(R.string.input_error, true);
                return;
            }

            // Uses the same model instance the observers use, because it is obtained from the same
            // ViewModelProvider owner.
            final TourCreateModel model = new ViewModelProvider(this).get(TourCreateModel.class);
            model.createOrder(getValues()).whenCompleteUI((vo, ex) -> {
                // On failure the error is logged and a non-cancelable dialog is shown. Its only
                // button closes the activity.
                if (ex != null) {
                    Logger.get().a(TAG, "send()", ex);

                    BaseDialog.Builder builder = new BaseDialog.Builder(this)
                            .setTitle(requireActivity().getTitle().toString())
                            .setMessage(R.string.order_create_error)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok);

                    // The callback finishes the activity whatever the dialog result is.
                    BaseDialogInline.advance(this, 1, builder, (fragment, dialogResult) -> fragment.requireActivity().finish()).showForResult(1);
                } else {
                    // On success a short confirmation toast is shown and the screen closes.
                    AppUtils.toast(R.string.order_created, false);
                    requireActivity().finish();
                }
            });
        }

        private String formatCalendar(GregorianCalendar calendar) {
            // Produces day.month.year, then hours and minutes on a 24-hour clock, all zero-padded,
            // in the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            return format.format(calendar.getTime());
        }

        /**
         * Passes the clicked view's id to the picker, which returns it as viewId. setDateTime uses
         * it to choose between the from and to fields.
         */
        private void showDateTimePicker(int id, GregorianCalendar calendar) {
            new DateTimePicker(requireActivity().getSupportFragmentManager(), TAG, REQUEST_CODE, DateTimePicker.Type.DATETIME, calendar, false, true, id, null);
        }

        /**
         * Called by the activity for every picker result. The calendar is formatted for the debug
         * log before the request code is checked.
         */
        public void setDateTime(int code, GregorianCalendar calendar, int id) {
            Logger.get().d(TAG, formatCalendar(calendar));
            // Results carrying another request code belong to a different picker and are ignored.
            if (code != REQUEST_CODE)
                return;

            // Field updates run through runAsyncUI. An id that matches neither date field changes
            // nothing.
            ChainableFuture.runAsyncUI(() -> {
                if (id == R.id.order_date_from) {
                    mOrderDateFrom.setTag(calendar);
                    mOrderDateFrom.setText(formatCalendar(calendar));
                    // After a date is chosen, the field is drawn in the primary text colour.
                    mOrderDateFrom.setTextColor(ImageManipulation.getColor(getContext(), R.color.text_primary));
                } else if (id == R.id.order_date_to) {
                    mOrderDateTo.setTag(calendar);
                    mOrderDateTo.setText(formatCalendar(calendar));
                    mOrderDateTo.setTextColor(ImageManipulation.getColor(getContext(), R.color.text_primary));
                }
            });
        }
    }
}
