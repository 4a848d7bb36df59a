/*
 * Collects a fuel entry (summary and amount), an AdBlue entry, an optional mileage and a fuel
 * card, checks them and queues them through PNAProcessor. Text watchers re-run the validators on
 * each edit and show or hide the footers under the fields, and send() runs the same validators
 * again before parsing. A CursorLoader reads the card rows into mFuelCards. The chosen card is
 * kept only as its list index in the tag of mFuelCard: the selection dialog sets it, and
 * onSaveInstanceState and onViewCreated carry it across recreation. The send menu item, added by
 * the YfMenu observer in onAttach, triggers send().
 */
package de.belmeza.yellowfleetapp.ui;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogHelper;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.database.FuelCardTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;

import java.util.ArrayList;

/**
 * Acts as its own loader callback, click listener for the card button and BaseDialog callback, so
 * dialog results come back to this object.
 */
public class FuelDataFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, BaseDialog.Callback {

    private final static String                     TAG                 = "FuelDataF";

    /**
     * Bundle keys for the selected card index and for the text shown on mFuelCard.
     */
    private final static String                     FUEL_CARD_TAG       = "fuel_card_tag";
    private final static String                     FUEL_CARD_TEXT      = "fuel_card_text";

    /**
     * Request codes passed to showForResult. onDialogResult reacts only to the result action, not
     * to these codes.
     */
    private final static int                        DIALOG_ERROR        = 1;
    private final static int                        DIALOG_SELECT       = 2;

    private EditText                                mSummary;
    private EditText                                mAmount;
    private EditText                                mMileage;

    private EditText                                mAmountAdBlue;
    private EditText                                mSummaryAdBlue;

    private TextView                                mSummaryFooter;
    private TextView                                mAmountFooter;
    private TextView                                mMileageFooter;
    private TextView                                mFuelCard;

    private TextView                                mSummaryFooterAdBlue;

    /**
     * Subscription handle from Flow for the global hide-keyboard event. It is released in
     * onDestroy and reset to 0.
     */
    private long                                    mKeyboardToken      = 0;

    /**
     * Cards from the last load, in cursor order (_id ascending). The selection dialog lists their
     * titles in the same order, so a position in that dialog is also an index here.
     */
    private ArrayList<FuelCardTable>                mFuelCards          = new ArrayList<>();

