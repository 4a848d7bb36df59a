/*
 * Binds one row of a workflow list, whether tour, destination, shipment or order, from a ViewData
 * snapshot. It shows a badge line, a time window, a description that can be shortened or expanded,
 * and either a bar of action buttons or a panel of state buttons. The caller must call getRootView
 * first, since that inflates the layout and sets the inflater, then init to look up the views,
 * then setTourViewModel, and only then setData; the holder can be bound again with new data.
 * Clicks go through onClick, which switches on the view id and forwards them to the TourViewModel,
 * the owning IOpenForm or an activity.
 */
package de.belmeza.yellowfleetapp.workflows.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.files.FileDownloadUtils;
import de.belmeza.yellowfleetapp.core.messages.MessageWorker;
import de.belmeza.yellowfleetapp.core.ui.utils.Inventory;
import de.belmeza.yellowfleetapp.core.ui.utils.Navigation;
import de.belmeza.yellowfleetapp.core.utils.CallANumber;
import de.belmeza.yellowfleetapp.core.utils.GuiUtils;
import de.belmeza.yellowfleetapp.database.OrderTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.FileAttachmentsListActivity;
import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.model.Node;
import de.belmeza.yellowfleetapp.workflows.model.OrderModel;
import de.belmeza.yellowfleetapp.workflows.model.TourViewModel;
import de.belmeza.yellowfleetapp.workflows.process.ProcessData;
import de.belmeza.yellowfleetapp.workflows.uidata.State;
import de.belmeza.yellowfleetapp.workflows.uidata.ViewData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class WorkflowViewHolder implements View.OnClickListener {

    static final String TAG = "BaseViewHolder";

    LinearLayout stateLlDateTimeFit;
    TextView stateTvDateTimeFit;

    LinearLayout containerLl;
    LinearLayout parentLl;
    TextView descriptionTv;
    TextView descriptionlargeTv;
    TextView ellipsizedMark;
    TextView titleTv;
    TextView deleteTvDescription;

    ImageButton buttonsIbNext;
    ImageButton buttonsIbObjects;
    ImageButton buttonsIbAttachments;
    ImageButton buttonsIbHistory;
    ImageButton buttonsIbSetState;
    ImageButton buttonsIbClose;
    ImageButton buttonsIbNavigation;

    ConstraintLayout stateLineLlContainer;
    LinearLayout stateLlStatus;
    TextView stateTvStatus;
    TextView stateTvNumber;

    LinearLayout statesLlContainer;
    ImageButton statesIbClose;
    LinearLayout statesLlItems;

    LinearLayout buttonsLlContainer;
    LinearLayout buttonsLlSet;
    LinearLayout buttonsllAttachments;
    LinearLayout buttonsLlHistory;
    LinearLayout buttonsllObjects;
    LinearLayout buttonsLlNext;
    LinearLayout buttonsLlNavigation;
    LinearLayout buttonsLlClose;
    TextView buttonsTvNext;
    TextView buttonsTvNavigation;
    TextView buttonsTvObjects;
    TextView buttonsTvAttachements;
    TextView buttonsTvSet;
    TextView buttonsTvHistory;
    TextView buttonsTvClose;

    TourViewModel mTourViewModel;

    ImageView shipmentIvIcon;

    /**
     * State buttons built by the latest setData; setData resets this list and createStateButton
     * fills it, so it only holds buttons while the state panel is shown.
     */
    List<View> Buttons;
    /**
     * A value of -1 marks a deleted row: setData then shows only the deleted description, and a
     * tap on next or on the row shows the completed elements.
     */
    long PortalId;

    double Latitude;
    double Longitude;
    String Trailers;
    OrderModel.ORDER_STATE OrderState;

    boolean HasChilds;

    Level.WHERE ViewLevel;
    Level.WHERE ProcessLevel;
    Level.WHERE NavigationLevel;
    OrderTable.InventoryLink[] Inventories;

    ArrayList<String> Attachments;
    OrderModel.VIEW_TYPE ViewType;
    Map<Node.ACTION, List<Node.ActionContainer>> SysReadActions;
    /**
     * Kept so the description listeners, which run later, can flip DescriptionExpanded on the same
     * data object before asking the fragment to refresh.
     */
    ViewData mViewData = null;

    LinearLayout destinationTlShipments;

    final Activity mActivity;
    final ViewGroup mParent;
    final IOpenForm mFragement;
    /**
     * Set by createRootView and reused for state buttons and shipment preview rows, so it is null
     * until getRootView has run.
     */
    LayoutInflater mInflater;
    final int mLayoutResource;
    View rootView;

    private final WorkflowListAdapter.ThemeReferences mRefs;

    /**
     * Only stores its arguments; nothing is inflated here, so rootView stays null until
     * getRootView is called.
     */
    WorkflowViewHolder(IOpenForm fragment, Activity activity, ViewGroup parent, int layoutResource, WorkflowListAdapter.ThemeReferences refs) {
        mRefs = refs;
        mFragement = fragment;
        mActivity = activity;
        mParent = parent;
        mLayoutResource = layoutResource;
        rootView = null;
    }

    /**
     * Inflates the layout on the first call only; later calls return the same view, so each holder
     * owns exactly one row view.
     */
    public View getRootView() {
        if (rootView == null) createRootView();
        return rootView;
    }

    public void setTourViewModel(TourViewModel tourViewModel) {
        mTourViewModel = tourViewModel;
    }

    /**
     * Needs rootView to be inflated, because it dereferences it at once; calling it before
     * getRootView throws a NullPointerException. The holder is the click listener for every
     * button, and onClick tells them apart by view id.
     */
    public void init() {
        stateLineLlContainer = rootView.findViewById(R.id.state_line_ll_container);
        stateTvNumber = rootView.findViewById(R.id.state_line_tv_number);
        stateTvStatus = rootView.findViewById(R.id.state_line_tv_state);
        stateTvDateTimeFit = rootView.findViewById(R.id.state_line_tv_date_fit);
        stateLlDateTimeFit = rootView.findViewById(R.id.state_line_tv_date_fit_badge);
        stateLlStatus = rootView.findViewById(R.id.state_line_tv_state_badge);

        descriptionTv = rootView.findViewById(R.id.all_tv_description);
        descriptionlargeTv = rootView.findViewById(R.id.all_tv_description_large);
        ellipsizedMark = rootView.findViewById(R.id.ellipsized_mark);
        titleTv = rootView.findViewById(R.id.all_tv_title);

        buttonsIbNext = rootView.findViewById(R.id.buttons_ib_next);
        buttonsIbSetState = rootView.findViewById(R.id.buttons_ib_set);
        buttonsIbObjects = rootView.findViewById(R.id.buttons_ib_objects);
        buttonsIbAttachments = rootView.findViewById(R.id.buttons_ib_attachments);
        // Tags the attachments button with this holder, so code that holds only the view can get
        // back to the holder.
        buttonsIbAttachments.setTag(this);

        buttonsIbHistory = rootView.findViewById(R.id.buttons_ib_history);
        buttonsIbClose = rootView.findViewById(R.id.buttons_ib_close);
        buttonsIbNavigation = rootView.findViewById(R.id.buttons_ib_navigation);

        buttonsTvNext = rootView.findViewById(R.id.buttons_tv_next);
        buttonsTvNavigation = rootView.findViewById(R.id.buttons_tv_navigation);
        buttonsTvObjects = rootView.findViewById(R.id.buttons_tv_objects);
        buttonsTvAttachements = rootView.findViewById(R.id.buttons_tv_attachnments);
        buttonsTvSet = rootView.findViewById(R.id.buttons_tv_set);
        buttonsTvHistory = rootView.findViewById(R.id.buttons_tv_history);
        buttonsTvClose = rootView.findViewById(R.id.buttons_tv_close);

        buttonsLlClose = rootView.findViewById(R.id.buttons_ll_close);
        buttonsLlNavigation = rootView.findViewById(R.id.buttons_ll_navigation);
        buttonsllObjects = rootView.findViewById(R.id.buttons_ll_objects);
        buttonsLlSet = rootView.findViewById(R.id.buttons_ll_set);
        buttonsllAttachments = rootView.findViewById(R.id.buttons_ll_attachments);
        buttonsLlHistory = rootView.findViewById(R.id.buttons_ll_history);
        buttonsLlNext = rootView.findViewById(R.id.buttons_ll_next);
        buttonsLlContainer = rootView.findViewById(R.id.buttons_ll_container);

        statesLlContainer = rootView.findViewById(R.id.states_ll_container);
        statesIbClose = rootView.findViewById(R.id.states_ib_close);
        statesLlItems = rootView.findViewById(R.id.states_ll_items);

        containerLl = rootView.findViewById(R.id.element_ll_container);

        parentLl = rootView.findViewById(R.id.parent_ll_container);

        shipmentIvIcon = rootView.findViewById(R.id.shipment_iv_car);

        destinationTlShipments = rootView.findViewById(R.id.destination_tl_shipments);
        deleteTvDescription = rootView.findViewById(R.id.deleted_tv_description);

        buttonsIbAttachments.setOnClickListener(this);
        buttonsIbSetState.setOnClickListener(this);
        buttonsIbObjects.setOnClickListener(this);
        buttonsIbClose.setOnClickListener(this);
        buttonsIbNext.setOnClickListener(this);
        buttonsIbNavigation.setOnClickListener(this);
        statesIbClose.setOnClickListener(this);
        buttonsIbHistory.setOnClickListener(this);
    }

    /**
     * Copies the fields that the click handlers use later, then sets visibility, texts and
     * listeners for this item. Each branch sets visibility in both directions, because a reused
     * holder may carry state from its previous item.
     */
    public void setData(ViewData viewData) {
        mViewData = viewData;

        // Started fresh on each bind, so clickFinish and the disable loop in the state buttons
        // only see buttons of the current item.
        Buttons = new ArrayList<>();

        PortalId = viewData.PortalId;
        ViewLevel = viewData.ViewLevel;
        ProcessLevel = viewData.ProcessLevel;
        NavigationLevel = viewData.NavigationLevel;
        OrderState = viewData.OrderState;
        ViewType = viewData.ViewType;
        Inventories = viewData.Inventories;
        Attachments = viewData.Attachments;
        SysReadActions = viewData.SysReadActions;

        HasChilds = viewData.HasChilds;
        Longitude = viewData.Lon;
        Latitude = viewData.Lat;

        Trailers = viewData.Trailers;

        // Made visible again first, because an earlier bind may have hidden the whole row further
        // down.
        parentLl.setVisibility(View.VISIBLE);

        // A deleted row returns early with its own layout. The fields above are already assigned,
        // so onClick still sees PortalId -1.
        if (PortalId == -1) {
            setDelete(viewData.Description);
            return;
        }

        deleteTvDescription.setVisibility(View.GONE);
        containerLl.setVisibility(View.VISIBLE);

        titleTv.setVisibility(View.GONE);
        descriptionTv.setVisibility(View.GONE);
        descriptionlargeTv.setVisibility(View.GONE);

        if (!viewData.Title.isEmpty()){
            titleTv.setText(viewData.Title);
            titleTv.setVisibility(View.VISIBLE);
        }

        setButtons(viewData);
        setButtonDescriptionVisible();
        setBackground();

        stateTvNumber.setText(viewData.Number);
        stateTvStatus.setText(viewData.StatesText);

        // Active orders get fixed active drawables; every other state uses the theme's badge
        // resources.
        if (viewData.OrderState == OrderModel.ORDER_STATE.STATUS_ACTIVE) {
            stateTvStatus.setBackgroundResource(R.drawable.workflow_badge_state_line_item_active);
            stateLlStatus.setBackgroundResource(R.drawable.workflow_badge_shape_active);
        } else {
            stateTvStatus.setBackgroundResource(mRefs.badgeLine());
            stateLlStatus.setBackgroundResource(mRefs.badgeShape());
        }

        setTime(viewData.StartTime, viewData.EndTime);

        // While the state panel is open, taps on the row and the description are detached so they
        // cannot leave the level; otherwise both go through onClick to the next level.
        if (viewData.ShowStatePanel) {
            setStateButtons(viewData.States);
            parentLl.setOnClickListener(null);
            descriptionTv.setOnClickListener(null);
        } else {
            parentLl.setOnClickListener(this);
            descriptionTv.setOnClickListener(this);
        }

        statesLlContainer.setVisibility(viewData.ShowStatePanel ? View.VISIBLE : View.GONE);
        buttonsLlContainer.setVisibility(viewData.ShowStatePanel ? View.GONE : View.VISIBLE);
        statesIbClose.setVisibility(viewData.ShowStatesCloseButton ? View.VISIBLE : View.GONE);
        shipmentIvIcon.setVisibility(View.GONE);
        destinationTlShipments.setVisibility(View.GONE);

        // Levels not listed keep the icon and preview table hidden by the two lines above.
        switch (ViewLevel) {
            case LEVEL_SHIPMENTS:
            case LEVEL_SHIPMENT:
                // ShipmentDetails is inverted here, so the truck icon appears only when the
                // details are not shown.
                setShipment(viewData.Action, !viewData.ShipmentDetails);
                break;
            case LEVEL_DESTINATIONS:
            case LEVEL_DESTINATION:
                setShipmentPreviews(viewData.previews);
                break;
        }

        // Set after setBackground, so a completed item always ends up with the disabled
        // background, whatever its level.
        if (viewData.IsCompleted) {
            parentLl.setBackgroundResource(mRefs.toursDisabled());
        }

        // Buttons only has entries when the state panel was built, so this hides an order row at
        // destination or tour level only when exactly one state button exists.
        if (ViewType == OrderModel.VIEW_TYPE.ORDER && (ViewLevel == Level.WHERE.LEVEL_DESTINATION || ViewLevel == Level.WHERE.LEVEL_TOUR) && Buttons.size() == 1) {
            parentLl.setVisibility(View.GONE);
        }

        // Decides the description's click listener again, after the state panel choice above: the
        // description only navigates when the next button and the button bar are both showing.
        if (buttonsLlNext.getVisibility() == View.VISIBLE && buttonsLlContainer.getVisibility() == View.VISIBLE) {
            descriptionTv.setOnClickListener(this);
        } else {
            descriptionTv.setOnClickListener(null);
        }

        // Both description views are cleared and hidden before one is chosen, so text from a
        // previous item can't show in the view that isn't used.
        descriptionTv.setText("");
        descriptionlargeTv.setText("");
        descriptionTv.setVisibility(View.GONE);
        descriptionlargeTv.setVisibility(View.GONE);

        // The short view is used when the item is not expanded and either has children or is not
        // at shipment process level. A shipment at process level LEVEL_SHIPMENT with no children
        // therefore always gets the large view.
        TextView descriptionView = !mViewData.DescriptionExpanded && (viewData.HasChilds || ProcessLevel != Level.WHERE.LEVEL_SHIPMENT) ? descriptionTv : descriptionlargeTv;
        descriptionView.setVisibility(View.VISIBLE);

        if (!viewData.Description.isEmpty()) {

            String text;
            // At order level the description may hold an address part that showOrHideAddress keeps
            // or drops according to configuration.
            if (ViewLevel == Level.WHERE.LEVEL_ORDERS){
                text = showOrHideAddress(viewData.Description);
            }else {
                text = viewData.Description;
            }

            CallANumber.setTextView(descriptionView, text, mRefs.colorHighlight());

        }

        // Runs after the plain text, so when both descriptions are present the HTML one replaces
        // it.
        if (!viewData.DescriptionWithHtml.isEmpty()) {
            CallANumber.setTextViewWithHtml(descriptionView, viewData.DescriptionWithHtml, mRefs.colorHighlight());
        }


        if (descriptionView == descriptionTv) {
            // The line count is only known after layout, so it is checked in a global layout
            // listener. The listener removes itself on its first call, so it runs once per bind.
            descriptionTv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    descriptionTv.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    Layout layout = descriptionTv.getLayout();
                    if (layout != null) {
                        int lines = layout.getLineCount();
                        // More than five lines shows the ellipsis mark and replaces the
                        // description's click listener with one that expands it, so navigation
                        // through the description is lost for long texts.
                        if (lines > 5) {
                            ellipsizedMark.setVisibility(View.VISIBLE);
                            descriptionTv.setOnClickListener(v -> {
                                mViewData.DescriptionExpanded = true;
                                mFragement.refreshAdapter();
                            });
                        } else {
                            ellipsizedMark.setVisibility(View.GONE);
                        }
                    }
                }
            });
        } else {
            // The large view collapses on tap by clearing the flag and letting the adapter rebind,
            // which then picks the short view again when the level rules allow.
            descriptionlargeTv.setOnClickListener(v -> {
                mViewData.DescriptionExpanded = false;
                mFragement.refreshAdapter();
            });
            ellipsizedMark.setVisibility(View.GONE);
        }
    }

    /**
     * The label under each button follows the configuration flag for all seven buttons. The set
     * and next labels then get level-specific texts, with the shipment texts used for every level
     * other than tours and destinations.
     */
    private void setButtonDescriptionVisible() {
        boolean description = ConfigurationManager.Order.getShowDescription();


        buttonsTvNext.setVisibility(description? View.VISIBLE:View.GONE);
        buttonsTvNavigation.setVisibility(description? View.VISIBLE:View.GONE);
        buttonsTvObjects.setVisibility(description? View.VISIBLE:View.GONE);
        buttonsTvAttachements.setVisibility(description? View.VISIBLE:View.GONE);
        buttonsTvSet.setVisibility(description? View.VISIBLE:View.GONE);
        buttonsTvClose.setVisibility(description? View.VISIBLE:View.GONE);
        buttonsTvHistory.setVisibility(!description? View.GONE:View.VISIBLE);

        switch (ViewLevel){
            case LEVEL_TOURS:
                buttonsTvSet.setText(R.string.tour_state_title);
                buttonsTvNext.setText(R.string.tours_destinations);
                break;
            case LEVEL_DESTINATIONS:
                buttonsTvSet.setText(R.string.destination_state_title);
                buttonsTvNext.setText(R.string.tours_shipments);
                break;
            default:
                buttonsTvSet.setText(R.string.shipment_state_title);
                buttonsTvNext.setText(R.string.tours_shipment_details);
                break;
        }
    }

    /**
     * Order view types always get the order background. For other view types, levels outside the
     * switch keep whatever background the view already had.
     */
    private void setBackground() {
        if (ViewType == OrderModel.VIEW_TYPE.ORDER) {
            parentLl.setBackgroundResource(mRefs.toursOrder());
        } else {
            switch (ViewLevel) {
                case LEVEL_TOURS:
                case LEVEL_TOUR:
                    parentLl.setBackgroundResource(mRefs.toursTour());
                    break;
                case LEVEL_SHIPMENT:
                case LEVEL_SHIPMENTS:
                    parentLl.setBackgroundResource(mRefs.toursShipment());
                    break;
                case LEVEL_DESTINATION:
                case LEVEL_DESTINATIONS:
                    parentLl.setBackgroundResource(mRefs.toursDestination());
                    break;
                case LEVEL_ORDERS:
                    parentLl.setBackgroundResource(mRefs.toursOrder());
                    break;
            }
        }
    }

    /**
     * Hides the normal content and shows only the description on the disabled background; tapping
     * it reaches onClick through its id.
     */
    private void setDelete(String description) {
        deleteTvDescription.setVisibility(View.VISIBLE);
        deleteTvDescription.setText(description);
        deleteTvDescription.setOnClickListener(this);
        parentLl.setBackgroundResource(mRefs.toursDisabled());
        containerLl.setVisibility(View.GONE);
    }

    /**
     * A completed item shows only the close button. Otherwise the shipment level hides objects,
     * attachments, history and next, and navigation is only offered at destinations and orders
     * level.
     */
    private void setButtons(ViewData viewData) {
        if (viewData.IsCompleted) {
            buttonsllObjects.setVisibility(View.GONE);
            buttonsllAttachments.setVisibility(View.GONE);
            buttonsLlSet.setVisibility(View.GONE);
            buttonsLlHistory.setVisibility(View.GONE);

            buttonsLlClose.setVisibility(View.VISIBLE);
            buttonsLlNavigation.setVisibility(View.GONE);
            buttonsLlNext.setVisibility(View.GONE);
        } else {

            buttonsllObjects.setVisibility(viewData.HasInventories && ViewLevel != Level.WHERE.LEVEL_SHIPMENT ? View.VISIBLE : View.GONE);
            buttonsllAttachments.setVisibility(viewData.HasAttachments && ViewLevel != Level.WHERE.LEVEL_SHIPMENT ? View.VISIBLE : View.GONE);
            buttonsLlHistory.setVisibility(ViewLevel == Level.WHERE.LEVEL_SHIPMENT ? View.GONE : View.VISIBLE);

            buttonsLlClose.setVisibility(View.GONE);
            buttonsLlSet.setVisibility(View.VISIBLE);
            buttonsLlNavigation.setVisibility(ViewLevel == Level.WHERE.LEVEL_DESTINATIONS || ViewLevel == Level.WHERE.LEVEL_ORDERS ? View.VISIBLE : View.GONE);
            buttonsLlNext.setVisibility(ViewLevel == Level.WHERE.LEVEL_SHIPMENT ? View.GONE : View.VISIBLE);

            buttonsIbSetState.setVisibility(viewData.ShowSetStateButton ? View.VISIBLE : View.GONE);

            // Visibility was set just above, so this block only runs when ShowSetStateButton is
            // true, and it starts by resetting alpha and enabled state left over from a previous
            // bind.
            if (buttonsIbSetState.getVisibility() == View.VISIBLE) {
                buttonsIbSetState.setAlpha(1f);
                buttonsIbSetState.setEnabled(true);

                if (!viewData.DisableSetStateButton) {
                    buttonsIbSetState.setAlpha(0.5f);
                    buttonsIbSetState.setEnabled(false);
                }
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void setTime(long StartTime, long EndTime) {
        stateTvDateTimeFit.setVisibility(View.VISIBLE);
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd.MM.yy HH:mm");
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yy");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");

        String dateTime = "";
        // Returning here leaves the text view visible but its badge gone, and the old text stays
        // in place.
        if (StartTime == 0 && EndTime == 0) {
            stateLlDateTimeFit.setVisibility(View.GONE);
            return;
        }

        // Equal non-zero times show one full date and time, for example a single moment at 14:30
        // renders as day.month.year 14:30.
        if (StartTime == EndTime) {
            dateTime = sdfDateTime.format(new Date(StartTime));
        } else if (StartTime != 0 && EndTime != 0) {
            String dateStart = sdfDate.format(new Date(StartTime));
            String dateEnd = sdfDate.format(new Date(EndTime));
            // A window within one day shows the date once, for example 08:00 to 16:30 becomes the
            // date, a dash, 08:00, the "to" string and 16:30. Windows over several days show both
            // full date-times joined by the "to" string.
            if (dateStart.equals(dateEnd)) {
                String timeStart = sdfTime.format(new Date(StartTime));
                String timeEnd = sdfTime.format(new Date(EndTime));
                dateTime = String.format("%s - %s %s %s", dateStart, timeStart, mActivity.getString(R.string.to), timeEnd);
            } else {
                dateStart = sdfDateTime.format(new Date(StartTime));
                dateEnd = sdfDateTime.format(new Date(EndTime));
                dateTime = String.format("%s %s %s", dateStart, mActivity.getString(R.string.to), dateEnd);
            }
        } else if (StartTime != 0) {
            dateTime = sdfDateTime.format(new Date(StartTime));
            dateTime = String.format("%s %s", mActivity.getString(R.string.from), dateTime);
        } else if (EndTime != 0) {
            dateTime = sdfDateTime.format(new Date(EndTime));
            dateTime = String.format("%s %s", mActivity.getString(R.string.to), dateTime);
        }

        if (!dateTime.equals("")) {
            stateLlDateTimeFit.setVisibility(View.VISIBLE);
            stateTvDateTimeFit.setText(dateTime);
        }
    }

    /**
     * Clears the panel first so rebinding doesn't add duplicates. Message-type states become a
     * toast and not a button, and so they never enter Buttons.
     */
    public void setStateButtons(List<State> States) {
        statesLlItems.removeAllViews();

        for (State st : States) {
            if (st.StateType == Node.TYPE.CONDITION_MESSAGE) {
                createMessage(st);
                continue;
            }

            View button = createStateButton(st);
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The margin is 4dp at the sides and half of that above and below; at a density of 2
            // this gives 8px and 4px.
            int text_margin = GuiUtils.dpToPx(mActivity, 4);
            ((LinearLayout.LayoutParams) layoutParams).setMargins(text_margin, text_margin / 2, text_margin, text_margin / 2);

            button.setLayoutParams(layoutParams);
            statesLlItems.addView(button);
        }
    }

    /**
     * Simulates a tap only when exactly one state button exists; with zero or several it does
     * nothing.
     */
    public void clickFinish() {
        if (Buttons.size() == 1) Buttons.get(0).callOnClick();
    }

    /**
     * Empty titles are skipped so no blank toast appears.
     */
    private void createMessage(State st) {
        if (st.Title.isEmpty()) return;

        Toast.makeText(mActivity, st.Title, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each button carries its State as tag, and the click handler reads it back from the view. A
     * tap disables every state button of this item before applyState runs, so only one state is
     * applied per bind.
     */
    private View createStateButton(State data) {
        View result = mInflater.inflate(R.layout.tours_state_button, mParent, false);
        View icon = result.findViewById(R.id.icon);
        TextView btnText = result.findViewById(R.id.text);

        Buttons.add(result);

        btnText.setText(data.Title);
        result.setTag(data);

        result.setOnClickListener(v -> {
            State state = (State) v.getTag();

            for (View btn : Buttons) btn.setEnabled(false);

            // The process data is built from fields copied in setData, so the state is applied to
            // this item's process level, portal id, coordinates and trailers.
            mTourViewModel.applyState(mFragement, mActivity, new ProcessData(state, new Level.Info(ProcessLevel, PortalId), ProcessLevel, Latitude, Longitude, Trailers));
        });

        // The icon is only shown for states that open a form; without it, the text gets the right
        // margin on both sides so it sits centred in the button.
        boolean open = data.Actions.containsKey(Node.ACTION.AC_OPEN_FORM);
        icon.setVisibility(open ? View.VISIBLE : View.GONE);

        if (!open) {
            ViewGroup.MarginLayoutParams tvParams = (ViewGroup.MarginLayoutParams) btnText.getLayoutParams();
            int horizontalMargin = tvParams.rightMargin;
            tvParams.setMargins(horizontalMargin, 0, horizontalMargin, 0);

            btnText.setLayoutParams(tvParams);
        }

        if (data.IsActive) btnText.setTextColor(GuiUtils.getColor(mActivity, R.color.tours_btn_state_active_background));

        return result;
    }

    /**
     * Inflates with the parent only for layout params, without attaching, since the list adds the
     * row itself.
     */
    private void createRootView() {
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = mInflater.inflate(mLayoutResource, mParent, false);
    }

    /**
     * With visibility false the icon is hidden and direction is ignored. Otherwise 20 picks the
     * delivery truck icon, 10 the pickup truck icon, and any other value the clipboard icon.
     */
    private void setShipment(short direction, boolean visibility) {
        if (!visibility) {
            shipmentIvIcon.setVisibility(View.GONE);
            return;
        }

        shipmentIvIcon.setVisibility(View.VISIBLE);
        switch (direction) {
            case 20:
                shipmentIvIcon.setImageResource(R.drawable.ic_truck_delivery_grey600_48dp);
                break;

            case 10:
                shipmentIvIcon.setImageResource(R.drawable.ic_truck_pickup_grey600_48dp);
                break;

            default:
                shipmentIvIcon.setImageResource(R.drawable.ic_content_paste_grey600_48dp);
                break;
        }
    }

    /**
     * Rebuilds the preview table from scratch on every bind. Canceled previews are struck through,
     * and canceled or completed ones get the done icon in the theme's tint.
     */
    private void setShipmentPreviews(List<ViewData.ShipmentPreview> previewList) {
        destinationTlShipments.setVisibility(View.VISIBLE);
        destinationTlShipments.removeAllViews();
        for (ViewData.ShipmentPreview preview : previewList) {
            View row = mInflater.inflate(R.layout.item_destination_shipment_table_row, mParent, false);

            TextView tvShipNumber = row.findViewById(R.id.dest_ship_pre_number);
            TextView tvShipDesc = row.findViewById(R.id.dest_ship_pre_desc);
            ImageView ivDone = row.findViewById(R.id.dest_pre_iv_done);
            ImageView ivType = row.findViewById(R.id.dest_pre_iv_type);

            tvShipNumber.setText(preview.Number);
            CallANumber.setTextView(tvShipDesc, preview.Description, mRefs.colorHighlight());

            if (preview.Status == OrderModel.ORDER_STATE.STATUS_CANCELED) {
                tvShipDesc.setPaintFlags(tvShipDesc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                tvShipNumber.setPaintFlags(tvShipNumber.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            if (preview.Status == OrderModel.ORDER_STATE.STATUS_CANCELED || preview.Status == OrderModel.ORDER_STATE.STATUS_COMPLETED) {
                ivDone.setImageDrawable(GuiUtils.getColoredDrawableDirect(ivDone.getContext(), R.drawable.ic_dest_state_done, mRefs.iconTint(), false));
            } else {
                ivDone.setImageDrawable(GuiUtils.getColoredDrawableDirect(ivDone.getContext(), R.drawable.ic_dest_state_open, mRefs.iconTint(), false));
            }

            switch (preview.Action) {
                case 20:
                    ivType.setImageDrawable(GuiUtils.getColoredDrawableDirect(ivType.getContext(), R.drawable.ic_truck_delivery_grey600_48dp, mRefs.iconTint(), false));
                    break;

                case 10:
                    ivType.setImageDrawable(GuiUtils.getColoredDrawableDirect(ivType.getContext(), R.drawable.ic_truck_pickup_grey600_48dp, mRefs.iconTint(), false));
                    break;

                default:
                    ivType.setImageDrawable(GuiUtils.getColoredDrawableDirect(ivType.getContext(), R.drawable.ic_content_paste_grey600_48dp, mRefs.iconTint(), false));
                    break;
            }

            // The row and both text views share one listener and the same tag, so a tap on any of
            // them passes the tag check in onClickShipmentPreview.
            row.setOnClickListener(onClickShipmentPreview);
            tvShipDesc.setOnClickListener(onClickShipmentPreview);
            tvShipNumber.setOnClickListener(onClickShipmentPreview);

            row.setTag(preview);
            tvShipDesc.setTag(preview);
            tvShipNumber.setTag(preview);

            destinationTlShipments.addView(row);
        }
    }

    /**
     * Loads the shipments level for this holder's PortalId; views without a tag are ignored.
     */
    private final View.OnClickListener onClickShipmentPreview = view -> {
        Object tag = view.getTag();
        if (tag != null) mTourViewModel.load(new Level.Info(Level.WHERE.LEVEL_SHIPMENTS, PortalId));
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttons_ib_attachments) {
            showAttachments();
        } else if (id == R.id.buttons_ib_close) {
            mTourViewModel.showCompletedElements(false);
        } else if (id == R.id.deleted_tv_description) {
            mTourViewModel.showCompletedElements(true);
        } else if (id == R.id.buttons_ib_set) {
            // Resets the id on a ToursFragment before opening this item's state panel; other
            // IOpenForm types skip the reset.
            if (mFragement instanceof ToursFragment) ((ToursFragment)mFragement).setId(0);
            mTourViewModel.statePanelVisible(PortalId);
        } else if (id == R.id.states_ib_close) {
            // Passing 0 in place of a portal id closes the state panel.
            mTourViewModel.statePanelVisible(0);
        } else if (id == R.id.buttons_ib_next || id == R.id.parent_ll_container || id == R.id.all_tv_description) {
            if (PortalId == -1) {
                mTourViewModel.showCompletedElements(true);
            } else {
                if (mFragement instanceof ToursFragment) ((ToursFragment)mFragement).setId(0);
                mTourViewModel.setReadAndLoadNextLevel(ProcessLevel, ViewLevel, PortalId, SysReadActions, OrderState, mFragement, mActivity);
            }
        } else if (id == R.id.buttons_ib_objects) {
            modifyObjects();
        } else if (id == R.id.buttons_ib_navigation) {
            // The navigation process is only started when Navigation.start did not throw.
            if (startNavigation())
                Graph.instance().start(Void.class, "yf.workflows.process.state.navigation", new Level.Info(NavigationLevel, PortalId));
        } else if (id == R.id.buttons_ib_history) {
            // The history screen receives the process level in its database form and the portal
            // id.
            Intent intent = new Intent(MessageWorker.getContext(), TourHistoryActivity.class);
            intent.putExtra("tours_view_type", ProcessLevel.toDB());
            intent.putExtra("portal_id", PortalId);
            mActivity.startActivity(intent);
        }
    }

    private void showAttachments() {
        // Resolves the attachment ids to downloaded file entries; when none resolve, nothing is
        // opened.
        ArrayList files = new ArrayList<>(FileDownloadUtils.getFileHashTableItem(Attachments.toArray(new String[0])));

        if (!files.isEmpty()) {
            Intent intent = new Intent(mActivity, FileAttachmentsListActivity.class);
            intent.putExtra("extra_att_files", FileDownloadUtils.idFrom(files));

            mActivity.startActivity(intent);
        }
    }

    private void modifyObjects() {
        try {
            // Converts the process level through its database value into the Level.Where of the
            // tours model. Any exception is logged at debug level and no inventory is shown.
            Inventory.show(mActivity, Inventories, de.belmeza.yellowfleetapp.tours.model.Level.Where.fromDB(ProcessLevel.toDB()), PortalId);
        } catch (Exception ex) {
            Logger.get().d(TAG, "modifyObjects()", ex);
        }
    }

    /**
     * Reports failure by returning false when starting navigation throws, so onClick can skip the
     * follow-up process.
     */
    private boolean startNavigation() {
        try {
            Navigation.start(mActivity, Latitude, Longitude, "");
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Splits the text at the first address marker only, limit 2. Text without the marker comes
     * back unchanged, and null gives an empty string. For "A" marker "B", the result is "A\r\nB"
     * when the configuration shows addresses and "A\r\n" when it doesn't.
     */
    public static String showOrHideAddress(String address) {
        if (address == null) return "";
        String[] strings = address.split("~~~~----",2);
        if (strings.length == 1)  return address;

        boolean showAddress =  ConfigurationManager.Order.getShowOrderAddress();

        StringBuilder stringBuilder =  new StringBuilder();
        stringBuilder.append(strings[0]).append("\r\n");
        if (showAddress) stringBuilder.append(strings[1]);

        return stringBuilder.toString();
    }
}
