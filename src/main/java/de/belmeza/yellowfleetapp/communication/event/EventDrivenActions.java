/*
 * Handles a graph event by looking up the action configured for app start or departure control
 * and, depending on it, emits a UI event through the completer, runs a departure check, or falls
 * back to queuing the reopen of a stored urgent form. App-start actions are throttled by a static
 * timestamp compared against an interval kept in default shared preferences. ReOpenUrgentForm
 * stores a form id in the same preferences when its lifecycle owner is destroyed. showIfAvailable
 * later consumes that entry, loads the form definition with its newest unsent saved instance, and
 * launches it. Invalid actions are reported as a PNA 18 error before an exception is thrown.
 */
package de.belmeza.yellowfleetapp.communication.event;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.app.libyfapl.graph.PendingPool;
import de.belmeza.lib.common.virtual.Optional;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ActionOnEventSetting;
import de.belmeza.yellowfleetapp.configuration.PropertyManager;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.ui.event.GraphUiEvent;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * The handler's result type is Void: onEventProcessing returns null and delivers outcomes only by
 * propagating them through the completer.
 */
public class EventDrivenActions extends IEventHandler<Void>
{
    private static final String TAG = "EventDrivenActions";

    // ---------------------------------------------------------------------------------------------
    private static long gLastAppStartExecution = 0;

    // ---------------------------------------------------------------------------------------------
    public static void resetLastAppStartExecution()
    {
        // With zero stored, the elapsed time equals the current epoch time, which exceeds every
        // interval in Interval.RANGE, so the next app-start action runs.
        gLastAppStartExecution = 0;
    }

