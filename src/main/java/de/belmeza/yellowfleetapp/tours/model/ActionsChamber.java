/*
 * Keeps a persisted queue of tour node actions (show a message, open a URL, open a form, start
 * navigation) and runs them one at a time while a tour screen is in the foreground. add() turns
 * incoming action containers into LocalJob entries, keeps the list sorted by priority, writes it
 * to actions.dat and calls dispatch(). dispatch() runs on the UI thread and takes the head job
 * only when the previous stage future is done, then replaces that future with an incomplete one.
 * Each job's completion path later calls complete(), which finishes the future and dispatches
 * again. Outside the tour UI it shows a notification and retries after five minutes.
 */
package de.belmeza.yellowfleetapp.tours.model;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.PendingPool;
import de.belmeza.cross.libtours.tourModels.NavigationParams;
import de.belmeza.cross.libtours.tourModels.NodeAction;
import de.belmeza.cross.libtours.tourModels.NodeActionContainer;
import de.belmeza.cross.libtours.tourModels.OpenFormParams;
import de.belmeza.cross.libtours.tourModels.ShowBadTrailerDialog;
import de.belmeza.cross.libtours.tourModels.ShowMessageParams;
import de.belmeza.cross.libtours.tourModels.UrlParams;
import de.belmeza.lib.common.virtual.Optional;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.Triplet;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.event.WrongTrailerDetected;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.notification.MultiTargetNotify;
import de.belmeza.yellowfleetapp.tours.ui.ToursSurface;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.ui.event.GraphUiEvent;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ActionsChamber encapsulates the handling of {@link NodeActionContainer node-related actions}
 * to the respective strategy
 */
public class ActionsChamber {

    private static final String TAG = "CrossTour-Actions";

    /**
     * Lazily created by instance(); the synchronized accessor makes sure the constructor, and with
     * it the restore from disk, runs once.
     */
    private static ActionsChamber gInstance = null;

    public static synchronized ActionsChamber instance() {
        if( gInstance == null ) gInstance = new ActionsChamber();
        return gInstance;
    }

    /**
     * Returns the file with the database.
     * @return the file with the database
     */
    private static File getFile() throws Exception {
        // The directory is created on demand; when it is missing and mkdir fails, an IOException
        // is thrown, so save(), restore() and reset() fail with it.
        final var path  = new File(StorageUtils.StoragePath.ORIGIN.ensureExist(), "cross_tours");
        if( !(path.isDirectory() || path.mkdir()) ) throw new IOException("The tours DB dir could not be created (actions)");
        return new File(path,"actions.dat");
    }


    /**
     * Pending jobs, kept sorted by descending priority. Compound steps (addAll plus sort, check
     * plus remove, snapshot copy) lock on the list itself, because the synchronized wrapper only
     * guards single calls.
     */
    private final List<LocalJob>    mJobs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Raised by every dispatch(); a five-minute retry timer fires only if the value still equals
     * the one it captured, so any dispatch in between cancels that retry.
     */
    private final AtomicLong        mTimeCounter = new AtomicLong(0);
    /**
     * Future of the job currently on screen; a completed future means no job is running. It starts
     * completed so the first dispatch can take a job.
     */
    private final AtomicReference<ChainableFuture<Void>> mStageCompleter = new AtomicReference<>(ChainableFuture.completedFuture(null));

    private ActionsChamber() {
        // Restore the queue persisted by save() in case of relaunch
        ChainableFuture.runAsync(() -> {
            // Runs off the UI thread because it reads the file; restored jobs are merged with any
            // that add() may already have queued, and the merged list is sorted.
            final var queue=restore();
            synchronized (mJobs) {ActionsChamber.extendQueue(queue, mJobs);}
            dispatch();
        }).whenCompleteAsync(Logger.onFailedResult(TAG, "Construct ActionsChamber failed"));
    }

    /**
     * Returns whether anything was appended; an empty incoming list returns false, so callers skip
     * save and dispatch. Collections.sort is stable, so jobs of equal priority keep their arrival
     * order.
     */
    private static boolean extendQueue(final List<LocalJob> pIncoming, final List<LocalJob> pDestination) {
        final var wasAdded = pDestination.addAll(pIncoming);
        if( wasAdded ) Collections.sort(pDestination);
        return wasAdded;
    }

