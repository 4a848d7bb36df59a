/*
 * Shows the tour hierarchy as a list that the user can drill into: all tours, then one tour's
 * destinations, then one destination's shipments. The current position is held in mCurrentPath,
 * and 0 at a level means nothing is selected there. attachCrossSource asks the shared Tours
 * engine, on a background executor, to reload and acquire the current tour. The engine answers
 * through acceptTour or acceptAllTours, which build LegacyLevelData rows and hand them on the UI
 * thread to updateOnCrossSource. That method fills the header, the action bar title and the
 * adapter. Flow subscriptions drive refreshes and the pop-up notification banner. Item taps and
 * status buttons change the path or run tour state processing.
 */
package de.belmeza.yellowfleetapp.tours.ui.legacy;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.cross.libtours.Configuration;
import de.belmeza.cross.libtours.SortMode;
import de.belmeza.cross.libtours.Tours;
import de.belmeza.cross.libtours.interfaces.IGUITour;
import de.belmeza.cross.libtours.interfaces.IGui;
import de.belmeza.cross.libtours.interfaces.IStorage;
import de.belmeza.cross.libtours.tourModels.NodeAction;
import de.belmeza.cross.libtours.tourModels.NodeActionContainer;
import de.belmeza.cross.libtours.tourModels.TourState;
import de.belmeza.cross.libtours.tourModels.TrailerCheckData;
import de.belmeza.cross.libtours.yfGuiModel.YFBase;
import de.belmeza.cross.libtours.yfGuiModel.YFDestination;
import de.belmeza.cross.libtours.yfGuiModel.YFOrder;
import de.belmeza.cross.libtours.yfGuiModel.YFShipment;
import de.belmeza.cross.libtours.yfGuiModel.YFTour;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.core.view.sticky_head.YfLinearLayoutManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.notification.NotificationManager;
import de.belmeza.yellowfleetapp.tours.callbacks.TourNotification;
import de.belmeza.yellowfleetapp.tours.model.ActionsChamber;
import de.belmeza.yellowfleetapp.tours.model.InPlaceActions;
import de.belmeza.yellowfleetapp.tours.model.OrderObserver;
import de.belmeza.yellowfleetapp.tours.model.TrailerCheckChamber;
import de.belmeza.yellowfleetapp.tours.ui.UIConfig;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Fragment that keeps the tour/destination/shipment path and drives the Tours engine. It also
 * serves as the InPlaceActions form getter, supplying the form launcher and host activity.
 */
public class LegacyUI extends Fragment implements InPlaceActions.OpenFormGetter {

    /**
     * Log tag; it is also passed to YfLinearLayoutManager as its identifier.
     */
    private static final String TAG = "CrossTour-LegacyGUI";
    /**
     * Bundle key under which mCurrentPath is saved and restored across recreation.
     */
    private static final String KEY_VIEWED_PATH = LegacyUI.class.getName() + ".viewed.path.";

    /**
     * Secondary GUI callback given to Tours.assignGui; it only triggers a list refresh while no
     * tour is open.
     */
    private final IGui                                           mExtraUpdater;
    /**
     * Shared engine instance that every reload, acquire, processing and delete call goes through.
     */
    private final Tours                                          mCrossEntryPoint;
    /**
     * Configuration is loaded asynchronously at construction; read it only through sureGetConfig
     * so the UI thread never blocks.
     */
    private final ChainableFuture<Configuration>                 mCrossConfig;
    /**
     * Form-opening contract registration; it is added as a lifecycle observer in onAttach, and its
     * result arrives in onSentForm.
     */
    private final Contracts.Registration<Contracts.FormInputOnTour, Contracts.FormOutputOnTour> mOpenForm;
    /**
     * Navigation path of portal ids: [0] tour, [1] destination, [2] shipment, with 0 meaning that
     * level is not selected. For example, {5, 7, 0} shows the shipments of destination 7 in tour
     * 5. It is read and written from UI and background threads.
     */
    private final long[]                                         mCurrentPath = new long[]{0L, 0L, 0L};
    /**
     * One Flow subscription token per TourNotification.FlowEvent, in enum order, so that detachUI
     * can unsubscribe each of them.
     */
    private final long[]                                         mNotificationToken = new long[TourNotification.FlowEvent.values().length];

    private View                                                 mSortMenuAnchor, mHeader, mProgress;
    private TextView                                             mHeaderDetails, mNotificationText;
    private RecyclerView                                         mListView;
    private ImageView                                            mNotificationIcon;
    private View                                                 mNotificationArea;
    private ValueAnimator                                        mNotificationAnim = null;
    /**
     * mMoveToTour is the id of the item that the next adapter swap should move to.
     * updateOnCrossSource reads it and resets it to 0, so each value is used by one update only.
     */
    private long                                                 mNewOrderToken, mMoveToTour = 0L;
    /**
     * Set by a go_to_child status action inside an open tour, so that the next acceptTour jumps to
     * the first active, enabled destination. It is volatile because it is written on a worker
     * thread and read in the engine callback. Both accept methods clear it.
     */
    private volatile boolean                                     mForceNavigateToItem = false;

    /**
     * The layout is passed to the Fragment constructor, so onViewCreated receives the inflated
     * tour_legacy_main_ui view.
     */
    public LegacyUI() {
        super(R.layout.tour_legacy_main_ui);

        mExtraUpdater = new IGui() {

            // Refreshes are posted to the UI thread, and the list is reloaded only at the top
            // level so that an open tour is not replaced.
            @Override
            public void showTour(TourData data) {
                // Reload without a spinner and without a move target, since this is a background
                // update.
                ChainableFuture.runAsyncUI(() -> {
                    if (mCurrentPath[0] == 0L) {
                        attachCrossSource(false, 0L, false);
                    }
                });
            }

            @Override
            public void showTours(List<? extends YFBase> list) {
            }
        };

        // Registration pairs the form contract with onSentForm, which reports whether the form
        // returned output.
        mOpenForm = new Contracts.Registration<>(Contracts.OpenFormOnTour::new, this::onSentForm);

        mCrossEntryPoint = Tours.Companion.shared();
        // Configuration.shared() runs off the calling thread, so the first sort-menu tap can find
        // the config not yet ready.
        mCrossConfig = ChainableFuture.produceAsync(Configuration.Companion::shared);
    }

