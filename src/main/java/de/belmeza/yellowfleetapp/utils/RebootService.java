/*
 * Reboots supported terminals once a day by opening the power dialog and clicking its restart
 * label through accessibility. On connection it reads the configured time from shared preferences
 * (03:00 if none is stored) and schedules a Timer for the next time that hour and minute come
 * round. It also subscribes to a Flow event, so a config change cancels the timer and schedules it
 * again. When the timer fires, the reboot starts on the UI thread if the app is in the foreground;
 * otherwise it is pushed back. Stopping cancels the timer, unsubscribes, disables the service and
 * publishes a toggle event.
 */
package de.belmeza.yellowfleetapp.utils;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.yellowfleetapp.core.config.MainUIConfigurator;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class RebootService extends AccessibilityService {

    private static final String TAG = "RebootService";

    /**
     * Labels are matched by findAccessibilityNodeInfosByText. The German list is chosen when the
     * default locale language is "de".
     */
    private static final String[] DE_REBOOT_WORDING         = new String[]{ "Neustart", "Reboot"};
    private static final String[] CONFIRMATION_WORDING      = new String[]{ "OK" };
    private static final String[] EN_REBOOT_WORDING         = new String[]{ "Restart", "Reboot" };

    /**
     * isDeviceAllowed compares Build.MODEL against these entries exactly. The manufacturer
     * comparison there ignores case.
     */
    private static final List<String> ALLOWED_DEVICES       = List.of("mdt765", "mdt760", "mdt740");

    /**
     * Set when the power dialog is opened. Events are searched only while this flag or
     * mWait4Confirmation is true.
     */
    private boolean mPerformingReboot       = false;
    /**
     * Becomes true only on the mdt740, after the restart click, so the next search looks for the
     * "OK" label instead.
     */
    private boolean mWait4Confirmation      = false;
    /** Timer to trigger the restart */
    private Timer   mRestartTimer           = null;
    // Flow subscription id
    private long    mFlow         = 0L;

    public static boolean isDeviceAllowed() {
        return Build.MANUFACTURER.equalsIgnoreCase("Topicon") && ALLOWED_DEVICES.contains(Build.MODEL);
    }

    /* #############################################################################################
     * Override
     ############################################################################################# */

    @Override
    protected void onServiceConnected() {
        Logger.get().d(TAG, "onServiceConnected()");
        super.onServiceConnected();
        init();
    }

    @Override
    public void onDestroy() {
        Logger.get().i(TAG, "onDestroy()");
        stopService();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.get().i(TAG, "onUnbind()");
        stopService();
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Each event's source tree is searched. fetchChildren returns at once unless a reboot or
        // confirmation is pending.
        fetchChildren(0, event.getSource());
    }

    @Override
    public void onInterrupt() {

    }

    /* #############################################################################################
     * Private functions
     ############################################################################################# */

    private void init() {
        Logger.get().i(TAG, "init() - Manufacturer: " + Build.MANUFACTURER + " - Model: " + Build.MODEL);
        loadConfig();
        // The subscription id is kept so stopService can unsubscribe.
        mFlow = Flow.instance().subscribe(FlowEvent.REBOOT_SERVICE_RELOAD_CONFIG, o -> receiveFlow());
        sendRebootServiceFlow();
    }

    private void loadConfig() {
        Logger.get().i(TAG, "loadConfig()");

        Calendar calendar = Calendar.getInstance();
        // A stored value of -1 means no time was saved. Only the hour and minute of a stored
        // timestamp are used; its date is ignored.
        final long lastSetting = PreferenceManager.getDefaultSharedPreferences(this)
                .getLong("pref_auto_restart_time", -1L);
        if (lastSetting == -1L) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, 3);
            calendar.set(Calendar.MINUTE, 0);
        } else {
            calendar.setTimeInMillis(lastSetting);
        }
        // Example: a stored timestamp at 22:30 on any day results in scheduleReboot(22, 30).
        scheduleReboot(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    private void stopTimer() {
        if (mRestartTimer != null) {
            mRestartTimer.cancel();
            // Setting the field to null marks that no restart is pending.
            mRestartTimer.purge();
            mRestartTimer = null;
        }
    }

    private void receiveFlow() {
        Logger.get().d(TAG, "receiveFlow()");
        // Cancelling and rescheduling run on the UI thread, the same thread performReboot runs on.
        ChainableFuture.runAsyncUI(() -> {
            stopTimer();
            loadConfig();
        });
    }

    public void stopService() {
        stopTimer();
        Flow.instance().unsubscribe(mFlow);
        mFlow = 0L;
        // onDestroy and onUnbind both call this method. A second call finds no timer and a zero
        // subscription id.
        disableSelf();
        sendRebootServiceFlow();
    }

    private boolean fetchChildren(int cnt, AccessibilityNodeInfo node){
        // The null check also covers events without a source node.
        if((!mPerformingReboot && !mWait4Confirmation) || node == null)
            return false;

        String[] toLookFor;
        if(Locale.getDefault().getLanguage().equals("de"))
            toLookFor = DE_REBOOT_WORDING;
        else
            toLookFor = EN_REBOOT_WORDING;
        // While a confirmation is pending, the "OK" label replaces the language-specific labels.
        if(mWait4Confirmation)
            toLookFor = CONFIRMATION_WORDING;

        // go through all and seek for the text to press ...
        for(String s : toLookFor){
            List<AccessibilityNodeInfo> actions = node.findAccessibilityNodeInfosByText(s);
            if(actions != null && !actions.isEmpty()){
                // Only the first match is tried: either it or its direct parent is clicked. The
                // method returns either way, so later matches and later labels are not checked.
                for(AccessibilityNodeInfo ani : actions){
                    if(ani.isClickable())
                        return performClick(ani);
                    AccessibilityNodeInfo parent = ani.getParent();
                    return parent.isClickable() && performClick(parent);
                }
            }
        }

        // nothing found, so lets go deeper ...
        for(int i=0;i<node.getChildCount();i++){
            // The search is depth-first over the children in order and stops at the first click
            // that succeeds.
            if(fetchChildren(cnt+1, node.getChild(i)))
                return true;
        }

        // in the node tree we could not find anything ...
        return false;
    }

    private boolean performClick(AccessibilityNodeInfo node) {
        node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        // On the mdt740 a second click on an "OK" confirmation follows, so the service keeps
        // listening after the first click, and stops listening after the confirmation click.
        mWait4Confirmation = mPerformingReboot && Objects.equals(Build.MODEL, "mdt740");
        // Example on the mdt740: the restart click sets mWait4Confirmation to true. The following
        // "OK" click sets it back to false, because mPerformingReboot is already false by then.
        mPerformingReboot = false;
        return true;
    }

    private void performReboot() {
        Logger.get().d(TAG, "performReboot() - Foreground: " + AppUtils.ForegroundDetector.instance().isInForeground());
        // If the app is not in the foreground, loadConfig reschedules. The target second has just
        // passed, so the new time lands on the next day.
        if (AppUtils.ForegroundDetector.instance().isInForeground()) {
            mPerformingReboot = true;
            // Only the system power menu is opened here. The restart button is clicked later, from
            // onAccessibilityEvent.
            performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
        } else
            loadConfig();
    }

    private void scheduleReboot(int h, int m) {
        // On devices that are not allowed, or when the app is not configured as a terminal, no
        // timer is created.
        if(!isDeviceAllowed() || !MainUIConfigurator.instance().isTerminal())
            return;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, m);
        calendar.set(Calendar.SECOND, 0);

        // if time is in the past, we need to add one day !
        if(calendar.getTimeInMillis() - System.currentTimeMillis() < 0)
            calendar.add(Calendar.DAY_OF_MONTH, 1);

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        Logger.get().d(TAG, "schedule Restart for: " + sdf.format(calendar.getTimeInMillis()));

        // just start a new one !
        stopTimer();
        mRestartTimer = new Timer();
        // The delay is the number of milliseconds until the target time. The TimerTask runs on the
        // Timer's own thread, so the reboot is posted to the UI thread.
        mRestartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ChainableFuture.runAsyncUI(() -> performReboot());
            }
        }, calendar.getTimeInMillis() - System.currentTimeMillis());
    }

    private void sendRebootServiceFlow() {
        // The event is published with a null payload, both when the service starts and when it
        // stops.
        Flow.instance().surePublish(FlowEvent.REBOOT_SERVICE_TOGGLED, null);
    }
}
