/*
 * Builds the inbox list on the calling thread from unread chat messages and from active tours and
 * orders, and takes each source only when its module is allowed. The list is then sorted by the
 * mode given at construction. Messages come before orders ahead of sorting, so an unknown mode
 * keeps that order. Tour and order entries are gathered through a callback assigned to the shared
 * Tours instance for a single reload.
 */
package de.belmeza.yellowfleetapp.core.inbox;

import android.content.Context;

import de.belmeza.cross.libtours.Tours;
import de.belmeza.cross.libtours.interfaces.IStorage;
import de.belmeza.cross.libtours.yfGuiModel.YFBase;
import de.belmeza.cross.libtours.yfGuiModel.YFDestination;
import de.belmeza.cross.libtours.yfGuiModel.YFOrder;
import de.belmeza.cross.libtours.yfGuiModel.YFShipment;
import de.belmeza.cross.libtours.yfGuiModel.YFTour;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.chat.ChatMessage;
import de.belmeza.yellowfleetapp.chat.ChatMessageObserver;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;

class InboxAsyncLoader {

    private final Context mContext;
    private final int mSortMode;

    InboxAsyncLoader(Context context, int sortMode) {
        // requireNonNull throws on a null context; only the application context is kept.
        mContext = Objects.requireNonNull(context).getApplicationContext();
        mSortMode = sortMode;
    }

    /**
     * Returns a new list on each call.
     */
    ArrayList<InboxItem> loadInBackground() {
        final ArrayList<InboxItem> reload = new ArrayList<>();

        if (ModuleManager.get().isAllowed(ModuleManager.EModule.MESSAGES.mask())) {
            reload.addAll(getMessages());
        }

        if (ModuleManager.get().isAllowed(ModuleManager.EModule.ORDER.mask())) {
            reload.addAll(getOrders());
        }

        return sortData(reload, mSortMode);
    }

    private ArrayList<InboxItem> getOrders() {
        final ArrayList<InboxItem> orders = new ArrayList<>();
        final Tours libtour = Tours.Companion.shared();

        // The labels are resolved once and shared by all tour and order entries.
        final String tour = YellowFleetApp.getAppContext().getString(R.string.tour);
        final String order = YellowFleetApp.getAppContext().getString(R.string.order);

        // Assign the GUI to get the data
        libtour.assignGui(null, null, newTours -> {
            // Each reported tour becomes one entry. Its detail is its total shipment count and its
            // date is the earliest non-zero delivery date.
            for (YFBase base : newTours) {
                if (base instanceof YFTour) {
                    final YFTour nTour = (YFTour) base;
                    int nShipments = 0;
                    long nDate = Long.MAX_VALUE;

                    for (YFDestination destination : nTour.getDestinations().values()) {
                        final Map<Long, YFShipment> shipments = destination.getShipments();
                        nShipments += shipments.size();

                        for (YFShipment shipment : shipments.values()) {
                            // Dates arrive in seconds and are turned into milliseconds. A zero
                            // from-date falls back to the to-date, and a shipment with both zero
                            // is skipped; for example, shipments (from 0, to 1700) and (from 1500,
                            // to 0) give 1,700,000 and 1,500,000, so nDate becomes 1,500,000.
                            long delivery = shipment.getDeliveryDateFrom() * 1000L;
                            if (delivery == 0) {
                                delivery = shipment.getDeliveryDateTo() * 1000L;
                            }

                            if (delivery != 0) {
                                if (delivery < nDate) {
                                    nDate = delivery;
                                }
                            }
                        }
                    }

                    // If date is maximal, no shipment has a date
                    if (nDate == Long.MAX_VALUE) {
                        nDate = 0;
                    }

                    orders.add(new InboxItem(InboxItem.TYPE_TOUR,
                            nTour.getPortalId(),
                            nTour.getCreatedOn(),
                            tour,
                            String.valueOf(nShipments),
                            nDate));
                } else if (base instanceof YFOrder) {
                    final YFOrder nOrder = (YFOrder) base;
                    // Orders are typed TYPE_TOUR too and carry an empty detail; their delivery
                    // start date is used even when it is zero.
                    orders.add(new InboxItem(InboxItem.TYPE_TOUR,
                            nOrder.getBaseId(),
                            nOrder.getCreatedOn(),
                            order,
                            "",
                            nOrder.getDeliveryDateFrom() * 1000L));
                }
            }
        });

        // We don't need the GUI for further processing or saving, just to get the data
        libtour.setTourRange(IStorage.WhichTours.active);
        libtour.reload();
        libtour.acquire(0);
        // Items reach the list only through the callback above, so the list returned holds what it
        // added before this call detaches it.
        libtour.assignGui(null, null, null);

        return orders;
    }

    private ArrayList<InboxItem> getMessages() {
        final ArrayList<InboxItem> messages = new ArrayList<>();

        for (final ChatMessage message : ChatMessageObserver.instance().getUnreadMessages()) {
            // Messages carry no detail and a zero date.
            messages.add(new InboxItem(InboxItem.TYPE_MESSAGE,
                    message.messageId(),
                    message.createdOn(),
                    message.message(),
                    null,
                    0));
        }

        return messages;
    }

    private ArrayList<InboxItem> sortData(ArrayList<InboxItem> data, int mode) {
        // Stays null for an unknown mode, which leaves the list in load order.
        Comparator<InboxItem> comp = null;

        switch (mode) {
            case InboxItem.SORT_TYPE_DESC:
                // Type sorts compare the string form of each type taken from the stored context.
                comp = (lhs, rhs) -> rhs.getTypeAsString(mContext).compareTo(lhs.getTypeAsString(mContext));
                break;

            case InboxItem.SORT_TYPE_ASC:
                comp = (lhs, rhs) -> lhs.getTypeAsString(mContext).compareTo(rhs.getTypeAsString(mContext));
                break;

            case InboxItem.SORT_DATE_DESC:
                comp = (lhs, rhs) -> Long.compare(rhs.getDate(), lhs.getDate());
                break;

            case InboxItem.SORT_DATE_ASC:
                comp = (lhs, rhs) -> Long.compare(lhs.getDate(), rhs.getDate());
                break;

            case InboxItem.SORT_START_DATE_ASC:
                final long start = Long.MAX_VALUE;
                // Non-positive start dates are mapped to Long.MAX_VALUE so undated entries sort
                // last; for example, start dates 0, 9, 4 become 4, 9, 0.
                comp = (lhs, rhs) -> Long.valueOf(lhs.getStartDate() > 0 ? lhs.getStartDate() : start).compareTo(rhs.getStartDate() > 0 ? rhs.getStartDate() : start);
                break;

            case InboxItem.SORT_START_DATE_DESC:
                // Plain descending compare, so zero start dates fall behind any positive ones.
                comp = (lhs, rhs) -> Long.compare(rhs.getStartDate(), lhs.getStartDate());
                break;

            default:
                break;
        }

        if (comp != null) {
            // Collections.sort is stable, so entries with equal keys keep messages ahead of
            // orders.
            Collections.sort(data, comp);

            // Move entries without start date to the end
            if ((mode == 2) && !data.isEmpty()) {
                int index = data.size() - 1;

                // Rotates leading entries with start date 0 to the end, at most size minus one
                // times, so a list of only zeros still stops; for example, 0, 0, 3, 7 becomes 3,
                // 7, 0, 0 after two moves.
                while ((data.get(0).getStartDate() == 0) && (index > 0)) {
                    data.add(data.remove(0));
                    index--;
                }
            }
        }

        // The input list is sorted in place and returned.
        return data;
    }
}