    /**
     * Created in onViewCreated with the saved state. Its tag is handed to every dialog shown from
     * here.
     */
    private BaseDialogHelper                        mDialog;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registers the options menu that holds the send action. yfOptionsItemSelected receives
        // its clicks.
        getLifecycle().addObserver(new YfMenu(YfMenu.CreateStrategy.EXPAND, R.menu.menu_send_on_solo, this::yfOptionsItemSelected));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Flow.instance().surePublish(FlowEvent.MAIN_UI_CHILD_REQUIRE_BAR, requireActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fuel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.get().d(TAG,"onViewCreated()");

        mSummary            = view.findViewById(R.id.etSummary);
        mAmount             = view.findViewById(R.id.etAmount);
        mMileage            = view.findViewById(R.id.etMileage);

        mSummaryFooter      = view.findViewById(R.id.footerSummary);
        mAmountFooter       = view.findViewById(R.id.footerAmount);
        mMileageFooter      = view.findViewById(R.id.footerMileage);

        mFuelCard           = view.findViewById(R.id.fuel_card);

        mSummaryAdBlue      = view.findViewById(R.id.etAdBlueSummary);
        mAmountAdBlue       = view.findViewById(R.id.etAdBlueAmount);

        mSummaryFooterAdBlue= view.findViewById(R.id.footerAdBlueSummary);

        // Hides the soft keyboard whenever the global event arrives. The token is kept so that
        // onDestroy can unsubscribe.
        mKeyboardToken      = Flow.instance().subscribe(FlowEvent.GLOBAL_HIDE_KEYBOARD, event -> GraphicHelper.keyboardHide(requireActivity(), null));

        // Restores the card selection: the tag is the saved list index, or null when no key was
        // saved. For example, a saved index 1 comes back as tag 1 before the loader has refilled
        // mFuelCards.
        if(savedInstanceState != null) {
            mFuelCard.setTag (savedInstanceState.containsKey(FUEL_CARD_TAG) ? savedInstanceState.getInt(FUEL_CARD_TAG) : null);
            mFuelCard.setText(savedInstanceState.getString(FUEL_CARD_TEXT));
        }

        ((TextView)view.findViewById(R.id.incMilage)).setText(R.string.optional);
        ((TextView)view.findViewById(R.id.incPetrol)).setText(R.string.fuel);
        ((TextView)view.findViewById(R.id.incAdBlue)).setText(R.string.adblue);

        // All footers start hidden. The watchers and validateMileage show them only when a value
        // fails.
        mSummaryFooter.setVisibility(View.GONE);
        mAmountFooter .setVisibility(View.GONE);
        mMileageFooter.setVisibility(View.GONE);

        view.findViewById(R.id.footerAdBlueAmount).setVisibility(View.GONE);
        mSummaryFooterAdBlue .setVisibility(View.GONE);

        mSummary          .addTextChangedListener(mTextWatcherSummary);
        mAmount           .addTextChangedListener(mTextWatcherAmount);
        mMileage          .addTextChangedListener(mTextWatcherMileage);

        mSummaryAdBlue    .addTextChangedListener(mTextWatcherSummaryAdBlue);
        mAmountAdBlue     .addTextChangedListener(mTextWatcherAmountAdBlue);

        // On Garmin devices the text class bits are OR-ed into each input type. Elsewhere the
        // fields take decimal numbers only.
        if(Device.get().isGarmin()) {
            mSummary             .setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mAmount              .setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mMileage             .setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mSummaryAdBlue       .setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mAmountAdBlue        .setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        else {
            mSummary             .setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mAmount              .setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mMileage             .setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mSummaryAdBlue       .setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mAmountAdBlue        .setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        // Watches are registered only on a first creation, not when the fragment is rebuilt from
        // saved state.
        if(savedInstanceState == null )
            registerWatches();

        TextView title = view.findViewById(android.R.id.title);
        TextView titleAdBlue = view.findViewById(R.id.tvTitleAdBlue);
        // Picks the currency for both headings from the lowercased locale string. For example,
        // de_CH becomes de_ch and shows CHF; every other locale shows the euro sign.
        switch (getResources().getConfiguration().locale.toString().toLowerCase()) {
            case "de_ch":
            case "fr_ch":
            case "it_ch":
                title.setText(getString(R.string.summary_in, "CHF"));
                titleAdBlue.setText(getString(R.string.summary_in, "CHF"));
                break;
            default:
                title.setText(getString(R.string.summary_in, "\u20ac"));
                titleAdBlue.setText(getString(R.string.summary_in, "\u20ac"));
        }

        // The card button opens the selection dialog through onClick.
        view        .findViewById(android.R.id.button1) .setOnClickListener(this);
        // Loader 0 queries the card rows, and the results arrive in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        mDialog = new BaseDialogHelper(requireActivity().getSupportFragmentManager(), TAG, false, savedInstanceState);
    }

    /**
     * Hands the five numeric fields to the host BaseActivity. If the host is not a BaseActivity
     * the cast fails, and the error is only logged.
     */
    private void registerWatches() {
        try {
          BaseActivity act = (BaseActivity) requireActivity();
            act.registerWatch(mSummary);
            act.registerWatch(mAmount);
            act.registerWatch(mMileage);

            act.registerWatch(mAmountAdBlue);
            act.registerWatch(mSummaryAdBlue);
        } catch (Exception e) {
            Logger.get().e(TAG, "registerWatches()", e);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the keyboard subscription made in onViewCreated.
        Flow.instance().unsubscribe(mKeyboardToken);
        mKeyboardToken = 0;
        super.onDestroy();
    }

    /**
     * Only the send action is consumed here; returning false lets other items pass on.
     */
    private boolean yfOptionsItemSelected(@NonNull MenuItem item) {

        if (item.getItemId() == R.id.action_send) {
            send();
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        fuelCardSelect();
    }

    /**
     * Shows a single-choice list of card titles with the current index preselected; with no cards
     * loaded, nothing opens. The pick or the delete button comes back through onDialogResult.
     */
    private void fuelCardSelect() {
        try {
            if( mFuelCards.size() == 0)
                return;

            // A missing tag maps to -1, so no row is preselected.
            int selected = mFuelCard.getTag() == null ? -1 : (int) mFuelCard.getTag();

            String[] items = new String[mFuelCards.size()];
            for(int i = 0; i < mFuelCards.size(); i++)
                items[i] = mFuelCards.get(i).Title;

            if(Logger.get().isEnabled())
                Logger.get().d(TAG, "fuelCardSelect() SelectedIndex: "+selected +" Items: "+items.length);

            new BaseDialog.Builder((AppCompatActivity) getActivity())
                    .setTitle(R.string.fuel_card)
                    .setPositiveButton(android.R.string.cancel)
                    .setNegativeButton(R.string.delete)
                    .setSingleChoiceList(false, items, selected)
                    .showForResult(this, DIALOG_SELECT, mDialog.getTag());

        } catch (Exception e) {
            Logger.get().e(TAG, "fuelCardSelect()", e);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The index is stored only when a card is chosen, so a missing key later means no
        // selection. The text is stored in every case.
        if(mFuelCard.getTag() != null)
            outState.putInt(FUEL_CARD_TAG, (int) mFuelCard.getTag());

        outState.putString(FUEL_CARD_TEXT, mFuelCard.getText().toString());

        super.onSaveInstanceState(outState);
    }

    /**
     * Validates both entries and the mileage, and shows a toast and stops on any failure.
     * Otherwise it parses the values, queues them with a GPS requirement and finishes the
     * activity.
     */
    private void send() {
        if(Logger.get().isEnabled())
            Logger.get().d(TAG,"send()");

        try {
            // Emptiness is tested separately because both validators are called with empty allowed
            // and return true on an empty field.
            boolean summaryEmpty = mSummary.getText().toString().trim().isEmpty();
            boolean amountEmpty = mAmount.getText().toString().trim().isEmpty();
            boolean summaryOk = validateSummary(true, mSummary);
            boolean amountOk = validateAmount(true, mAmount);

            // Fails when exactly one field of the fuel pair is filled, or when the summary is
            // filled and either value is unreadable or above one million. For example, summary 50
            // with an empty amount fails, while both empty passes.
            boolean failed = (summaryEmpty && !amountEmpty) || (!summaryEmpty && amountEmpty) || (!summaryEmpty && (!summaryOk || !amountOk));

            boolean summaryEmptyAd = mSummaryAdBlue.getText().toString().trim().isEmpty();
            boolean amountEmptyAd = mAmountAdBlue.getText().toString().trim().isEmpty();
            boolean summaryOkAd = validateSummary(true, mSummaryAdBlue);
            boolean amountOkAd = validateAmount(true, mAmountAdBlue);

            // Applies the same pair rule to AdBlue, keyed on the amount field being filled. The
            // earlier result is OR-ed in so that a fuel failure is kept.
            failed = (summaryEmptyAd && !amountEmptyAd) || (!summaryEmptyAd && amountEmptyAd) || (!amountEmptyAd && (!summaryOkAd || !amountOkAd)) || failed;

            // Mileage is optional, but when given it must parse and stay at or below one hundred
            // million.
            failed = !validateMileage() || failed;
            if(failed) {
                AppUtils.toast(R.string.input_error, false);
                return;
            }

            // Empty fields become 0 and commas become dots before parsing. For example, "45,5" is
            // read as 45.5 and an empty mileage as 0.0.
            double summary  = Double.parseDouble(mSummary.getText().toString().trim().equals("")?"0":mSummary.getText().toString().trim().replace(",","."));
            double amount   = Double.parseDouble(mAmount.getText().toString().trim().equals("")?"0":mAmount.getText().toString().trim().replace(",","."));
            double mileage = Double.parseDouble(mMileage.getText().toString().trim().equals("")?"0":mMileage.getText().toString().trim().replace(",","."));
            // The card tag is an index into mFuelCards; an empty string is sent when no card is
            // chosen.
            String fuelCard = mFuelCard.getTag() == null ? "" : mFuelCards.get((int) mFuelCard.getTag()).Title;

            double amountAd   = Double.parseDouble(mAmountAdBlue.getText().toString().trim().equals("")?"0":mAmountAdBlue.getText().toString().trim().replace(",","."));
            double summaryAd = Double.parseDouble(mSummaryAdBlue.getText().toString().trim().equals("")?"0":mSummaryAdBlue.getText().toString().trim().replace(",","."));

            // Formatted with YellowFleetApp.PortalMassageLocale. The logged order differs from the
            // order in which the values are sent.
            Logger.get().d(TAG,String.format(YellowFleetApp.PortalMassageLocale, "TANKEN %f - %f - %f - %f - %f", summary, amount, mileage, summaryAd, amountAd));

            // 403: portal message number for fuel data
            PNAProcessor
                    .number(403)
                    .addValues(amount, summary, mileage, fuelCard, amountAd, summaryAd)
                    .requireGps()
                    .handle();

            // Reached only when handle() returns without throwing; the activity is then closed.
            AppUtils.toast(R.string.fuel_data_will_be_sent, true);
            requireActivity().finish();
        }
        catch(Exception e) {
            // Any exception, including a parse error, lands here and shows an error dialog under
            // DIALOG_ERROR instead of closing the activity.
            Logger.get().a(TAG, "send()", e);

            new BaseDialog.Builder((AppCompatActivity) requireActivity())
                    .setTitle(requireActivity().getTitle().toString())
                    .setMessage(R.string.send_error)
                    .setPositiveButton(android.R.string.ok)
                    .showForResult(this, DIALOG_ERROR, mDialog.getTag());
        }
    }

    /**
     * Re-checks the fuel summary on each edit with empty not allowed, so clearing the field shows
     * the invalid-value footer.
     */
    private final TextWatcher mTextWatcherSummary = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {

            mSummaryFooter.setVisibility(View.GONE);

            if(!validateSummary(false, mSummary)) {
                mSummaryFooter.setText(getString(R.string.invalid_value));
                mSummaryFooter.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Returns true for a number up to one million after commas become dots. An empty field passes
     * only when empty is true. A parse error or the limit throws into the catch and yields false;
     * for example, "1000000,5" is 1000000.5 and fails. It never touches a footer.
     */
    public boolean validateSummary(boolean empty, EditText edt) {
        try {
            String strVal = edt.getText().toString().trim();

            if(!empty && strVal.length() == 0)
                throw new IllegalArgumentException("Empty value not allowed.");
            else if(strVal.length() == 0)
                return true;

            double value = Double.parseDouble(strVal.replace(",",".").trim());
            if(value > 1000000)
                throw new IllegalArgumentException("Value is bigger than one million");

            return true;
        }
        catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Unlike the other validators, this one drives its own footer: hidden for an empty or valid
     * value, shown with the invalid text otherwise. The limit is one hundred million.
     */
    public boolean validateMileage() {
        try {
            String strVal = mMileage.getText().toString().trim();

            if(strVal.length() == 0) {
                mMileageFooter.setVisibility(View.GONE);
                return true;
            }

            double value = Double.parseDouble(strVal.replace(",",".").trim());
            if(value > 100000000)
                throw new IllegalArgumentException("Value is bigger than hundred million");

            mMileageFooter.setVisibility(View.GONE);
            return true;
        }
        catch (Exception ignore) {
            mMileageFooter.setText(getString(R.string.invalid_value));
            mMileageFooter.setVisibility(View.VISIBLE);
            return false;
        }
    }

    /**
     * Same checks and one-million limit as validateSummary. On a successful non-empty check it
     * also hides mAmountFooter.
     */
    public boolean validateAmount(boolean empty, EditText edt) {
        try {
            String strVal = edt.getText().toString().trim();

            if(!empty && strVal.length() == 0)
                throw new IllegalArgumentException("Empty value not allowed.");
            else if(strVal.length() == 0)
                return true;

            double value = Double.parseDouble(strVal.replace(",",".").trim());
            if(value > 1000000)
                throw new IllegalArgumentException("Value is bigger than one million");

            mAmountFooter.setVisibility(View.GONE);
            return true;
        }
        catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Re-checks the fuel amount with empty not allowed and toggles its footer.
     */
    private final TextWatcher mTextWatcherAmount = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {

            mAmountFooter.setVisibility(View.GONE);

            if(!validateAmount(false, mAmount)) {
                mAmountFooter.setText(getString(R.string.invalid_value));
                mAmountFooter.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Runs the same check as mTextWatcherSummaryAdBlue, on mSummaryAdBlue, and toggles the AdBlue
     * summary footer.
     */
    private final TextWatcher mTextWatcherAmountAdBlue = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {

            mSummaryFooterAdBlue.setVisibility(View.GONE);

            if(!validateSummary(false, mSummaryAdBlue)) {
                mSummaryFooterAdBlue.setText(getString(R.string.invalid_value));
                mSummaryFooterAdBlue.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Re-checks the AdBlue summary with empty not allowed and toggles its footer.
     */
    private final TextWatcher mTextWatcherSummaryAdBlue = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {

            mSummaryFooterAdBlue.setVisibility(View.GONE);

            if(!validateSummary(false, mSummaryAdBlue)) {
                mSummaryFooterAdBlue.setText(getString(R.string.invalid_value));
                mSummaryFooterAdBlue.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * validateMileage sets its own footer, so nothing more is needed here.
     */
    private final TextWatcher mTextWatcherMileage = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            validateMileage();
        }
    };

    /**
     * Queries the settings provider path /40 with no projection or filter, ordered by _id, which
     * is also the order of the titles in the dialog.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(requireContext(),
                Uri.parse(SettingsProvider.CONTENT_URI + "/40"),
                null,
                null,
                null,
                "_id ASC");
    }

    /**
     * Fills mFuelCards from the cursor and enables the card picker, or resets to the empty state
     * when no rows arrive.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            Logger.get().d(TAG, "onLoadFinished() Data: " + (data == null ? "null" : data.getCount()));
            // With a non-zero count, moveToFirst succeeds, so the do-while reads every row
            // starting at the first.
            if (data != null && data.getCount() != 0) {
                // Cleared first so that a reload replaces the list instead of appending to it.
                mFuelCards.clear();

                data.moveToFirst();
                do{
                    FuelCardTable item = FuelCardTable.getItem(data);
                    mFuelCards.add(item);
                } while(data.moveToNext());

                // Replaces the empty-state text left by an earlier empty load; a restored card
                // title is kept.
                if(mFuelCard.getText().equals(getString(R.string.empty_fuel)))
                    mFuelCard.setText(R.string.choose_card);

                ((BaseActivity)requireActivity()).registerWatch(mFuelCard, getString(R.string.choose_card));

                // getCompoundDrawables returns left, top, right and bottom; slot 2 gets a
                // drop-down arrow tinted with the text color.
                Drawable[] drawables = mFuelCard.getCompoundDrawables();
                drawables[2] = ImageManipulation.getColoredDrawableDirect(requireContext(), R.drawable.ic_arrow_drop_down, mFuelCard.getCurrentTextColor(),false);
                mFuelCard.setCompoundDrawablesWithIntrinsicBounds(drawables[0],drawables[1],drawables[2],drawables[3]);

                mDialog.show();
            }
            else {
                // In the empty state the tag is cleared, so send() sends an empty card name, and
                // the arrow in slot 2 is removed.
                mFuelCard.setText(R.string.empty_fuel);
                mFuelCard.setTag(null);
                ((BaseActivity)requireActivity()).unregisterWatch(mFuelCard);
                mFuelCards = new ArrayList<>();
                Drawable[] drawables = mFuelCard.getCompoundDrawables();
                mFuelCard.setCompoundDrawablesWithIntrinsicBounds(drawables[0],drawables[1],null,drawables[3]);
            }
        } catch (Exception e) {
            Logger.get().a(TAG, "onLoadFinished()", e);
        }
    }

    /**
     * The cursor rows are copied into FuelCardTable items in onLoadFinished, so no cursor
     * reference is held here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onDialogCreated(int dialog, Dialog created, Bundle args) {}

    /**
     * For a list pick, id is the chosen row and is used as the index into mFuelCards. The delete
     * button clears the selection, and other results, such as cancel, change nothing.
     */
    @Override
    public void onDialogResult(int dialog, int result, int seq, int id, String value, Object args) {

        // ACTION_INPUT: list item selected, ACTION_NEGATIVE: the delete button
        if(result == BaseDialog.ACTION_INPUT) {
            mFuelCard.setTag(id);
            mFuelCard.setText(mFuelCards.get(id).Title);
        }
        else if(result == BaseDialog.ACTION_NEGATIVE) {
            mFuelCard.setTag(null);
            mFuelCard.setText(R.string.choose_card);
        }
    }

    @Override
    public void onDialogSaveInstanceState(int dialog, Dialog opened, Bundle out) {}

    /**
     * No object result is supplied for any dialog.
     */
    @Override
    public Object onDialogResultObject(int dialog, Dialog opened, int confirmation) {
        return null;
    }
}
