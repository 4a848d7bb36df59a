/*
 * Posts system notifications for two themes, each with its own notification channel, through a
 * lazily created singleton. A per-theme channel number is cached in mChannelNum, persisted in the
 * default shared preferences and built into the channel ID; when an ACTIONED channel has been
 * switched off, show deletes it, raises the number and posts on a fresh channel. The String-based
 * show does all the work in a background task while holding the lock on mChannelNum, and the
 * resource-ID and module overloads only resolve strings, intents and icons before calling it.
 * Removal cancels by the same integer ID that was used to post.
 */
package de.belmeza.yellowfleetapp.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.receiver.OnDismissDriverLicenseCheckReceiver;

import java.util.Arrays;
import java.util.Objects;

/**
 * The way to notify multiple targets.
 */

public class MultiTargetNotify
{
    /**
     * Created on the first call of instance() and guarded by that synchronized method.
     */
    private static MultiTargetNotify gInstance = null;
    private static final String TAG = "NotificationManager-Nova";

    /**
     * Each theme holds the name and description resources for its channel, a base channel ID and
     * the preference key for its channel number; both strings join the given base name with this
     * class's fully qualified name, in opposite order.
     */
    public enum NotifyTheme
    {
        ACTIONED("yf.multi.notify.actioned", R.string.multi_notify_channel_name_action, R.string.multi_notify_channel_name_actioned_desc),
        INFORM("yf.multi.notify.inform", R.string.multi_notify_channel_name_inform, R.string.multi_notify_channel_name_inform_desc);

        private final int    	mDescription;
        private final int    	mName;
        private final String	mChannelBaseName;
        private final String	mPrefName;

        NotifyTheme(String psBaseName, int piName, int piDescription)
        {
            mName            = piName;
            mDescription     = piDescription;
            mChannelBaseName = psBaseName + MultiTargetNotify.class.getName();
            mPrefName        = MultiTargetNotify.class.getName() + psBaseName;
        }
    }

    /**
     * One slot per theme, indexed by ordinal: -1 means not yet loaded from preferences, 0 means
     * the unnumbered base channel, and n > 0 the n-th replacement channel.
     */
    private final int[] mChannelNum;

    /**
     * @return the gInstance
     */
    public static synchronized MultiTargetNotify instance()
    {
        if(gInstance == null)
            gInstance = new MultiTargetNotify();
        return gInstance;
    }

    private MultiTargetNotify()
    {
        mChannelNum = new int[NotifyTheme.values().length];
        // Every slot starts at -1 so that retrieveChannel loads it from preferences on first use.
        Arrays.fill(mChannelNum, -1);
    }

    private String retrieveChannel(Context pApplicationContext, NotifyTheme pTheme)
    {
        // Loaded once per theme in each process; a missing preference gives 0.
        if(mChannelNum[pTheme.ordinal()] == -1)
        {
            mChannelNum[pTheme.ordinal()] = PreferenceManager.getDefaultSharedPreferences(pApplicationContext).getInt(pTheme.mPrefName, 0);

        }
        // Example: a stored number 2 for INFORM yields "bp.2" followed by the base ID; with 0 the
        // base ID is used unchanged.
        if(mChannelNum[pTheme.ordinal()] != 0)
        {
            return "bp." + mChannelNum[(pTheme.ordinal())] + pTheme.mChannelBaseName;
        } else {
            return pTheme.mChannelBaseName;
        }
    }

    private void updateChannel(Context pApplicationContext, NotifyTheme pTheme)
    {
        // Writes the cached number back; apply persists it asynchronously.
        PreferenceManager.getDefaultSharedPreferences(pApplicationContext).edit().putInt(pTheme.mPrefName, mChannelNum[pTheme.ordinal()]).apply();
    }

    public void show(Context pApplicationContext, NotifyTheme pTheme, int piID,
                     @StringRes int piTitle, @StringRes int piText, @StringRes int piDescription, PendingIntent ppIntent, PendingIntent ppCancelIntent,
                     int piSmallIcon, int piLargeIcon,
                     boolean pfColorized, int piColor, boolean pfAutoCancel)
    {
        // A description resource of 0 becomes null, which leaves out the big-text style.
        show(pApplicationContext, pTheme, piID,
                pApplicationContext.getString(piTitle),
                pApplicationContext.getString(piText),
                (piDescription != 0) ? pApplicationContext.getString(piDescription) : null,
                ppIntent, ppCancelIntent, piSmallIcon, piLargeIcon, pfColorized, piColor, pfAutoCancel);
    }

