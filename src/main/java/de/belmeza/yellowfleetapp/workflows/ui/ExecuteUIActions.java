/*
 * Carries out UI actions described by JSON data or coordinates: a dialog showing a headline and
 * content with a single OK button, an external view of a URL, or navigation to a
 * latitude/longitude. The dialog and URL actions run through ChainableFuture.runAsyncUI with the
 * application context, and any failure goes to the Logger.onFailedResult handler. Navigation
 * instead needs an activity, read from the shared activity field, which callers must fill
 * beforehand, or the call does nothing.
 */
package de.belmeza.yellowfleetapp.workflows.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;

import androidx.appcompat.R;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class ExecuteUIActions
{
  private static final String         TAG      = "ExecuteUIActions";
  /**
   * Weak so a stored activity can still be collected; startNavigation treats an unset or collected
   * reference alike and returns early.
   */
  public static final  AtomicReference<WeakReference<BaseActivity>> activity = new AtomicReference<>(null);
  
  public static void showDialog(JSONObject jsonObject)
  {
    if (jsonObject == null) { return; }
  
    ChainableFuture.runAsyncUI(() ->
    {
      Context context = YellowFleetApp.getAppContext();
      // JSONObject.getString throws when a key is missing, so the task fails before any dialog is
      // built.
      String title = jsonObject.getString("headline");
      String content = jsonObject.getString("content");
    
      Logger.get().d(TAG, "applyState() title: " + title + " content: " + content);
    
      // The dialog can only be dismissed with OK, since back presses and outside taps are disabled
      // by setCancelable(false).
      AlertDialog dialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog)
                             .setTitle(title)
                             .setMessage(content)
                             .setCancelable(false)
                             .setPositiveButton(android.R.string.ok, (dialogInterface, i) ->
                             {
                               dialogInterface.dismiss();
                             })
                             .create();
    
      // Show the dialog above other apps, since it is started from the application context
      Objects.requireNonNull(dialog.getWindow()).setType(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
    
      dialog.show();
    })
              .whenCompleteAsync(Logger.onFailedResult(TAG, "showDialog() failed"));
  }
  
  public static void showURL(JSONObject jsonObject)
  {
    if (jsonObject == null) { return; }
    
    ChainableFuture.runAsyncUI(() ->
    {
      String url = jsonObject.getString("url");
      
      Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, or
      // Android refuses the start.
      webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      
      YellowFleetApp.getAppContext().startActivity(webIntent);
    })
              .whenCompleteAsync(Logger.onFailedResult(TAG, "showURL() failed"));
  }
  
  public static void startNavigation(double lat, double lon)
  {
    WeakReference<BaseActivity> activity = ExecuteUIActions.activity.get();
    BaseActivity ctx = activity != null ? activity.get() : null;
    // Both a never-set reference and a collected activity end here without any message.
    if (ctx == null) { return; }
  
    try
    {
      // Any exception from the navigator is only logged, so callers never see it.
      Navigator.get().navigation(ctx, lat, lon, "");
    }
    catch (Exception e)
    {
      Logger.get().e(TAG, "startNavigation()", e);
    }
  }
}
