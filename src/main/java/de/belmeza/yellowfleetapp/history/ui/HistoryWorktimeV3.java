/*
 * Fragment listing worktime history restricted to a chosen set of persons. The argument
 * constructor stores the persons, master driver and stand-alone flag in the fragment's arguments
 * Bundle. onCreate then rebuilds mPersons from that Bundle, so the filter survives recreation of
 * the fragment. The query matches rows whose pna_number is one of the module's PNAs. insertFromDb
 * then keeps only items whose Key is a selected person, and gives each one a title.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.database.Cursor;
import android.os.Bundle;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.worktime.ui.HistorySurface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class HistoryWorktimeV3 extends HistoryFragmentBase
{
    private final List<String> mPersons = new ArrayList<>();

    public HistoryWorktimeV3()
    {
        super(HISTORY_MODULE.WORKTIME_V3);
    }

    public HistoryWorktimeV3(List<String> persons, Driver.Storage master, boolean standAlone)
    {
        super(HISTORY_MODULE.WORKTIME_V3);
        Bundle b = new Bundle();
        // The list is copied into arguments because instance fields are lost when the system
        // recreates the fragment through the no-argument constructor.
        b.putStringArray(HistorySurface.ARG_PERSONS, persons.toArray(new String[0]));
        b.putParcelable(HistorySurface.ARG_MASTER, master);
        b.putBoolean(HistorySurface.ARG_STAND_ALONE, standAlone);
        setArguments(b);
        mPersons.addAll(persons);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mPersons.clear();
        // requireArguments throws IllegalStateException when the fragment was made with the
        // no-argument constructor and given no arguments.
        mPersons.addAll(Arrays.asList(requireArguments().getStringArray(HistorySurface.ARG_PERSONS)));
    }

    @Override
    protected String getDbSelect()
    {
        // Yields for example "pna_number IN ( <pnas> )", with getPnas' text inserted verbatim.
        // Nothing here uses "?" placeholders, which matches getDbArg returning null.
        return String.format(YellowFleetApp.PortalMassageLocale, "%s IN ( %s )", "pna_number", HISTORY_MODULE.WORKTIME_V3.getPnas());
    }

    @Override
    protected void insertFromDb(List<HistoryItem> list, Cursor cursor) throws Exception
    {
        Logger.get().d("HistoryF", "insertFromDb()");

        HistoryWorktimeV3Item item = HistoryWorktimeV3Item.getItem(cursor);

        boolean filter = true;

        // The match on Key is case-sensitive and exact. An empty person list filters out every
        // item.
        for (String key : this.mPersons)
        {
            if (key.equals(item.Key) == true)
            {
                filter = false;
                break;
            }
        }

        if (filter == true)
            return;

        // With person P, cost center C and activity A, the title is "P: C - A". With no cost
        // center it is "P: A".
        item.setTitle(item.CostCenter == null
            ? String.format(Locale.ENGLISH, "%s: %s", item.Person, item.Activity)
            : String.format(Locale.ENGLISH, "%s: %s - %s", item.Person, item.CostCenter, item.Activity));

        list.add(item);
    }


    @Override
    protected String[] getDbArg()
    {
        return null;
    }
}
