package de.belmeza.yellowfleetapp.forms.model;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.CustomDialogTable.CustomDialogEntry;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Enthält alle Informationen, um aus der Datenquelle Formulardaten zu erhalten.
 */
public class BackendData
{
    private final long   mPnfId;
    private final CustomDialogTable mForm;
    private final FormSrcType   mSourceType;
    private final long          mPortalId;
    private final File          mPhotoDirectory;
    /**
     * One value per form entry, in entry order, captured at construction. Backend.dataChanged
     * compares against these by index.
     */
    private final List<String>  mInitialValues = new ArrayList<>();

    /**
     * C'tor
     * Benennt die notwendigen Parameter für ein Formular.
     *
     * @param form        Das Formular
     * @param sourceType  Art und Herkunft der Daten des Formulars
     * @param portalID    Portal ID der Quelle
     * @param pnfID       Einmalige Vorgang-ID
     */
    BackendData(@NonNull CustomDialogTable form, @NonNull FormSrcType sourceType, long portalID, long pnfID) throws Exception
    {
        mPnfId   = pnfID;
        mForm    = form;
        mSourceType = sourceType;
        mPortalId   = portalID;

        // May throw, in which case no BackendData is created and the factory constructor fails
        // too.
        mPhotoDirectory = FormUtils.createFormDirectory(pnfID);

        for (CustomDialogEntry item : form.Entries)
        {
            mInitialValues.add(item.getValue());
        }
    }

    public long pnfID()
    {
        return mPnfId;
    }

    public CustomDialogTable getForm()
    {
        return mForm;
    }

    public CustomDialogEntry[] getItems()
    {
        // Returns the live array, not a copy. Backend.load writes ViewPosition into these entries.
        return mForm.Entries;
    }

    public FormSrcType getSourceType()
    {
        return mSourceType;
    }

    public long getPortalId()
    {
        return mPortalId;
    }

    public File getPhotoDirectory()
    {
        return mPhotoDirectory;
    }

    public List<String> getInitialValues()
    {
        return mInitialValues;
    }

    @Override
    @NonNull
    public String toString()
    {
        return "Form [ID " + mForm.Id + ", POS " + mForm.Position + ", " + mForm.Title + "] SRC " + mSourceType;
    }
}
