/*
 * Collects the parts of a destination update that arrive as separate messages until all of them
 * have come in. Parts are kept per tour id and destination id in one static list guarded by LOCK.
 * Each entry has an array whose slot 0 holds the destination record from addDestination, and whose
 * other slots are filled by addShipment at index shipmentPosition - 1. isDestinationUpdateComplete
 * hands back a copy of the array once no slot is null and drops the entry. cleanup removes entries
 * that have not been touched for more than TIMEOUT.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.yellowfleetapp.database.DestinationTable;
import de.belmeza.yellowfleetapp.database.OrderTable;
import de.belmeza.yellowfleetapp.database.ShipmentTable;

import java.util.ArrayList;

class TourFragmentManager
{
    private static final Object LOCK = new Object();
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final int TIMEOUT = 5 * 60 * 1000;
    private static ArrayList<TourFragmentMessage> mTourFragmentMessages = new ArrayList<>();

    private static class TourFragmentMessage
    {
        public long UpdateTime = 0;
        public long TourId = 0;
        public long DestinationId = 0;
        public OrderTable[] Updates = new OrderTable[0];
    }

    /**
     * Matches an existing entry by destination id only, then takes the tour id from the
     * destination. A different shipmentsSize replaces the array, which discards the shipments
     * collected so far. shipmentsSize must be at least 1, since slot 0 is always written.
     */
    public static void addDestination(int shipmentsSize, DestinationTable destinationTable)
    {
        TourFragmentMessage tourFragmentMessage;

        synchronized (LOCK)
        {
            for (TourFragmentMessage message : mTourFragmentMessages)
            {
                if (message.DestinationId != destinationTable.PortalId)
                    continue;

                if (message.Updates.length != shipmentsSize)
                    message.Updates = new OrderTable[shipmentsSize]; // adopt the new shipment size

                message.UpdateTime = System.currentTimeMillis();
                message.TourId = destinationTable.Reference;
                message.DestinationId = destinationTable.PortalId;
                message.Updates[0] = destinationTable;

                return;
            }

            tourFragmentMessage = new TourFragmentMessage();
            tourFragmentMessage.UpdateTime = System.currentTimeMillis();
            tourFragmentMessage.TourId = destinationTable.Reference;
            tourFragmentMessage.DestinationId = destinationTable.PortalId;
            tourFragmentMessage.Updates = new OrderTable[shipmentsSize];
            tourFragmentMessage.Updates[0] = destinationTable;

            mTourFragmentMessages.add(tourFragmentMessage);
        }
    }

    /**
     * Matches on destination id, tour id and array length; an entry with another length is
     * skipped, so a new entry is created beside it. shipmentPosition must lie in 1..shipmentsSize,
     * or the array access throws. Position 1 writes slot 0, which is the destination's slot; with
     * size 3 and the destination in slot 0, positions 2 and 3 complete the array.
     */
    public static void addShipment(long tourId, long destinationId, int shipmentPosition, int shipmentsSize, ShipmentTable shipmentTable)
    {
        TourFragmentMessage tourFragmentMessage;

        synchronized (LOCK)
        {
            for (TourFragmentMessage message : mTourFragmentMessages)
            {
                if (message.DestinationId != destinationId)
                    continue;

                if (message.TourId != tourId)
                    continue;

                if (message.Updates.length != shipmentsSize)
                    continue;

                message.UpdateTime = System.currentTimeMillis();
                message.Updates[shipmentPosition - 1] = shipmentTable;

                return;
            }

            tourFragmentMessage = new TourFragmentMessage();
            tourFragmentMessage.UpdateTime = System.currentTimeMillis();
            tourFragmentMessage.TourId = tourId;
            tourFragmentMessage.DestinationId = destinationId;
            tourFragmentMessage.Updates = new OrderTable[shipmentsSize];
            tourFragmentMessage.Updates[0] = null;
            tourFragmentMessage.Updates[shipmentPosition - 1] = shipmentTable;

            mTourFragmentMessages.add(tourFragmentMessage);
        }
    }

    public static void cleanup()
    {
        synchronized (LOCK)
        {
            try
            {
                // Iterates backwards so that removing an index does not shift entries still to be
                // visited.
                for (int index = mTourFragmentMessages.size() - 1; index >= 0; index--)
                {
                    if (mTourFragmentMessages.get(index).UpdateTime < (System.currentTimeMillis() - TIMEOUT))
                        mTourFragmentMessages.remove(index);
                }
            }
            catch(Exception ignore) {}
        }
    }

    /**
     * Only the first entry matching tour and destination is examined; if it is incomplete, null is
     * returned even when another matching entry exists. The returned clone stays valid after the
     * entry is removed.
     */
    public static OrderTable[] isDestinationUpdateComplete(long tourId, long destinationId)
    {
        synchronized (LOCK)
        {
            for (int index = 0; index < mTourFragmentMessages.size(); index++)
            {
                TourFragmentMessage message = mTourFragmentMessages.get(index);

                if (message.DestinationId != destinationId)
                    continue;

                if (message.TourId != tourId)
                    continue;

                // All parts must have arrived
                for(int j = 0; j < message.Updates.length; j++)
                {
                    if(message.Updates[j] == null)
                        return null;
                }

                OrderTable[] array = message.Updates.clone();
                mTourFragmentMessages.remove(index);
                return array;
            }

            return null;
        }
    }
}
