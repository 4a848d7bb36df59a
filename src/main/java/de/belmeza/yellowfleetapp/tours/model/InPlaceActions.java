/*
 * Turns the actions attached to a tour element into a queue sorted by priority (message, form,
 * navigation, URL, then unset) and runs them one at a time on a fragment that must implement
 * OpenFormGetter. Each step fetches its extras off the UI thread and dispatches on the UI thread:
 * it shows a message dialog, launches a form, or hands navigation and URL actions on to
 * checkAndProcess. Once no message or form is left, the tour state is processed once through the
 * getter, and the remaining navigation and URL actions are then started. A static counter and a
 * FORM_EVENT_SENT subscription let only the newest instance continue after a form event. Every
 * other path ends in completeActions.
 */
package de.belmeza.yellowfleetapp.tours.model;

import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.cross.libtours.tourModels.NavigationParams;
import de.belmeza.cross.libtours.tourModels.NodeActionContainer;
import de.belmeza.cross.libtours.tourModels.NodeActionParams;
import de.belmeza.cross.libtours.tourModels.OpenFormParams;
import de.belmeza.cross.libtours.tourModels.ShowMessageParams;
import de.belmeza.cross.libtours.tourModels.TourState;
import de.belmeza.cross.libtours.tourModels.UrlParams;
import de.belmeza.cross.libtours.yfGuiModel.YFBase;
import de.belmeza.cross.libtours.yfGuiModel.YFDestination;
import de.belmeza.lib.common.virtual.Optional;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class InPlaceActions {

    /**
     * Callbacks the container fragment supplies: the activity used to start navigation and URL
     * intents, the tour state processing, and the launcher for forms.
     */
    public interface OpenFormGetter {
        AppCompatActivity retrieveActivity();
        ChainableFuture<Void> processTourStateNow(YFBase element, TourState newState);
        ActivityResultLauncher<Contracts.FormInputOnTour> getOpenFormHandler();
    }

    public enum FormEventSent implements Flow.Occurrence {
        FORM_EVENT_SENT;

        @Override
        public String event() {
            return "Tour.InPlaceActions.Flow.Event" + this;
        }
    }


    private static final String TAG = "CrossTour-InPlaceGUI";

    /**
     * Shared by all instances; each constructor takes the next value, so the newest instance holds
     * the highest index and older ones fail the index check in their handlers.
     */
    private static final AtomicLong gCurrentIndex = new AtomicLong(0);

    private final YFBase mTourElement;
    private final TourState mState;
    private final List<ActionEntity<? extends NodeActionParams>> mActions;

    private final long mFlowToken;
    private final long mMyIndex;

    /**
     * Set once checkAndProcess has passed its checks, so the tour state is processed at most once
     * per instance.
     */
    private boolean mProcessed = false;

    public InPlaceActions(Collection<NodeActionContainer> actions, YFBase tourElement, TourState newState) {
        mMyIndex = gCurrentIndex.incrementAndGet();

        // Published before this instance subscribes; a handler receiving this null/false pair ends
        // in completeActions on either branch, so instances subscribed earlier stop.
        Flow.instance().surePublish(FormEventSent.FORM_EVENT_SENT, Pair.create(null, false));
        mFlowToken = Flow.instance().subscribe(FormEventSent.FORM_EVENT_SENT, (Pair<Object, Boolean> pair) -> {
            try {
                GraphicHelper.ensureActivityBy((Fragment) pair.first);
            }
            catch (Throwable e) {
                // No valid container
                completeActions();
                return;
            }

            long currentIndex = gCurrentIndex.get();

            // Continues only if this is still the newest instance, the event flag is true and the
            // sender can supply forms; otherwise the remaining actions are dropped.
            if (mMyIndex != currentIndex || !pair.second || !(pair.first instanceof OpenFormGetter)) {
                completeActions();
            }
            else {
                OpenFormGetter getter = (OpenFormGetter) pair.first;
                checkAndProcess(getter, null);
                execute((Fragment) pair.first);
            }
        });

        mTourElement = tourElement;
        mState = newState;
        mActions = new ArrayList<>();

        for (NodeActionContainer container : actions) {
            mActions.add(new ActionEntity<>(container, tourElement));
        }

        if (!mActions.isEmpty()) {
            // Sorting uses compareTo, so the highest priority comes first and execute always takes
            // index 0.
            Collections.sort(mActions);
        }
    }

    public void completeOnError() {
        completeActions();
    }

    /**
     * Takes the head of the queue. An empty queue completes, and a container that cannot act as
     * OpenFormGetter throws while actions are still pending.
     */
    public <F extends Fragment> void execute(F container) {
        if (mActions.isEmpty()) {
            completeActions();
        }
        else if (container instanceof OpenFormGetter) {
            execute(mActions.remove(0), container);
        }
        else {
            throw new IllegalStateException("OpenFormGetter missing");
        }
    }

    /**
     * fetchExtras runs in the background, and the dispatch runs on the UI thread. Any failure
     * completes the instance before the error dialog appears, so the dialog callback has nothing
     * left to do.
     */
    private <F extends Fragment> void execute(ActionEntity<? extends NodeActionParams> entity, F container) {
        ChainableFuture
                .runAsync(() -> entity.fetchExtras(mTourElement, mState))
                .whenCompleteUI((result, e) -> {
                    if (e != null) {
                        Logger.get().a(TAG, "execute() failed", e);
                        completeActions();

                        BaseDialogInline.advance(container, 1,
                                new BaseDialog.Builder(container)
                                        .setTitle(R.string.failed)
                                        .setMessage(e.toString())
                                        .setPositiveButton(android.R.string.ok), (f, r) -> {})
                                .showForResult(1);
                    }
                    else {
                        NodeActionParams action = entity.mAction.orElse(null);

                        if (action instanceof ShowMessageParams) {
                            ShowMessageParams message = (ShowMessageParams) action;
                            showStatusMessage(container, message.getHeader(), message.getContent());
                        }
                        else if ((action instanceof OpenFormParams) && (entity.mExtras instanceof FormContractData)) {
                            showForm(container, (FormContractData) entity.mExtras);
                        }
                        else if ((action instanceof UrlParams) || (action instanceof NavigationParams)) {
                            // The entity was already removed from mActions, so it is passed as
                            // otherActions to keep it in the list that runBeyond runs.
                            performRest(container, List.of(entity));
                        }
                        else {
                            // unknown action -> stop here
                            Logger.get().e(TAG, "execute() does not have a properly parameters");
                            completeActions();
                        }
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private <F extends Fragment> void performRest(F container, List<ActionEntity<? extends NodeActionParams>> toBeRun) {
        // After checkAndProcess has run, mActions is empty and execute only completes. If a
        // message or form is still queued, checkAndProcess returns early and execute runs that
        // next action.
        if (container instanceof OpenFormGetter) {
            checkAndProcess((OpenFormGetter) container, toBeRun);
            execute(container);
        }
        else {
            completeActions();
        }
    }

    /**
     * Only launches the form; nothing here moves on to the next queued action.
     */
    private <F extends Fragment> void showForm(F container, FormContractData contextData) {
        Logger.get().d(TAG, "showForm(" + contextData + ")");

        if (container instanceof OpenFormGetter) {
            FormUtils.launchFormOnTour(((OpenFormGetter) container).getOpenFormHandler(), contextData);
        }
        else {
            completeActions();
        }
    }

    /**
     * The dialog cannot be cancelled and blocks NFC. OK processes the state if possible and then
     * runs the next action; cancel drops everything that remains.
     */
    private <F extends Fragment> void showStatusMessage(F container, String caption, String message) {
        BaseDialogInline.advance(container, 1,
                new BaseDialog.Builder(container)
                        .setTitle(caption)
                        .setMessage(message)
                        .setCancelable(false)
                        .setBlockNfc(true)
                        .setPositiveButton(android.R.string.ok)
                        .setNeutralButton(android.R.string.cancel), (f, r) -> {
                    if (r.action() == BaseDialog.ACTION_POSITIVE) {
                        if (f instanceof OpenFormGetter) {
                            checkAndProcess((OpenFormGetter) f, null);
                        }

                        // With actions still queued, a result fragment that is not an
                        // OpenFormGetter makes execute throw.
                        execute(f);
                    }
                    else {
                        completeActions();
                    }
                })
                .showForResult(1);
    }


    /**
     * Waits while any message or form is still queued. For example, a queue of [FORM, URL] returns
     * here, while [NAV, URL] is copied, cleared, and run after processTourStateNow succeeds. If
     * processing fails, no navigation or URL is started.
     */
    private void checkAndProcess(OpenFormGetter getter, List<ActionEntity<? extends NodeActionParams>> otherActions) {
        if (mProcessed) {
            return;
        }

        for (ActionEntity<? extends NodeActionParams> action : mActions) {
            NodeActionParams params = action.mAction.orElse(null);

            if ((params instanceof ShowMessageParams) || (params instanceof OpenFormParams)) {
                return;
            }
        }

        mProcessed = true;
        // The copy is taken first because completeActions clears mActions.
        List<ActionEntity<? extends NodeActionParams>> toRun = new ArrayList<>(mActions);
        if (otherActions != null) {
            toRun.addAll(otherActions);
        }
        completeActions();

        getter.processTourStateNow(mTourElement, mState)
                .whenCompleteAsync((result, e) -> {
                    if (e == null) {
                        runBeyond(getter, toRun);
                    }
                });
    }

    /**
     * Drains the list in order. Each navigation or URL is started on the UI thread, failures are
     * logged, and any other kind or unset action is discarded.
     */
    private static void runBeyond(OpenFormGetter getter, List<ActionEntity<? extends NodeActionParams>> toRun) {
        while (!toRun.isEmpty()) {
            NodeActionParams params = toRun.remove(0).mAction.orElse(null);

            if (params instanceof NavigationParams) {
                NavigationParams nav = (NavigationParams) params;
                ChainableFuture.runAsyncUI(() -> Navigator.get().navigation(getter.retrieveActivity(),
                                nav.getLat(),
                                nav.getLon(),
                                ""))
                    .whenCompleteAsync(Logger.onFailedResult(TAG, "checkAndProcess() with NAV"));
            }
            else if (params instanceof UrlParams) {
                UrlParams url = (UrlParams) params;

                // FLAG_ACTIVITY_NEW_TASK is set on the view intent. A failure to start it, for
                // example when no app handles the URL, shows the no_suitable_app toast.
                ChainableFuture.runAsyncUI(() -> getter.retrieveActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.getUrl())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)))
                    .whenCompleteAsync(Logger.onFailedResult(TAG,"checkAndProcess(" + url.getUrl() + ")",
                            e -> AppUtils.toast(R.string.no_suitable_app, true)));
            }
        }
    }

    /**
     * Ends the instance: pending actions are dropped and later form events no longer reach this
     * handler.
     */
    private void completeActions() {
        mActions.clear();
        Flow.instance().unsubscribe(mFlowToken);
    }


    // --- Inner classes

    private static class ActionEntity<T extends NodeActionParams> implements Comparable<ActionEntity<?>> {
        /**
         * Empty when the params type does not match the container's action kind, when navigation
         * is requested on an element that is not a YFDestination, or when the action kind is
         * unknown.
         */
        private final Optional<T> mAction;
        /**
         * Filled lazily by fetchExtras; stays null for every action except a form.
         */
        private Object mExtras = null;

        @SuppressWarnings("unchecked")
        private ActionEntity(NodeActionContainer container, YFBase tourElement) {
            T action;

            switch (container.getAction()) {
                case open_url: action = (T)(container.getParams() instanceof UrlParams ? (UrlParams) container.getParams() : null);
                               break;

                case show_msg: action = (T)(container.getParams() instanceof ShowMessageParams ? (ShowMessageParams) container.getParams() : null);
                               break;

                case open_form: action = (T)(container.getParams() instanceof OpenFormParams ? (OpenFormParams) container.getParams() : null);
                                break;

                // The coordinates come from the destination element itself, not from the container
                // params.
                case start_navigation:
                    if (tourElement instanceof YFDestination) {
                        YFDestination element = (YFDestination) tourElement;
                        action = (T)(new NavigationParams(element.getLat(), element.getLon()));
                    }
                    else {
                        action = null;
                    }
                    break;

                default: action = null;
            }

            mAction = Optional.ofNullable(action);
        }

        /**
         * Runs on a background thread. Once mExtras is set, a repeated call returns at once.
         */
        private void fetchExtras(YFBase tourElement, TourState newState) throws Throwable {
            if (mExtras != null) {
                return;
            }

            mAction.ifPresent(action -> {
                if (action instanceof OpenFormParams) {
                    OpenFormParams form = (OpenFormParams) action;
                    mExtras = new FormContractData(tourElement, newState, form);
                }
            });
        }

        // Higher value is executed first: message, form, navigation, URL
        private int priority() {
            try {
                AtomicInteger prio = new AtomicInteger(0);
                // An unset action keeps 0, so it sorts after URL.
                mAction.ifPresent(action -> {
                    if (action instanceof ShowMessageParams) {
                        prio.set(4);
                    }
                    else if (action instanceof OpenFormParams) {
                        prio.set(3);
                    }
                    else if (action instanceof NavigationParams) {
                        prio.set(2);
                    }
                    else if (action instanceof UrlParams) {
                        prio.set(1);
                    }
                });
                return prio.get();
            }
            catch (Throwable e) {
                return 0;
            }
        }


        /**
         * Computed as other minus this, so the order is descending. For example, message(4)
         * against URL(1) gives 1 - 4 = -3, which puts the message first. Equal priorities keep
         * their input order because Collections.sort is stable.
         */
        @Override
        public int compareTo(ActionEntity obj) {
            // Reverse order!
            return obj.priority() - priority();
        }

        @Override
        public String toString() {
            NodeActionParams action = mAction.orElse(null);

            if (action instanceof ShowMessageParams) {
                return "[MESSAGE]";
            }
            if (action instanceof OpenFormParams) {
                return "[FORM]";
            }
            if (action instanceof NavigationParams) {
                return "[NAVIGATION]";
            }
            if (action instanceof UrlParams) {
                return "[URL]";
            }

            return "[<NOT SET>]";
        }
    }
}