    // --------------------------------------------------------------------------------------

    private @Nullable Configuration sureGetConfig() {
        // Non-blocking read: returns the configuration only when the future has finished, and null
        // while it is pending or if it failed.
        if (mCrossConfig.isDone()) {
            try { return mCrossConfig.get(); }
            catch (Throwable ignored) { }
        }

        return null;
    }

    /**
     * Lifecycle observers are added here, before onCreate, so the form launcher is registered
     * early enough and the options menu follows this fragment's lifecycle.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        final var lifecycle = getLifecycle();
        lifecycle.addObserver(mOpenForm);
        // YfMenu clears the host menu, inflates menu_order, and routes prepare and click events to
        // onYFMenuPrepare and onYfMenu.
        lifecycle.addObserver(new YfMenu(YfMenu.CreateStrategy.CLEAR, R.menu.menu_order, this::onYfMenu, this::onYFMenuPrepare));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = requireActivity();
        if (activity instanceof BaseActivity) {
            final BaseActivity baseActivity = (BaseActivity) activity;

            if (baseActivity.getSupportActionBar() != null) {
                baseActivity.getSupportActionBar().setTitle(R.string.tours);
            }
        }

        // Restores the viewed path. Only as many entries as both arrays hold are copied, so a
        // shorter saved array leaves the deeper levels at 0.
        if (savedInstanceState != null) {
            final long[] viewedPath = savedInstanceState.getLongArray(KEY_VIEWED_PATH);
            if (viewedPath != null) {
                System.arraycopy(viewedPath, 0, mCurrentPath, 0, Math.min(mCurrentPath.length, viewedPath.length));
            }
        }

        // Back presses are routed to onBackAction, which steps up one path level before the
        // activity is finished.
        if ((activity = requireActivity()) instanceof BaseActivity) {
            //noinspection ResultOfMethodCallIgnored
            ((BaseActivity) activity).addOnBackPressedCallback(() -> UIConfig.safeExecute(this::onBackAction));
        }
    }

    @UiThread
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        attachUI(view);

        mSortMenuAnchor = view.findViewById(R.id.anchor);
        mHeader = view.findViewById(R.id.header_ll_conent);
        // The header stays hidden until updateOnCrossSource receives a non-empty description.
        mHeader.setVisibility(View.GONE);
        mHeaderDetails = view.findViewById(R.id.tour_header_tv_details);
        // At list level the header shows the count of incomplete tours, so a tap explains that
        // warning. Inside a tour a tap toggles the description between 2 and 10 lines.
        mHeaderDetails.setOnClickListener(v -> {
            if (mCurrentPath[0] == 0L) {
                showInconsistentWarning();
            } else {
                mHeaderDetails.setMaxLines(mHeaderDetails.getMaxLines() == 2 ? 10 : 2);
            }
        });

        mListView = view.findViewById(R.id.workflows_list);
        // Vertical, non-reversed layout manager.
        mListView.setLayoutManager(new YfLinearLayoutManager(requireContext(), TAG, false));
        // Without an item animator, the adapter swaps replace rows without change animations.
        mListView.setItemAnimator(null);
        mProgress = view.findViewById(R.id.clProgress);

        // Setup data stream
        final var adapter = new LegacyLevelAdapter(requireContext(), this::onItemClick, this::onBackAction,
                this::onStatusStart);
        // The adapter reports item taps, back navigation from inside the list, and status button
        // presses back to this fragment. The following initial load registers the engine callbacks
        // and shows the spinner.
        mListView.setAdapter(adapter);

        // Load data from cross
        attachCrossSource(true,0L, true);

        // A newly created order refreshes the tour list, but only while no tour is open. The token
        // is released in onDestroyView.
        mNewOrderToken = Flow.instance().subscribe(TourCreateModel.EventNewOrder.ORDER_INSERTED, e ->
                ChainableFuture.runAsyncUI(() -> {
                    if (mCurrentPath[0] == 0L) {
                        attachCrossSource(false, 0L, false);
                    }
                }));
    }

    // --------------------------------------------------------------------------------------

    private void attachUI(View view) {
        // The notification banner starts hidden, and tapping it dismisses it at once.
        mNotificationArea = view.findViewById(R.id.area_notification);
        mNotificationArea.setVisibility(View.GONE);
        mNotificationIcon = mNotificationArea.findViewById(R.id.action_image);
        mNotificationText = mNotificationArea.findViewById(R.id.text_activity);
        mNotificationArea.setOnClickListener(v -> mNotificationArea.setVisibility(View.GONE));

        // Subscribes to every notification event; i follows enum order so that
        // mNotificationToken[i] belongs to values()[i].
        int i = 0;
        for (var t: TourNotification.FlowEvent.values()) {
            mNotificationToken[i++] = Flow.instance().subscribe(t, (String e) -> showNotification(t, e));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, pending in-place actions in the ActionsChamber are
        // dispatched on a background thread.
        ChainableFuture.runAsync(() -> ActionsChamber.instance().dispatch());
    }

    /**
     * Chooses a title and an icon for the event. Only TOUR_CANCELED puts the message text (msg)
     * into the title. An event constant not handled here fails fast with
     * IncompatibleClassChangeError.
     */
    private void showNotification(TourNotification.FlowEvent event, String msg) {
        var context = YellowFleetApp.getAppContext();
        Pair<String, Integer> p;
        switch (event) {
            case CONFIGURATION:
                p = Pair.create(context.getString(R.string.notification_configuration_title), R.drawable.ic_settings);
                break;
            case NEW_TOUR:
                p = Pair.create(context.getString(R.string.tour_updated), R.drawable.ic_route);
                break;
            case TOUR_REFRESHED:
                p = Pair.create(context.getString(R.string.tour_refreshed), R.drawable.ic_refresh);
                break;
            case TOUR_CANCELED:
                var s = context.getString(R.string.notification_order_cancel_title, msg);
                p = Pair.create(s, R.drawable.ic_cancel);
                break;
            case DELETE_ALL_TOURS:
                p = Pair.create(context.getString(R.string.all_tours_deleted_remote), R.drawable.ic_delete);
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        // All view work runs on the UI thread because Flow may deliver events from any thread.
        ChainableFuture.runAsyncUI(() -> {
            // A remote delete of all tours also resets the list, without a spinner.
            if (event == TourNotification.FlowEvent.DELETE_ALL_TOURS) {
                attachCrossSource(false, 0L, false);
            }

            // A running bounce is cancelled first. Its cancel listener snaps the scale to 1 before
            // the new animation restarts from 0.1.
            if (mNotificationAnim != null) {
                mNotificationAnim.cancel();
                mNotificationAnim = null;
            }

            mNotificationIcon.setImageResource(p.second);
            mNotificationText.setText(p.first);

            // The banner is shown at 10% scale and grows to full size with a 600 ms bounce. Both
            // the end and cancel callbacks set the scale to exactly 1.
            mNotificationArea.setScaleX(0.1f);
            mNotificationArea.setScaleY(0.1f);
            mNotificationArea.setVisibility(View.VISIBLE);

            mNotificationAnim = ValueAnimator.ofFloat(0.1f, 1f);
            mNotificationAnim.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    onAnimationCancel(animation);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mNotificationArea.setScaleX(1f);
                    mNotificationArea.setScaleY(1f);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            mNotificationAnim.addUpdateListener(anim -> {
                final float value = (float) anim.getAnimatedValue();

                mNotificationArea.setScaleX(value);
                mNotificationArea.setScaleY(value);
            });

            mNotificationAnim.setInterpolator(new BounceInterpolator());
            mNotificationAnim.setDuration(600);
            mNotificationAnim.start();

            NotificationManager.get().playNotificationSound();

            // After 30 seconds the banner is hidden on the UI thread, whichever message it shows
            // at that time.
            var timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ChainableFuture.runAsyncUI(() -> mNotificationArea.setVisibility(View.GONE));
                }
            }, 30000L);
        });
    }

    /**
     * Cancels the banner animation and releases every notification subscription made in attachUI.
     * It is called from onDestroyView.
     */
    private void detachUI() {
        if (mNotificationAnim != null) {
            mNotificationAnim.cancel();
            mNotificationAnim = null;
        }
        mNotificationArea.setVisibility(View.GONE);
        for (var t: mNotificationToken) {
            Flow.instance().unsubscribe(t);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLongArray(KEY_VIEWED_PATH, mCurrentPath);
    }

    @Override
    public void onDestroyView() {
        // Flow subscriptions and the engine GUI callbacks are released before the view goes away,
        // so later events no longer touch destroyed views.
        Flow.instance().unsubscribe(mNewOrderToken);
        mNewOrderToken = 0L;

        detachUI();

        // Clears all three GUI callbacks registered by attachCrossSource(true, ...).
        mCrossEntryPoint.assignGui(null, null, null);
        super.onDestroyView();
    }

    /**
     * Clears the deepest selected level and reloads, passing the cleared id as the move target.
     * For example, {5, 7, 0} becomes {5, 0, 0} with destination 7 as the target. Leaving a tour
     * also refreshes the menu, because list-only actions become visible again. With nothing
     * selected, the activity finishes with RESULT_OK.
     */
    private void onBackAction() {
        for (int i = 2; i >= 0; --i) {
            if (mCurrentPath[i] != 0L) {
                long tmp = mCurrentPath[i];
                mCurrentPath[i] = 0L;

                attachCrossSource(false, tmp, true);

                if (i == 0) {
                    requireActivity().invalidateMenu();
                }
                return;
            }
        }

        requireActivity().setResult(Activity.RESULT_OK);
        requireActivity().finish();
    }

    /**
     * Reloads the data source for the current path. withGui also registers the engine callbacks,
     * which only the first load in onViewCreated does. selectInside becomes the next move target,
     * and reload shows the spinner that updateOnCrossSource hides again.
     */
    private void attachCrossSource(boolean withGui, long selectInside, boolean reload) {
        mMoveToTour = selectInside;

        if (withGui) {
            // The engine delivers single-tour data to acceptTour, trailer check starts to
            // TrailerCheckChamber, and the tour list to acceptAllTours.
            mCrossEntryPoint.assignGui(mExtraUpdater, new IGUITour() {

                @Override
                public void showTour(IGui.TourData data) {
                    acceptTour(data);
                }

                @Override
                public void startTrailerCheck(TrailerCheckData data) {
                    // A trailer check is only activated when none is running; a second request is
                    // logged and dropped.
                    if (!TrailerCheckChamber.instance().isChecking()) {
                        TrailerCheckChamber.instance().activate(data);
                    } else {
                        var logger = Logger.get();
                        logger.e(TAG, "Wrong state on call startTrailerCheck() to start the trailer check!");
                    }
                }
            }, this::acceptAllTours);
        }

        if (reload) {
            launchLoading();
        }

        // The application context is taken on the UI thread, so the background lambda does not
        // call requireContext.
        final var context = requireContext().getApplicationContext();
        ChainableFuture.runAsync(() -> {

            IStorage.WhichTours ret = UIConfig.ShowCompletedTours.get(context).which();
            // If the open tour falls outside the configured range (for example, completed tours
            // are hidden and the tour is complete), the path is cleared on the UI thread and
            // loading restarts at list level.
            if (mCurrentPath[0] != 0L && !UIConfig.determineTourAbility(ret, mCurrentPath[0])) {

                ChainableFuture.runAsyncUI(() -> {
                    mCurrentPath[0] = mCurrentPath[1] = mCurrentPath[2] = 0L;
                    attachCrossSource(false, 0L, true);
                });
                return;
            }

            // The range must be set before reload; acquire with the tour id, which is 0 at list
            // level, then decides which data the engine reports back.
            mCrossEntryPoint.setTourRange(ret);
            mCrossEntryPoint.reload();
            mCrossEntryPoint.acquire(mCurrentPath[0]);

        }, OrderObserver.tourExecutableCtx())
                .whenCompleteAsync(Logger.onFailedResult(TAG, "attachCrossSource() failed"));
    }

    /**
     * Builds the rows for an open tour or order. Data for an id other than mCurrentPath[0] is
     * dropped as stale. The title path uses placeholders {0}..{3} that updateOnCrossSource
     * replaces with level labels, for example "{0}: T1 - {1}: D2". The list and text are then
     * posted to the UI thread.
     */
    private void acceptTour(IGui.TourData nData) {
        final List<LegacyLevelData> cachedList = new ArrayList<>();
        final StringBuilder sbPath = new StringBuilder();
        final YFBase yfChild = nData.getTour();

        String cRoute = "";
        boolean deviationHandling = false;

        if (!(yfChild instanceof YFTour)) {

            // For a non-tour element only the order, if any, is shown as a single row, with the
            // path "{3}: number".
            if (nData.getOrder() != null) {
                final YFOrder order = nData.getOrder();
                if (mCurrentPath[0] != order.getBaseId()) {
                    return;
                }

                sbPath.append("{3}: ").append(order.getNumber());
                cachedList.add(new LegacyLevelData(order, false, true, true));
            }

        } else {

            final YFTour tour = (YFTour) yfChild;
            if (mCurrentPath[0] != tour.getPortalId()) {
                return;
            }

            // For a completed tour the completed filters below are switched off, so all
            // destinations and shipments stay visible.
            final boolean forceShowCompleted = UIConfig.SimpleState.Staging.determine(tour.getProgressData().getProgress()) ==
                    UIConfig.SimpleState.Staging.COMPLETED;

            sbPath.append("{0}: ").append(tour.getNumber());
            cRoute = tour.getDesc();

            // Try to find open stuff
            boolean startWithUninitialized = false;
            if (!forceShowCompleted) {
                // Looks for the first unfinished destination whose shipments are all completed and
                // number at least one. Such a destination is offered alone, and the deeper
                // selection is dropped.
                for (final YFDestination dest : tour.getDestinations().values()) {
                    if (UIConfig.SimpleState.Staging.determine(dest.getProgressData().getProgress()) == UIConfig.SimpleState.Staging.COMPLETED) {
                        continue;
                    }

                    // True only if the destination has shipments; the inner loop resets it as soon
                    // as an unfinished shipment is found.
                    startWithUninitialized = !dest.getShipments().isEmpty();
                    for (final YFShipment zShipment : dest.getShipments().values()) {
                        if (UIConfig.SimpleState.Staging.determine(zShipment.getProgressData().getProgress()) ==
                                UIConfig.SimpleState.Staging.COMPLETED) {
                            continue;
                        }

                        startWithUninitialized = false;
                        break;
                    }
                    if (startWithUninitialized) {
                        // Select complete destination
                        mCurrentPath[2] = mCurrentPath[1] = 0L;
                        cachedList.add(new LegacyLevelData(dest, true, false, true));
                        break;
                    }
                }
            }

            // Feel free to override status on user action
            if (!startWithUninitialized || mForceNavigateToItem) {

                // Override path to the first active and enabled destination
                if (mForceNavigateToItem && mCurrentPath[1] == 0L && !forceShowCompleted) {
                    // A forced navigation with no destination selected opens the first destination
                    // that is both ACTIVE and enabled. Any row collected so far is discarded.
                    for (var d: tour.getDestinations().values()) {

                        if (UIConfig.SimpleState.Staging.determine(d.getProgressData().getProgress()) == UIConfig.SimpleState.Staging.ACTIVE &&
                            d.getGuiState() == IGui.ElementState.enabled) {
                            cachedList.clear();
                            mCurrentPath[1] = d.getPortalId();
                            break;
                        }
                    }
                }

                // With no destination selected, every visible destination becomes a row. Otherwise
                // only the selected destination is expanded into its shipments, or into the single
                // selected shipment.
                for (final YFDestination dest : tour.getDestinations().values()) {

                    final UIConfig.SimpleState.Staging state = UIConfig.SimpleState.Staging.determine(dest.getProgressData().getProgress());
                    if (forceShowCompleted || state != UIConfig.SimpleState.Staging.COMPLETED) {

                        // Shipment rows are executable when their destination is active or enabled
                        // in the GUI.
                        final boolean isExecutable = state == UIConfig.SimpleState.Staging.ACTIVE ||
                                dest.getGuiState() == IGui.ElementState.enabled;

                        if (mCurrentPath[1] == 0L) {
                            cachedList.add(new LegacyLevelData(dest, true, false, true));
                        } else if (mCurrentPath[1] == dest.getPortalId()) {
                            sbPath.append(" - {1}: ").append(dest.getNumber());
                            final String destRoute = dest.getDesc();
                            boolean shipmentSelected = false;

                            for (final YFShipment zShipment : dest.getShipments().values()) {
                                final UIConfig.SimpleState.Staging shipState = UIConfig.SimpleState.Staging.determine(zShipment.getProgressData().getProgress());

                                // Check if finished status
                                if (forceShowCompleted || shipState != UIConfig.SimpleState.Staging.COMPLETED) {
                                    if (mCurrentPath[2] == 0L) {
                                        cachedList.add(new LegacyLevelData(zShipment, true, false, isExecutable));
                                    } else if (mCurrentPath[2] == zShipment.getPortalId()) {
                                        sbPath.append(" - {2}: ").append(zShipment.getNumber());
                                        cachedList.add(new LegacyLevelData(zShipment, false, true, isExecutable));
                                        shipmentSelected = true;
                                        break;
                                    }
                                }
                            }

                            // A selected shipment shows no description
                            cRoute = shipmentSelected ? "" : destRoute;
                            // If the selected destination yields no rows, the empty list is shown
                            // rather than a reset to list level.
                            deviationHandling = cachedList.isEmpty();
                            break;
                        }
                    }
                }
            }
        }

        // The forced jump applies to one update only.
        mForceNavigateToItem = false;

        final String cPath = sbPath.toString();
        final Spanned cDesc = UIConfig.configureDescription(cRoute);
        final boolean doBack = deviationHandling;
        ChainableFuture.runAsyncUI(() -> {
            // The callback may arrive after the fragment has left its activity, and in that case
            // the update is dropped.
            if (getActivity() == null || getActivity().isDestroyed()) {
                return;
            }

            // We moved out off range
            if (cachedList.isEmpty() && !doBack && mCurrentPath[0] != 0L) {
                final long keepAt = mCurrentPath[0];

                mCurrentPath[0] = mCurrentPath[1] = mCurrentPath[2] = 0L;
                attachCrossSource(false, keepAt, true);
                return;
            }

            updateOnCrossSource(cachedList, cPath, cDesc);
        });
    }

    /**
     * Dialog explaining the count of partially delivered tours shown in the list header.
     */
    private void showInconsistentWarning() {
        var builder = new BaseDialog.Builder(this)
                .setTitle(R.string.tours)
                .setMessage(R.string.partially_tours_hint)
                .setPositiveButton(android.R.string.ok);
        BaseDialogInline.advance(this, 1, builder, (r, u) -> { }).showForResult(this, 1);
    }

    /**
     * Orders always count as consistent, tours only when they have at least one destination, and
     * any other element type never does.
     */
    private static boolean checkGlobalConsistency(YFBase element) {
        if (element instanceof YFOrder) {
            return true;
        }
        if (element instanceof YFTour) {
            return !((YFTour) element).getDestinations().isEmpty();
        }
        return false;
    }

    /**
     * Builds the top-level list. Entries with both ids 0 are skipped, and inconsistent tours are
     * counted instead of shown. Unfinished tours come first, followed by completed ones, each
     * group keeping the engine's order. Example: three tours, one without destinations, give two
     * rows and the header "partially tours" with count 1.
     */
    private void acceptAllTours(List<? extends YFBase> nData) {
        final List<LegacyLevelData> cachedList = new ArrayList<>();
        final List<LegacyLevelData> completedList = new ArrayList<>();
        String sbPart = "";

        mForceNavigateToItem = false;

        int inconsistentTours = 0;
        for (YFBase tour : nData) {
            if (tour.getBaseId() == 0L && tour.getPortalId() == 0L) {
                continue;
            }

            if (!checkGlobalConsistency(tour)) {
                ++inconsistentTours;
                continue;
            }

            if (UIConfig.SimpleState.Staging.determine(tour.getProgressData().getProgress()) == UIConfig.SimpleState.Staging.COMPLETED) {
                completedList.add(new LegacyLevelData(tour, true, false, true));
            } else {
                cachedList.add(new LegacyLevelData(tour, true, false, true));
            }
        }

        if (inconsistentTours > 0) {
            sbPart = YellowFleetApp.getAppContext().getString(R.string.partially_tours, inconsistentTours);
        }

        cachedList.addAll(completedList);
        final var cPart = new SpannedString(sbPart);
        // If a tour was opened meanwhile, this list is discarded and the open tour is requested
        // again, without resetting the move target to anything other than 0.
        ChainableFuture.runAsyncUI(() -> {
            if (getActivity() == null || getActivity().isDestroyed()) {
                return;
            }

            // We moved out off range
            if (mCurrentPath[0] != 0L) {
                attachCrossSource(false, 0L, false);
                return;
            }

            updateOnCrossSource(cachedList, "", cPart);
        });
    }

    /**
     * Applies one result on the UI thread: hides the spinner, uses up mMoveToTour, sets the header
     * and title, and swaps the adapter data.
     */
    private void updateOnCrossSource(List<LegacyLevelData> data, String path, Spanned desc) {
        ActionBar actionBar = null;

        stopLoading();

        long tmpMoveToTour = mMoveToTour;
        mMoveToTour = 0L;

        // Without an explicit target inside a tour, the single enabled row is chosen
        // automatically. Two enabled rows, for example ids 11 and 12, reset the result to 0 and
        // nothing is selected.
        if (tmpMoveToTour == 0L) {
            if (mCurrentPath[0] != 0L) {
                long found = 0L;
                // No 'tour' element selected/asking, look if there is something to select inside
                // Abort if several enabled elements found
                for (var ll: data) {
                    var d = ll.origin();
                    if (d.getGuiState() == IGui.ElementState.enabled) {
                        if (found != 0L) {
                            found = 0L;
                            break;
                        }
                        found = d.getPortalId();
                    }
                }
                tmpMoveToTour = found;
            }
        }

        // An empty description hides the header entirely.
        if (desc.length() == 0) {
            //noinspection DataFlowIssue
            mHeader.setVisibility(View.GONE);
        } else {
            mHeader.setVisibility(View.VISIBLE);
            mHeaderDetails.setText(desc);
        }

        FragmentActivity requestedActivity = requireActivity();
        if (requestedActivity instanceof BaseActivity) {
            actionBar = ((BaseActivity) requestedActivity).getSupportActionBar();
        }
        if (actionBar != null) {
            // At list level the plain "Tours" title is used. Otherwise each {n} placeholder is
            // replaced by its level label, n = 0..3 for tour, destination, shipment and order.
            if (path.isBlank()) {
                actionBar.setTitle(R.string.tours);
            } else {
                final var context = requireContext();
                actionBar.setTitle(TextManipulation.formatText(path, index -> {
                    if (index == 0) {
                        return context.getString(R.string.tour);
                    } else if (index == 1) {
                        return context.getString(R.string.destination);
                    } else if (index == 2) {
                        return context.getString(R.string.shipment);
                    } else if (index == 3) {
                        return context.getString(R.string.order);
                    }

                    return null;
                }, (index, depth) -> {
                    // Only index 0 gets a colour, chosen by depth 0..3. Any other combination
                    // returns no span.
                    int color = 0;
                    if (index == 0) {
                        if (depth == 0) {
                            color = R.color.tours_tour;
                        } else if (depth == 1) {
                            color = R.color.tours_destination;
                        } else if (depth == 2) {
                            color = R.color.tours_shipment;
                        } else if (depth == 3) {
                            color = R.color.green_9;
                        }
                    }
                    if (color != 0) {
                        return new ForegroundColorSpan(ResourcesCompat.getColor(context.getResources(), color, null));
                    }

                    return null;
                }));
            }
        }

        // The adapter receives the rows together with the move target, or 0 for none.
        final var adapter = mListView.getAdapter();
        if (adapter instanceof LegacyLevelAdapter) {
            ((LegacyLevelAdapter) adapter).swap(data, mListView, tmpMoveToTour);
        }
    }

    private void launchLoading() {
        mProgress.setVisibility(View.VISIBLE);
    }

    private void stopLoading() {
        mProgress.setVisibility(View.GONE);
    }

    // --------------------------------------------------------------------------------------

    private void onYFMenuPrepare(Menu menu) {
        // Adding, sorting and clearing are offered only at list level, and adding also requires
        // order creation to be enabled in configuration.
        final boolean canShow = mCurrentPath[0] == 0L;

        menu.findItem(R.id.action_add).setVisible(canShow && ConfigurationManager.Order.getEnableCreation());
        menu.findItem(R.id.action_sort).setVisible(canShow);
        menu.findItem(R.id.action_clear).setVisible(canShow);
        menu.findItem(R.id.action_show_button_description).setChecked(ConfigurationManager.Order.getShowDescription());
        menu.findItem(R.id.action_show_order_address).setChecked(ConfigurationManager.Order.getShowOrderAddress());

        final var show = UIConfig.ShowCompletedTours.get(requireContext());
        // The show-all checkbox mirrors the stored ShowCompletedTours setting.
        menu.findItem(R.id.action_show_all).setChecked(show == UIConfig.ShowCompletedTours.YES);
    }

    /**
     * Dispatches menu items. Only the show-all toggle reports the event as consumed; the other
     * handled items still return false.
     */
    private boolean onYfMenu(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackAction();
        } else if (item.getItemId() == R.id.action_add) {
            startOrderCreate();
        } else if (item.getItemId() == R.id.action_sort) {
            onOpenSortMenu();
        } else if (item.getItemId() == R.id.action_clear) {
            performDeleteTours();
        } else if (item.getItemId() == R.id.action_show_button_description) {
            toggleButtonDescription();
        } else if (item.getItemId() == R.id.action_show_order_address) {
            toggleShowOrderAddress();
        }

        if (item.getItemId() == R.id.action_show_all) {
            // Flips between NO and YES; any other stored value is left unchanged, but the list is
            // still reloaded at top level.
            switch (UIConfig.ShowCompletedTours.get(requireContext())) {
                case NO:
                    UIConfig.ShowCompletedTours.YES.set(requireContext());
                    break;

                case YES:
                    UIConfig.ShowCompletedTours.NO.set(requireContext());
                    break;

                default:
                    break;
            }

            attachCrossSource(false, 0L, true);
            return true;
        }

        return false;
    }

    // --------------------------------------------------------------------------------------

    private void onOpenSortMenu() {
        // Until the asynchronous configuration has loaded, the sort menu silently does nothing.
        final var config = sureGetConfig();

        // No config (yet)?
        if (config == null) {
            return;
        }

        final var data = config.get();

        // Sorting not allowed?
        if (!data.getSortIsAllowed()) {
            var builder = new BaseDialog.Builder(this)
                    .setTitle(R.string.tours)
                    .setMessage(R.string.order_list_sort_deactivated)
                    .setPositiveButton(android.R.string.ok);
            BaseDialogInline.advance(this, 1, builder, (r, u) -> { }).showForResult(this, 1);
            return;
        }

        final SortMode sortMode = data.getSortMode();

        final PopupMenu popup = new PopupMenu(requireContext(), mSortMenuAnchor);
        popup.inflate(R.menu.menu_tour_ui_sort_tours);

        final Menu menu = popup.getMenu();
        // Marks the currently active sort mode in the pop-up.
        menu.findItem(R.id.sort_tours_date_desc).setChecked(sortMode == SortMode.OLDEST);
        menu.findItem(R.id.sort_tours_date_asc).setChecked(sortMode == SortMode.NEWEST);
        menu.findItem(R.id.sort_tours_name_asc).setChecked(sortMode == SortMode.DESC_AZ);
        menu.findItem(R.id.sort_tours_name_desc).setChecked(sortMode == SortMode.DESC_ZA);
        menu.findItem(R.id.sort_tours_ordering_date_asc).setChecked(sortMode == SortMode.DATE_UP);
        menu.findItem(R.id.sort_tours_ordering_date_desc).setChecked(sortMode == SortMode.DATE_DOWN);

        popup.setOnMenuItemClickListener(item -> {
            // Menu items map to numbers 0..5 that SortMode.from converts. For example, name_asc
            // gives 2. An unmatched item keeps -1, and the mode is changed only when from returns
            // a mode different from the current one.
            int sort = -1;
            if (item.getItemId() == R.id.sort_tours_date_desc) {
                sort = 0;
            } else if (item.getItemId() == R.id.sort_tours_date_asc) {
                sort = 1;
            } else if (item.getItemId() == R.id.sort_tours_name_asc) {
                sort = 2;
            } else if (item.getItemId() == R.id.sort_tours_name_desc) {
                sort = 3;
            } else if (item.getItemId() == R.id.sort_tours_ordering_date_asc) {
                sort = 4;
            } else if (item.getItemId() == R.id.sort_tours_ordering_date_desc) {
                sort = 5;
            }

            final SortMode mode = SortMode.Companion.from(sort);
            if (mode != null && mode != sortMode) {
                // The sort mode is stored in the background; no reload is started here.
                ChainableFuture.runAsync(() -> config.setSortMode(mode));
            }
            return true;
        });

        popup.show();
    }

    // --------------------------------------------------------------------------------------

    private void performDeleteTours() {
        // Asks for confirmation before deleting completed tours. The dialog cannot be cancelled,
        // and NFC is blocked while it is open.
        var builder = new BaseDialog.Builder(this)
                .setTitle(R.string.clear_done_orders)
                .setMessage(R.string.clear_orders_question)
                .setCancelable(false)
                .setBlockNfc(true)
                .setNegativeButton(R.string.cancel)
                .setPositiveButton(android.R.string.ok);

        BaseDialogInline.advance(this, 1, builder, (r, ref) -> {
            if (ref.action() == BaseDialog.ACTION_POSITIVE) {
                AppUtils.toast(R.string.delete_completed_orders, true);
                // Deletion runs on the tour executor. Afterwards the UI thread checks the activity
                // and reloads the list with a spinner.
                ChainableFuture.runAsync(mCrossEntryPoint::deleteCompletedTours, OrderObserver.tourExecutableCtx())
                        .thenAcceptUI((f) -> {
                            GraphicHelper.ensureActivityBy(this);
                            attachCrossSource(false, 0L, true);
                        });
            }
        }).showForResult(this, 1);
    }

    private void startOrderCreate() {
        // Without creation permission the user gets an explanation dialog instead of the creation
        // screen.
        final boolean allowed = ConfigurationManager.Order.getEnableCreation();
        Logger.get().d(TAG, "startOrderCreate() " + allowed);
        if (!allowed) {
            var builder = new BaseDialog.Builder(this)
                    .setTitle(R.string.order)
                    .setMessage(R.string.order_creation_deactivated)
                    .setPositiveButton(android.R.string.ok)
                    .setCancelable(false);
            BaseDialogInline.advance(this, 1, builder, (r, u) -> { }).showForResult(this, 1);
            return;
        }

        startActivity(new Intent(requireContext(), TourCreateActivity.class));
    }

    /**
     * Flips the stored setting, refreshes the menu checkmark, and rebinds all rows so they pick up
     * the new setting.
     */
    private void toggleButtonDescription() {
        ConfigurationManager.Order.toggleShowDescription();
        requireActivity().invalidateMenu();

        final var adapter = mListView.getAdapter();
        if (adapter instanceof LegacyLevelAdapter) {
            LegacyLevelAdapter wrapper = (LegacyLevelAdapter) adapter;
            if (wrapper.getItemCount() > 0) {
                wrapper.notifyItemRangeChanged(0, wrapper.getItemCount());
            }
        }
    }

    /**
     * Same pattern as toggleButtonDescription, for the order address setting.
     */
    private void toggleShowOrderAddress() {
        ConfigurationManager.Order.toggleShowOrderAddress();
        requireActivity().invalidateMenu();

        final var adapter = mListView.getAdapter();
        if (adapter instanceof LegacyLevelAdapter) {
            LegacyLevelAdapter wrapper = (LegacyLevelAdapter) adapter;
            if (wrapper.getItemCount() > 0) {
                wrapper.notifyItemRangeChanged(0, wrapper.getItemCount());
            }
        }
    }

    // --------------------------------------------------------------------------------------

    private void onItemClick(LegacyLevelData data) {
        // Rows with errors open a dialog listing the errors. If the row has a state, the positive
        // button becomes "delete" and processes the first state on the row's element. No
        // navigation follows.
        if (data.hasError()) {
            final var states = data.states();
            final var whichState = states.isEmpty() ? null : states.get(0);
            final var builder = new StringBuilder(getString(R.string.tour) + " '" + data.getID() + "'.");

            for (final String err: data.getErrors()) {
                builder.append("\n\n").append(err);
            }

            var ui = new BaseDialog.Builder(this)
                    .setTitle(R.string.failed)
                    .setMessage(builder.toString())
                    .setPositiveButton(whichState == null ? android.R.string.ok : R.string.delete);
            BaseDialogInline.advance(this, 1, ui, (r, ref) -> {
                if (ref.action() == BaseDialog.ACTION_POSITIVE) {
                    if (whichState != null) {
                        // r is the fragment handed back by the dialog callback; its move target is
                        // cleared before processing starts.
                        r.mMoveToTour = 0L;
                        ChainableFuture.runAsync(() -> r.mCrossEntryPoint.processing(data.origin(), whichState),
                                OrderObserver.tourExecutableCtx());
                    }
                }
            }).showForResult(this, 1);

            // Break here!
            return;
        }

        // Only overview rows navigate. Each level sets its path entry and clears the deeper ones,
        // so selecting a destination in {5, 7, 3} gives {5, d, 0}.
        switch (data.level()) {

            case none:
            case tour:
                if (!data.isOverview()) {
                    return;
                }
                mCurrentPath[0] = data.getID();
                mCurrentPath[1] = mCurrentPath[2] = 0L;

                // Level none also navigates but is not marked as read.
                if (data.level() == IGui.ElementLevel.tour) {
                    data.makeRead(() -> mCrossEntryPoint);
                }

                // Entering a tour hides the list-only menu actions.
                requireActivity().invalidateMenu();
                break;

            case destination:
                if (!data.isOverview()) {
                    return;
                }
                mCurrentPath[1] = data.getID();
                mCurrentPath[2] = 0L;

                data.makeRead(() -> mCrossEntryPoint);
                break;

            case shipment:
                if (!data.isOverview()) {
                    return;
                }
                mCurrentPath[2] = data.getID();
                break;

            default:
                return;
        }

        // Reloads without a spinner or move target, so the new level is fetched for the updated
        // path.
        attachCrossSource(false, 0L, false);
    }

    /**
     * Handles a status button press. A worker thread sorts the state's actions: go_to_child
     * changes navigation, form/URL/message/navigation actions are collected for in-place
     * execution, and trailer check actions wait for a running check. If nothing blocks, the state
     * is processed immediately. The UI thread then runs or aborts the collected actions.
     */
    private void onStatusStart(LegacyLevelData data, TourState whichState) {
        if (data == null || whichState == null) {
            return;
        }

        final var pick = new AtomicReference<InPlaceActions>(null);
        ChainableFuture.runAsync(() -> {
            boolean terminate = true;

            // Check for complete action list
            if (whichState.getActions() != null && !whichState.getActions().isEmpty()) {
                // Keyed by action type, so a second action of the same type replaces the first.
                final var map = new HashMap<NodeAction, NodeActionContainer>();

                for (final var a : whichState.getActions().values()) {
                    switch (a.getAction()) {
                        case go_to_child:
                            // At list level this enters the pressed tour directly. Inside a tour
                            // the next acceptTour is told to jump to an active destination.
                            if (mCurrentPath[0] == 0L) {
                                mCurrentPath[0] = data.getID();
                            } else {
                                mForceNavigateToItem = true;
                            }
                            break;

                        case start_navigation:
                        case open_form:
                        case open_url:
                        case show_msg:
                            map.put(a.getAction(), a);
                            break;

                        case start_trailer_check_condition:
                        case correct_trailer_check:
                            // While a trailer check is running, the state is not processed and the
                            // user is told to wait. The last trailer action seen decides.
                            terminate = !TrailerCheckChamber.instance().isChecking();
                            if (!terminate) {
                                ChainableFuture.runAsyncUI(this::showTrailerWaitMessage);
                            }
                            break;

                        default:
                            break;
                    }
                }

                // Collected in-place actions always take over from direct processing;
                // InPlaceActions later receives this fragment as its form getter.
                if (!map.isEmpty()) {
                    mMoveToTour = 0L;
                    ActionsChamber.instance().checkConsistency();
                    pick.set(new InPlaceActions(map.values(), data.origin(), whichState));
                    terminate = false;
                }
            }

            if (terminate) {
                processTourStateNow(data.origin(), whichState);
            }
        }).whenCompleteUI((nil, err) -> {
            // On failure the pending in-place actions are told to finish with an error, so they
            // are not left open.
            if (err != null) {
                Logger.get().a(TAG, "onStatusStart() failed", err);
                if (pick.get() != null) {
                    pick.get().completeOnError();
                }
            } else if (pick.get() != null) {
                pick.get().execute(this);
            }
        });
    }

    private void showTrailerWaitMessage() {
        var ui = new BaseDialog.Builder(this)
                .setTitle(R.string.trailers_state)
                .setMessage(R.string.trailer_check_please_wait)
                .setPositiveButton(android.R.string.ok);
        BaseDialogInline.advance(this, 1, ui, (r, u) -> { }).showForResult(1);
    }

    /**
     * Publishes whether the form returned output (form not null) together with this fragment, so
     * that pending in-place actions can continue.
     */
    private void onSentForm(Contracts.FormOutputOnTour form) {
        Flow.instance().surePublish(InPlaceActions.FormEventSent.FORM_EVENT_SENT, Pair.create(this, form != null));
    }

    /**
     * Launcher for the form contract registered in onAttach; it is only usable once the lifecycle
     * has registered it.
     */
    @Override
    public ActivityResultLauncher<Contracts.FormInputOnTour> getOpenFormHandler() {
        return mOpenForm.getLauncher();
    }

    /**
     * Applies the state on the tour executor. stepIn is captured before processing: if the press
     * came from list level, the list is reloaded afterwards with the configured range. Clearing
     * mMoveToTour keeps a stale target from being applied to the refreshed data.
     */
    @Override
    public ChainableFuture<Void> processTourStateNow(YFBase nData, TourState whichState) {
        final boolean stepIn = mCurrentPath[0] == 0L;

        mMoveToTour = 0L;

        return ChainableFuture.runAsync(() -> mCrossEntryPoint.processing(nData, whichState),
                OrderObserver.tourExecutableCtx()).thenAcceptAsync((nil) -> {
                    if (stepIn) {
                        mCrossEntryPoint.setTourRange(UIConfig.ShowCompletedTours.get(requireContext()).which());
                        mCrossEntryPoint.reload();
                        mCrossEntryPoint.acquire(0L);
                    }
        }, OrderObserver.tourExecutableCtx());
    }

    /**
     * Assumes the hosting activity is an AppCompatActivity; any other host makes this cast fail.
     */
    @Override
    public AppCompatActivity retrieveActivity() {
        return (AppCompatActivity) requireActivity();
    }
}
