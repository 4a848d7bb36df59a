/*
 * Declares the names of UI events carried through the graph and FormData, the payload that
 * describes a form to open. FormData can be built in three ways: from a form title that is looked
 * up in the settings provider, from a dialog row with an explicit id type, or from a dialog row
 * with tour info, which makes the form required. ShowFormHandler reads these fields directly. When
 * mDialog is null, it builds the dialog from mFormDbEntry and then closes that cursor.
 */
package de.belmeza.yellowfleetapp.ui.event;

import android.database.Cursor;
import android.net.Uri;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.tours.model.Level;

public class GraphUiEvent {
    public final static String SHOW_NOTIFICATION            = "yf.graph.event.ui.show.notification";
    public final static String SHOW_DRIVER_NOTIFICATION     = "yf.graph.event.ui.show.driver.notification";
    public final static String SHOW_APP_MESSAGE             = "yf.graph.event.ui.show.app.message";
    public final static String SHOW_FORM_AT                 = "yf.graph.event.ui.show.form.at";

    // --------------------------------------------------------------------
    // Internal data structure

    /**
     * The class encapsulating the dialog data.
     */
    public static class FormData {
        /**
         * Null only for the title constructor, in which case the consumer has to build the dialog
         * from mFormDbEntry.
         */
        final CustomDialogTable mDialog;
        final PnfTable.ID_TYPE  mDialogType;
        final Level.FormInfo    mTourInfo;
        final boolean           mRequired;

        /**
         * When a match is found the open cursor is kept here, and whoever consumes the FormData
         * must close it.
         */
        Cursor mFormDbEntry = null;

        public FormData(final String aFormTitle, final boolean aRequired) {
            mRequired   = aRequired;
            mDialog     = null;
            mDialogType = PnfTable.ID_TYPE.ALLOCATION;
            mTourInfo   = null;

            // Queries rows whose title equals aFormTitle and whose position is not negative.
            Uri lUri = Uri.parse(SettingsProvider.CONTENT_URI + "/70");
            Cursor lCursor = YellowFleetApp.getAppContext().getContentResolver().query(
                    lUri, null,
                    "title = ? AND position >= 0",
                    new String [] {aFormTitle}, null);

            if (lCursor != null) {
                // The cursor is kept only if exactly one row matches and it can be positioned on
                // that row. Zero rows, several rows or a null cursor all leave mFormDbEntry null,
                // so isValid returns false.
                if ((lCursor.getCount() == 1) && lCursor.moveToFirst())
                    mFormDbEntry = lCursor;
                else
                    lCursor.close();
            }
        }

        /**
         * Neither dialog-row constructor sets a cursor, so isValid is always false for data built
         * this way.
         */
        public FormData(final CustomDialogTable aDialog, final PnfTable.ID_TYPE aType) {
            mTourInfo   = null;
            mRequired   = false;
            mDialog     = aDialog;
            mDialogType = aType;
        }

        /**
         * Forms that carry tour info are always required and always of type DIALOG.
         */
        public FormData(final CustomDialogTable aDialog, final Level.FormInfo aTourInfo) {
            mRequired   = true;
            mDialogType = PnfTable.ID_TYPE.DIALOG;
            mDialog     = aDialog;
            mTourInfo   = aTourInfo;
        }

        /**
         * Reports only whether the title lookup found a single row.
         */
        public boolean isValid() {
            return (mFormDbEntry != null);
        }
    }
}
