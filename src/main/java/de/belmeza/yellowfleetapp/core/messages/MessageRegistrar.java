/*
 * Keeps a single table of message workers keyed by identifier and routes incoming PNA messages and
 * NFC results to them. registerModules and unregisterModules call each module's static register or
 * unregister hook and then set the initialized flag. process finds the first worker whose PNA list
 * contains the code and hands it the message fields. For NFC, the registrar lists allowed workers
 * that have an NFC activity for a mime type, then starts the chosen worker's activity with the tag
 * data as extras. Most map access is guarded by synchronizing on the map itself.
 */
package de.belmeza.yellowfleetapp.core.messages;

import android.content.Intent;

import de.belmeza.yellowfleetapp.core.driver.DriversSyncWorker;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.preferences.PreferenceWorker;
import de.belmeza.yellowfleetapp.core.states.module.StateMessageWorker;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationManager;
import de.belmeza.yellowfleetapp.digiFolder.NotesMessageWorker;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.DrivingTimeMessageWorker;
import de.belmeza.yellowfleetapp.event.worker.EventSynchronisationWorker;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageRegistrar {
    private final static String TAG = "MessageRegistrar";

    /**
     * Intent extra keys under which processNfc passes the mime type, the tag id (getResult(true))
     * and the tag data (getResult(false)) to the worker's NFC activity.
     */
    public final static String TAG_NFC_MIME = "nfc_mime";
    public final static String TAG_NFC_ID = "nfc_id";
    public final static String TAG_NFC_DATA = "nfc_data";

    /**
     * Workers keyed by getIdentifier(), and also the lock object for the map. HashMap iteration
     * order is unspecified, so if two workers claim the same PNA, which one getWorker(int) returns
     * does not follow registration order.
     */
    private final HashMap<String, MessageWorker> mWorkers;
    /**
     * Only registerModules and unregisterModules change this flag; register, unregister and clear
     * leave it untouched.
     */
    private boolean mInitialized;

    // ------------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------------
    public static MessageRegistrar get(){
        // Lazy holder: the Loader class, and with it the instance, is initialized on the first
        // get(), and JVM class initialization makes that creation happen once. The constructor is
        // public, so any other instance has its own separate map.
        return Loader.sInstance;
    }

    public MessageRegistrar() {
        mWorkers = new HashMap<>();
        mInitialized = false;
    }
    private static class Loader {
        static volatile MessageRegistrar sInstance = new MessageRegistrar();
    }

    /**
     * The flag is set only after every register call returns, so if one of them throws,
     * isInitialized stays false.
     */
    public void registerModules() {
        SynchronisationManager.register();
        DriversSyncWorker.register();
        NotesMessageWorker.register();
        DrivingTimeMessageWorker.register();
        PreferenceWorker.register();
        EventSynchronisationWorker.register();
        StateMessageWorker.register();

        mInitialized = true;
    }
    /**
     * Runs in a different order from registerModules and clears the flag once all hooks have
     * returned.
     */
    public void unregisterModules() {
        DrivingTimeMessageWorker.unregister();
        PreferenceWorker.unregister();
        NotesMessageWorker.unregister();
        DriversSyncWorker.unregister();
        SynchronisationManager.unregister();
        EventSynchronisationWorker.unregister();
        StateMessageWorker.unregister();

        mInitialized = false;
    }
    /**
     * Passes the three flags unchanged to each registered worker's reset and discards the
     * JSONObject each one returns. This method holds the registrar's monitor, not the map lock
     * used by the other methods.
     */
    public synchronized void resetModules(boolean all, boolean global, boolean local) {
       if(Logger.get().isEnabled()) Logger.get().d(TAG, "deleteData()");

       for (Map.Entry<String, MessageWorker> stringMessageWorkerEntry : mWorkers.entrySet()) {
          String identifier = stringMessageWorkerEntry.getKey();
          MessageWorker worker = stringMessageWorkerEntry.getValue();
          if (worker != null) {
             if(Logger.get().isEnabled()) Logger.get().d(TAG, String.format("%s start to reset data of module %s", "deleteData()", identifier));
             worker.reset(all, global, local);
          } else {
             if(Logger.get().isEnabled()) Logger.get().w(TAG, String.format("%s no class instance exists to reset module %s ", "deleteData()", identifier));
          }
       }
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    // ------------------------------------------------------------------------
    // register MessageListener
    // ------------------------------------------------------------------------
    public void clear() {
        // Drops every worker without calling onMessageUnregister, unlike unregister, and leaves
        // isInitialized as it was.
        synchronized (mWorkers) {
            mWorkers.clear();
        }
        if(Logger.get().isEnabled()) Logger.get().d(TAG, "reset()");
    }
    /**
     * A null worker is ignored. With a duplicate identifier the worker already stored is kept, the
     * new one is neither stored nor told about registration, and its PNAs are still logged below.
     * onMessageRegister runs while the map lock is held.
     */
    public void register(MessageWorker worker){
        if(Logger.get().isEnabled()) Logger.get().d(TAG, "register()");
        if (worker != null) {
            String identifier = worker.getIdentifier();

            synchronized (mWorkers) {
                if (mWorkers.containsKey(worker.getIdentifier())) {
                    if(Logger.get().isEnabled()) Logger.get().d(TAG, String.format("register() -  module %s already registered!", identifier));
                } else {
                    if(Logger.get().isEnabled()) Logger.get().d(TAG, String.format("register() -  module %s registered!", identifier));
                    mWorkers.put(worker.getIdentifier(), worker);
                    worker.onMessageRegister();
                }
            }

            if (Logger.get().isEnabled()) {
                for (int pna : worker.getPNAs()) {
                    Logger.get().d(TAG, "register() module " + identifier + " to process PNA " + pna);
                }
            }

        }
    }
    /**
     * Returns the removed worker, or null for a null or unknown identifier. onMessageUnregister
     * runs under the map lock.
     */
    public MessageWorker unregister(String identifier) {
        if(Logger.get().isEnabled()) Logger.get().d(TAG, "unregister()");

        MessageWorker worker = null;
        if (identifier != null) {
            synchronized (mWorkers) {
                worker = mWorkers.remove(identifier);
                if(worker != null) {
                    if(Logger.get().isEnabled()) Logger.get().d(TAG, String.format("unregister() unregister module %s", identifier));
                    worker.onMessageUnregister();

                } else if(Logger.get().isEnabled()) Logger.get().d(TAG, String.format("unregister() could not unregister module %s, module is not registered", identifier));

            }
        }
        return worker;
    }

    // ------------------------------------------------------------------------
    // Process Messages from Messengers
    // ------------------------------------------------------------------------
   public boolean process(int pna, String[] message) throws Exception{
        MessageWorker worker = getWorker(pna);
        if(worker != null) {
           Logger.get().d(TAG, "process() starts process PNA " + pna);
           worker.processMsg(pna, message);
         return true;
        }
        Logger.get().w(TAG, "process() does not have worker instance registered for pna " + pna);
        return false;
    }

   // ------------------------------------------------------------------------
   // Getter
   // ------------------------------------------------------------------------
    public MessageWorker getWorker(String identifier) {
        // Returns null for an unknown identifier.
        synchronized (mWorkers) {
            if (mWorkers.containsKey(identifier)) {
                return mWorkers.get(identifier);
            }
            return null;
        }
   }
    /**
     * Linear scan that returns the first worker in map iteration order whose canPNA matches.
     */
    private MessageWorker getWorker(int pna) {
        synchronized (mWorkers) {
         for (Map.Entry<String, MessageWorker> stringMessageWorkerEntry : mWorkers.entrySet()) {
            MessageWorker worker = stringMessageWorkerEntry.getValue();
            if (worker.canPNA(pna))
               return worker;
         }
         return null;
     }
   }

   /**
    * Counts workers that are non-null, allowed and NFC-capable for the mime type. An empty mime
    * returns 0 without scanning, and a null mime throws NullPointerException at isEmpty.
    */
   public int registeredForNfc(String mime) {
      if (mime.isEmpty())
         return 0;

     int registered = 0;
      synchronized (mWorkers) {
          for (MessageWorker worker : mWorkers.values()) {
              if (worker != null && worker.isAllowed() && worker.canNfc(mime)) {
                  registered++;
              }
          }
      }
      return registered;
   }

   // ------------------------------------------------------------------------
   // Nfc
   // ------------------------------------------------------------------------
    public List<String>[] getNfcProcessors(String mime) {
        // Two parallel lists: index 0 holds identifiers and index 1 holds NFC titles, at matching
        // positions. Unlike registeredForNfc, an empty mime is not short-circuited.
        ArrayList<String>[] processors = new ArrayList[]{new ArrayList<String>(), new ArrayList<String>()};

        synchronized (mWorkers) {
            for (Map.Entry<String, MessageWorker> stringMessageWorkerEntry : mWorkers.entrySet()) {
                MessageWorker worker = stringMessageWorkerEntry.getValue();
                if (worker.isAllowed() && worker.canNfc(mime)) {
                    processors[0].add(worker.getIdentifier());
                    processors[1].add(worker.getNfcTitle());
                }
            }
            return processors;
        }
    }
    /**
     * Checks only canNfc, not isAllowed. Any exception, including one from startActivity, is
     * logged and turned into false.
     */
    public boolean processNfc(BaseActivity activity, String identifier, NfcResultParser result) {
        try {
            MessageWorker worker = getWorker(identifier);
            if (worker != null) {
                if (worker.canNfc(result.getMime())) {
                    Intent intent = new Intent(activity, worker.getNfcActivity());
                    intent.putExtra(TAG_NFC_MIME, result.getMime());
                    intent.putExtra(TAG_NFC_ID, result.getResult(true));
                    intent.putExtra(TAG_NFC_DATA, result.getResult(false));
                    activity.startActivity(intent);
                    return true;
                }
            }

        } catch (Exception e) {
            Logger.get().e(TAG, "processNfc()", e);
        }
        return false;
    }


}
