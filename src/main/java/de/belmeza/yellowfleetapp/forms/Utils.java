/*
 * Helpers for stored forms kept in PnfProvider. One checks whether a draft with status
 * STATUS_DO_NOT_SEND exists for a dialog id, and another renames a saved form in the background.
 * The two determineSurePnfID variants show a progress dialog, search for a free pnfid off the UI
 * thread, then dismiss the dialog and hand the id to the callback on the UI thread. The fragment
 * variant re-resolves the fragment through the activity's fragment manager. The activity variant
 * starts the search only once its dialog exists, and finishes the activity with RESULT_CANCELED
 * when no id or no dialog comes back.
 */
package de.belmeza.yellowfleetapp.forms;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.forms.ui.FormFragment;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.util.concurrent.atomic.AtomicReference;

public class Utils
{
  public static final String FORMS_TAG = "YFForms";
  public static final String FORMS_TAG_UI = "YFForms-UI";
  public static final String FORM_TAG = "YFForm";
  public static final String FORM_TAG_UI = "YFForm-UI";
  public static final String FORM_TAG_BACKEND = "YFForm-Backend";
  public static final String F_TAG = FormFragment.class.getName() + ".fm.tag";

  /**
   * Returns true when the provider has at least one row with this dialogid and the do-not-send
   * status; moveToFirst is false on an empty cursor.
   */
  public static boolean savedFormForThisDraft(long dialogid)
  {
    boolean saved;

    final Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.CONTENT_URI, null, "status = ? AND dialogid = ? ", new String[]{String.valueOf(MSG_STATE.STATUS_DO_NOT_SEND.toDB()), String.valueOf(dialogid)}, null);
    try
    {
      saved = c.moveToFirst();
    } finally
    {
      if (c != null)
        c.close();
    }
    return saved;
  }

  public static <F extends Fragment> void determineSurePnfID(final F fragment, final BiConsumer<F, Long> callback)
  {
    final Class<?> fClass = fragment.getClass();
    final String fTag = fClass.getName();
    final BaseDialogInline.CurrentDialog dialog = new BaseDialogInline.CurrentDialog();

    // The search is chained after the dialog opens, and the completion handler runs on the UI
    // thread; the CurrentDialog holder supplies the activity that owned the dialog.
    BaseDialogInline.openProgressDialog(fragment, dialog, R.string.forms_create_uniq_pnfid)
        .thenApplyAsync(v -> lookingForUniqueID())
        .whenCompleteUI((pnfid, t) ->
        {
          final AppCompatActivity activity = dialog.dismiss();
          // pnfid is null only when the search failed; in that case the dialog is dismissed and
          // the callback is never called.
          if (pnfid != null)
          {
            final FragmentManager fm = activity.getSupportFragmentManager();
            Fragment currentFragment = null;
            // The first attached fragment of the same runtime class wins; if there is none, the
            // tag lookup below is tried, and as a last resort the fragment object passed in.
            for (final Fragment fmt : fm.getFragments())
            {
              if (fClass.isInstance(fmt))
              {
                currentFragment = fmt;
                break;
              }
            }

            if (null == currentFragment)
            {
              // Fall back to the fragment registered under its class name
              currentFragment = fm.findFragmentByTag(fTag);
            }

            ((BiConsumer) callback).consume(null != currentFragment ? currentFragment : fragment, pnfid);
          }
        });
  }

  public static <A extends BaseActivity> void determineSurePnfID(final A activity, final BiConsumer<A, Long> callback)
  {
    // Completed in the CREATE_DIALOG step, so the id search cannot start before the dialog is
    // stored in currentDialog.
    final ChainableFuture<Object> onAttach = ChainableFuture.incompleteFuture();
    final AtomicReference<Dialog> currentDialog = new AtomicReference<>(null);

    BaseDialogInline.advance(activity,
                             1,
                             new BaseDialog.Builder(activity, R.layout.view_progressbar2)
                                 .setCancelable(false)
                                 .setCancelableByNav(false)
                                 .setBlockNfc(true),
                             (act, dialog) ->
                             {
                               // Only the creation step is handled; every other step falls through
                               // the switch.
                               switch (dialog.step())
                               {
                                 case CREATE_DIALOG:
                                   currentDialog.set(dialog.dialog());
                                   onAttach.complete(null);
                                   final TextView progressMessage = dialog.dialog().findViewById(R.id.progressMessage);
                                   progressMessage.setText(R.string.forms_create_uniq_pnfid);
                                   break;
                               }
                             },
                             (act, result) ->
                             {
                             }).showForResult(1);

    onAttach.thenApplyAsync((v) -> lookingForUniqueID())
        .whenCompleteUI((pnfid, t) ->
        {
          // getAndSet(null) takes the dialog at most once, so it is dismissed only here.
          final Dialog dialog = currentDialog.getAndSet(null);
          if (null != dialog)
          {
            // The result goes to the dialog's owner activity rather than the activity argument.
            final BaseActivity currentActivity = (BaseActivity) dialog.getOwnerActivity();
            dialog.dismiss();

            if (null != pnfid)
              ((BiConsumer) callback).consume(currentActivity, pnfid);
            else
            {
              // A failed search cancels and closes the activity instead of calling back.
              currentActivity.setResult(Activity.RESULT_CANCELED, null);
              currentActivity.finish();
            }
          } else
          {
            activity.setResult(Activity.RESULT_CANCELED, null);
            activity.finish();
          }
        });
  }

  /**
   * Starts at the current Unix time in seconds and counts up while a row already uses the value as
   * pnfid or parentpnfid. For example, if 1000 is free it returns 1000; if 1000 and 1001 are taken
   * it returns 1002. The counter stops after 101 conflicts, and the last incremented value is
   * returned without another query.
   */
  private static long lookingForUniqueID()
  {
    long pnfid = System.currentTimeMillis() / 1000L;
    int i = 100;
    while (true)
    {
      Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.URI, new String[]{"pnfid"}, "pnfid = ? OR parentpnfid = ?", new String[]{String.valueOf(pnfid), String.valueOf(pnfid)}, null);
      try
      {
        if ((c != null) && c.moveToFirst())
        {
          pnfid++;
        } else break;
      } finally
      {
        if (c != null)
          c.close();
      }
      if (i-- <= 0)
        break;
    }
    return pnfid;
  }

  /**
   * Returns at once. The update of ctitle for every row with this pnfid runs asynchronously, and a
   * failure is handed to the logger under FORM_TAG.
   */
  public static void changeTitleOfSavedForm(final long pnfid, final String title)
  {
    ChainableFuture.runAsync(() ->
    {
      final ContentValues v = new ContentValues();
      v.put("ctitle", title);
      YellowFleetApp.getAppContext().getContentResolver().update(PnfProvider.URI, v, "pnfid = ?", new String[]{String.valueOf(pnfid)});
    })
        .whenCompleteAsync(Logger.onFailedResult(FORM_TAG, "changeTitleOfSavedForm()"));
  }
}
