/*
 * Base for history fragments that need no selection arguments and no selection of their own;
 * subclasses such as HistoryFuel may still override getDbSelect.
 */
package de.belmeza.yellowfleetapp.history.ui;

import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;

abstract class HistoryGeneral extends HistoryFragmentBase
{
    HistoryGeneral( HISTORY_MODULE filter)
    {
        super(filter);
    }

    @Override
    protected String getDbSelect() {
        return null;
    }

    @Override
    protected String[] getDbArg() { return null; }
}
