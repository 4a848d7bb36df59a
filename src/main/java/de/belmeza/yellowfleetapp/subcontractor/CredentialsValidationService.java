/*
 * Runs a periodic background credential check. An alarm starts this service. If the subcontractor
 * manager reports itself valid, the service holds a partial wake lock, runs loginCheck and then
 * schedules the next alarm. The chain ends when the manager is not valid or loginCheck throws,
 * because setAlarm is then not reached. setAlarm and clearAlarm build the alarm the same way, so a
 * cancel matches the scheduled one.
 */
package de.belmeza.yellowfleetapp.subcontractor;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.base.ForegroundIntentService;
import de.belmeza.yellowfleetapp.core.utils.Alarm;
import de.belmeza.yellowfleetapp.core.utils.Notifications;
import de.belmeza.yellowfleetapp.logger.Logger;

public class CredentialsValidationService extends ForegroundIntentService {

    private static final String     TAG = "CredentialsValidationService";

    /**
     * Milliseconds; the wake lock expires by itself after 20 s even if the release in finally is
     * never reached.
     */
    private static final long       WAKELOCK_TIMEOUT = 20000;
    /**
     * The same request code in setAlarm and clearAlarm lets clearAlarm cancel exactly the alarm
     * set here.
     */
    private static final int        RECEIVER_ID = 9877;


    public CredentialsValidationService() {
        super(TAG);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "onHandleIntent()");

        super.onHandleIntent(intent);

        // When this is false no work is done and no new alarm is set.
        if (SubcontractorManager.get().isValid(true)) {
            PowerManager.WakeLock wakelock = null;

            try {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":" + TAG);
                wakelock.acquire(WAKELOCK_TIMEOUT);

                SubcontractorManager.get().loginCheck();

                setAlarm(this);
            }
            catch (Exception e) {
                Logger.get().e(TAG, "onHandleIntent()", e);
            }
            finally {
                // The wake lock is null when getting it failed, and release errors are only logged
                // so they do not escape the service.
                if (wakelock != null) {
                    try {
                        wakelock.release();
                    }
                    catch (Exception e) {
                        Logger.get().e(TAG, "onHandleIntent()", e);
                    }
                }
            }
        }
    }


    @Override
    protected long getNotificationId() {
        return -8;
    }

    @Override
    protected Notification getNotification() {
        return Notifications.get().build(getNotificationId(), 0, getString(R.string.app_name),
                getString(R.string.subcontractor_credentials_check), true, null);
    }

    public static void setAlarm(Context context) {
        setAlarm(context, SubcontractorManager.get().getCredentialsCheckInterval());
    }

    public static void setAlarm(Context context, int checkInterval) {
        Logger.get().d(TAG, "setAlarm()");

        // interval is given in minutes
        long next = System.currentTimeMillis() + checkInterval * 60000;

        new Alarm(3, TAG)
                .setRequestCode(RECEIVER_ID)
                .setIntent(new Intent(context, CredentialsValidationService.class))
                .setFlags(0)
                .setOverride(2)
                .alarm(next);
    }

    public static void clearAlarm(Context context) {
        new Alarm(3, TAG)
                .setRequestCode(RECEIVER_ID)
                .setIntent(new Intent(context, CredentialsValidationService.class))
                .cancel();
    }
}
