/*
 * Base activity for the app's screens that ties common work to the Android lifecycle. On resume it
 * registers a local receiver that shows or dismisses a reconnect dialog, attaches NFC, checks the
 * module right, enables the pending pool and acquires keep-alive; onPause undoes each of these. It
 * keeps a map from view id to the view's text at registration, saved across recreation through
 * Cupboard, so hasChanges can detect edits. NFC reads go through an asynchronous driver lookup and
 * are then routed on the UI thread to a listener, a person-id choice dialog, an event dialog, a
 * licence check or a fallback toast. Back presses finish the activity unless the deprecated
 * listener consumes them or a temporary callback has been added through addOnBackPressedCallback.
 */
package de.belmeza.yellowfleetapp.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Cupboard;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.graph.PendingPool;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.communication.ConnectionRestartTask;
import de.belmeza.yellowfleetapp.communication.KeepAliveService;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.beacons.BeaconScannerManager;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.driver.DriverLicenseCheck;
import de.belmeza.yellowfleetapp.core.driver.DriverLogin;
import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.DocumentScannerUtils;
import de.belmeza.yellowfleetapp.event.data.EventKeysTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.nfc.NfcListener;
import de.belmeza.yellowfleetapp.nfc.NfcManager;
import de.belmeza.yellowfleetapp.nfc.NfcManagerWithHint;
import de.belmeza.yellowfleetapp.nfc.NfcResult;
import de.belmeza.yellowfleetapp.notification.NotificationManager;
import de.belmeza.yellowfleetapp.subcontractor.SCValidation;
import de.belmeza.yellowfleetapp.views.ScannableEditTextView;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BaseActivity<br/><br/>
 * Activity which has the nfc settings
 */
public class BaseActivity extends BaseScaledActivity implements NfcListener
{
  /** Local TAG */
  private final static String TAG = "BaseActivity";

  /**
   * Bundle key holding the Cupboard token for mWatches, written in onSaveInstanceState and read
   * back in onCreate.
   */
  private final static String SAVE_WATCHES = "save_watches";

  /**
   * Optional listener that gets first claim on NFC data in onNfcDataReceive; when null, only the
   * built-in routing runs.
   */
  private NfcBaseListener mNfcListener = null;
  /**
   * Reconnect dialog currently shown. A non-null value stops a second dialog from opening and
   * tells onResume that a stop broadcast may have been missed while paused.
   */
  private Dialog          mReconnectDialog = null;
  /**
   * Created in onResume and closed and cleared in onPause, so NFC is attached only while the
   * activity is in the foreground.
   */
  private NfcManager      mNfcManager = null;

  /**
   * Set through setModule. If it is non-null and its flag is not allowed, onResume shows a toast
   * and finishes the activity. If it is null, that check is skipped.
   */
  private ModuleItem      mModule;
  /**
   * Maps view id to the text the view had when it was registered. After onCreate it is never null,
   * because a new empty map is created when nothing is restored.
   */
  private Map<Integer, String> mWatches = null;
  /**
   * Deprecated back listener. Returning true consumes the back press, so the activity stays open.
   */
  private Producer<Boolean> mBackPressListener = null;

  /**
   * Chooses between the two toast styles in localToast.
   */
  private boolean mToastNewDesign = false;

  /**
   * Launch input is the consumer plus a MIME type, and the result is the same consumer plus the
   * chosen Uri. The result handler hands the Uri to the consumer and only logs a throwable from
   * it, so a failing consumer does not break the callback. It is registered in onCreate, before
   * openFile can use it.
   */
  private final Contracts.Registration<Pair<Consumer<Uri>, String>, Pair<Consumer<Uri>, Uri>> mOpenFile =
      new Contracts.Registration<>(Contracts.OpenFile::new, pair -> {
        try
        {
          pair.first.consume(pair.second);
        }
        catch (Throwable t)
        {
          Logger.get().e(TAG, "OpenFile failed", t);
        }
      });

  public void setToastDesign(boolean newDesign)
  {
    mToastNewDesign = newDesign;
  }

  private void localToast(int resId, boolean longToast, boolean highlight)
  {
    localToast(getString(resId), longToast, highlight);
  }

