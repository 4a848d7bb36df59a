/*
 * Represents a bookable activity identified by its id. Its name and colour are filled in later by
 * complete(), while its sort rank is fixed at construction. Equality and hashing use only the id.
 */
package de.belmeza.yellowfleetapp.worktime;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;

public class Activity implements Comparable<Activity> {
    private static final int MAGIC = Integer.MAX_VALUE;

    private final String  mId;
    private       String  mName  = null;
    private       int     mColor = 0;
    private final int     mComparable;


    public Activity(final Activity other) {
        mId = other.mId;
        mName = other.mName;
        mComparable = other.mComparable;
        mColor = other.mColor;
    }

    /**
     * Rank: id "0" gets 0 and sorts first, index 0 gets Integer.MAX_VALUE and sorts last, and any
     * other index gets index + 1. For example, id "0", index 3 and index 0 give ranks 0, 4 and
     * MAX, in that order.
     */
    public Activity(@NonNull final String id, final int index) {
        mId = id;
        if (mId.equals("0")) {
            mComparable = 0;
        } else {
            mComparable = index == 0? MAGIC: index + 1;
        }
    }

    public Activity complete(@NonNull String name, final int color) {
        // A blank name becomes the going text for id "0" and the empty string otherwise, so
        // isValid turns true in both cases.
        if (name.isBlank()) {
            if (mId.equals("0")) {
                name = YellowFleetApp.getAppContext().getString(R.string.going);
            } else {
                name = "";
            }
        }
        mName = name;
        mColor = color;
        return this;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public int compareTo(@NonNull Activity other) {
        // Only two maximum-rank entries are ordered by name, and they count as equal if either
        // name is still null. For ranks from 0 to MAX_VALUE, the subtraction below cannot
        // overflow.
        if (mComparable == MAGIC && other.mComparable == MAGIC) {
            if (mName != null && other.mName != null) {
                return mName.compareTo(other.mName);
            } else {
                return 0;
            }
        } else {
            return mComparable - other.mComparable;
        }
    }

    public int color() {
        return mColor;
    }

    public boolean isValid() {
        return mName != null;
    }


    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (other instanceof Activity) {
            return this.mId.equals(((Activity) other).mId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "Activity: [id: "+ mId +", name: "+ (mName == null? "<incomplete>": mName) +"]";
    }
}
