/*
 * Receives tour library callbacks and turns them into app reactions. Numbered data events become
 * tour notifications or configuration processing, deleted tours and node actions are passed on,
 * and attachments are processed in the background. Most paths first publish a FlowEvent through
 * Flow. The app's own toast, notification or configuration handling runs only when surePublish
 * returns 0. The order module's observer, when one can be created, is told to update after tour
 * changes.
 */
package de.belmeza.yellowfleetapp.tours.callbacks;

import android.content.Context;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.cross.libtours.interfaces.INotification;
import de.belmeza.cross.libtours.interfaces.IStorage;
import de.belmeza.cross.libtours.tourModels.NodeAction;
import de.belmeza.cross.libtours.tourModels.NodeActionContainer;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.files.FilesHelper;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.Events.EventNotifications;
import de.belmeza.yellowfleetapp.notification.NotificationManager;
import de.belmeza.yellowfleetapp.tours.model.ActionsChamber;
import de.belmeza.yellowfleetapp.tours.model.OrderObserver;

import java.util.List;
import java.util.Map;

public class TourNotification implements INotification {
    /**
     * Flow occurrences published by this class so other parts of the app can react to tour
     * changes.
     */
    public enum FlowEvent implements Flow.Occurrence{
        NEW_TOUR,
        TOUR_REFRESHED,
        TOUR_CANCELED,
        CONFIGURATION,
        DELETE_ALL_TOURS,;

        @Override
        public String event() {
            // The name is appended with no separator, so NEW_TOUR yields
            // "Tour.Notification.Flow.EventNEW_TOUR".
            return "Tour.Notification." + "Flow.Event" + this;
        }
    }

    @Override
    public void data(int number, String files) {
        // Numbers 603, 620 and 624 share one handler with the files string used as its message,
        // 676 triggers configuration handling, and any other number is ignored.
        switch(number) {
            case 624:
            case 620:
            case 603:
                addCancelTour(number, files);
                break;

            case 676:
                pna676(files);
        }
    }

    @Override
    public void allToursAreDeleted() {
        // The toast and the observer update happen only when publishing DELETE_ALL_TOURS returns
        // 0.
        if(Flow.instance().surePublish(FlowEvent.DELETE_ALL_TOURS, null) == 0) {
            AppUtils.toast(R.string.all_tours_deleted_remote, true);

            // The module or its observer may be absent, and then the update is skipped.
            var orderModule = ModuleManager.get().getModule(ModuleManager.EModule.ORDER.mask());
            if (orderModule != null) {
                var observer = ModuleObserver.create(orderModule.getObserverClass());
                if (observer != null)
                    observer.update(true);
            }
        }
    }

    /** Shows a notification for a new, refreshed or canceled tour and publishes the matching flow event.
     * @param number PNA number (603, 620 or 624)
     * @param message Information message like 'tour_refreshed' or 'new_tour'
     */
    private void addCancelTour(int number, String message) {
        // Without the order module there is no icon or activity for the notification, so nothing
        // at all happens, not even the observer update or the flow event.
        ModuleItem fleetModule = ModuleManager.get().getModule(ModuleManager.EModule.ORDER.mask());
        if (fleetModule == null)
            return;

        Context ctx = YellowFleetApp.getAppContext();

        String text;
        switch(message){
            // Starts at 1 so that a failing storage read still gives a one-tour title instead of
            // aborting the notification.
            case "new_tour":          int tours = 1;
                                      try {
                                          tours = TourStorage.instance().getTours(IStorage.WhichTours.active).getTours().size();
                                      } catch (Throwable ignored) { }
                                      text = OrderObserver.makeOrderNotificationTitle(ctx, 0, tours);
                                      break;

            case "tour_refreshed":    text = ctx.getString(R.string.tour_refreshed);
                                      break;

            // For 620 and 624 an unrecognised message is put into the cancel title, while 603 with
            // such a message gets the generic unknown text.
            default:                  text = (number == 620 || number == 624) ? ctx.getString(R.string.notification_order_cancel_title, message) : ctx.getString(R.string.unknown);
                                      break;
        }

        FlowEvent flowEvent = null;
        switch(message){
            case "new_tour":          flowEvent = FlowEvent.NEW_TOUR;
                                      break;

            case "tour_refreshed":    flowEvent = FlowEvent.TOUR_REFRESHED;
                                      break;

            // For 603 with an unrecognised message flowEvent stays null, which makes the
            // notification below show unconditionally.
            default:                  if ((number == 620 || number == 624))
                                          flowEvent = FlowEvent.TOUR_CANCELED;
                                      break;
        }

        // spawn observer if exists and send message to observer
        ModuleObserver moduleObserver = ModuleObserver.create(fleetModule.getObserverClass());
        if(null != moduleObserver)
            moduleObserver.update(true);

        // Short-circuit: with no flow event nothing is published and the notification is always
        // shown. Otherwise it is shown only when surePublish returns 0.
        if (flowEvent == null || Flow.instance().surePublish(flowEvent, message) == 0)
            NotificationManager.showNotification(
                29489L,
                text,
                "",
                ImageManipulation.sureGetDrawable(ctx, fleetModule.getIcon()),
                0,
                fleetModule.getActivityClass(),
                null,
                null,
                Integer.valueOf(0));
    }

    private void pna676(String event) {
        try {
            // Publishing comes first, and the app's own multi-language configuration processing
            // runs only when it returns 0.
            if (Flow.instance().surePublish(FlowEvent.CONFIGURATION, null)  == 0)
                EventNotifications.processOrderStateConfigMulitLanguage();

        } catch (Throwable e) {
            // Any failure is logged together with the event string and is not passed back to the
            // tour library.
            Logger.get().e(TourLogger.TAG, "pna676(" + event + ") failed", e);
        }
    }

    @Override
    public void attachments(List<Attachment> attachmentStorageInfo) {
        // Runs on the "AG.common" queue, so this callback returns before any attachment is
        // processed.
        ChainableFuture.runAsync(() -> FilesHelper.processCrossTours(attachmentStorageInfo), QueuedExecutor.Pool.instance().byName("AG.common"));
    }

    @Override
    public void executeActions(Map<NodeAction, NodeActionContainer> actions) {
        // A null map is ignored without logging.
        if(actions == null)
            return;

        Logger.get().w(TourLogger.TAG + "-Notification", "executeActions: " + actions.keySet());
        try {
            // Failures while queueing the actions are logged with their keys and not rethrown.
            ActionsChamber.instance().add(actions);

        } catch (Throwable e) {
            Logger.get().e(TourLogger.TAG + "-Notification", "executeActions(" + actions.keySet() + ") failed", e);
        }
    }
}