    // ---------------------------------------------------------------------------------------------
    public EventDrivenActions()
    {
        super();
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public Void onEventProcessing(@NonNull final Graph.Completer<?> aCompleter, @NonNull final String aEvent, @NonNull final Object aData) throws Throwable
    {
        // Settings are read anew on every event, so configuration changes apply from the next
        // event on.
        ActionOnEventSetting            setting         = new ActionOnEventSetting(PropertyManager.createReader());
        // Fallback for every branch that runs no action: it hands the urgent-form reopen to the
        // pending pool for the MAIN_UI_START occasion, passing the future that showIfAvailable
        // completes.
        Runnable                        nothingToDo     = () -> PendingPool.instance().addOrExecute(PendingPool.Occasion.MAIN_UI_START, (context, future) -> ReOpenUrgentForm.showIfAvailable(context.getApplicationContext(), future));
        // The pair holds the matched event, either APP_START or DEPARTURE_CONTROL, and the action
        // configured for it.
        Optional<Pair<ActionOnEventSetting.Event, ActionOnEventSetting.Action>> redirect
                = setting.getActionAtLeast(ActionOnEventSetting.Event.APP_START, ActionOnEventSetting.Event.DEPARTURE_CONTROL);

        // If no action is defined, the pending reopen of an urgent form runs instead
        redirect.ifPresentOrElse(v -> {
            if(v.first == ActionOnEventSetting.Event.APP_START)
            {
                // Throttle: with the default 12 h interval, an action run at time t blocks
                // app-start actions at t+5h, and the next one runs at t+12h or later; an interval
                // of 0 never blocks.
                if((System.currentTimeMillis() - gLastAppStartExecution) >= Interval.current())
                {
                    // The timestamp is set before executeAction, so an action that throws still
                    // counts toward the throttle.
                    gLastAppStartExecution = System.currentTimeMillis();
                    final Pair<String, Object> outcome = executeAction(setting, v.second, v.first);

                    // The outcome's first element is the UI event name and the second its payload.
                    propagate(aCompleter, outcome.first, outcome.second);
                } else {
                    Logger.get().d(TAG, "onEventProcessing() action dropped while timeout, last action: " + DateTimeUtils.toLogString(gLastAppStartExecution));
                    nothingToDo.run();
                }
            } else {
                // For departure control the departure manager decides; only when fetchAndCheck
                // returns false does the urgent-form fallback run.
                final DepartureManager departureManager = DepartureManager.instance();
                if(!departureManager.fetchAndCheck(Optional.empty()))
                {
                    nothingToDo.run();
                }
            }
        }, nothingToDo);

        return null;
    }

    // ---------------------------------------------------------------------------------------------
    static Pair<String, Object> executeAction(@NonNull final ActionOnEventSetting  aSetting, @NonNull final ActionOnEventSetting.Action aAction,
                                                          @NonNull final ActionOnEventSetting.Event  aEvent)
    {
        switch(aAction)
        {
            case SHOW_MESSAGE:
            {
                return Pair.create(
                    "yf.graph.event.ui.show.app.message",
                    Pair.create
                    (
                        aSetting.getArgumentFor(aEvent, ActionOnEventSetting.DataArgument.TITLE),
                        aSetting.getArgumentFor(aEvent, ActionOnEventSetting.DataArgument.TEXT)
                    )
                );
            }

            case SHOW_FORM:
            {
                // The casts require FORM_ID to be stored as a String and FORM_REQUIRED as a
                // Boolean; another stored type throws ClassCastException here.
                final GraphUiEvent.FormData formData = new GraphUiEvent.FormData
                (
                    (String)aSetting.getArgumentFor(aEvent, ActionOnEventSetting.DataArgument.FORM_ID),
                    (Boolean)aSetting.getArgumentFor(aEvent, ActionOnEventSetting.DataArgument.FORM_REQUIRED)
                );

                if(formData.isValid())
                {
                    return Pair.create("yf.graph.event.ui.show.form.at", formData);
                }
            }
        }

        // Reached for every action other than the two handled cases and for SHOW_FORM with invalid
        // form data.
        errorMessageForm(aEvent, aSetting);
        throw new IllegalArgumentException("Form is invalid");
    }

    // ---------------------------------------------------------------------------------------------
    private static void errorMessageForm(@NonNull final ActionOnEventSetting.Event aEvent, @NonNull final ActionOnEventSetting aSetting)
    {
        // Builds a German message naming the event and the form id; events not listed in the
        // switch leave the label empty. Example: APP_START with form id "X" gives "Bei 'App-Start
        // ' Formular 'X' nicht vorhanden.".
        final StringBuilder builder = new StringBuilder("Bei '");

        switch(aEvent)
        {
            case APP_START:         builder.append("App-Start");            break;
            case IGNITION_ON:       builder.append("Zündung");              break;
            case DRIVER_AUTH:       builder.append("Driver-Auth");          break;
            case DEPARTURE_CONTROL: builder.append("Abfahrtskontrolle");    break;
        }

        builder.append(" ' Formular '")
                .append((String)aSetting.getArgumentFor(aEvent, ActionOnEventSetting.DataArgument.FORM_ID))
                .append("' nicht vorhanden.");

        // The message is added as the text value of a PNA 18 with type ERROR and then handled.
        PNAProcessor.number(18).addValues(PNAProcessor.PNA18Type.ERROR.toPna(), builder.toString()).handle();
    }

    // ---------------------------------------------------------------------------------------------
    public static class Interval
    {
        // -----------------------------------------------------------------------------------------
        private static final String PREF_CFG_KEY  = "cfg_action_appstart_interval";
        /**
         * Selectable app-start intervals by index: 0, 8, 12 and 24 hours in milliseconds; index 2
         * (12 h) is the default when nothing is stored.
         */
        private static final long[] RANGE        =
                {
                        0,
                        TimeUnit.HOURS.toMillis(8),
                        TimeUnit.HOURS.toMillis(12),
                        TimeUnit.HOURS.toMillis(24)
                };

        // -----------------------------------------------------------------------------------------
        private Interval()
        {}

        // -----------------------------------------------------------------------------------------
        public static long current()
        {
            // Returns the stored interval, or 43,200,000 ms (12 h) when the key is absent.
            return PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).getLong(PREF_CFG_KEY, RANGE[2]);
        }

        // -----------------------------------------------------------------------------------------
        public static long[] range()
        {
            return RANGE;
        }

        // -----------------------------------------------------------------------------------------
        public static void change(final int aIndex)
        {
            // Out-of-range indexes are ignored; index 3 stores 86,400,000 ms. apply writes the
            // preference asynchronously.
            if(aIndex >= 0 && aIndex < RANGE.length)
                PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit().putLong(PREF_CFG_KEY, RANGE[aIndex]).apply();
        }
    }

    // ---------------------------------------------------------------------------------------------
    public static class ReOpenUrgentForm implements DefaultLifecycleObserver
    {
        // -----------------------------------------------------------------------------------------
        private static final String PREF_LAST_REQUIRED_FORM_TO_REOPEN = ReOpenUrgentForm.class.getName() + ".last.event.form.reopen";

        /**
         * A null or blank form id means onDestroy removes the stored entry instead of saving one.
         */
        public ReOpenUrgentForm(@Nullable final String aUrgentForm)
        {
            mUrgentForm = aUrgentForm;
        }

        private String mUrgentForm;

        /**
         * Unregisters itself, then resolves the BaseActivity either as the host of a Fragment
         * owner or as the owner itself; for any other owner nothing is written. requireActivity
         * throws if a Fragment owner is not attached.
         */
        @Override public void onDestroy(@NonNull final LifecycleOwner owner)
        {
            owner.getLifecycle().removeObserver(this);

            final FragmentActivity         hostActivity;
            final BaseActivity             activity;
            if(owner instanceof Fragment && (hostActivity = ((Fragment)owner).requireActivity()) instanceof BaseActivity)
            {
                activity = (BaseActivity)hostActivity;
            }
            else if(owner instanceof BaseActivity)
            {
                activity = (BaseActivity)owner;
            }
            else
            {
                activity = null;
            }

            if(activity != null)
            {
                final SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(activity).edit();

                // During a configuration change the entry is removed, so a recreated activity does
                // not trigger a reopen; otherwise a non-blank id is saved for showIfAvailable.
                if(activity.isChangingConfigurations() || mUrgentForm == null || mUrgentForm.isBlank())
                    pref.remove(PREF_LAST_REQUIRED_FORM_TO_REOPEN);
                else
                    pref.putString(PREF_LAST_REQUIRED_FORM_TO_REOPEN, mUrgentForm);

                pref.apply();
            }
        }

