/*
 * Sort modes stored as integer codes 0 to 5; fromDB finds a code by linear search, so 3 gives
 * DESCRIPTION_DESC, and any other code throws IllegalArgumentException.
 */
package de.belmeza.yellowfleetapp.workflows.helper;

public enum WorkFlowSortMode 
{
	PORTAL_ID_ASC(0),
    PORTAL_ID_DESC(1),
    DESCRIPTION_ASC(2),
    DESCRIPTION_DESC(3),
    ORDER_DATE_ASC(4),
    ORDER_DATE_DESC(5);

    private final int item;

    WorkFlowSortMode(int item)
    {
        this.item = item;
    }

    public static WorkFlowSortMode fromDB(int i)
    {
       for (WorkFlowSortMode e : values())
       {
           if(e.item == i)
           {
               return e;
           }
       }
        throw new IllegalArgumentException("there is not such a state in enum - STATE_ACTION");
    }
}
