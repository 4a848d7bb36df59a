/*
 * Keeps a set of tour ids, stored as strings under one key in the default shared preferences. Each
 * instance loads a snapshot when it is created, and addTourId and deleteTourId write the whole set
 * back with apply. Instances created earlier do not see later changes. The preferences are fetched
 * when the class loads, so the application context must already exist.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;

import java.util.HashSet;
import java.util.Set;

class TourMustBeDeleted
{
    private static final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
    private static final String KEY_TOUR_MUST_BE_DELETED = "cfg_tour_must_be_deleted";
    private final Set<String> mList;

    public TourMustBeDeleted()
    {
        // Work on a copy, the set returned by the preferences must not be modified
        mList = new HashSet<>(preferences.getStringSet(KEY_TOUR_MUST_BE_DELETED, new HashSet<>()));
    }

    public void addTourId(long tourId)
    {
        mList.add(String.valueOf(tourId));
        store();
    }

    public boolean containsTourId(long tourId)
    {
        return mList.contains(String.valueOf(tourId));
    }

    public void deleteTourId(long tourId)
    {
        mList.remove(String.valueOf(tourId));
        store();
    }

    private void store()
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(KEY_TOUR_MUST_BE_DELETED, new HashSet<>(mList));
        editor.apply();
    }
}