  /**
   * Only the new design uses highlight. The old design drops it and needs the message as a String.
   */
  private void localToast(CharSequence msg, boolean longToast, boolean highlight)
  {
    if (mToastNewDesign)
      AppUtils.toastNewDesign(msg, longToast, highlight);
    else
      AppUtils.toast(msg.toString(), longToast);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    GraphicHelper.handleEdgeToEdgePadding(this, !ConfigurationManager.GlobalUITheme.get(), null);

    Logger.get().d(TAG, "onCreate()");

    // Both the lifecycle observer and the explicit onCreate call happen here, during creation,
    // before any openFile launch.
    getLifecycle().addObserver(mOpenFile);
    mOpenFile.onCreate(this);

    // Restore the watched values
    mWatches = null;
    // A restored token may be absent or empty. In that case mWatches stays null and the fallback
    // below gives a fresh map, so registered watches survive recreation only when the token
    // resolves.
    if (savedInstanceState != null)
    {
      Cupboard.Token tkn = Cupboard.fromSafe(SAVE_WATCHES, savedInstanceState);
      if (tkn != null)
        mWatches = (Map<Integer, String>)tkn.getSafe();
    }
    if (mWatches == null)
      mWatches = new HashMap<>();

    // The default back handler is tied to this activity's lifecycle. Callbacks added later through
    // addOnBackPressedCallback are registered after it, and the dispatcher gives precedence to the
    // most recently added enabled callback.
    getOnBackPressedDispatcher().addCallback(this, mBackPressedHandler);

    DocumentScannerUtils.instance();
  }

  @Override
  protected void onDestroy()
  {
    // FINAL_DESTROY is published only when the activity ends for real, not when it is recreated
    // for a configuration change such as rotation, so subscribers do not react to rotation.
    if (!isChangingConfigurations())
    {
      Flow.instance()
          .surePublish(FinalDestroy.FINAL_DESTROY, this);
    }

    super.onDestroy();
  }

  @Override
  protected void onPause()
  {
    Logger.get().d(TAG, "onPause() LastActivity: " + YellowFleetApp.getLastActivity() + " Activity: " + getClass().getSimpleName());

    // Releases what onResume acquired: the keep-alive and the MAIN_UI_START execution permission
    // of the pending pool.
    KeepAliveService.release(this);
    PendingPool.instance().disableExecution(PendingPool.Occasion.MAIN_UI_START);

    try
    {
      YellowFleetApp.setLastActivity(getClass().getSimpleName());
      YellowFleetApp.setCurrentActivity("");
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
    }
    catch (Exception ex)
    {
      // Failures in these bookkeeping steps are only logged, and the finally block still closes
      // and clears the NFC manager.
      Logger.get().a(TAG, "onPause()", ex);
    }
    finally
    {
      if (mNfcManager != null)
        mNfcManager.close();
      mNfcManager = null;
    }

    // The subcontractor state is updated on every pause. onStart validates it again: if validation
    // fails, the activity finishes before the communication service is started.
    SCValidation.update(this);

    super.onPause();
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    if (SCValidation.validate(this))
      CommunicationService.actionStartAsync(this);
    else
      finish();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    Logger.get().d(TAG, "onResume()");

    try
    {
      YellowFleetApp.setCurrentActivity(getClass().getSimpleName());
      // The receiver is registered only while the activity is resumed, which is why a stop
      // broadcast sent during a pause has to be replayed below.
      LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, mLocalIntentFilter);
      // A STOP sent while this activity was paused never reached the receiver.
      if (mReconnectDialog != null && !ConnectionRestartTask.isRunning())
        mLocalReceiver.onReceive(this, new Intent(ConnectionRestartTask.ACTION_RECONNECT_STOP));
      // Attached anew on each resume because onPause closes the manager and clears the field.
      mNfcManager = NfcManagerWithHint.attach(this);
    }
    catch (Exception ex)
    {
      Logger.get().a(TAG, "onResume()", ex);
    }

    // The module right is checked again on each resume, so the screen closes as soon as the right
    // is withdrawn.
    if (mModule != null && !ModuleManager.get().isAllowed(mModule.getFlag()))
    {
      Logger.get().d(TAG, "onCreate() No right (" + mModule.getTitleText(this) + ")");

      localToast(R.string.no_module_right, true, false);
      finish();
    }

    // Allows pending work for the MAIN_UI_START occasion to run with this activity as context,
    // until onPause disables it.
    PendingPool.instance().enableExecution(PendingPool.Occasion.MAIN_UI_START, this);
    KeepAliveService.acquire(this);

