/*
 * Holds the data for one notification in the overlay dialog. The id is fixed at construction, and
 * the other fields are set through setters and read back through getters. Only priority is
 * adjusted on the way in; every other field stays null or zero until it is set. The dialog
 * replaces or deletes entries by id and orders them by priority and then by time.
 */
package de.belmeza.yellowfleetapp.notification;

import android.app.PendingIntent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import de.belmeza.lib.common.virtual.NumberCommon;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

public class Notification
{
    private final long     mId;
    private       String   mTitle;
    private       String   mContent;
    private       long     mTime;
    private       Drawable mIcon;
    private       PendingIntent mIntent;
    private       PendingIntent mDismissIntent;
    private       Uri      mSound;
    private       Object   mTag;
    private       int      mPriority;

    public Notification(long id)
    {
        mId = id;
    }

    public void setTitle(String title)
            { mTitle = title; }

    public void setContent(String content)
            { mContent = content; }

    public void setTime(long time)
            { mTime = time; }

    public void setIcon(Drawable icon)
            { mIcon = icon; }

    public void setIntent(PendingIntent intent)
            { mIntent = intent; }

    public void setDismissIntent(PendingIntent intent)
            { mDismissIntent = intent; }

    public void setTag(Object tag)
            { mTag = tag; }

    public void setSound(Uri sound)
            { mSound = sound;}

    /**
     * The value is passed through NumberCommon.clamp with bounds -2 and 2 before it is stored, and
     * the dialog sorts higher values first.
     */
    public void setPriority(int priority)
            { mPriority = NumberCommon.clamp(priority, -2, 2); }


    public long getId()
            { return mId; }

    public String getTitle()
            { return mTitle; }

    public String getContent()
            { return mContent; }

    public long getTime()
            { return mTime; }

    public Drawable getIcon()
            { return mIcon; }

    public PendingIntent getIntent()
            { return mIntent; }

    public PendingIntent getDismissIntent()
            { return mDismissIntent; }

    public Uri getSound()
            { return mSound; }

    /**
     * The cast is unchecked, so the caller's target type decides. If the stored tag has another
     * type, the ClassCastException is raised where the result is assigned, not inside this method.
     */
    @SuppressWarnings("unchecked")
    public <T> T getTag()
            { return (T)mTag; }

    public int getPriority()
            { return mPriority; }

    /**
     * Icon, intent, sound and tag are printed only as true or false for their presence, and the
     * time is formatted through DateTimeUtils.toLogString.
     */
    @Override
    public String toString()
    {
        return "[" +
               "Id=" + mId + "," +
               "Title=" + mTitle + "," +
               "Content=" + mContent + "," +
               "Time=" + DateTimeUtils.toLogString(mTime) + "," +
               "Icon=" + (mIcon != null) + "," +
               "Intent=" + (mIntent != null) + "," +
               "Sound=" + (mSound != null) + "," +
               "Tag=" + (mTag != null) +
               "]";
    }
}
