/*
 * Marks workflow status entries with their own class while keeping all of HistoryItem's state and
 * equality behaviour.
 */
package de.belmeza.yellowfleetapp.history.ui;

import de.belmeza.yellowfleetapp.database.PBaseTable;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;

class HistoryWorkflowItem extends HistoryItem
{
    public HistoryWorkflowItem(MSG_STATE msgStatus, String title, long timestamp, PBaseTable queueTable)
    {
        super(msgStatus, title, timestamp, queueTable);
    }
}
