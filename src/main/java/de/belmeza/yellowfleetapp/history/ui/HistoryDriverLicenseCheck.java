/*
 * History fragment that supplies no selection and no arguments. Its insertFromDb adds nothing, so
 * rows from the base query never reach the list.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.database.Cursor;

import java.util.List;

public class HistoryDriverLicenseCheck extends HistoryFragmentBase
{
    @Override
    protected String[] getDbArg()
    {
        return new String[0];
    }

    @Override
    protected String getDbSelect()
    {
        return null;
    }

    @Override
    protected void insertFromDb(List<HistoryItem> list, Cursor cursor) throws Throwable
    {

    }
}