        /**
         * After erase, the next onDestroy removes the stored entry rather than saving it.
         */
        public void erase()
        {
            mUrgentForm = null;
        }

        /**
         * Completes aListener exactly once on every path: immediately when no usable form id is
         * stored, or after the asynchronous fetch finishes.
         */
        private static void showIfAvailable(final Context aContext, final ChainableFuture<Void> aListener)
        {
            boolean executed = false;
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(aContext);

            if(pref.contains(PREF_LAST_REQUIRED_FORM_TO_REOPEN))
            {
                final String formId = pref.getString(PREF_LAST_REQUIRED_FORM_TO_REOPEN, null);

                // The entry is removed before loading, so a stored form is attempted only once,
                // even if loading fails.
                pref.edit().remove(PREF_LAST_REQUIRED_FORM_TO_REOPEN).apply();

                if(formId != null && !formId.isBlank())
                {
                    executed = true;

                    // The fetch runs in the background; the completion callback runs on the
                    // executor given by ChainableFuture.de(), launches only when a dialog was
                    // loaded, and completes the listener in every case.
                    ChainableFuture.produceAsync(() -> fetchNewOrSaved(aContext, formId))
                            .whenCompleteAsync((data, ex) -> {
                                if(data != null && data.first != null)
                                {
                                    // Passes the loaded dialog and the pnfid found for it, which
                                    // is 0 when no saved instance exists.
                                    FormUtils.launchAndForget(data.first, true, PnfTable.ID_TYPE.ALLOCATION, null, data.second);
                                }
                                aListener.complete(null);
                            }, ChainableFuture.de());
                }
            }

            if(!executed) aListener.complete(null);
        }

        /**
         * Finds the form definition whose title equals the form id and whose position is
         * non-negative, then the newest pnfid with DO_NOT_SEND status, this dialog id and parent
         * 0. If one exists, the dialog's entries are replaced by that record's stored data.
         * Returns (null, 0) when no form matches.
         */
        private static Pair<CustomDialogTable, Long> fetchNewOrSaved(final Context aContext, final String aFormId) throws JSONException
        {
            CustomDialogTable dialog       = null;
            long              pnfid        = 0;
            Cursor            cursor       = null;

            final ContentResolver cr = aContext.getContentResolver();

            final Uri urim = Uri.parse(SettingsProvider.CONTENT_URI+"/70");
            final String where = "title = ? AND position >= 0";
            final String args[] =
                    {
                            aFormId
                    };

            try
            {
                cursor = cr.query(urim, null, where, args, null);

                // Only the first matching definition row is used.
                if (cursor != null && cursor.moveToFirst())
                {
                    dialog = CustomDialogTable.getItem(cursor);

                    // Newest unsent saved instance of this form, if any
                    try (Cursor rvCursor = cr.query(PnfProvider.URI, new String[]{ "pnfid" }, "status = ? AND dialogid = ? AND parentpnfid = 0", new String[]{ String.valueOf(MSG_STATE.STATUS_DO_NOT_SEND.toDB()), String.valueOf(dialog.Id) }, "pnfid DESC"))
                    {
                        if(rvCursor != null && rvCursor.moveToFirst())
                        {
                            pnfid = rvCursor.getLong(rvCursor.getColumnIndexOrThrow("pnfid"));
                        }
                    }
                }
            }
            finally
            {
                // The cursor is closed even if reading the dialog or the nested query throws.
                if (cursor != null) cursor.close();
            }

            // A non-zero pnfid is only set after a dialog was read, so dialog is non-null inside
            // this branch.
            if(pnfid != 0)
            {
                try (Cursor rvCursor = cr.query(PnfProvider.URI, null, "pnfid = ?", new String[]{String.valueOf(pnfid)}, "fragment ASC"))
                {
                    if(rvCursor != null && rvCursor.moveToFirst())
                    {
                        final List<CustomDialogTable.CustomDialogEntry> entries = new ArrayList<>();

                        do 
                        {
                            // Fragments are read in ascending fragment order and their entries
                            // appended; e.g. fragments 0 and 1 with 3 and 2 entries give 5
                            // entries.
                            Collections.addAll(entries, PnfTable.getItem(rvCursor).Data);
                        }
                        while(rvCursor.moveToNext());

                        // The definition's entries are replaced only when at least one fragment
                        // row exists; otherwise the fresh definition is kept.
                        dialog.Entries = entries.toArray(new CustomDialogTable.CustomDialogEntry[0]);
                    }
                }
            }

            return Pair.create(dialog, pnfid);
        }
    }
}