    public void show(Context pApplicationContext, NotifyTheme pTheme, int piID,
                     String psTitle, String psText, String psDescription, PendingIntent ppIntent, PendingIntent ppCancelIntent,
                     int piSmallIcon, int piLargeIcon,
                     boolean pfColorized, int piColor, boolean pfAutoCancel)
    {
        // The application context is captured so the background task does not hold on to the
        // caller's context.
        Context lpApplicationContext = pApplicationContext.getApplicationContext();
        // The work runs asynchronously, so show returns before the notification is posted, and any
        // exception is only logged by the whenCompleteAsync handler.
        ChainableFuture.runAsync(() -> {
            int liOldChannelNum;

            // The lock keeps the read, the increment and the save of the channel number together
            // when show calls overlap.
            synchronized(mChannelNum)
            {
                NotificationManagerCompat laManager     = NotificationManagerCompat.from(lpApplicationContext);
                // Kept to check later whether the number changed; it can be -1 before the first
                // load, so the first call for a theme also saves the loaded value.
                liOldChannelNum = mChannelNum[(pTheme.ordinal())];
                String                    lsChannelID   = retrieveChannel(lpApplicationContext, pTheme);
                NotificationChannelCompat laCurrChannel;

                // a disabled channel cannot be changed, so a new one is created
                if(pTheme == NotifyTheme.ACTIONED && (laCurrChannel = laManager.getNotificationChannelCompat(lsChannelID)) != null &&
                        laCurrChannel.getImportance() == NotificationManagerCompat.IMPORTANCE_NONE)
                {
                    // Only ACTIONED channels are renewed: a channel at importance NONE is deleted
                    // and the number is raised, e.g. from 0 to 1, so the ID becomes "bp.1"
                    // followed by the base ID.
                    laManager.deleteNotificationChannel(lsChannelID);
                    ++mChannelNum[(pTheme.ordinal())];
                    lsChannelID   = retrieveChannel(lpApplicationContext, pTheme);
                }
                // ACTIONED channels get maximum importance and INFORM channels default importance;
                // name and description come from the theme.
                NotificationChannelCompat laChannel   = new NotificationChannelCompat.Builder(lsChannelID,
                        (pTheme == NotifyTheme.ACTIONED) ? NotificationManagerCompat.IMPORTANCE_MAX : NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(lpApplicationContext.getString(pTheme.mName))
                        .setDescription(lpApplicationContext.getString(pTheme.mDescription))
                        .build();
                // Called on every show, so the channel exists before posting, also right after a
                // renumbering.
                laManager.createNotificationChannel(laChannel);
                if(liOldChannelNum != mChannelNum[(pTheme.ordinal())])
                {
                    updateChannel(lpApplicationContext, pTheme);
                }
                // Category and priority follow the theme; a small icon of 0 falls back to the
                // launcher notification icon.
                NotificationCompat.Builder laBuilder  = new NotificationCompat.Builder(lpApplicationContext, lsChannelID)
                        .setContentTitle(psTitle)
                        .setContentText(psText)
                        .setCategory((pTheme == NotifyTheme.ACTIONED) ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_STATUS)
                        .setSmallIcon((piSmallIcon == 0) ? R.drawable.ic_launcher_notification : piSmallIcon);
                if(psDescription != null)
                {
                    laBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(psDescription));
                }
                if(pTheme == NotifyTheme.ACTIONED)
                {
                    laBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                    // Colorizing applies only to ACTIONED; for INFORM, pfColorized and piColor are
                    // ignored.
                    if(pfColorized)
                    {
                        laBuilder.setColor(piColor).setColorized(true);
                    }
                }
                if(ppIntent != null)
                {
                    laBuilder.setContentIntent(ppIntent);
                }
                if(ppCancelIntent != null)
                {
                    laBuilder.setDeleteIntent(ppCancelIntent);
                }
                if(piLargeIcon != 0)
                {
                    // A large icon whose drawable cannot be resolved is skipped.
                    Drawable laDrawable = ImageManipulation.sureGetDrawable(lpApplicationContext, piLargeIcon);
                    if(laDrawable != null)
                    {
                        laBuilder.setLargeIcon(ImageManipulation.getBitmap(laDrawable));
                    }
                }
                // The sound is null when the lookup failed.
                laBuilder.setSound(MultiTargetNotify.getNotificationSound(lpApplicationContext));

                if(pfAutoCancel)
                {
                    laBuilder.setAutoCancel(true);
                }
                // Without the POST_NOTIFICATIONS grant nothing is posted and nothing is logged,
                // although the channel has already been created above.
                if (ActivityCompat.checkSelfPermission(lpApplicationContext, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                {
                    Logger.get().d(TAG, "Show notification for " + pTheme);
                    // Posting with an ID that is already showing replaces that notification.
                    laManager.notify(piID, laBuilder.build());
                }
            }
        }).whenCompleteAsync(Logger.onFailedResult(TAG,"show(" + pTheme + ") failed"));
    }

    /**
     * Builds an activity PendingIntent that brings an existing instance of ppCls to the front
     * instead of stacking a new one, with the message extras attached; with no class it returns
     * null, and show then sets no content intent. Request code 0 is used for every class.
     */
    private static PendingIntent createMain(Class<?> ppCls, Context ppApplicationContext, Bundle psMsgExtra)
    {
        if(ppCls != null)
        {
            Intent laIntent = new Intent(ppApplicationContext, ppCls)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if(psMsgExtra != null)
            {
                laIntent.putExtras(psMsgExtra);
            }
            return PendingIntent.getActivity(ppApplicationContext, 0, laIntent, AppUtils.pendingIntentAdjustFlag(0));
        }
        return null;
    }

    public void show(ModuleManager.EModule peModule, Context pApplicationContext, Bundle pMessageExtra, int piText, int piDescription)
    {
        // A module that ModuleManager does not return produces no notification and no exception.
        ModuleItem lpModuleItem = ModuleManager.get().getModule(peModule.mask());
        if(lpModuleItem != null)
        {
            switch(peModule)
            {
            case DRIVER_LICENSE:
                // The resource ID R.string.driver_license_check serves as both the notification ID
                // and the title, and remove(Context, EModule) cancels by the same ID; dismissing
                // the notification fires the receiver's pending intent.
                show(pApplicationContext, NotifyTheme.ACTIONED, R.string.driver_license_check, R.string.driver_license_check, piText, piDescription,
                     createMain(lpModuleItem.getActivityClass(), pApplicationContext, pMessageExtra),
                        OnDismissDriverLicenseCheckReceiver.getPendingIntent(pApplicationContext),
                     lpModuleItem.getIcon(),
                     0, false, 0, false);
                break;
            default:
                // Only DRIVER_LICENSE is handled; any other module that ModuleManager returns
                // throws.
                throw new IllegalArgumentException("Please implement!!!");
            }
        }
    }

    public void remove(Context pApplicationContext, int piID)
    {
        // Cancels by notification ID and leaves the channel as it is.
        NotificationManagerCompat.from(pApplicationContext.getApplicationContext()).cancel(piID);
    }

    public void remove(Context pApplicationContext, ModuleManager.EModule pModule)
    {
        switch(pModule)
        {
        case DRIVER_LICENSE:
            // The same ID that show(EModule, ...) posted with.
            remove(pApplicationContext ,R.string.driver_license_check);
            break;
        default:
            throw new IllegalArgumentException("Please implement!!!");
        }
    }

    /**
     * Uri of the default notification sound; if none is set, a notification ringtone
     * (preferably "Argon") is used instead.
     */
    private static Uri getNotificationSound(Context pContext) {
        try
        {
            // A null default URI fails at getAuthority and ends in the catch, which returns null.
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Only the settings alias is checked: its value is queried, and a row whose value is
            // null means no default sound is configured.
            if(Objects.equals(uri.getAuthority(), "settings"))
            {
                boolean lfNoDefault;

                try (Cursor cursor = pContext.getContentResolver().
                        query(uri, new String[]{android.provider.Settings.System.VALUE},
                              null, null, null))
                {
                    // A missing cursor or an empty result counts as a configured default, so the
                    // alias URI is returned.
                    lfNoDefault = (cursor != null) && cursor.moveToFirst() && (cursor.getString(0) == null);
                }

                if (lfNoDefault)
                {
                    Logger.get().i(TAG, "getNotificationSound() No default notification sound set.");
                    RingtoneManager ringtoneMgr = new RingtoneManager(pContext);
                    ringtoneMgr.setType(RingtoneManager.TYPE_NOTIFICATION);
                    // Column 0 holds the ringtone ID, column 1 its title and column 2 its base
                    // URI, as in RingtoneManager's cursor layout, and each URI is the base plus
                    // "/" plus the ID.
                    try (Cursor alarmsCursor = ringtoneMgr.getCursor())
                    {
                        if(alarmsCursor != null && alarmsCursor.moveToFirst())
                        {
                            Uri lpFound = null;
                            do
                            {
                                // The first ringtone is kept as the fallback; a title of exactly
                                // "Argon" replaces it and ends the search.
                                if(lpFound == null)
                                {
                                    lpFound = Uri.parse(alarmsCursor.getString(2) + "/" + alarmsCursor.getString(0));
                                }
                                if(alarmsCursor.getString(1).equals("Argon"))
                                {
                                    lpFound = Uri.parse(alarmsCursor.getString(2) + "/" + alarmsCursor.getString(0));
                                    break;
                                }
                            } while(alarmsCursor.moveToNext());
                            // If the ringtone list is empty, the alias URI is kept.
                            uri = lpFound;
                        }
                    }
                }
            }
            return uri;
        }
        catch(Throwable exc)
        {
            // Any failure is logged and null is returned, so the builder receives a null sound.
            Logger.get().a(TAG,"getNotificationSound()",exc);
        }

        return null;
    }
}
