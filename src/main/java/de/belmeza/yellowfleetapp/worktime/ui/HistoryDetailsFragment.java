/*
 * Shows one work-time booking from the history in detail: cost center, activity, person key, time,
 * send state and GPS position. The entry and the master driver travel as parcelables in the
 * fragment arguments, are read back in onCreate and rendered in onViewCreated; without arguments
 * onCreate finishes the hosting activity instead. Entries in error state get a resend button and a
 * delete button guarded by a confirmation dialog, and both pop this page off the back stack when
 * done. Between onStart and onStop the activity's NFC listener is swapped for one that does
 * nothing, and the previous one is put back afterwards.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.database.ApiRequestQueueTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.worktime.Utils;

public class HistoryDetailsFragment extends Fragment {

    public static final String TAG = "HistoryDetailsFragment";

    /**
     * Bundle keys under which the two-argument constructor stores the entry and the master, read
     * back in onCreate.
     */
    private static final String ARG_HISTORY_ITEM = "HistoryItem";
    private static final String ARG_MASTER_KEY = "master.key";

    /**
     * Menu helper with the CLEAR strategy and an empty second callback; item selection is routed
     * to yfMenuItemSelected, and it follows the fragment lifecycle once added as observer in
     * onAttach.
     */
    private final YfMenu mOptionsMenu = new YfMenu(YfMenu.CreateStrategy.CLEAR,
                                                   (m, i) -> {},
                                                   this::yfMenuItemSelected);

    /**
     * Listener the activity had before onStart, held so onStop can restore it; null outside the
     * started state.
     */
    private BaseActivity.NfcBaseListener
            mNfcListener = null;

    /**
     * Theme colours resolved in onCreate: the highlight marks entries of the master driver, the
     * section colour marks everyone else's.
     */
    private int
            mColorHighlight,
            mColorSectionText;

    private Utils.HistoryEntry
            mHistoryItem;

    /**
     * Master driver; its Key is compared with the entry's person to decide the highlighting.
     */
    private Driver.Storage
            mMaster;

    /**
     * Public no-argument constructor for framework recreation; state comes only from the argument
     * bundle.
     */
    public HistoryDetailsFragment() {
        super(R.layout.fragment_history_details);

    }

    /**
     * Puts entry and master into the arguments rather than fields, so they are still there when
     * the fragment is recreated from its arguments.
     */
    HistoryDetailsFragment(final Utils.HistoryEntry item, final Driver.Storage master) {
        this();

        final Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_HISTORY_ITEM, item);
        arguments.putParcelable(ARG_MASTER_KEY, master);

        setArguments(arguments);
    }

    /***********************************************************************************************
     *
     * Fragment implementation
     *
     **********************************************************************************************/
    @Override
    public void onAttach(final @NonNull Context context) {
        super.onAttach(context);

        getLifecycle().addObserver(mOptionsMenu);
    }

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fallbacks are opaque ARGB yellow and opaque white when an attribute is missing; the
        // TypedArray has to be recycled after reading.
        final TypedArray typeArray = requireContext().obtainStyledAttributes(new int[] { R.attr.yfSolidColor, R.attr.sectionTextColor });
        mColorHighlight   = typeArray.getColor(0, 0xFFFFFF00);
        mColorSectionText = typeArray.getColor(1, 0xFFFFFFFF);
        typeArray.recycle();

        // Without arguments the activity is finished and both fields stay null, so onViewCreated
        // must not be reached in that case.
        if (getArguments() != null) {
            mHistoryItem = requireArguments().getParcelable(ARG_HISTORY_ITEM);
            mMaster = requireArguments().getParcelable(ARG_MASTER_KEY);
        }
        else {
            requireActivity().finish();
        }

    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(final @NonNull View root, final @Nullable Bundle savedInstanceState) {
        final TextView title         = root.findViewById(R.id.costcenter_value);
        final TextView activityTitle = root.findViewById(R.id.activity_value);
        final TextView personKey     = root.findViewById(R.id.person_key_value);
        final TextView datetime      = root.findViewById(R.id.datetime_value);
        final TextView gps           = root.findViewById(R.id.gps_value);
        final AppCompatTextView state= root.findViewById(R.id.state_text);
        final View actions           = root.findViewById(R.id.area_actioned);
        final View resend            = root.findViewById(R.id.resend_button);
        final View btnDelete         = root.findViewById(R.id.btn_delete);

        // True when the booking belongs to the master; drives the icon tint and the span colour
        // below.
        final boolean sameDriver     = mMaster.Key.equals(mHistoryItem.person());

        // Person key row
        final Drawable iconDriver;
        if(sameDriver) {
            iconDriver = ImageManipulation.getColoredDrawableDirect(requireContext(), R.drawable.ic_driver_vec, mColorHighlight, true);
        }
        else {
            iconDriver = ImageManipulation.getDrawable(requireContext(), R.drawable.ic_driver_vec, true);
        }

        if(iconDriver != null) {
            // setCompoundDrawables draws nothing sensible without bounds, so the icon gets 24 by
            // 30 dp here.
            iconDriver.setBounds(0, 0, GraphicHelper.dpToPx(requireContext(), 24), GraphicHelper.dpToPx(requireContext(), 30));
        }

        personKey.setCompoundDrawables(iconDriver, null, null, null);

        // An empty person name falls back to the "unknown" string in the title.
        Utils.setFragmentTitle(this,
                               R.string.details,
                               mHistoryItem.personName().isEmpty() ? getString(R.string.unknown) : mHistoryItem.personName());

        // An empty cost center name is shown as a row of dashes.
        title.setText(mHistoryItem.ccName().isEmpty() ? "------" : mHistoryItem.ccName());
        activityTitle.setText(mHistoryItem.activityName());

        // The {0} placeholder is filled with a same-person or other-person label; for group 0 the
        // span callback supplies a colour span at index 0, an 80% size span at index 1 and italics
        // at index 2, and null for anything else.
        personKey.setText(TextManipulation.formatText(mHistoryItem.person() + " - {0}",
                i -> getString(sameDriver ? R.string.same_person_key : R.string.other_person_key),
                (index, group) -> {
                    if(group == 0) {

                        if(index == 0) {
                            return new ForegroundColorSpan(sameDriver ? mColorHighlight : mColorSectionText);
                        }
                        else if (index == 1) {
                            return new RelativeSizeSpan(.8f);
                        }
                        else if (index == 2) {
                            return new StyleSpan(Typeface.ITALIC);
                        }
                    }

                    return null;
                }));

        datetime.setText(DateTimeUtils.toDateShortTimeString(mHistoryItem.insertTime()));
        setStateText(state, mHistoryItem.status());

        // State icon shared with the list adapter, sized 24 by 24 dp before being attached.
        final Drawable iconState = HistoryFragmentAdapter.getStateDrawable(requireContext(), mHistoryItem.status());

        if(iconState != null) {
            iconState.setBounds(0, 0, GraphicHelper.dpToPx(requireContext(), 24), GraphicHelper.dpToPx(requireContext(), 24));
        }
        state.setCompoundDrawables(iconState, null, null, null);

        // Only failed entries offer resend and delete; every other state hides the action area.
        if(mHistoryItem.status() == ApiRequestQueueTable.Status.STATUS_ERROR) {
            actions.setVisibility(View.VISIBLE);
            resend.setOnClickListener(v -> {
                // A position of exactly (0, 0) counts as missing, so such an entry is resent with
                // locationRequired true; for example latitude 0 and longitude 0 gives true,
                // latitude 51.2 and longitude 0 gives false.
                final boolean locationRequired = mHistoryItem.location().getLatitude() == 0 &&
                        mHistoryItem.location().getLongitude() == 0;

                Utils.reSend(mHistoryItem.dbRow(), locationRequired);
                requireActivity().getSupportFragmentManager().popBackStack();
            });

            // Confirmation dialog with request code 1; the result callback works on the fragment
            // instance it is handed (frg) and deletes the row only on the positive action.
            btnDelete.setOnClickListener( v ->
                    BaseDialogInline.advance(this,
                            1,
                            new de.belmeza.yellowfleetapp.core.dialogs.BaseDialog.Builder(this)
                                    .setTitle(R.string.worktime)
                                    .setMessage(R.string.clear_selected_history_question)
                                    .setPositiveButton(R.string.delete)
                                    .setNegativeButton(android.R.string.cancel),
                            (frg, info) -> {
                                // delete confirmed
                                if(info.action() == BaseDialog.ACTION_POSITIVE) {
                                    Utils.deleteFailed(frg.mHistoryItem.dbRow());
                                    frg.requireActivity().getSupportFragmentManager().popBackStack();
                                }
                            }).showForResult(this, 1));
        }
        else {
            actions.setVisibility(View.GONE);
        }

        final GpsPoint location = mHistoryItem.location();
        // Same (0, 0) rule as above: either non-zero coordinate counts as a fix, e.g. 52.5 and 0.0
        // is shown as "52.5 | 0.0".
        final boolean hasGPS = location.getLatitude() != 0 || location.getLongitude() != 0;
        gps.setText(hasGPS ? String.format("%s | %s", location.getLatitude(), location.getLongitude()) : getString(R.string.unknown));
        if(hasGPS) {
            // Opens the position in a map via Navigator; any exception is logged and reported with
            // a toast instead of crashing.
            gps.setOnClickListener(v -> {
                try {
                    Navigator.get().location((AppCompatActivity)requireActivity(), location.getLatitude(), location.getLongitude(), "");
                } catch (Exception e) {
                    Logger.get().e(TAG, "onClick()", e);
                    AppUtils.toast(R.string.error_open_map, false);
                }
            });

            GraphicHelper.setRippleEffect(gps);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        final BaseActivity baseActivity = (BaseActivity)requireActivity();
        mNfcListener = baseActivity.getNfcListener();
        // Installs a listener that ignores every NFC event so tags read on this page trigger
        // nothing.
        baseActivity.setNfcListener((eventType, eventData, rawTag, ndef) -> {});
    }

    @Override
    public void onStop() {
        ((BaseActivity)requireActivity()).setNfcListener(mNfcListener);
        mNfcListener = null;

        super.onStop();
    }

    /***********************************************************************************************
     *
     * "YF" option menu callback
     *
     **********************************************************************************************/
    @SuppressLint("NonConstantResourceId")
    private boolean yfMenuItemSelected(final @NonNull MenuItem item) {
        // Home pops the back stack back to the list; other items return false and stay unhandled
        // here.
        if(item.getItemId() == android.R.id.home) {
            requireActivity().getSupportFragmentManager().popBackStack();
            return true;
        }

        return false;
    }

    /***********************************************************************************************
     *
     * Local helper
     *
     **********************************************************************************************/
    private static void setStateText(final @NonNull TextView textView,
                                     final @NonNull ApiRequestQueueTable.Status state) {
        // Maps queue status to a label: COMPLETED to sent-ok, READY and SENDING to sync-sent,
        // LOCATION_REQUIRED to waiting-for-GPS; every other status, including ERROR, falls to the
        // default error text regardless of where default sits in the switch.
        switch (state) {
            case STATUS_COMPLETED:
                textView.setText(R.string.driving_protocol_sent_ok);
                break;

            default:
                textView.setText(R.string.error);
                break;

            case STATUS_READY:
            case STATUS_SENDING:
                textView.setText(R.string.sync_sent);
                break;

            case STATUS_LOCATION_REQUIRED:
                textView.setText(R.string.sync_wait_of_gps);
                break;
        }
    }
}
