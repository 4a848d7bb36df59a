/*
 * Checks whether exact alarms may be scheduled, and shows a dialog about the missing permission.
 * The dialog's OK and close buttons end in the caller's dismiss callback.
 */
package de.belmeza.yellowfleetapp.receiver;

import android.app.AlarmManager;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import de.belmeza.auth.AuthenticationDialogs;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;

public class OnAlarmExactPermission {

    public static boolean granted(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Reads the current grant from the system each call rather than caching it.
        return alarmManager.canScheduleExactAlarms();
    }

    public static <A extends AppCompatActivity> void showDescription(A cxt, BiConsumer<A, BaseDialogInline.Result> dismiss) {
        // The two setCancelable calls are both given false, so the buttons are the intended way to
        // close the dialog.
        BaseDialog.Builder dlg = new BaseDialog.Builder(cxt)
                                       .setTitle(R.string.app_name)
                                       .setMessage(R.string.exact_alarm_permission_missing)
                                       .setCancelable(false)
                                       .setCancelableByNav(false)
                                       .setPositiveButton(android.R.string.ok)
                                       .setNegativeButton(R.string.permission_dlg_close);

        // The dismiss callback receives the activity and the dialog result. The dialog is shown
        // under AuthenticationDialogs.D_TAG with request code 1 and a null target.
        BaseDialogInline.advance(cxt, 1, dlg, null, dismiss)
                .showForResult(null, 1, AuthenticationDialogs.D_TAG);
    }
}