    /**
     * Each container becomes one LocalJob; jobs whose params did not match their action type hold
     * nothing and are dropped. A form with malformed JSON throws JSONException before anything is
     * queued.
     */
    public void add(final Map<NodeAction, NodeActionContainer> pActions) throws JSONException {
        final var localCopy = new ArrayList<LocalJob>();
        for(var entry : pActions.values()) {
            final var localJob = new LocalJob(entry);
            if( localJob.isValid() ) localCopy.add(localJob);
        }

        final boolean isEnqueued;
        synchronized (mJobs) {isEnqueued=extendQueue(localCopy, mJobs);}
        if( isEnqueued ) {
            // Persisted before dispatching so a relaunch restores the new jobs even if the
            // dispatched one never completes.
            save();
            dispatch();
        }
    }


    /**
     * Drops all pending jobs and releases the current stage; save() on the emptied list deletes
     * the file. When the queue is already empty nothing happens, not even the toast.
     */
    public void checkConsistency() {
        synchronized (mJobs){
            if(!mJobs.isEmpty()){
                mJobs.clear();
                save();
                mStageCompleter.set(ChainableFuture.completedFuture(null));
                AppUtils.toast(R.string.tours_inconsistency_state_reset, true);
            }
        }
    }


    public void complete() {
        Logger.get().i(TAG, "complete()");
        final boolean isCompleted;
        // Only when complete() reports a change does the next job get dispatched, so a second call
        // for an already finished stage does nothing.
        synchronized (mJobs) {isCompleted = mStageCompleter.get().complete(null);}
        if( isCompleted ) dispatch();
    }


    /**
     * True only when the app is in the foreground, a current activity name is known, the ORDER
     * module is allowed, and that name is one of the two tour surface classes or HomeMainActivity.
     */
    private static boolean determineTourUIRunning() {
        // UI indication is not enough, check foreground state
        if( !AppUtils.ForegroundDetector.instance().isInForeground() ) return false;
        final var topActivity = YellowFleetApp.getCurrentActivity();
        if( topActivity == null || topActivity.isBlank() ) return false;
        if( !ModuleManager.get().isAllowed(ModuleManager.EModule.ORDER.mask()) ) return false;
        return topActivity.equals(ToursSurface.RealInternalModern.class.getSimpleName())
                || topActivity.equals(ToursSurface.RealInternalLegacy.class.getSimpleName())
                || topActivity.equals("HomeMainActivity") ;
    }


