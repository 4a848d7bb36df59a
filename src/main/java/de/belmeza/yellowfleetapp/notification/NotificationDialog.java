/*
 * Shows a list of notifications in a full-screen overlay window owned by a thread with its own
 * Looper. run() prepares the Looper, creates the Handler that receives add and delete messages,
 * builds the dialog and its RecyclerView, shows it and loops until the dialog is dismissed.
 * Dismissing the dialog quits the Looper. Other threads start this thread, get the Handler through
 * getHandler and post messages: arg1 holds the action, obj the notification to add and arg2 the id
 * to delete. Clicks and swipes send the notifications' PendingIntents. When the thread ends, the
 * constructor's Runnable is run and the list is cleared.
 */
package de.belmeza.yellowfleetapp.notification;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.views.SwipeableRecyclerViewTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationDialog extends Thread
{
    private static final String TAG = "NotificationDialog";

    /**
     * Values carried in Message.arg1 that choose between inserting the notification in obj and
     * removing every entry whose id equals arg2.
     */
    public  static final int HANDLER_ACTION_ADD    = 0;
    public  static final int HANDLER_ACTION_DELETE = 1;

    private final Runnable              mListener;
    private final List<Notification>    mItems = new ArrayList<>();

    /**
     * Created on this thread inside run(), so it is bound to this thread's Looper and every list
     * change it makes happens on that thread.
     */
    private Handler mHandler;
    private boolean mRunFlag;
    private Dialog  mDialog;
    private RecyclerView.Adapter<CustomViewHolder> mAdapter;


    public NotificationDialog(Runnable listener)
            { mListener = listener; }

    @Override
    public void run()
    {
        try
        {
            Logger.get().d(TAG, "run() Start");
            mRunFlag = true;
            Looper.prepare();

            mHandler = new Handler(msg ->
            {
                Logger.get().d(TAG, "handleMessage()");

                try
                {
                    // arg2 is an int, so delete messages can only match ids that fit in an int;
                    // the stored long ids are compared after widening.
                    final int          argId  = msg.arg2;
                    final Notification notify = (Notification)msg.obj;

                    switch (msg.arg1)
                    {
                        case HANDLER_ACTION_ADD:

                            // Walking backwards keeps the indices still to be visited valid after
                            // each removal. Any entry already holding the same id is replaced by
                            // the new one at the top.
                            int index = mItems.size() - 1;

                            while (index >= 0)
                            {
                                if (mItems.get(index).getId() == notify.getId())
                                {
                                    // A replacing notification loses its sound, so re-posting an
                                    // existing id updates the row silently and only a new id plays
                                    // the sound below.
                                    notify.setSound(null);
                                    mItems.remove(index);
                                    mAdapter.notifyItemRemoved(index);
                                }

                                index--;
                            }

                            mItems.add(0, notify);
                            mAdapter.notifyItemInserted(0);
                            mAdapter.notifyDataSetChanged();

                            // Play sound if exist
                            if (notify.getSound() != null)
                                NotificationManager.get().playNotificationSound(notify.getSound());

                            break;

                        // Removes every entry with id arg2. When none remain, the dialog closes,
                        // and through the dismiss listener that stops the Looper and ends run().
                        case HANDLER_ACTION_DELETE:

                            index = mItems.size() - 1;

                            while (index >= 0)
                            {
                                if (mItems.get(index).getId() == argId)
                                {
                                    mItems.remove(index);
                                    mAdapter.notifyItemRemoved(index);
                                }

                                index--;
                            }

                            mAdapter.notifyDataSetChanged();

                            if (mItems.size() == 0)
                                { mDialog.dismiss(); }

                            break;

                    }

                    // Sort descending using priority as first criteria and time as second criteria
                    Collections.sort(mItems, (notification1, notification2) ->
                    {
                        Integer priority1 = notification1.getPriority();
                        Integer priority2 = notification2.getPriority();

                        // The arguments are swapped so larger values come first: priority 2 before
                        // 0, and with equal priority, time 2000 before 1000.
                        int compare = priority2.compareTo(priority1);

                        if (compare != 0)
                            { return compare; }

                        Long time1 = notification1.getTime();
                        Long time2 = notification2.getTime();

                        return time2.compareTo(time1);
                    });
                }
                catch (Exception e)
                {
                    Logger.get().a(TAG, "handleMessage()", e);
                }

                return true;
            });

            // The dialog is built from the application context rather than an activity, which is
            // why its window needs one of the overlay types set below.
            Context           context  = YellowFleetApp.getAppContext();
            LayoutInflater    inflater = LayoutInflater.from(context);

            View            view       = inflater.inflate(R.layout.dialog_notification, null);
            ImageButton     imgDismiss = view.findViewById(android.R.id.button1);

            imgDismiss.setImageDrawable(ImageManipulation.getColoredDrawableDirect(context, R.drawable.ic_clear_all, Color.WHITE, false));

            mDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            mDialog.setContentView(view);
            mDialog.setCanceledOnTouchOutside(false);

            // From Android O on, apps must use TYPE_APPLICATION_OVERLAY for windows drawn over
            // other apps.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            else
                mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);

            // Sends the dismiss intent of each listed notification and then closes the dialog;
            // notificationRefresh with dismiss set sends nothing. The dialog is dismissed even if
            // a send throws part way through.
            imgDismiss.setOnClickListener(view1 ->
            {
                try
                {
                    for (final Notification notify : mItems)
                    {
                        notificationRefresh(notify, true);

                        if (notify.getDismissIntent() != null)
                            { notify.getDismissIntent().send(); }
                    }
                }
                catch (Exception e)
                {
                    Logger.get().a(TAG, "onClick() Dismiss", e);
                }

                mDialog.dismiss();
            });


            RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            // Quitting the Looper makes Looper.loop() below return, so run() continues into its
            // finally block.
            mDialog.setOnDismissListener(dialogInterface ->
            {
                mListener.run();
                Looper.myLooper().quit();
            });

            mAdapter = new RecyclerView.Adapter<CustomViewHolder>()
            {
                @Override
                public int getItemCount()
                { return mItems.size(); }

                @Override
                public void onBindViewHolder(CustomViewHolder holder, int position)
                {
                    final Notification notify = mItems.get(position);

                    holder.mTitle.setText(notify.getTitle());
                    holder.mMessage.setText(notify.getContent());
                    // Null or empty content hides the message line instead of leaving a blank row.
                    holder.mMessage.setVisibility(holder.mMessage.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);

                    final long time = notify.getTime();
                    // A time of 0 marks an unset time and hides the time field.
                    holder.mTime.setText(time == 0 ? "" : DateTimeUtils.toShortTimeString(time));
                    holder.mTime.setVisibility(time == 0 ? View.GONE : View.VISIBLE);

                    Drawable icon = notify.getIcon();

                    if (icon != null)
                    {
                        // mutate() gives this drawable its own state, so the black tint does not
                        // change other drawables loaded from the same resource.
                        icon.mutate();
                        icon.setColorFilter(new PorterDuffColorFilter(0xFF000000, PorterDuff.Mode.SRC_IN));
                    }

                    holder.mIcon.setImageDrawable(icon);
                    holder.mIcon.setVisibility(icon == null ? View.GONE : View.VISIBLE);
                }

                @Override
                public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
                {
                    View v = View.inflate(parent.getContext(), R.layout.card_notification, null);
                    return new CustomViewHolder(v);
                }
            };

            recyclerView.setAdapter(mAdapter);

            recyclerView.addOnItemTouchListener(new SwipeableRecyclerViewTouchListener(recyclerView, new SwipeableRecyclerViewTouchListener.SwipeListener()
            {
                @Override
                public boolean canSwipe(int position)
                    { return true; }

                @Override
                public void onDismissedBySwipeRight(RecyclerView recyclerView, int[] reverseSortedPositions)
                {
                    try
                    {
                        // Positions arrive highest first, so removing one does not shift the
                        // positions still to be processed. Each notification's dismiss intent is
                        // sent before the notification is removed.
                        for (int position : reverseSortedPositions)
                        {
                            final Notification notify = mItems.get(position);
                            Logger.get().d(TAG, "onDismissedBySwipeRight() " + notify.getId());

                            if (notify.getDismissIntent() != null)
                                notify.getDismissIntent().send();

                            mItems.remove(position);
                            mAdapter.notifyItemRemoved(position);

                            notificationRefresh(notify, true);
                        }

                        mAdapter.notifyDataSetChanged();

                        if (mItems.size() == 0)
                            { mDialog.dismiss(); }
                    }
                    catch (Exception e)
                    {
                        Logger.get().a(TAG, "onDismissedBySwipeRight()", e);
                    }
                }

                @Override
                public void onDismissedBySwipeLeft(RecyclerView recyclerView, int[] reverseSortedPositions)
                {
                    try
                    {
                        // Same handling as a right swipe: send the dismiss intent, remove the
                        // entry, and close the dialog once the list is empty.
                        for (int position : reverseSortedPositions)
                        {
                            final Notification notify = mItems.get(position);
                            Logger.get().d(TAG, "onDismissedBySwipeRight() " + notify.getId());

                            if (notify.getDismissIntent() != null)
                                notify.getDismissIntent().send();

                            mItems.remove(position);
                            mAdapter.notifyItemRemoved(position);

                            notificationRefresh(notify, true);
                        }

                        mAdapter.notifyDataSetChanged();

                        if (mItems.size() == 0)
                            { mDialog.dismiss(); }
                    }
                    catch (Exception e)
                    {
                        Logger.get().a(TAG, "onDismissedBySwipeLeft()", e);
                    }
                }

                @Override
                public void onClicked(View v, int position)
                {
                    Logger.get().d(TAG, "onClicked() " + position);

                    try
                    {
                        final Notification notify = mItems.get(position);

                        // A click sends the dismiss intent of every other entry, skipping any that
                        // share the clicked id. It then sends the clicked entry's content intent
                        // and closes the dialog.
                        for (final Notification notificationIndex : mItems)
                        {
                            if (notify.getId() == notificationIndex.getId())
                                continue;

                            if (notificationIndex.getDismissIntent() != null)
                                notificationIndex.getDismissIntent().send();
                        }

                        notificationRefresh(notify, false);
                        mDialog.dismiss();
                    }
                    catch (Exception e)
                    {
                        Logger.get().a(TAG, "onClicked()", e);
                    }
                }
            }));

            mDialog.show();

            // Blocks here, handling messages and UI events, until the dismiss listener quits the
            // Looper.
            Looper.loop();
        }
        catch (Exception e)
        {
            Logger.get().a(TAG, "run()", e);
        }
        finally
        {
            // Runs when loop() returns or when setup throws, so the flag is cleared and the list
            // emptied whenever the thread ends.
            mRunFlag = false;
            mListener.run();

            mItems.clear();
        }

        Logger.get().d(TAG, "run() Stops");
    }

    public boolean isRunning()
            { return mRunFlag; }

    public void stopThread()
    {
        Logger.get().d(TAG, "stopThread()");

        try
        {
            // Dismissing the dialog fires its dismiss listener, which quits this thread's Looper.
            if (mDialog != null)
                { mDialog.dismiss(); }
            else
            {
                final Looper looper = Looper.myLooper();
                if (looper != null)
                    { looper.quit(); }
            }
        }
        catch (Exception ignore)
        {
            Logger.get().d(TAG, "stopThread()");
        }
    }

    public Handler getHandler()
    {
        try
        {
            // Waits in 100 ms steps until run() has created the handler, so call it only after
            // start().
            while (mHandler == null)
            {
                try
                    { Thread.sleep(100); }
                catch (InterruptedException ignore1) { }
            }
        }
        catch (Exception e)
        {
            Logger.get().a(TAG, "addNotification()", e);
            return null;
        }

        return mHandler;
    }

    /**
     * Linear search by id; returns the first match, or null when no entry has that id.
     */
    public Notification getNotification(long id)
    {
        for (final Notification notification : mItems)
        {
            if (notification.getId() != id)
                continue;

            return notification;
        }

        return null;
    }

    /**
     * Sends the content intent only when dismiss is false; with dismiss true it does nothing.
     */
    private void notificationRefresh(Notification notify, boolean dismiss) throws Exception
    {
        if ((notify.getIntent() != null) && !dismiss)
            { notify.getIntent().send(); }
    }

    /**
     * Holds the title, message, time and icon views of one card, looked up once when the card is
     * inflated.
     */
    private static class CustomViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView  mTitle;
        private final TextView  mMessage;
        private final TextView  mTime;
        private final ImageView mIcon;

        public CustomViewHolder(View itemView)
        {
            super(itemView);

            mTitle   = itemView.findViewById(android.R.id.text1);
            mMessage = itemView.findViewById(android.R.id.text2);
            mTime    = itemView.findViewById(R.id.tvNotificationTime);
            mIcon    = itemView.findViewById(android.R.id.icon);
        }
    }
}
