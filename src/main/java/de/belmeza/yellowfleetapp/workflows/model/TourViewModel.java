/*
 * Android ViewModel for a tour and order screen organised in levels: it asks ToursModel for a
 * ToursDataContainer for a level and publishes the result through one LiveData. Every load path
 * (the first load, step back, next level, the state panel and the completed-elements toggle) ends
 * in processContainer on the UI thread. processContainer posts either the container or an empty
 * tours-level fallback. State changes run through a graph process, and its PResponse, like the
 * RELOAD_TOURS and WHAT_STATE events from Flow, goes to processResponse, which rebuilds the view
 * for mStepCurrent. mStepCurrent and mStepBack are navigation state shared between callers and
 * applyState.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import android.app.Activity;
import android.database.Cursor;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.async.Flow;
import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.TrailerMonitoring;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Language;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.workflows.Distribution;
import de.belmeza.yellowfleetapp.workflows.helper.Utils;
import de.belmeza.yellowfleetapp.workflows.process.ProcessData;
import de.belmeza.yellowfleetapp.workflows.ui.ExecuteUIActions;
import de.belmeza.yellowfleetapp.workflows.ui.IOpenForm;
import de.belmeza.yellowfleetapp.workflows.uidata.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TourViewModel extends ViewModel
{   // region members
    private static final String TAG = "TourViewModel";
    /**
     * Back target set by callers through setStepBack; when it is null or points at LEVEL_HOME,
     * goStepBack refuses and returns false.
     */
    private Level.InfoBack mStepBack;
    /**
     * Level and ID that every reload without an explicit level uses, including the reloads
     * triggered by Flow events and by processed states.
     */
    private Level.Info mStepCurrent;

    // tour and order model
    private final ToursModel mToursModel;
    /**
     * Handles returned by Flow.subscribe, kept so onCleared can remove both listeners.
     */
    private final long mSubscriptReload;
    private final long mSubscriptState;

    /**
     * One LiveData instance is handed to all observers; processContainer replaces its value after
     * each asynchronous load.
     */
    private final MutableLiveData<ToursDataContainer> mContainer = new MutableLiveData<>();
    /**
     * True means only active elements are requested; showCompletedElements stores the inverse of
     * its argument here.
     */
    private boolean mShowActiveElements = true;

    public TourViewModel()
    {   Logger.get().d(TAG, "constructor()");

        // Starts at the tours overview with ID 0, so the first getTourContainer call loads the top
        // level.
        mStepCurrent = new Level.Info(Level.WHERE.LEVEL_TOURS, 0);

        // get tour model
        mToursModel = new ToursModel();

        // if data (re-)loaded
        mSubscriptReload = Flow.instance().subscribe(Distribution.RELOAD_TOURS, this::processResponse);

        // if state changed
        mSubscriptState = Flow.instance().subscribe(Distribution.WHAT_STATE, this::processResponse);
    }
    // endregion

    // region override
    @Override
    protected void onCleared()
    {   Logger.get().d("WORKFLOW", "onCleared()");
        // Without unsubscribing, Flow would keep calling processResponse on a cleared ViewModel.
        Flow.instance().unsubscribe(mSubscriptReload);
        Flow.instance().unsubscribe(mSubscriptState);
    }
    // endregion

    // region view model
    public MutableLiveData<ToursDataContainer> getTourContainer()
    {
        // define action for reload data request
        mToursModel.getViewContainerForThisStep(mStepCurrent, 0, mShowActiveElements).whenCompleteUI(this::processContainer);
        // The load is asynchronous, so the returned LiveData may still hold the previous container
        // until processContainer posts the new one.
        return mContainer;
    }

    public void load()
    {
        getTourContainer();
    }

    /**
     * Loads the given level but leaves mStepCurrent unchanged, so later event-driven reloads still
     * use the old current step.
     */
    public void load(Level.Info info)
    {   mToursModel.getViewContainerForThisStep(info, 0, mShowActiveElements)
            .whenCompleteUI(this::processContainer);
    }
    // endregion

    public void setReadAndLoadNextLevel(Level.WHERE currentLevel, Level.WHERE nextLevel, long ID, Map<Node.ACTION, List<Node.ActionContainer>> actions, OrderModel.ORDER_STATE state, IOpenForm activity, Activity currentActivity)
    {
        // Orders not in STATUS_NEW go straight to the next level. For a new order, an AC_SET_READ
        // action is appended to the actions and run through applyState with currentLevel, ID and
        // nextLevel.
        if( Logger.get().isEnabled() )
            Logger.get().d(TAG, "setReadAndLoadNextLevel()");

        // when the whole order is in state new, set it to state read. other the order is already
        // in state read and the next level can be loaded
        if(state != OrderModel.ORDER_STATE.STATUS_NEW)
        {   // load data for next level
            // mStepCurrent is not updated here; only the displayed container changes.
            mToursModel.getViewContainerForNextStep(new Level.Info(nextLevel, ID))
                    .whenCompleteUI(this::processContainer);
        } else
        {   // when order is in state new, set order and all shipments to state read

            // prepare info
            Node.Info Info = new Node.Info.Builder( Language.getLocaleStringResource(Locale.GERMAN, R.string.read, YellowFleetApp.getAppContext()) ).create();

            // set action "set read"
            Node.ActionContainer action = new Node.ActionContainer.Builder(Node.ACTION.AC_SET_READ).setInfo(Info).create();

            // A null map is replaced so the set-read action can still be added; a non-null map
            // from the caller is modified in place.
            if (actions == null)
            {   actions = new HashMap<>();
            }

            // append the "set read" action to the actions
            Utils.getEntryFromMap(actions, action.Action).add(action);

            // A READ state carrying the caller's actions plus the set-read action.
            State state_new = new State.Builder(Node.TYPE.READ, actions).create();
            applyState(activity, currentActivity, new ProcessData(state_new, new Level.Info(currentLevel, ID), nextLevel));
        }
    }

    public long getScrollId()
    {
        // Returns 0 when no back target has been set.
        return this.mStepBack != null ? this.mStepBack.ScrollId : 0;
    }

    /**
     * Returns false at the top of the hierarchy so the caller can handle back itself; otherwise
     * the back target becomes the current step and is reloaded.
     */
    public boolean goStepBack()
    {   if( this.mStepBack == null || this.mStepBack.Where == Level.WHERE.LEVEL_HOME )
            return false;

        mStepCurrent = new Level.Info(this.mStepBack.Where, this.mStepBack.ID);

        mToursModel.getViewContainerForThisStep(mStepCurrent, 0, mShowActiveElements)
                .whenCompleteUI(this::processContainer);

        return true;
    }

    public void setStepBack(Level.InfoBack back)
    {
        this.mStepBack = back;
    }

    public void setStepCurrent(Level.Info current)
    {
        this.mStepCurrent = current;
    }

    /**
     * UI-side actions are handled first and at most one of navigation, URL, message or trailer
     * check runs, in that order of precedence. Then the current step is moved and the state is
     * sent for processing. If an unfilled form is being opened, the method returns before the
     * state is processed.
     */
    public void applyState(IOpenForm activity, Activity currentActivity, ProcessData data)
    {   try
        {
            // if state contains an form action, and the form is already showing, leave this method
            if( data.State.Actions.containsKey(Node.ACTION.AC_OPEN_FORM) )
                if( formIsShowing(activity, data) )
                    return;

            // when navigation is needed
            if( data.State.Actions.containsKey(Node.ACTION.AC_START_NAVIGATION) )
            {
                // start navigation
                Navigator.get().navigation((AppCompatActivity) currentActivity, data.Latitude, data.Longitude, "");
            } else if(data.State.Actions.containsKey(Node.ACTION.AC_OPEN_URL))
            {   final List<Node.ActionContainer> actions = data.State.Actions.get(Node.ACTION.AC_OPEN_URL);

                // A null list returns without moving mStepCurrent or processing the state.
                if( actions == null )
                    return;

                // Only the first action's parameters are used.
                JSONObject url = actions.get(0).Params;

                ExecuteUIActions.showURL(url);
            } else if(data.State.Actions.containsKey(Node.ACTION.AC_SHOW_MSG))
            {   final List<Node.ActionContainer> actions = data.State.Actions.get(Node.ACTION.AC_SHOW_MSG);

                if( actions == null )
                    return;

                JSONObject msg = actions.get(0).Params;

                ExecuteUIActions.showDialog(msg);
            } else if( data.State.Actions.containsKey(Node.ACTION.AC_TRAILER_CHECK) )
            {
                // The dialog stays null unless there is exactly one trailer-check action carrying
                // exactly one form.
                CustomDialogTable dialog = null;
                final List<Node.ActionContainer> actions = data.State.Actions.get(Node.ACTION.AC_TRAILER_CHECK);

                if( actions != null && actions.size() == 1 )
                {   Node.ActionContainer action = actions.get(0);

                    if( action.Forms.size() == 1 )
                    {   dialog = action.Forms.get(0).Table;
                    }
                }

                TrailerMonitoring.getInstance().add(data.Trailers, dialog, data.ProcessLevelData, false);
            }

            // Set before processing so that processResponse reloads the view level taken from
            // data.
            mStepCurrent = new Level.Info(data.ViewLevel, data.ProcessLevelData.ID);
            applyState(data);
        } catch(JSONException e)
        {   Logger.get().d(TAG, "web browser could not be open");
            // A JSONException from the shown actions ends with a browser error toast, while other
            // exceptions are only logged; in both cases the state is not processed.
            AppUtils.toast(R.string.error_open_web_browser, false);
        } catch(Exception e)
        {   Logger.get().e(TAG, "navigation could not be started", e);
        }
    }

    public void statePanelVisible( long portalId )
    {   if( Logger.get().isEnabled() )
            Logger.get().d(TAG, "statePanelIsOpen()");

        // Same reload as the others, but passes the portal ID instead of 0.
        mToursModel.getViewContainerForThisStep(mStepCurrent, portalId, mShowActiveElements).whenCompleteUI(this::processContainer);
    }

    public void showCompletedElements(boolean show)
    {   if( Logger.get().isEnabled() )
            Logger.get().d(TAG, String.format("showHistory() %b", show));

        // Showing completed elements means no longer restricting the list to active ones.
        mShowActiveElements = !show;
        mToursModel.getViewContainerForThisStep(mStepCurrent, 0, mShowActiveElements).whenCompleteUI(this::processContainer);
    }

    // region private
    private void applyState(ProcessData data)
    {
        // process the state
        Graph.instance()
                .start(PResponse.class, "yf.workflows.process.state", data)
                .thenAcceptUI(this::processResponse);
    }

    /**
     * Returns true as soon as the single AC_OPEN_FORM action holds a form that is not FILLED_OUT;
     * that form is opened asynchronously after a PNF lookup. Returns false when there is no such
     * single action or every form is filled out.
     */
    private boolean formIsShowing(IOpenForm activity, ProcessData data)
    {   // do we have forms?
        List<Node.ActionContainer> list = data.State.Actions.get(Node.ACTION.AC_OPEN_FORM);

        if( list != null && list.size() == 1 )
        {   // walk through all forms...
            for (Form.Container container : list.get(0).Forms)
            {   // ... and skip forms that are already filled out
                if( container.FormState == Form.STATE.FILLED_OUT )
                   continue;

                // any form with this id found? if yes, open form
                ChainableFuture.produceAsync(() ->
                {   // check if a PNF entry corresponds to the form id
                    // Looks up PNF rows for this dialog and source ID whose status is below
                    // STATUS_COMPLETE, so that earlier unfinished input can be restored.
                    try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.URI, null, "dialogid = ? and sourceid = ? and status < ? ",
                            new String[]{String.valueOf(container.Table.Id), String.valueOf(data.ProcessLevelData.ID), String.valueOf(MSG_STATE.STATUS_COMPLETE.toDB())}, null))
                    {
                        if (cursor != null)
                            if(cursor.moveToFirst())
                            {
                                List<PnfTable> entries = new ArrayList<>();
                                do
                                {   PnfTable entry = PnfTable.getItem(cursor);
                                    entries.add(entry);
                                } while(cursor.moveToNext());

                                PnfTable merged = null;

                                // A single row is returned as is. With several rows, all their
                                // Data arrays are concatenated in cursor order into the first row.
                                // For example, rows with 2 and 3 entries give the first row 5
                                // entries.
                                if( entries.size() == 1 )
                                {   return entries.get(0);
                                } else
                                {   ArrayList<CustomDialogTable.CustomDialogEntry> allData = new ArrayList<>();
                                    merged = entries.get(0);

                                    // merge all entries
                                    for (PnfTable entry : entries)
                                       Collections.addAll(allData, entry.Data);

                                    // set entries to first
                                    if( merged != null )
                                        merged.Data = new ArrayList<>(allData).toArray(new CustomDialogTable.CustomDialogEntry[0]);
                                }

                                return merged;
                            }
                    }

                    return null;
                }).thenAcceptUI(res ->
                {   // form found?
                    // Without a PNF row the form opens with pnfId 0, an empty title and its own
                    // entries.
                    long pnfId = 0;
                    String title = "";

                    if( res != null )
                    {   container.Table.Entries = res.Data;
                        pnfId = res.PnfId;
                        title = res.ChangedTitle;
                    }

                    // mark this form as being processed
                    container.FormState = Form.STATE.PROCESSING;

                    // show form
                    activity.execute(container.Table, data, pnfId, title);
                });

                // only the first form that is not filled out is opened
                return true;
            }

        }

        return false;
    }

    private void processResponse(PResponse response)
    {   // define action for processing request
        // Shared handler for Flow events and graph results; it rebuilds the view for the current
        // step using the response.
        mToursModel.getViewContainerAfterProcessing(mStepCurrent, response).whenCompleteUI(this::processContainer);
    }

    private void processContainer(ToursDataContainer container, Throwable exception)
    {   if( Logger.get().isEnabled() )
            Logger.get().d(TAG, "processContainer()");

        // On failure, an empty tours-level container is posted, with no path, an empty header and
        // the configured view type, and an error toast is shown.
        if( exception != null )
        {   Logger.get().e(TAG, "processContainer()", exception);

            // fall back to an empty tours view
            mContainer.setValue(container = new ToursDataContainer(YellowFleetApp.getAppContext(),
                                                                              null,
                                                                   Level.WHERE.LEVEL_TOURS,
                                                                          "",
                                                                  ConfigurationManager.Order.getForceOrderView() ? OrderModel.VIEW_TYPE.ORDER : OrderModel.VIEW_TYPE.TOUR));
            AppUtils.toast(R.string.load_error_order, true);
        } else
        {   mContainer.setValue(container);
        }
    }
    // endregion
}
