/*
 * Common base for the rows of the driving-time list. Each subclass passes its fixed TYPE and a
 * view mode, and the type can be read as an int code and mapped back through TYPE.get.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime;

import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.BookingListFragment;

public class DrivingTimeBase {

    public BookingListFragment.VIEW_MODE ViewMode;
    protected final TYPE mType;

    public int getTypeAsInt(){
        return mType.getItem();
    }

    public DrivingTimeBase(TYPE _type, BookingListFragment.VIEW_MODE _viewMode) {
        ViewMode = _viewMode;
        mType = _type;
    }

    public enum TYPE{

        NONE(0),
        SECTION(10),
        BOOKING_ENTRY(20),
        FINISH(30),
        HISTORY_ENTRY(40);


        private int mItem = 0;

        private TYPE(int item)
        {
            mItem = item;
        }

        public int getItem()
        {
            return mItem;
        }

        /**
         * Reverse of getItem for the five known codes. Any other value, such as 15, falls back to
         * NONE, so it cannot be told apart from a real 0.
         */
        public static TYPE get(int value){
            switch (value){
                case 0:
                    return NONE;
                case 10:
                    return SECTION;
                case 20:
                    return BOOKING_ENTRY;
                case 30:
                    return FINISH;
                case 40:
                    return HISTORY_ENTRY;
                default:
                    break;
            }

            return NONE;
        }

    }

}