    public void dispatch() {
        ChainableFuture.runAsyncUI(() -> {
            // Captured so the retry timer below can tell whether another dispatch happened in the
            // meantime.
            final var currentCounter = mTimeCounter.incrementAndGet();
            if( determineTourUIRunning() ) {
                // On foreground UI accept the next job
                MultiTargetNotify.instance().remove(YellowFleetApp.getAppContext(), R.string.tour_action_beyond_ui_title);

                LocalJob job = null;
                synchronized (mJobs) {
                    // A job is taken only when no stage is open; the fresh incomplete future
                    // blocks further dispatches until the job's completion path calls complete().
                    if (mStageCompleter.get().isDone() && !mJobs.isEmpty()) {
                        job = mJobs.remove(0);
                        mStageCompleter.set(ChainableFuture.incompleteFuture());
                    }
                }

                if( job != null ) {
                    // Saved after removal so a relaunch does not repeat the job now being shown.
                    save();
                    job.execute();
                }
            } else {
                // On background we refrain from executing, we wait and show a notification
                final boolean isEmpty;
                synchronized (mJobs) { isEmpty = mJobs.isEmpty(); }
                if( !isEmpty ) {
                    Logger.get().i(TAG, "dispatch() beyond the tour-UI -> wait for 5 min, show notification");
                    // Worked example: this dispatch raises the counter to 5 and the task captures
                    // 5. If nothing else dispatches within five minutes, 5 becomes 6 and dispatch
                    // runs again; an add() or complete() in between moves the counter to 6 and the
                    // task does nothing.
                    new Timer("TOUR:ACT").schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if( mTimeCounter.compareAndSet(currentCounter, currentCounter + 1) ) dispatch();
                        }
                    }, TimeUnit.MINUTES.toMillis(5));
                    showNotification();
                }
            }
        }).whenCompleteAsync(Logger.onFailedResult(TAG, "dispatch() failed"));
    }


    /**
     * Writes a snapshot taken under the list lock on the shared AG.common executor; an empty queue
     * deletes the file instead. Layout: an int count, then each job's record as written by
     * LocalJob.serialize().
     */
    private void save() {
        ChainableFuture.runAsync(() -> {
            final List<LocalJob> localCopy;
            synchronized (mJobs) { localCopy = new ArrayList<>(mJobs); }

            final var dbFile = ActionsChamber.getFile();
            if( localCopy.isEmpty() ) dbFile.delete();
            else {
                try (FileOutputStream fos = new FileOutputStream(dbFile); ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                    oos.writeInt(localCopy.size());
                    for(var j : localCopy) j.serialize(oos);
                }
            }
        }, QueuedExecutor.Pool.instance().byName("AG.common"));
    }


    private static List<LocalJob> restore() throws Exception {
        final var dbFile = ActionsChamber.getFile();
        // A missing file means nothing was persisted, which is also what save() leaves behind for
        // an empty queue.
        if( !dbFile.isFile() ) return   new ArrayList<>();

        final var result = new ArrayList<LocalJob>();
        try (FileInputStream fis = new FileInputStream(dbFile); ObjectInputStream ois = new ObjectInputStream(fis)) {
            final int size = ois.readInt();
            for (int i = 0; i < size; ++i) {
                final var localJob = new LocalJob(ois);
                // Records that restore to no payload are skipped, the same filter add() applies.
                if (localJob.isValid()) result.add(localJob);
            }
        }
        return result;
    }


    /**
     * Deletes the persisted queue without touching the in-memory list; a file that exists but
     * cannot be deleted raises an IOException.
     */
    public static void reset() throws Exception {
        final var dbFile = ActionsChamber.getFile();
        if( dbFile.isFile() && !dbFile.delete() ) throw new IOException("");
    }


    /**
     * pParams is (title, text, wrong-trailer flag). In the wrong-trailer case the title comes from
     * resources and the second value, the trailer name, is inserted into a formatted warning;
     * otherwise the triplet's first and second values are used as given.
     */
    private static void showDialog(final Triplet<String, String, Boolean> pParams) {
        final String title;
        final CharSequence message;
        if(pParams.third) {
            // An action the portal set for a wrong trailer (PNA 150) runs as well.
            Graph.instance().start(Void.class, WrongTrailerDetected.EVENT, null);
            final var context = YellowFleetApp.getAppContext();
            title = context.getString(R.string.trailers_state);

            final var header = context.getString(R.string.text_warning);

            final int color;
            // The warning colour follows the global UI theme setting: black when it is set, white
            // otherwise.
            if( ConfigurationManager.GlobalUITheme.get() ) color = Color.BLACK;
            else color = Color.WHITE;

            // Placeholder 0 gets the warning header and every other placeholder gets the trailer
            // name. The span callback returns bold when its first argument is 0, the theme colour
            // when it is 1, and no span when either argument is 2 or more.
            message = TextManipulation.formatText(context,
                    R.string.wrong_trailer_warning,
                    ind    -> ind == 0 ? header : pParams.second,
                    (s, e) -> s<2 && e<2 ? (s==0 ? new StyleSpan(Typeface.BOLD) : new ForegroundColorSpan(color)) : null);
        } else {
            title = pParams.first;
            message = pParams.second;
        }

        // Queued until the main UI has started, or run at once if it already has. The dialog
        // cannot be cancelled, so only its OK result path completes the pool future and the
        // chamber stage, which lets dispatch() move on to the next job.
        PendingPool.instance().addOrExecute(PendingPool.Occasion.MAIN_UI_START, (pAct, pFuture) ->{
            if ( pAct instanceof BaseActivity act) {
                final var cnt = 1;
                BaseDialogInline.advance(act, cnt, new BaseDialog.Builder(act)
                                .setTitle(title)
                                .setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok),
                        (pAct2, pObj2) -> {},
                        (pAct2, pObj2) -> {
                            pFuture.complete(null);
                            ActionsChamber.instance().complete();
                        })
                    .showForResult(cnt);
            }
        });
    }


    /**
     * Removes any earlier copy first so repeated background dispatches leave a single
     * notification; tapping it brings the existing ToursSurface to the front instead of stacking a
     * new one.
     */
    private static void showNotification() {
        MultiTargetNotify.instance().remove(YellowFleetApp.getAppContext(), R.string.tour_action_beyond_ui_title);
        final var startIntent = new Intent(YellowFleetApp.getAppContext(), ToursSurface.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        final var startPending = PendingIntent.getActivity(YellowFleetApp.getAppContext(), 0, startIntent, AppUtils.pendingIntentAdjustFlag(0));
        MultiTargetNotify.instance().show(YellowFleetApp.getAppContext(), MultiTargetNotify.NotifyTheme.ACTIONED, R.string.tour_action_beyond_ui_title, R.string.tour_action_beyond_ui_title, R.string.tour_action_beyond_ui_body, 0, startPending, null, R.drawable.ic_route, 0, true, Color.RED, false);
    }


    /**
     * One queued action. A valid job has exactly one of the four optionals filled, and that one
     * decides how the job executes, how it is serialized and its priority.
     */
    private static class LocalJob implements Comparable<LocalJob> {

        /**
         * The int codes are the record tags in actions.dat, so changing them makes stored queues
         * unreadable.
         */
        private enum JobType {
            URL(0), MSG(1), FORM(2), NAV(3);
            private static JobType from(final ObjectInputStream pOIS) throws IOException {
                final var tmp = pOIS.readInt();
                for( var t : values() ) if( t.mType == tmp ) return t;
                // An unknown tag aborts the whole restore(); the constructor's failure logger then
                // reports it and no dispatch follows.
                throw new IllegalArgumentException("Wrong job type value " + tmp);
            }


            private final int mType;
            JobType(final int pType) { mType = pType; }
        }


        private final Optional<Uri>                                             mUrl;
        /**
         * (header, content, wrong-trailer flag); in the wrong-trailer case the header is null and
         * the content is the trailer name.
         */
        private final Optional<Triplet<String, String, Boolean>>                mMessage;
        private final Optional<Pair<CustomDialogTable, Level.FormInfo>>         mForm;
        private final Optional<Pair<Double, Double>>                            mNavigation;


        /**
         * Only the field matching the action type is set, and only when the params object has the
         * expected class. Any other combination, or an action not listed, leaves all four empty
         * and the job invalid.
         */
        private LocalJob(final NodeActionContainer pAction) throws JSONException {
            Uri                                     uri = null;
            Triplet<String, String, Boolean>        msg = null;
            Pair<CustomDialogTable, Level.FormInfo> frm = null;
            Pair<Double, Double>                    nav = null;

            switch( pAction.getAction() ) {
                case open_url -> {
                    final var params = pAction.getParams();
                    if( params instanceof UrlParams pars ) uri = Uri.parse(pars.getUrl());
                }
                case show_msg -> {
                    final var params =  pAction.getParams();
                    if( params instanceof ShowMessageParams pars ) msg = Triplet.create(pars.getHeader(), pars.getContent(), false);
                    else {
                        final var params2 = pAction.getParams();
                        // A show_msg whose params are ShowBadTrailerDialog becomes a wrong-trailer
                        // message with no header.
                        if( params2 instanceof ShowBadTrailerDialog pars ) msg = Triplet.create(null, pars.getName(), true);
                    }
                }
                case open_form -> {
                    final var params = pAction.getParams();
                    if( params instanceof OpenFormParams pars ) {
                        final FormSrcType src;
                        // Shipment and destination levels map to their own form source; every
                        // other level is treated as TOUR.
                        switch (pars.getLevel()) {
                            case shipment -> src = FormSrcType.SHIPMENT;
                            case destination -> src = FormSrcType.DESTINATION;
                            default -> src = FormSrcType.TOUR;
                        }

                        final var customDialog = FormContractData.parseForm(new JSONObject(pars.getForm()));
                        // Forms without an id type are marked as dialogs before being queued.
                        customDialog.setIdTypeIfNone(PnfTable.ID_TYPE.DIALOG);
                        frm = Pair.create(customDialog, new Level.FormInfo(src, pars.getPortalId()));
                    }
                }
                case start_navigation -> {
                    final var params = pAction.getParams();
                    if( params instanceof NavigationParams pars ) nav = Pair.create(pars.getLat(), pars.getLon());
                }
            }
            mUrl = Optional.ofNullable(uri);
            mMessage = Optional.ofNullable(msg);
            mForm = Optional.ofNullable(frm);
            mNavigation = Optional.ofNullable(nav);
        }


        /**
         * Reads one record in the exact layout serialize() writes: an int type tag followed by
         * that type's fields.
         */
        private LocalJob(final ObjectInputStream pOIS) throws Exception {
            Uri                                     uri = null;
            Triplet<String, String, Boolean>        msg = null;
            Pair<CustomDialogTable, Level.FormInfo> frm = null;
            Pair<Double, Double>                    nav = null;

            switch( JobType.from(pOIS) ) {
                case URL -> uri = Uri.parse(pOIS.readUTF());
                case MSG -> {
                    final var bad = pOIS.readBoolean();
                    // Wrong-trailer messages were stored without a header, so only one string
                    // follows the flag.
                    if( bad ) msg = Triplet.create(null, pOIS.readUTF(), true);
                    else msg = Triplet.create(pOIS.readUTF(), pOIS.readUTF(), false);
                }
                // The form is read back from its JSON text, followed by the source code and the
                // portal id.
                case FORM -> frm = Pair.create(CustomDialogTable.getItem(pOIS.readUTF()), new Level.FormInfo(FormSrcType.get(pOIS.readInt()), pOIS.readLong()));
                case NAV -> nav = Pair.create(pOIS.readDouble(), pOIS.readDouble());
            }
            mUrl = Optional.ofNullable(uri);
            mMessage = Optional.ofNullable(msg);
            mForm = Optional.ofNullable(frm);
            mNavigation = Optional.ofNullable(nav);
        }


        private boolean isValid() {
            return mUrl.isPresent() || mMessage.isPresent() || mForm.isPresent() || mNavigation.isPresent();
        }


        /**
         * Every path has to end in complete(), because dispatch() takes no further job while the
         * stage future is open. Messages release it from the dialog's OK result, and URLs and
         * navigation after a 500 ms delay. The form path here only starts a graph event and does
         * not call complete().
         */
        private void execute() throws Throwable {
            mMessage.ifPresent(ActionsChamber::showDialog);

            mUrl.ifPresent(pUri -> {
                try {
                    // FLAG_ACTIVITY_NEW_TASK is required because the start goes through the
                    // application context rather than an activity.
                    YellowFleetApp.getAppContext().startActivity(new Intent(Intent.ACTION_VIEW, pUri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    // Give Android time to start external activity - or even decide that no suitable activity was found
                    ChainableFuture.runAsync(() -> Thread.sleep(500))
                            .thenAcceptUI(pNothing -> ActionsChamber.instance().complete());
                } catch(Throwable x) {
                    // No activity could handle the URL, release the stage anyway
                    AppUtils.toast(R.string.no_suitable_app, true);
                    ActionsChamber.instance().complete();
                }
            });

            mForm.ifPresent(pForm -> Graph.instance().start(Void.class, "yf.graph.event.ui.show.form.at", new GraphUiEvent.FormData(pForm.first,  pForm.second)));

            mNavigation.ifPresent(pCoords -> {
                final var latitude=pCoords.first;
                final var longitude=pCoords.second;
                PendingPool.instance().addOrExecute(PendingPool.Occasion.MAIN_UI_START, (pAct, pFuture) -> {
                    // The pool future is released at once; the stage is finished separately by the
                    // delayed complete() below, whether or not the activity is a BaseActivity.
                    pFuture.complete(null);
                    // Give the navigator time to start
                    ChainableFuture.runAsync(() -> Thread.sleep(500))
                            .thenAcceptUI(pNothing -> ActionsChamber.instance().complete());

                    if (pAct instanceof BaseActivity act) {
                        Navigator.get().navigation(act, latitude, longitude, "");
                    }
                });
            });
        }


        /**
         * Writes the tag and fields of the single present payload. For wrong-trailer messages the
         * null header is skipped because writeUTF cannot take null; on reading, the flag tells the
         * record apart.
         */
        private void serialize(final ObjectOutputStream pOOS) throws Throwable {
            mUrl.ifPresent(pUri -> { pOOS.writeInt(JobType.URL.mType); pOOS.writeUTF(pUri.toString()); });
            mMessage.ifPresent(pTriplet -> {
                pOOS.writeInt(JobType.MSG.mType);
                pOOS.writeBoolean(pTriplet.third);
                if( !pTriplet.third ) pOOS.writeUTF(pTriplet.first);
                pOOS.writeUTF(pTriplet.second);
            });
            mForm.ifPresent(pDataItem -> {
                pOOS.writeInt(JobType.FORM.mType);
                pOOS.writeUTF(pDataItem.first.toJsonObject().toString());
                pOOS.writeInt(pDataItem.second.formSource().toDB());
                pOOS.writeLong(pDataItem.second.portalID());
            });
            mNavigation.ifPresent(pCoords -> { pOOS.writeInt(JobType.NAV.mType); pOOS.writeDouble(pCoords.first); pOOS.writeDouble(pCoords.second); });
        }


        /**
         * Higher runs first: message 4, form 3, URL 2, navigation 1, empty job 0.
         */
        private int priority() {
            if( mMessage.isPresent() ) return 4;
            else if( mForm.isPresent() ) return 3;
            else if( mUrl.isPresent() ) return 2;
            else if( mNavigation.isPresent() ) return 1;
            else return 0;
        }
        @Override
        public int compareTo(final LocalJob pLocalJob) {
            // The reversed subtraction sorts in descending order. Comparing a message (4) against
            // a navigation job (1) gives 1 - 4 = -3, so the message comes first.
            return pLocalJob.priority() - priority();
        }
    }
}