    // The beacon state check runs off the UI thread. A failure is only logged and does not affect
    // the activity.
    ChainableFuture.runAsync(BeaconScannerManager::checkState)
        .whenCompleteAsync(Logger.onFailedResult(TAG, "BeaconScannerManager.checkState() failed"));
  }

  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // The map itself goes into Cupboard, and only the returned token is serialized into the
    // bundle. onCreate resolves that token again with Cupboard.fromSafe.
    outState.putSerializable(SAVE_WATCHES, Cupboard.instance()
        .put(mWatches));
  }

  /**
   * Filled by the instance initializer below with exactly the two actions handled by the
   * receiver's switch.
   */
  private final IntentFilter mLocalIntentFilter = new IntentFilter();
  {
    mLocalIntentFilter.addAction("de.belmeza.yellowfleetapp.communication.connection_restart_task.start");
    mLocalIntentFilter.addAction("de.belmeza.yellowfleetapp.communication.connection_restart_task.stop");
  }

  private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // A null intent is logged with an empty action and then ignored by the check below.
      Logger.get().d(TAG, "LocalReceiver#onReceive() Action: " + (intent == null ? "" : intent.getAction()));

      if (intent != null && intent.getAction() != null)
      {
        switch (intent.getAction())
        {
          case "de.belmeza.yellowfleetapp.communication.connection_restart_task.start":
            // Only one reconnect dialog at a time; it cannot be closed by the user and goes away
            // only on the stop broadcast, or in onResume when that came while paused.
            if (mReconnectDialog == null)
            {
              // The dialog object is captured in the step callback when CREATE_DIALOG fires, not
              // from the return value here. The result callback is empty because the dialog has no
              // buttons to report.
              BaseDialogInline.advance(BaseActivity.this, 0,
                  new BaseDialog.Builder(BaseActivity.this, R.layout.dialog_reconnect)
                      .setAutoClose(false)
                      .setCancelable(false)
                      .setCancelableByNav(false)
                      .setBlockNfc(true),
                  (activity, data) -> {
                    if (data.step() == BaseDialogInline.Step.CREATE_DIALOG)
                      activity.mReconnectDialog = data.dialog();
                  },
                  (activity, result) -> {
                  })
                  .show();
            }
            break;

          case "de.belmeza.yellowfleetapp.communication.connection_restart_task.stop":
            // Dismissing and clearing the field lets the next start broadcast open a new dialog. A
            // stop with no dialog showing does nothing.
            if (mReconnectDialog != null)
            {
              mReconnectDialog.dismiss();
              mReconnectDialog = null;
            }
            break;
        }
      }
    }
  };

  /**
   * If no module matches the flag, mModule becomes null and the right check in onResume is
   * skipped.
   */
  protected void setModule(long moduleFlag)
  {
    mModule = ModuleManager.get()
        .getModule(moduleFlag);
  }

  /**
   * Records the view's current text as its baseline. ScannableEditTextView is tested first so that
   * its own String-returning getText is used. Any view that is not a TextView kind throws
   * InvalidObjectException.
   */
  public void registerWatch(@NonNull View v) throws InvalidObjectException
  {
    if (v instanceof ScannableEditTextView)
      registerWatch(v, ((ScannableEditTextView)v).getText());
    else if (v instanceof EditText)
      registerWatch(v, ((EditText)v).getText().toString());
    else if (v instanceof TextView)
      registerWatch(v, ((TextView)v).getText().toString());
    else
      throw new InvalidObjectException("Type not supported (" + v.getClass().getSimpleName() + ")");
  }

  /**
   * All supported branches store the same entry; the type checks only reject unsupported views.
   * Registering the same id again overwrites the earlier baseline.
   */
  protected void registerWatch(@NonNull View v, @NonNull String oldValue) throws InvalidObjectException
  {
    if (v instanceof ScannableEditTextView)
      mWatches.put(v.getId(), oldValue);
    else if (v instanceof EditText)
      mWatches.put(v.getId(), oldValue);
    else if (v instanceof TextView)
      mWatches.put(v.getId(), oldValue);
    else
      throw new InvalidObjectException("Type not supported (" + v.getClass()
          .getSimpleName() + ")");
  }

  protected void unregisterWatch(@NonNull View v)
  {
    // Removing an id that was never registered leaves the map unchanged.
    mWatches.remove(v.getId());
  }

  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public boolean hasChanges()
  {
    // Each watch is compared against the view currently found under its id. Views that are missing
    // (null) or of another type are skipped, so they never count as changed. An empty map gives
    // false.
    for (Map.Entry<Integer, String> watch : mWatches.entrySet())
    {
      View v = findViewById(watch.getKey());

      if (v instanceof ScannableEditTextView)
      {
        String curValue = ((ScannableEditTextView)v).getText();
        // Returns on the first difference. For example, a baseline of "" with the current text "A"
        // makes hasChanges return true at once.
        if (!curValue.equals(watch.getValue()))
          return true;
      }
      else if (v instanceof EditText)
      {
        String curValue = ((EditText)v).getText()
            .toString();
        if (!curValue.equals(watch.getValue()))
          return true;
      }
      else if (v instanceof TextView)
      {
        String curValue = ((TextView)v).getText()
            .toString();
        if (!curValue.equals(watch.getValue()))
          return true;
      }
    }
    return false;
  }

  protected void removeFragment()
  {
    // Removes every attached fragment in one transaction and skips null entries. When the list is
    // empty, nothing is committed.
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    if (!fragments.isEmpty())
    {
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      for (Fragment f : fragments)
      {
        if (f != null)
        {
          fragmentTransaction.remove(f);
        }
      }
      fragmentTransaction.commit();
    }
  }

  public void setNfcListener(NfcBaseListener listener)
  {
    Logger.get().d(TAG, getClass().getSimpleName() + "#setNfcListener(" + (listener == null ? "null" : listener.getClass().getSimpleName()) + ")");
    // Passing null restores the built-in routing in onNfcDataReceive.
    mNfcListener = listener;
  }

  public NfcBaseListener getNfcListener()
  {
    return mNfcListener;
  }

  /**
   * NfcBaseListener<br/><br/>
   * Interface which define a listener for receiving nfc data
   */
  @SuppressWarnings("unused")
  public interface NfcBaseListener
  {
    /**
     * Diese Methode ist aufgerufen wenn Daten angekommen sind.
     *
     * @param errorCode   Vorhandener Fehlercode
     * @param errorString Fehlermeldung
     * @param tagId       Tag Id
     * @param data        Daten
     */
    void onNfcBaseDataReceive(int errorCode, String errorString, String tagId, ArrayList<String> data);

    /**
     * <i>Optionaler Listener Aufruf</i> <br>
     * Um daten vorher zu verarbeiten<br>
     *
     * @param result    nfc Daten
     * @param hasDriver Trifft zu wenn zu den Daten ein Fahrer ermittelt wurde
     *
     * @return Ob die Daten verwendet werden sollen oder nicht.
     */
    default boolean catchThisNfcData(NfcResultParser result, boolean hasDriver)
    {
      // The default accepts all data, so a listener that does not override this receives every
      // read and the built-in handling never runs.
      return true;
    }
  }

  /**
   * Tries to extract the driver data and returns an object asynchronously.
   *
   * @param nfcId The NFC id.
   * @param validateDriverLicense Whether the NFC data is a driver license.
   *
   * @return The driver storage on success or <i>null</i> if failed.
   */
  private static ChainableFuture<Driver.Storage> safeExtractDriver(String nfcId, boolean validateDriverLicense)
  {
    // Without licence validation the future completes at once with null, so a driver lookup
    // happens only for driver-licence data. Both branches also return null unless some personal
    // NFC usage exists.
    if (validateDriverLicense)
    {
      // Non-external connections resolve the driver from the local database by NFC id. External
      // ones ask DriverLogin and take the first match.
      return (ConfigurationManager.Connection.getConnection().ConnectionType != ConfigurationManager.Connection.Type.EXTERNAL ?
          ChainableFuture.produceAsync(() -> {
            if (hasPersonalNfcUsages(false))
            {
              String uid = Driver.getParentKeyFromDB(nfcId);
              if (uid != null)
              {
                return new Driver.Storage(uid, Driver.getNameFromDB(nfcId));
              }
            }
            return null;
          }) :

          ChainableFuture.produceAsync(() -> {
            if (hasPersonalNfcUsages(false))
            {
              try
              {
                // Any throwable, including a failed future or an empty result list, is turned into
                // a null driver.
                return DriverLogin.determineDriver(nfcId, true, true).get().get(0);
              }
              catch (Throwable t)
              {
                return null;
              }
            }

            return null;
          }));
    }
    else
    {
      return ChainableFuture.completedFuture(null);
    }
  }

  /**
   * @param nfcResult Daten die per NFC übergeben wurden.
   */
  @Override
  public void onNfcDataReceive(final NfcResult nfcResult)
  {
    Logger.get().d(TAG, "onNfcDataReceive()");

    // NFC data is ignored entirely while the notification manager reports it is running.
    if (NotificationManager.get().isRunning())
    {
      return;
    }

    NfcResultParser parser = new NfcResultParser(nfcResult.getErrorCode(), nfcResult.getTagId(), nfcResult.getData());
    final String nfcData = parser.getResult(true);

    safeExtractDriver(nfcData, parser.isDriverLicense())
        .thenAcceptUI(driver -> {
          // The lookup finishes asynchronously, so the activity may no longer be alive. In that
          // case only a retry toast is shown.
          if (!isStillAlive())
          {
            localToast(R.string.request_imei_retry, true, false);
            return;
          }

          if (mNfcListener != null)
          {
            // If the listener declines the data, it falls through to the built-in routing below.
            // If it accepts, the raw result is forwarded and routing stops.
            if (mNfcListener.catchThisNfcData(parser, driver != null))
            {
              mNfcListener.onNfcBaseDataReceive(nfcResult.getErrorCode(), nfcResult.getErrorMessage(), nfcResult.getTagId(), nfcResult.getData());
              return;
            }
          }

          // When the parser's test fails, processing stops here without a fallback toast.
          if (!parser.test(this, true))
          {
            return;
          }

          // Routing priority is person id or a resolved driver, then event, then driver licence,
          // then the text-only toast. The tag's own driver status is passed on, so the logon
          // option counts only when isDriver is false.
          if (parser.isPersId() || driver != null)
          {
            if (hasPersonalNfcUsages(Driver.get().isDriver(nfcData)))
            {
              nfcPersIdDialog(parser, Driver.get().isDriver(nfcData), driver);
              return;
            }
          }
          if (parser.isEvent())
          {
            nfcEventDialog(parser);
            return;
          }

          // A licence reaches this point when no personal usage applies. It is enqueued as a
          // manual check, or a toast is shown if the module is off.
          if (parser.isDriverLicense())
          {
            if (ModuleManager.get().isAllowed(ModuleManager.EModule.DRIVER_LICENSE.mask()))
            {
              new DriverLicenseCheck.Builder()
                  .setDriverLicense(nfcData)
                  .setSource(DriverLicenseCheck.Source.MANUAL)
                  .build().enqueue();
            }
            else
            {
              localToast(R.string.driver_license_module_disabled, false, false);
            }
            return;
          }

          localToast(R.string.data_nfc_tag_has_only_text_information, true, false);
        })
        .whenCompleteAsync(Logger.onFailedResult(TAG, "onNfcDataReceive() failed"));
  }

  private void nfcEventDialog(NfcResultParser parser)
  {
    Logger.get().d(TAG, "nfcEventDialog()");

    // Without the event module, no dialog is shown and the user gets a highlighted toast instead.
    if (!ModuleManager.get().isAllowed(ModuleManager.EModule.EVENT.mask()))
    {
      localToast(R.string.no_activities, true, true);
    }
    else
    {
      String nfc = parser.getResult(true);
      // Only the positive action sends anything. The NFC result serves as both the event key and
      // part of its subject.
      BaseDialogInline.advance(this, 1,
          new BaseDialog.Builder(this)
              .setTitle(R.string.event_dlg_title)
              .setMessage(R.string.event_dlg_msg)
              .setNegativeButton(R.string.cancel)
              .setPositiveButton(R.string.event_dlg_pos)
              .setCancelable(false)
              .setCancelableByNav(false)
              .setBlockNfc(true),
          null,
          (activity, result) -> {
            if (result.action() == BaseDialog.ACTION_POSITIVE)
            {
              EventKeysTable table = new EventKeysTable();
              table.setSubject("NFC-Tag: " + nfc);
              table.setKey(nfc);
              // The event is sent with a GPS requirement, and the outcome is reported by toast. An
              // error is also logged at debug level.
              PNAProcessor.number(221)
                  .addValues(table.toJson())
                  .requireGps()
                  .handleExt()
                  .whenCompleteAsync((l, e) -> {
                    if (e != null)
                    {
                      Logger.get().d(TAG, "nfcEventDialog()", e);
                      localToast(R.string.event_sent_error, false, false);
                    }
                    else
                    {
                      localToast(R.string.event_sent_ok, false, true);
                    }
                  });
            }
          })
          .showForResult(1);
    }
  }

  /**
   * PersonalNfcUsage<br/><br/>
   * Überprüft ob es für gelesene Nfc Daten personenbezogene Verarbeitungsmöglichkeiten gibt.
   *
   * @return TRUE, wenn mindestens eine Anwendungsmöglichkeit gefunden wurde.
   */
  private static boolean hasPersonalNfcUsages(boolean hasDriver)
  {
    // True if any processor is registered for "persid/plain", if either worktime module is
    // allowed, or if display authentication is used and there is no driver. For example: with no
    // processors, no worktime, display auth on and hasDriver false, the result is true.
    return MessageRegistrar.get()
            .registeredForNfc("persid/plain") > 0 ||
        ModuleManager.get()
            .isAllowed(ModuleManager.EModule.WORKTIME_V2.mask()) ||
        ModuleManager.get()
            .isAllowed(ModuleManager.EModule.WORKTIME_V3.mask()) ||
        (Driver.get().useDisplayAuth() && !hasDriver);
  }

  @SuppressWarnings("unchecked")
  private void nfcPersIdDialog(NfcResultParser data, boolean hasDriver, final Driver.Storage driver)
  {
    // Prepare a extendable array.
    List<String>[] options = MessageRegistrar.get().getNfcProcessors("persid/plain");

    // Append the worktime module if needed.
    if (ModuleManager.get()
            .isAllowed(ModuleManager.EModule.WORKTIME_V2.mask()) ||
        ModuleManager.get()
            .isAllowed(ModuleManager.EModule.WORKTIME_V3.mask()))
    {
      options[0].add("worktime");
      options[1].add(getString(R.string.action_worktime_booking));
    }

    // Check if driver license check is available for the current nfc data.
    boolean allowDriverLicenseCheck = data.isDriverLicense() && ModuleManager.get()
        .isAllowed(ModuleManager.EModule.DRIVER_LICENSE.mask());

    // Append the driver logon option if needed.
    if (Driver.get()
        .useDisplayAuth() && !hasDriver)
    {
      options[0].add("driver_logon");

      // The logon label gets the licence-check appendix because choosing logon will also run the
      // licence check.
      if (allowDriverLicenseCheck)
        options[1].add(getString(R.string.action_driver_logon) + " (" + getString(R.string.driver_license_check_appendix) + ")");
      else
        options[1].add(getString(R.string.action_driver_logon));
    }

    // Append the driver license check as last option.
    if (allowDriverLicenseCheck)
    {
      options[0].add("driver_license_check");
      options[1].add(getString(R.string.driver_license_check));
    }

    // No option available.
    if (options[0].isEmpty())
    {
      localToast(R.string.person_nfc_no_module, true, true);
      return;
    }

    // Cache the options for use in the callback.
    final String[] options_ = options[0].toArray(new String[0]);

    // Build and show the dialog.
    BaseDialogInline.advance(this, 1,
        new BaseDialog.Builder(this)
            .setTitle(R.string.person_nfc_autodetect_title)
            .setCancelable(false)
            .setCancelableByNav(false)
            .setBlockNfc(true)
            .setPositiveButton(android.R.string.cancel)
            .setSingleChoiceList(false, options[1].toArray(new String[0]), -1),
        null,
        (activity, result) -> {
          // A list pick arrives as ACTION_INPUT with its index. For example, with two registered
          // processors plus worktime, index 2 maps to "worktime".
          if (result.action() == BaseDialog.ACTION_INPUT && result.result() >= 0)
          {
            try
            {
              String action = options_[result.result()];

              // The registered processors get the first chance. A true result means they handled
              // the action, and the built-in cases are skipped.
              boolean hijack = MessageRegistrar.get().processNfc(this, action, data);
              if (hijack)
                return;

              switch (action)
              {
                case "driver_logon":
                {
                  // After logon, a licence check follows only when it was allowed. It carries the
                  // driver found by the earlier lookup, which may be null.
                  DriverLogin.logon(data.getResult(true), DriverLogin.Source.NFC, TAG, this);

                  if (!allowDriverLicenseCheck)
                    return;

                  // Pass the requested driver to the driver license check
                  new DriverLicenseCheck.Builder()
                      .setDriver(driver)
                      .setDriverLicense(data.getResult(true))
                      .setSource(DriverLicenseCheck.Source.MANUAL)
                      .build().enqueue();
                  break;
                }

                case "driver_license_check":
                  // In case of simply driver license check the driver has to be reset
                  new DriverLicenseCheck.Builder()
                      .setDriver(null)
                      .setDriverLicense(data.getResult(true))
                      .setSource(DriverLicenseCheck.Source.MANUAL)
                      .build().enqueue();
                  break;

                case "worktime":
                  // WORKTIME_V3 is preferred. V2 is used only when no V3 module exists. If neither
                  // exists, nothing is launched.
                  ModuleItem item = ModuleManager.get().getModule(ModuleManager.EModule.WORKTIME_V3.mask());
                  if (item == null)
                    item = ModuleManager.get().getModule(ModuleManager.EModule.WORKTIME_V2.mask());

                  if (item != null)
                    item.launchWithArguments(this, Pair.create("nfc_id", data.getResult(true)));
                  break;
              }
            }
            catch (Throwable t)
            {
              // Failures from processors, logon or launch are logged, and the dialog result is
              // dropped.
              Logger.get().e(TAG, "nfcPersIdDialog()", t);
            }
          }
        })
        .showForResult(1);
  }

  /** @deprecated Use {@link #addOnBackPressedCallback(Executable)} instead */
  @Deprecated
  public void setOnBackPressListener(@Nullable Producer<Boolean> listener)
  {
    this.mBackPressListener = listener;
  }

  private final OnBackPressedCallback mBackPressedHandler = new OnBackPressedCallback(true)
  {
    @Override
    public void handleOnBackPressed()
    {
      // The default is to finish. The listener keeps the activity open by returning true, and an
      // exception from it is ignored, so the activity finishes in that case.
      boolean doFinish = true;

      if (mBackPressListener != null)
      {
        try { doFinish = !mBackPressListener.make(); } catch (Throwable ignored) {}
      }

      if (doFinish)
        finish();
    }
  };

  /**
   * Owns a temporary back callback. Running the wrapper ends the callback's effect and hands back
   * control to the default handler.
   */
  private class LocalBackWrapper implements Executable
  {
    private final OnBackPressedCallback mCb;

    private LocalBackWrapper(@NonNull Executable callback)
    {
      mCb = new OnBackPressedCallback(true)
      {
        @Override
        public void handleOnBackPressed()
        {
          // Throwables from the caller's callback are logged so they do not escape the back
          // dispatch.
          try
          { callback.run(); }
          catch (Throwable t)
          {
            Logger.get().e(TAG, "addOnBackPressedCallback() back pressed failed", t);
          }
        }
      };
    }

    @Override
    public void run()
    {
      // Removes the temporary callback first and then re-enables the default handler, so back
      // finishes the activity again.
      mCb.remove();
      mBackPressedHandler.setEnabled(true);
    }
  }

  /**
   * Adds back press handler in affect with the start of the callback and the ability to cancel.
   *
   * @param onBackPressedCallback The callback to run.
   *
   * @return The termination handler.
   */
  public Executable addOnBackPressedCallback(@NonNull Executable onBackPressedCallback)
  {
    // The default handler is disabled so that back does not finish the activity while the caller's
    // callback is active.
    mBackPressedHandler.setEnabled(false);

    LocalBackWrapper wrapper = new LocalBackWrapper(onBackPressedCallback);
    getOnBackPressedDispatcher().addCallback(this, wrapper.mCb);

    return wrapper;
  }

  /**
   * Published from onDestroy with the finishing activity. Its event name is "Global.Flow.Event"
   * followed by the constant name, which gives "Global.Flow.EventFINAL_DESTROY".
   */
  public enum FinalDestroy implements Flow.Occurrence
  {
    FINAL_DESTROY;

    @Override
    public String event() { return "Global.Flow.Event" + this; }
  }

  public void openFile(@NonNull Consumer<Uri> consumer, @NonNull String mimeType)
  {
    // Uses the registration set up in onCreate. The consumer receives the Uri only after the
    // picker returns.
    mOpenFile.launch(Pair.create(consumer, mimeType));
  }

  /**
   * Returns false, so this activity never forces the NFC hint; subclasses may override it.
   */
  @Override
  public boolean forceShowNfcHint() { return false; }

  /**
   * Gives back a {@link Runnable} which is called after the <i>nfc miscall</i> hint is shown.
   *
   * @return Do whatever you wish to do.
   */
  @Override
  public Runnable onCompletionNfcHint() { return null; }
}
