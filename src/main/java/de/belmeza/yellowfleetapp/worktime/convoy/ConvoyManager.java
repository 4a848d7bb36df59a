package de.belmeza.yellowfleetapp.worktime.convoy;

import android.os.Parcel;
import android.os.Parcelable;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that keeps the convoy as a future list and persists it as a JSON array in one file.
 * Load, save and delete all run on the "AG.common" executor.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class ConvoyManager {
   /**
    * The entry keys derive from this name, e.g. "yf.convoy.dat.key". Renaming it makes existing
    * files unreadable.
    */
   private static final String    FILE_NAME           = "yf.convoy.dat";
   private static final String    ENTRY_FILE_KEY      = FILE_NAME + ".key";
   private static final String    ENTRY_FILE_DRIVER   = FILE_NAME + ".driver";
   private static final String    ENTRY_FILE_USAGE    = FILE_NAME + ".usage";

   private static ConvoyManager gInstance;

   /**
    * Convoy usage types
    */
   public enum Usage {
      ALWAYS,           //- Use for every booking
      DISABLE_ONCE,     //- Skip for the next booking only, then back to {@link #ALWAYS}
      DISABLE_ANY }     //- Not used for booking

   /**
    * This future is replaced, never modified. Readers copy it into a local first, so a later set()
    * or clear() does not change the future they are waiting on.
    */
   private ChainableFuture<List<Item>>                      mConvoy;

   /**
    * Get singleton instance
    */
   public static synchronized ConvoyManager instance() {
      if( gInstance == null ) gInstance = new ConvoyManager();
      return gInstance;
   }

   /**
    * ctor
    */
   private ConvoyManager() {
      // Loading starts at construction, so the first get() may still be pending.
      mConvoy = ChainableFuture.produceAsync(ConvoyManager::load, QueuedExecutor.Pool.instance().byName("AG.common"));
   }

   /**
    * Any failure, including cancellation or a malformed file, yields an empty list. Callers
    * therefore see "no convoy" rather than an error.
    */
   private static List<Item> safeGet(ChainableFuture<List<Item>> fResult) {
      try {
         return fResult.get();
      }
      catch(Throwable e) {
         return new ArrayList<>();
      }
   }

   //--------------------------------------------------------------------------
   //------------------------- IO operations --------------------------------
   //--------------------------------------------------------------------------
   private static List<Item> load() throws Exception {
      final File        xData = new File(StorageUtils.StoragePath.ORIGIN.fullPath(), FILE_NAME);
      final List<Item>  lConvoy = new ArrayList<>();

      // A missing, unreadable or zero-length file means no convoy.
      if(!xData.exists() || !xData.canRead() || xData.length() <= 0)
         return lConvoy;

      JSONArray jConvoy = new JSONArray(new String(StorageUtils.readFile(xData), "UTF-8"));
      if(jConvoy.length() > 0)
         for(int xc = 0; xc < jConvoy.length(); xc++)
            lConvoy.add(new Item(jConvoy.getJSONObject(xc)));

      return lConvoy;
   }

   private static List<Item> save(List<Item> lConvoy) throws Exception {
      // This is a shallow copy. The caller's list can change later without altering what is saved,
      // but the items themselves are shared.
      final List<Item> lResult = new ArrayList<>(lConvoy);
      final File xData = new File(StorageUtils.StoragePath.ORIGIN.ensureExist(), FILE_NAME);

      // The old file is always removed first. An empty list writes nothing, so file absence stands
      // for an empty convoy, matching load().
      if(xData.exists() && !xData.delete())
         throw new IOException("File could not be deleted");

      if(!lResult.isEmpty()) {
         JSONArray jConvoy = new JSONArray();
         for(Item xItem : lResult)
            xItem.putToJson(jConvoy);

         StorageUtils.writeFile(xData, jConvoy.toString().getBytes("UTF-8"));
      }

      return lResult;
   }

   //--------------------------------------------------------------------------
   //------------------------- Public interface -----------------------------
   //--------------------------------------------------------------------------
   /**
    * Clear live objects and storage
    */
   public void clear() {
      // Pending load or save results are dropped, and readers see an empty convoy immediately,
      // before the file deletion runs.
      mConvoy.cancel(true);
      mConvoy = ChainableFuture.completedFuture(Collections.emptyList());

      ChainableFuture.runAsync(() -> {
         final File xData = new File(StorageUtils.StoragePath.ORIGIN.fullPath(), FILE_NAME);
         if(xData.exists() && !xData.delete())
            throw new IOException("File could not be deleted");
      }, QueuedExecutor.Pool.instance().byName("AG.common"))
      .whenCompleteAsync(Logger.onFailedResult("Convoy", "Manager::clear failed"));
   }

   /**
    * Get current convoy if present
    * <p>
    * NOTE: Use asynchronous execution because of FS data import
    *
    * @return Unmodifiable list of current convoy entries
    */
   public ChainableFuture<List<Item>> get() {
      final ChainableFuture<List<Item>> fTask = mConvoy;
      // When the list is already available, it is answered directly instead of scheduling a task.
      if(fTask.isDone())
         return ChainableFuture.completedFuture(Collections.unmodifiableList(safeGet(fTask)));
      else
         return ChainableFuture.produceAsync(() -> Collections.unmodifiableList(safeGet(fTask)));
   }

   /**
    * Set the new convoy collection
    *
    * @param lConvoy New convoy collection
    */
   public void set(List<Item> lConvoy) {
      // The new future yields the saved copy. If saving fails, safeGet() turns this into an empty
      // convoy.
      mConvoy.cancel(true);
      mConvoy = ChainableFuture.produceAsync(() -> save(lConvoy), QueuedExecutor.Pool.instance().byName("AG.common"));
   }

   /**
    * Get persons of the convoy entries used for booking
    *
    * @return Persons of entries with usage {@link Usage#ALWAYS}
    */
   public ChainableFuture<List<Driver.Storage>> getForBooking() {
      final ChainableFuture<List<Item>> fTask = mConvoy;

      final ChainableFuture<List<Item>> fConvoy;
      if(fTask.isDone())
         fConvoy = ChainableFuture.completedFuture(Collections.unmodifiableList(safeGet(fTask)));
      else
         fConvoy = ChainableFuture.produceAsync(() -> Collections.unmodifiableList(safeGet(fTask)));

      // Only ALWAYS entries are booked. DISABLE_ONCE and DISABLE_ANY entries are left out.
      return fConvoy.thenApplyAsync(lConvoy -> {
         final List<Driver.Storage> lResult = new ArrayList<>();
         if(!lConvoy.isEmpty())
            for(Item xItem : lConvoy)
               if(xItem.usage() == Usage.ALWAYS)
                  lResult.add(xItem.person());

         return Collections.unmodifiableList(lResult);
      }, ChainableFuture.de());
   }

   /**
    * Updates the usage of convoy entries after a booking has been recorded.
    * <p>
    * Entries disabled only once are enabled again.
    */
   public void confirmBooking() {
      final ChainableFuture<List<Item>> fTask = mConvoy;
      (fTask.isDone() ? ChainableFuture.completedFuture(Collections.unmodifiableList(safeGet(fTask)))
                      : ChainableFuture.produceAsync(() -> Collections.unmodifiableList(safeGet(fTask))))
      .thenAcceptUI(lConvoy -> {
         // An empty convoy has nothing to re-enable, so nothing is saved.
         if(!lConvoy.isEmpty()) {
            final ArrayList<Item> lResult = new ArrayList<>();
            for(Item xItem : lConvoy) {
               // Entries are duplicated rather than changed in place, so the list other readers
               // hold stays unchanged.
               if(xItem.usage() == Usage.DISABLE_ONCE) lResult.add(xItem.duplicate(Usage.ALWAYS));
               else                                    lResult.add(xItem.duplicate(xItem.usage()));
            }

            // This writes back only if no set() or clear() happened meanwhile. Otherwise the newer
            // convoy would be overwritten with stale data.
            if(fTask == mConvoy)
               set(lResult);
         }
      });
   }

   /**
    * Convoy entry object.
    */
   public static class Item implements Parcelable {
      /** Creator for object */
      public static final Creator<Item> CREATOR = new Creator<Item>() {
         @Override public Item createFromParcel(Parcel in) { return new Item(in); }
         @Override public Item[] newArray(int size) { return new Item[size]; } };

      private final Driver.Storage      mPerson;
      private Usage                     mUsage;

      /**
       * ctor
       *
       * @param xPerson Person to assign
       */
      public Item(Driver.Storage xPerson) {
         mPerson = xPerson;
         mUsage  = Usage.ALWAYS;
      }

      /**
       * ctor (parcel)
       *
       * @param in Parcel to read from
       */
      protected Item(Parcel in) {
         // The read order must match writeToParcel(): key, name, usage.
         mPerson = new Driver.Storage(in.readString(), in.readString());
         mUsage  = Usage.valueOf(in.readString());
      }

      /**
       * ctor (JSON)
       *
       * @param xData JSON object to read data from
       * @throws JSONException On error reading JSON object
       */
      private Item(JSONObject xData) throws JSONException {
         mPerson = new Driver.Storage(xData.getString(ENTRY_FILE_KEY), xData.getString(ENTRY_FILE_DRIVER));
         // An unknown usage name throws IllegalArgumentException. That fails the whole load, which
         // then reads as an empty convoy.
         mUsage  = Usage.valueOf(xData.getString(ENTRY_FILE_USAGE));
      }

      /**
       * Get assigned person
       *
       * @return Person reference
       */
      public Driver.Storage person() { return mPerson; }

      /**
       * Get usage setting
       *
       * @return Usage value
       */
      public Usage usage() { return mUsage; }

      /**
       * Set convoy usage
       *
       * @param xUsage Usage to set
       * @return Self reference
       */
      public Item usage(Usage xUsage) { mUsage = xUsage; return this; }

      /**
       * Duplicates the convoy entry for modification and return new entry
       *
       * @param xUsage Usage to set
       * @return Entry duplicate
       */
      private Item duplicate(Usage xUsage) { return new Item(mPerson).usage(xUsage); }

      @Override public int describeContents() { return 0; }
      @Override public void writeToParcel(Parcel dest, int flags) {
         dest.writeString(mPerson.Key);
         dest.writeString(mPerson.Name);
         dest.writeString(mUsage.toString());
      }

      private void putToJson(JSONArray jData) throws JSONException {
         jData.put(new JSONObject()
               .put(ENTRY_FILE_KEY,    mPerson.Key)
               .put(ENTRY_FILE_DRIVER, mPerson.Name)
               .put(ENTRY_FILE_USAGE,  mUsage.toString()));
      }
   }
}
