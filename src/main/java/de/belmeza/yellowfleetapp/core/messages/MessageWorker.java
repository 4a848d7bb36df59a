/*
 * Base class for module message handlers. Each subclass supplies a title, an identifier, a module
 * right flag, an optional NFC activity and the PNA codes it handles, and implements processMsg and
 * reset. The registrar uses canPNA for routing and isAllowed and canNfc for NFC offers. Title
 * strings are resolved once at construction through the application context.
 */
package de.belmeza.yellowfleetapp.core.messages;

import android.content.Context;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageWorker {
   private static final String TAG = "MessageProcessor";

   private String mTitle;
   private String mIdentifier;
   private long mModuleRight;
   private String mNfcTitle;
   private Class<? extends BaseActivity> mNfcActivity;
    private int[] mPNAs;

    /**
     * Titles are looked up immediately, so the application context must already exist; a zero id
     * or a failed lookup leaves an empty title instead of throwing. The pnas array is stored as
     * given, and a null array makes canPNA throw.
     */
    protected MessageWorker(int title, String identifier, long module, int nfcTitle, Class<? extends BaseActivity> nfcActivity, int[] pnas) {
        mTitle = getString(title);

        mIdentifier = identifier;
        mModuleRight = module;
        mNfcTitle = getString(nfcTitle);
        mNfcActivity = nfcActivity;
        mPNAs = pnas;
    }
   // ------------------------------------------------------------------------
   // check for incoming PNA code
   // ------------------------------------------------------------------------
   protected abstract void processMsg(int pna, String[] args) throws Exception;

   /**
    * Returns a status object, usually built with getResult or getResultOk;
    * MessageRegistrar.resetModules ignores it.
    */
   public abstract JSONObject reset(boolean all, boolean global, boolean local);

   // ------------------------------------------------------------------------
   // Helper
   // ------------------------------------------------------------------------
   public static Context getContext() {
      return YellowFleetApp.getAppContext();
   }
   /**
    * A resource id of 0, or any exception during lookup, yields "".
    */
   protected static String getString(int resId) {
      if (resId != 0) {
         try {
            return getContext().getString(resId);
         } catch (Exception e) {
            return "";
         }
      }
      return "";
   }
   protected String getString(int resId, Object... formatArgs) {
      if (resId != 0) {
         try {
            return getContext().getString(resId, formatArgs);
         } catch (Exception e) {
            return "";
         }
      }
      return "";
   }
    /**
     * Checks in this order: at least 3 fields, exactly count fields, first field "PNA" in any case
     * with last field "*", then field 4 equal to the decimal pna. Example: count 7, pna 42 and
     * fields {"PNA", a, b, c, "42", x, "*"} pass, while "41" at index 4 throws.
     */
    public static void testValueCount(String worker, int pna, String[] args, int count) throws Exception {
        if (args.length < 3)
            throw new Exception(String.format("%s: Incorrect length of PNA %d message. Message to short %d", worker, pna, args.length));
        else if (args.length != count)
            throw new Exception(String.format("%s: Incorrect length of PNA %d message. Got %d values  / %d expected", worker, pna, args.length, count));
        else if (!args[0].toUpperCase().equals("PNA") || !args[args.length - 1].equals("*"))
            throw new Exception(String.format("%s: Incorrect header /footer of PNA %d message.", worker, pna));
        else if (!args[4].equals(String.valueOf(pna)))
            throw new Exception(String.format("%s: Incorrect PNA %s, expected %d for message.", worker, args[4], pna));
    }

   // ------------------------------------------------------------------------
   // Module Register / Unregister
   // ------------------------------------------------------------------------
   public void onMessageRegister() {
   }
   public void onMessageUnregister() {
   }

   // ------------------------------------------------------------------------
   // Getter
   // ------------------------------------------------------------------------
   public String getIdentifier(){
        return mIdentifier;
    }
   public String getTitle(){
        return mTitle;
    }
    public Class<? extends BaseActivity> getNfcActivity() {
      return mNfcActivity;
    }
    public String getNfcTitle() {
      return mNfcTitle;
    }
    public int[] getPNAs(){
        return mPNAs;
    }
    /**
     * Linear scan over the PNA codes given at construction.
     */
    public boolean canPNA(int pna) {
       for (int id : mPNAs) {
          if (pna == id) {
             return true;
          }
       }
       return false;
    }
    /**
     * Delegates to ModuleManager with the module right flag passed to the constructor.
     */
    public boolean isAllowed(){
        return ModuleManager.get().isAllowed(mModuleRight);
    }
   /**
    * NFC is offered only when an NFC activity class was given. isNfcSupported lets a subclass
    * narrow this by mime type; the default accepts every mime.
    */
   public boolean canNfc(String nfc_mime) {
      return (mNfcActivity != null && isNfcSupported(nfc_mime));
   }
   protected boolean isNfcSupported(String nfcMime) {
      return true;
   }

   // ------------------------------------------------------------------------
   // JSON Helper
   // ------------------------------------------------------------------------
   protected JSONObject getResult(int code, String message) {
      JSONObject object = new JSONObject();
      try {
         object.put("result", code);
         if(message != null && !message.isEmpty()) object.put("message", message);
      } catch (JSONException e) {
         Logger.get().e(TAG, "getResult()", e);
      }
      return object;
   }
   protected JSONObject getResultOk() {
      return getResult(0, "");
   }
}
