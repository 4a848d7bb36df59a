package de.belmeza.yellowfleetapp.digiFolder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationWorker;
import de.belmeza.yellowfleetapp.digiFolder.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.digiFolder.database.NoteTable;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;

/**
 * Module monitor of the digital folder (module DIGI_FOLDER): shows how many notes the folder
 * holds. The count is read again whenever a synchronisation or reset of the folder is done.
 */
public class NotesObserver extends ModuleObserver
{
    private final BroadcastReceiver mSyncReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the folder's own synchronisation changes the notes.
            if (NotesMessageWorker.IDENTIFIER.equals(intent.getStringExtra(SynchronisationWorker.TAG_IDENT)))
                update(false);
        }
    };

    private boolean mRegistered = false;

    public NotesObserver()
    {
        super(ModuleManager.EModule.DIGI_FOLDER.mask());
    }

    /**
     * @return the number of notes in the folder, 0 when the folder can't be read
     */
    public static int getCount()
    {
        try
        {
            return (int) DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getReadableDatabase(), NoteTable.TABLE);
        }
        catch (Exception e)
        {
            Logger.get().e(TAG, "getCount() notes", e);
        }
        return 0;
    }

    @Override
    protected void init()
    {
    }

    @Override
    public void start()
    {
        if (!mRegistered)
        {
            IntentFilter filter = new IntentFilter(SynchronisationWorker.ACTION_SYNC_DONE);
            filter.addAction(SynchronisationWorker.ACTION_RESET_DONE);
            registerReceiver(mSyncReceiver, filter);
            mRegistered = true;
        }

        update(true);
    }

    @Override
    public void stop()
    {
        if (mRegistered)
        {
            unregisterReceiver(mSyncReceiver);
            mRegistered = false;
        }
    }

    @Override
    public void update(boolean force)
    {
        ChainableFuture.produceAsync(NotesObserver::getCount)
                .thenAcceptUI(count -> set(count < 10 ? String.valueOf(count) : (count / 10 * 10) + "+", getString(R.string.entries), force))
                .whenCompleteAsync(Logger.onFailedResult(TAG, "update() notes"));
    }

    @Override
    protected ArrayList<String> getMeasurementTitles()
    {
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.digi_folder_title));
        return list;
    }

    @Override
    protected ArrayList<String> getMeasurementValues()
    {
        ArrayList<String> list = new ArrayList<>();
        list.add("00");
        return list;
    }

    @Override
    protected ArrayList<String> getMeasurementInfos()
    {
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.entries));
        return list;
    }
}
