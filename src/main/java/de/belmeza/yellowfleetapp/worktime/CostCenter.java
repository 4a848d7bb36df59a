/*
 * Models the cost center a booking goes to, in one of three forms. These are a going entry without
 * id or activities, a regular center with id, name and activities, and a without-project entry
 * without id. Activities are kept in a private copy of the given map, which completeActivities
 * lets a caller fill once. Equality and hashing use only the id, so the two id-less forms are
 * equal to each other.
 */
package de.belmeza.yellowfleetapp.worktime;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CostCenter {

    private final String          mId;
    private final String          mName;
    private final boolean         mGoing;
    private final List<String>    mUnusable;
    /**
     * Null until a constructor or completeActivities sets it; while null, getActivities throws and
     * borrowActivities returns null.
     */
    private       Map<String, Activity> mActivities = null;
    private       boolean               mActivitiesCompleted = false;


    public CostCenter() {
        mUnusable = new ArrayList<>();
        mId = null;
        mName = YellowFleetApp.getAppContext().getString(R.string.going);
        mGoing = true;
    }

    public CostCenter(@NonNull String id, @NonNull String name, @NonNull Map<String, Activity> activities) {
        mUnusable = new ArrayList<>();
        mId = id;
        mName = name;
        mActivities = new HashMap<>(activities);
        mGoing = false;
    }

    public CostCenter(@Nullable Map<String, Activity> activities) {
        mUnusable = new ArrayList<>();
        mId = null;
        mName = YellowFleetApp.getAppContext().getString(R.string.book_without_project);
        if (activities != null) {
            mActivities = new HashMap<>(activities);
        }
        mGoing = false;
    }

    public boolean going() {
        return mGoing;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * The first call marks the map as completed, creating an empty one if needed, and returns true
     * with it; later calls return false. The map handed out is the center's own, so entries the
     * caller adds show up through getActivities.
     */
    public Pair<Boolean, Map<String, Activity>> completeActivities() {
        if (mActivitiesCompleted) {
            return Pair.create(false, mActivities);
        } else {
            if (mActivities == null) mActivities = new HashMap<>();
            mActivitiesCompleted = true;
            return Pair.create(true, mActivities);
        }
    }

    public Collection<Activity> borrowActivities() {
        return mActivities == null? null: mActivities.values();
    }

    public Collection<Activity> getActivities() {
        if (mActivities == null) {
            throw new IllegalStateException("Fetch activities on forbidden cost-center!");
        }
        return mActivities.values();
    }

    public void addUnusablePerson(final String id) {
        mUnusable.add(id);
    }

    /**
     * Live list: ids added through addUnusablePerson appear in it directly.
     */
    public List<String> getUnusable() {
        return mUnusable;
    }

    @Override
    public int hashCode() {
        // The id-less forms all hash to 0, matching their equality.
        return mId == null? 0: mId.hashCode();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (other instanceof CostCenter) {
            return Objects.equals(mId, ((CostCenter) other).mId);
        } else {
            return false;
        }
    }

    @NonNull
    @Override
    public String toString() {
        if (mId == null) {
            return "CostCenter [id: "+ (mGoing? "GOING": "WITHOUT-CC") +", name: "+ mName +"]";
        } else {
            return "CostCenter [id: "+ mId +", name: "+ mName +"]";
        }
    }
}
