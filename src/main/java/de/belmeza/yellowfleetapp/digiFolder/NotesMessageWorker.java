/*
 * Plugs the digital folder module into the app's synchronisation and messaging. register creates
 * one worker, hands it to SynchronisationManager and MessageRegistrar and adds the module entry;
 * unregister removes all three by identifier. After each synchronisation, postSynch rewrites note
 * rows whose files column holds a JSON array of objects. resetNotesOnOldGarmin wipes the local
 * notes database and its versions, then queues a poll so the data is fetched again once the main
 * UI starts.
 */
package de.belmeza.yellowfleetapp.digiFolder;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.belmeza.app.libyfapl.graph.PendingPool;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.files.FilesHelper;
import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationManager;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationWorker;
import de.belmeza.yellowfleetapp.digiFolder.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.digiFolder.ui.NotesActivity;
import de.belmeza.yellowfleetapp.digiFolder.ui.NotesFragment;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class NotesMessageWorker extends SynchronisationWorker
{
  public static final String TAG = "MemoStorage";

  private NotesMessageWorker()
  {
    // Passes the folder title, IDENTIFIER, the DIGI_FOLDER module mask and the two synchronised
    // tables notes and notes_categories to the base worker.
    super(R.string.digi_folder_title, IDENTIFIER, ModuleManager.EModule.DIGI_FOLDER.mask(), 0, null, new int[0],
        new String[]{"notes", "notes_categories"});
  }

  public static void register()
  {
    // A single instance is registered with both managers, so they share one worker.
    final NotesMessageWorker oMsgWorker = new NotesMessageWorker();
    SynchronisationManager.register(oMsgWorker);
    MessageRegistrar.get().register(oMsgWorker);

    // Modul registrieren
    final ModuleItem module = new ModuleItem(ModuleManager.EModule.DIGI_FOLDER.mask(),
        90,
        1,
        R.drawable.ic_menu_edit,
        R.string.digi_folder_title,
        NotesActivity.class,
        NotesFragment.class,
        NotesObserver.class,
        null);

    // The module entry is added after the worker registrations; unregister removes it first.
    ModuleManager.get().addModule(module);
  }

  public static void unregister()
  {
    ModuleManager.get().removeModule(ModuleManager.EModule.DIGI_FOLDER.mask());
    MessageRegistrar.get().unregister(IDENTIFIER);
    SynchronisationManager.unregister(IDENTIFIER);
  }

  @Override
  protected boolean resetHistory() { return true; }

  @Override
  protected void processMsg(int id, String[] data)
  {
  }

  @Override
  protected void postSynch(String senderIdentifier)
  {
    // Zu lange Filenamen auf Hashes umbiegen
    final SQLiteDatabase oDatabase = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
    // Only rows whose files text begins with "[{" are selected; try-with-resources closes the
    // cursor, including on the early return.
    try (Cursor oCursor = oDatabase.query("notes", null, "files LIKE '[{%'", null, null, null, null))
    {
      // With no matching notes there is nothing to rewrite, and processListOfFile is not called.
      if(!oCursor.moveToFirst())
        return;

      List<String> listFiles = new ArrayList<>();

      do
      {
        String strFiles = oCursor.getString(oCursor.getColumnIndexOrThrow("files"));
        int nID = oCursor.getInt(oCursor.getColumnIndexOrThrow("_id"));

        String strHashedFiles = FilesHelper.processFileHashs(new JSONArray(strFiles));

        ContentValues oUpdateValues = new ContentValues();
        oUpdateValues.put("files", strHashedFiles);
        // Each row is updated by its _id while the cursor over the same table is still open; the
        // original files text is kept for the list handed over after the loop.
        oDatabase.update("notes", oUpdateValues, "_id = ? ", new String[]{String.valueOf(nID)});

        listFiles.add(strFiles);
      } while(oCursor.moveToNext());

      // Receives the original, unhashed files text of every row that was rewritten.
      FilesHelper.processListOfFile(listFiles);
    }
    catch(Exception e)
    {
      // Any failure, such as invalid JSON in one row, ends the loop and is logged at debug level.
      // Rows updated before it keep their new value, because no transaction wraps the updates.
      Logger.get().d(TAG, "postSynch()", e);
    }
  }

  @Override
  protected SQLiteDatabase getDatabase()
  {
    return DatabaseHelper.getInstance(getContext()).getWritableDatabase();
  }

  @Override
  protected boolean resetDatabase()
  {
    try
    {
      // The result of deleteDatabase is returned as is; an exception counts as failure and gives
      // false.
      return DatabaseHelper.deleteDatabase(getContext());
    }
    catch(Exception e)
    {
      Logger.get().e(TAG, "resetDatabase()", e);
      return false;
    }
  }

  public static void resetNotesOnOldGarmin()
  {
    // Datenbank und Versionen für "digi folder" zurücksetzen
    final NotesMessageWorker oMsgWorker = new NotesMessageWorker();
    // A fresh worker that is not registered with any manager is used only to reach the reset
    // methods.
    oMsgWorker.resetDatabase();
    oMsgWorker.resetVersions();

    // Beim Start der Hauptoberfläche einen Poll senden, damit neu synchronisiert wird
    PendingPool.instance().addOrExecute(PendingPool.Occasion.MAIN_UI_START, (activity, future) -> {
      // The poll runs through the pending pool at the main UI start occasion. Completing the
      // future with null marks the task as done.
      SynchronisationManager.sendPoll(IDENTIFIER);
      future.complete(null);
    });
  }

  /**
   * A compile-time constant, so the constructor and the static methods above see its value even
   * though it is declared last.
   */
  public static final String IDENTIFIER = "digiFolder";
}
