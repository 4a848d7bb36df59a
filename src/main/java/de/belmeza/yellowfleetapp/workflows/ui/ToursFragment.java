/*
 * Shows the tour and order lists held by the activity-scoped TourViewModel and lets the driver
 * step through their levels. onCreateView observes the view model's tour container; each new
 * container first updates the action bar title and header via setHeader, then refills the
 * WorkflowListAdapter via setData. Forms are launched through mOpenForm, and its callback writes
 * the filled form into the process data before handing that data back to the view model with
 * applyState. Back navigation goes to the view model's goStepBack. The menu items either toggle
 * stored display flags and redraw the list, or open dialogs for sorting and deleting finished
 * orders.
 */
package de.belmeza.yellowfleetapp.workflows.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.CallANumber;
import de.belmeza.yellowfleetapp.core.utils.GuiUtils;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.utils.YFErrorHandler;
import de.belmeza.yellowfleetapp.workflows.model.Form;
import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.model.Node;
import de.belmeza.yellowfleetapp.workflows.model.OrderModel;
import de.belmeza.yellowfleetapp.workflows.model.TourViewModel;
import de.belmeza.yellowfleetapp.workflows.model.ToursDataContainer;
import de.belmeza.yellowfleetapp.workflows.model.ToursModel;
import de.belmeza.yellowfleetapp.workflows.process.ProcessData;
import de.belmeza.yellowfleetapp.workflows.uidata.ViewData;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Zeigt alle Tourdaten und die Bestelldaten der zugeordneten Orders an
 * Die einzelnen {@link ViewData} Daten werden von {@link TourViewModel#getTourContainer()} geliefert
 */
public class ToursFragment extends Fragment implements WorkFlowActivity.IStepBack, IScrollId, IOpenForm
{
    private static final String TAG = "ToursF";
    /**
     * Static handle to the live instance. It is set in onCreate and cleared in onDestroy, and
     * setData uses it to reach the list view when it opens a single order on its own.
     */
    private static ToursFragment me = null;      // Hack

    private TourViewModel           mTourViewModel;         // Liefert die Anzuzeigenden Tourdaten
    private WorkflowListAdapter     mBaseAdapter;           // Zeigt die Touren und Bestellungen an
    private LinearLayout            mContent;               // Enthält die Daten
    private ConstraintLayout        mProgress;              // Werden gerade diese geladen?
    private LinearLayout            mHeader;
    private TextView                mHeaderDetails;
    private ActionBar               mActionBar;
    /**
     * These menu items stay null until onCreateOptionsMenu has run, so setData checks them before
     * changing their visibility.
     */
    private MenuItem                mDel            = null; // Löschen Knopf der Toolbar
    private MenuItem                mSort           = null; // Anzeigereihenfolge der Bestellungen
    private MenuItem                mShow           = null; // Anzeigeart der Buttons
    private MenuItem                mAddress        = null;
    private ListView                mListView;
    /**
     * PortalId of the entry to scroll to after the next setData; zero or less means no scrolling.
     * It is set by setId and goBack, and setData never resets it.
     */
    private long                    mScrollId       = 0;    // Merker für zuletzt ausgewählte ID

    /** Über diese Instanz wird ein Formular zur Anzeige veranlasst. */
    private final Contracts.Registration<Contracts.FormInputOnTour,Contracts.FormOutputOnTour> mOpenForm =
            new Contracts.Registration<>(Contracts.OpenFormOnTour::new, (result) -> {
                if (result == null) {
                    // A null result still refreshes the rows, so a button left in a pressed or
                    // busy state is drawn again.
                    mBaseAdapter.notifyDataSetChanged();                                   // Button Status evtl. festklemmen
                    return;
                }

                // When the "Don't keep activities" developer setting is 1, the result is only
                // logged: no form is marked filled and applyState is not called.
                if (Settings.System.getInt(YellowFleetApp.getAppContext().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1) {
                    Logger.get().d(TAG, "dev option 'Don't keep activities' is active -> did not sent form");
                }
                else try {
                    // ResultKey.get() is evaluated inside the try, so a failure here also ends in
                    // the error dialog below.
                    var formResult = new Form.Data(result.DialogID, result.Title, result.SourceType, result.ResultKey.get(), result.PnfId);
                    // find form container an write all data into it
                    var data       = result.ProcessData;
                    // Only the first entry of the AC_OPEN_FORM action list is searched. The first
                    // form in PROCESSING state receives the result and becomes FILLED_OUT; if none
                    // is PROCESSING, nothing is marked, but applyState still runs with the
                    // unchanged data.
                    var list       = data.State.Actions.get(Node.ACTION.AC_OPEN_FORM) ;
                    if (list != null) {
                        for (var c : list.get(0).Forms) {
                            if (c.FormState == Form.STATE.PROCESSING) {
                                c.FormResult = formResult;
                                c.FormState  = Form.STATE.FILLED_OUT;
                                break;
                            }
                        }
                    }
                    else {
                        // Thrown so that a missing action list is reported to the user through the
                        // same dialog as any other failure.
                        throw new Exception("no actions found after form processing");
                    }
                    // Taken from the activity, so this is the same view model whose container
                    // onCreateView observes.
                    final TourViewModel m = new ViewModelProvider(requireActivity()).get(TourViewModel.class);
                    m.applyState(this, requireActivity(), data);
                } catch (Exception e) {
                    // Any failure is logged and shown as a generic order status error. The process
                    // data is not applied in this case.
                    Logger.get().a(TAG, "ActivityResult()", e);
                    new AlertDialog.Builder(requireActivity())
                            .setTitle(requireActivity().getTitle())
                            .setMessage(R.string.order_status_set_error)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            });

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The registration observes this fragment's lifecycle from attach onward, and execute
        // later uses its launcher.
        getLifecycle().addObserver(mOpenForm);
    }

    /**
     * Basisinstallation des Fragments
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Publishes the hosting activity as a weak reference to ExecuteUIActions. onDestroy clears
        // it again.
        ExecuteUIActions.activity.set(new WeakReference<>((BaseActivity) requireActivity()));

        me = this;
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        // The adapter is created only when absent, so an adapter this instance already has,
        // together with its items, is kept.
        if (mBaseAdapter == null) {
            mBaseAdapter = new WorkflowListAdapter(activity, R.layout.workflow_item);
        }

        // Scoped to the activity, so this is the same instance that other calls obtain through
        // requireActivity().
        mTourViewModel = new ViewModelProvider(activity).get(TourViewModel.class);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        me = null;
        ExecuteUIActions.activity.set(null);
        super.onDestroy();
    }


    /**
     * Installiert das Layout und verlinkt seine Elemente
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        if (Logger.get().isEnabled()) Logger.get().d(TAG, "onViewCreated()");

        setHasOptionsMenu(true);                                                                    // Fügt die Anzeige des ActionBar Menüs hinzu
        mActionBar = ((BaseActivity) requireActivity()).getSupportActionBar();
        mActionBar.setTitle(R.string.tours);
        mActionBar.setDisplayShowTitleEnabled(true);

        final View view = inflater.inflate(R.layout.fragment_workflows, container, false);

        mContent = view.findViewById(R.id.header_ll_conent);
        mProgress = view.findViewById(R.id.clProgress);
        // The content stays hidden and the progress view stays shown until the first container
        // arrives; setHeader then swaps them.
        mContent.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        mHeader = view.findViewById(R.id.header_ll_conent);
        mHeaderDetails = view.findViewById(R.id.tour_header_tv_details);
        mHeaderDetails.setOnClickListener(view1 -> {
            // Tapping toggles the details between 2 and 10 lines. Any other max line count goes
            // back to 2.
            if (mHeaderDetails.getMaxLines() == 2) {
                mHeaderDetails.setMaxLines(10);
            } else {
                mHeaderDetails.setMaxLines(2);
            }
        });

        mListView = view.findViewById(R.id.workflows_list);
        // The view model and this fragment (as IOpenForm) are handed to the adapter before it is
        // attached to the list, so every holder built in getView receives them.
        mBaseAdapter.setTourModel(new ViewModelProvider(requireActivity()).get(TourViewModel.class));
        mBaseAdapter.setFragment(this);
        mListView.setAdapter(mBaseAdapter );
        // Bound to the view lifecycle, so updates stop when the view is destroyed. For each
        // emission the header is set before the list is refilled.
        mTourViewModel.getTourContainer().observe(getViewLifecycleOwner(), tourContainer -> {
            setHeader(tourContainer.Header, tourContainer.TourPath);
            setData(mBaseAdapter, tourContainer.ListData, tourContainer);
        });
        return view;
    }

    /**
     * Installiert die Toolbar Elemente im ActionBar
     */
    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater menuInflater)
    {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_order, menu);

        // The add item is visible only while order creation is enabled. startOrderCreate checks
        // the flag again when the item is tapped.
        var enabled = ConfigurationManager.Order.getEnableCreation();

        menu.findItem(R.id.action_add).setVisible(enabled);

        // The delete and sort items are kept so that setData can show them only on the tour and
        // order levels. The swap view item is always hidden.
        mDel = menu.findItem(R.id.action_clear);
        mDel.setVisible(true);
        menu.findItem(R.id.action_swap_view).setVisible(false);
        mSort = menu.findItem(R.id.action_sort);
        mSort.setVisible(true);
        mShow = menu.findItem(R.id.action_show_button_description);
        // The check states mirror the stored settings; the toggle methods keep them in sync
        // afterwards.
        mShow.setChecked(ConfigurationManager.Order.getShowDescription());
        mAddress = menu.findItem(R.id.action_show_order_address);
        mAddress.setChecked(ConfigurationManager.Order.getShowOrderAddress());
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item)
    {
        Logger.get().d(TAG, "onOptionsItemSelected()");
        if (item.getItemId() == R.id.action_add) {
            startOrderCreate();
        } else if (item.getItemId() == R.id.action_sort) {
            sort();
        } else if (item.getItemId() == R.id.action_clear) {
            clearOrders();
        } else if (item.getItemId() == R.id.action_show_button_description) {
            toggleButtonDescription();
        } else if (item.getItemId() == R.id.action_show_order_address) {
            toggleShowOrderAddress();
        }
        // Every branch still returns the superclass result, whichever item was handled.
        return super.onOptionsItemSelected(item);
    }

    // IOpenForm

    /**
     * Die Logik wird über das Activity Result abgewickelt, da dieses beim öffnen eines Formulars keine Option als Fragment ist.
     */
    @Override
    public void execute(CustomDialogTable data, ProcessData ressourceId, long nodeId, String portalId) {
        // Only launches the form. The outcome is handled asynchronously in the mOpenForm callback.
        FormUtils.launchFormOnTour(mOpenForm.getLauncher(), data, ressourceId, nodeId, portalId);
    }

    // IOpenForm

    @Override
    public void refreshAdapter() {
        // Rebinds the visible rows through getView without changing the items.
        mBaseAdapter.notifyDataSetChanged();
    }


    // WorkFlowActivity.IStepBack


    /**
     * Wird benötigt wenn die Activity über die Backtaste verlassen werden soll.
     *
     * @return Fals dieses Fragmentes den back handler beanspruchen
     */
    @Override
    public boolean goBack() {
        // The scroll target is read from the view model before stepping back, so the next setData
        // can select the matching entry. A false result makes WorkFlowActivity finish.
        mScrollId = new ViewModelProvider(requireActivity()).get(TourViewModel.class).getScrollId();
        return new ViewModelProvider(requireActivity()).get(TourViewModel.class).goStepBack();
    }


    /**
     * Löscht alle abgeschlossenen Bestellungen aus dem Speicher
     */
    protected void clearOrders() {
        // Request code 1 ties this confirmation dialog to its result handler. The toast is shown
        // before the delete process has finished, and a failed process is only logged.
        BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                .setTitle(R.string.clear_done_orders)
                .setMessage(R.string.clear_orders_question)
                .setCancelable(false)
                .setBlockNfc(true)
                .setNegativeButton(R.string.cancel)
                .setPositiveButton(android.R.string.ok),
                (f, r) -> {
                    // Only ACTION_POSITIVE starts the deletion. Every other result leaves the orders
                    // untouched.
                    if (r.action() == BaseDialog.ACTION_POSITIVE) {
                        AppUtils.toast(R.string.delete_completed_orders, true);
                        // Unlike the start-up cleanup in WorkFlowActivity, this runs the delete
                        // process with a null argument instead of a retention duration.
                        Graph.instance()
                                .start(Void.class, "yf.workflows.process.tours.delete", null)
                                .whenCompleteAsync(Logger.onFailedResult(TAG, "ProcessingDeleteTours"));

                    }
                }).showForResult(this, 1);
    }


    // PRIVATE

    private void toggleButtonDescription() {
        // The stored flag is toggled first; the menu check mark and the rows then read the new
        // value.
        ConfigurationManager.Order.toggleShowDescription();
        mShow.setChecked(ConfigurationManager.Order.getShowDescription());
        mBaseAdapter.notifyDataSetChanged();

        // Liste neu zeichnen
        mListView.destroyDrawingCache();
        mListView.setVisibility(View.INVISIBLE);
        mListView.setVisibility(View.VISIBLE);
    }

    private void toggleShowOrderAddress() {
        ConfigurationManager.Order.toggleShowOrderAddress();
        mAddress.setChecked(ConfigurationManager.Order.getShowOrderAddress());
        mBaseAdapter.notifyDataSetChanged();

        // Liste neu zeichnen
        mListView.destroyDrawingCache();
        mListView.setVisibility(View.INVISIBLE);
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * Alle Daten in den Adapter schreiben
     */
    private void setData(final WorkflowListAdapter adapter, final List<? extends ViewData> views, final ToursDataContainer container)
    {
        // The current and previous levels are stored in the view model before the list is filled,
        // so goStepBack works from the level being shown.
        new ViewModelProvider(requireActivity()).get(TourViewModel.class).setStepCurrent(container.Current);
        new ViewModelProvider(requireActivity()).get(TourViewModel.class).setStepBack(container.Previous);

        // If addAll fails, the error is handled with code 6200 and the method returns early. The
        // list may then be empty or partly filled, and the menu items and scroll position are left
        // unchanged.
        adapter.clear();
        try {
            adapter.addAll(views);
        } catch (Exception e) {
            if (Logger.get().isEnabled()) Logger.get().e(TAG, "setData()", e);
            YFErrorHandler.handleError(e, 6200);
            return;
        }
        mListView.setVisibility(View.VISIBLE);

        // Entsprechend des Anzeigelevels die Löschen und die Sortieren Knöpfe anzeigen
        if (mDel != null && container.Current != null)
            mDel.setVisible(container.Current.Where == Level.WHERE.LEVEL_ORDERS
                            || container.Current.Where == Level.WHERE.LEVEL_TOURS);
        if (mSort != null && container.Current != null)
            mSort.setVisible(container.Current.Where == Level.WHERE.LEVEL_ORDERS
                             || container.Current.Where == Level.WHERE.LEVEL_TOURS);

        // Wenn es nur einen Eintrag gibt wird dieser direckt aufgerufen
        if (views.size() == 1)
        {
            final ViewData item = views.get(0);
            if (item.ViewType == OrderModel.VIEW_TYPE.ORDER && item.ProcessLevel != Level.WHERE.LEVEL_SHIPMENT)
            {
                GuiUtils.ensureActivityBy(me);
                // getView with a null convertView always builds a new row whose tag is its
                // WorkflowViewHolder, so this cast holds. The method then returns without
                // scrolling.
                WorkflowViewHolder viewHolder = (WorkflowViewHolder) me.mListView.getAdapter().getView(0, null, me.mListView).getTag();
                viewHolder.clickFinish();
                return;
            }
        }

        // Linear search for the first item whose PortalId equals mScrollId. For example, with
        // mScrollId 42 found at index 3, the list selects row 3; if no item matches, the list is
        // not scrolled.
        if (mScrollId > 0) {
            int index = -1;
            for (int counter = 0; counter < adapter.getCount(); counter++) {
                ViewData item = adapter.getItem(counter);
                if (item != null && item.PortalId == mScrollId) {
                    index = counter;
                    break;
                }
            }

            if (index != -1) {
                final int position = index;
                // Posted so the selection runs after the list has laid out the new items.
                mListView.post(() -> mListView.setSelection(position));
            }
        }
    }

    /**
     * Einrichten der Toolbar (Oben, unterhalb der Navigationsbar)
     */
    private void setHeader(final String header, String path)
    {
        if (Logger.get().isEnabled()) Logger.get().d(TAG, "setHeader()");

        // An empty path falls back to the default tours title.
        if (path.equals(""))
            mActionBar.setTitle(R.string.tours);
        else
            mActionBar.setTitle(path);

        // Any container arriving ends the loading state, even one with an empty header.
        mContent.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);

        // The header row is hidden when the split description is empty. Otherwise the details text
        // is set with the theme highlight color taken from the adapter.
        final String text = ToursModel.splitDescription(header, false);
        if (text.isEmpty()) {
            mHeader.setVisibility(View.GONE);
        } else {
            CallANumber.setTextView(mHeaderDetails, text, mBaseAdapter.getRefs().colorHighlight());
            mHeader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Eine neue Bestellung anlegen
     */
    private void startOrderCreate()
    {
        // Checked again because the flag may have changed since the menu was built.
        boolean enableOrderCreation = ConfigurationManager.Order.getEnableCreation();
        if (Logger.get().isEnabled()) Logger.get().d(TAG, "startOrderCreate() " + enableOrderCreation);
        if (!enableOrderCreation) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.order)
                    .setMessage(R.string.order_creation_deactivated)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .show();
            return;
        }

        startActivity(new Intent(getActivity(), TourCreateActivity.class));
    }

    /**
     * Sortierung übergeben
     */
    private void sort()
    {
        Logger.get().d(TAG, "sort()");
        boolean enableSortOrderList = ConfigurationManager.Order.getEnableSortOrderList();
        if (Logger.get().isEnabled()) Logger.get().d(TAG, "sort() " + enableSortOrderList);
        // When sorting is disabled, only an information dialog is shown and the stored mode stays
        // unchanged.
        if (!enableSortOrderList) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.order)
                    .setMessage(R.string.order_list_sort_deactivated)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .show();
            return;
        }

        // The single-choice list is preselected with the stored sort mode, and request code 1
        // links the dialog to its handler.
        BaseDialogInline.advance(this, 1 , new BaseDialog.Builder(this)
                .setTitle(R.string.change_sort)
                .setCancelable(false)
                .setBlockNfc(true)
                .setSingleChoiceList(false, getResources().getStringArray(R.array.workflow_sort_settings),
                        ConfigurationManager.Order.getWorkFlowSortMode())
                .setNegativeButton(android.R.string.cancel),
                (f, r) -> {
                    // Only ACTION_INPUT with a non-negative choice index stores the new sort mode.
                    if (r.action() == BaseDialog.ACTION_INPUT && r.result() >= 0) {
                        ConfigurationManager.Order.setWorkFLowSortMode(r.result());
                        // The view model is fetched through the fragment passed to the handler,
                        // not through this instance.
                        final TourViewModel m = new ViewModelProvider(f.requireActivity()).get(TourViewModel.class);
                        m.getTourContainer();                 // Lädt die Daten neu (Sortierung geändert)
                    }
                }).showForResult(this, 1);
    }

    @Override
    public void setId(long id) {
        // Used through IScrollId. The next setData scrolls to the entry with this PortalId.
        mScrollId = id;
    }
}
