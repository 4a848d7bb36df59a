package de.belmeza.yellowfleetapp.forms.model;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;

/**
 * Bindeglied zwischen Modell und Aufrufer.
 * Liefert auf Anforderung ein neues Modell.
 */
public class BackendFactory implements ViewModelProvider.Factory
{
    private static final String TAG = "YFForm-Factory";

    /**
     * Created once per factory. Every Backend from create() shares this same instance and its
     * entries.
     */
    private final BackendData mData;

    /**
     * C'tor der Factory liest alle, für das Modell notwendigen Parameter ein
     *
     * @param data         Komplettes Formular
     * @param sourceType   Art und Herkunft der Daten des Formulars
     * @param portalID     Quelle von {@code sourceType}
     * @param srcQueueId   Vorgang-ID (PnfID) des Formulars
     */
    @SuppressWarnings("all")
    public BackendFactory(@NonNull CustomDialogTable data, @NonNull FormSrcType sourceType, long portalID, long srcQueueId) throws Exception
    {
        // Any failure, such as the form directory not being created, is raised here rather than in
        // create().
        mData = new BackendData(data, sourceType, portalID, srcQueueId);
    }

    /* ****************************************************************************
     *
     *   Interface
     *
     * ****************************************************************************/

    /**
     * Providing the database information of the form
     *
     * @return the database form
     */
    public CustomDialogTable getDbForm()
    {
        // Same object that the created Backend reads and mutates.
        return mData.getForm();
    }

    /**
     * Ein neues Modell wird anhand der übergebenen Daten erzeugt.
     *
     * @param modelClass Wird genutzt, um zu verifizieren, dass keine fremden Objekte gefordert werden
     * @param <T>        Typ des Modell
     * @return Erzeugtes Modell
     */
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass)
    {
        Logger.get().d(TAG, "create(" + modelClass.getSimpleName() + ")");

        // Also matches supertypes of Backend, such as ViewModel. In that case a Backend is still
        // returned.
        if (modelClass.isAssignableFrom(Backend.class))
        {
            return (T) new Backend(mData);
        }

        // Thrown for any class that is not Backend or one of its supertypes.
        throw new IllegalStateException("Wrong model class '" + modelClass.getSimpleName() + "', expected 'Backend'.");
    }
}
