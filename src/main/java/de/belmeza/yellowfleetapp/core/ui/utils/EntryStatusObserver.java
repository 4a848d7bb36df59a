/*
 * Keeps a list of type T in step with a content provider query for as long as a lifecycle owner is
 * resumed, and hands each fresh result to a UI-thread callback. On resume, or through
 * initWithoutLifeCycle, a load runs on the background executor named THREAD_NAME. It queries the
 * provider, fills a new T row by row, sorts it if a sorter was given, and registers a
 * ContentObserver on the cursor. Each change notification, or a call to recreate, sets a dismiss
 * flag that aborts a load still in progress and then queues a new load. On pause the cursor is
 * closed and no result is delivered. The cursor and the alive flag are shared between the UI
 * thread and the load task.
 */
package de.belmeza.yellowfleetapp.core.ui.utils;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class EntryStatusObserver<T> implements DefaultLifecycleObserver
{
    /**
     * Why a load is requested. PROCESS is a plain start. ON_CHANGE and TEARDOWN also raise the
     * dismiss flag so that a load already running stops, and TEARDOWN makes the load only release
     * the cursor.
     */
    private enum BreakType
    {
        PROCESS,
        ON_CHANGE,
        TEARDOWN
    }

    private static final String THREAD_NAME = "DB.Observer";

    /**
     * Passed to the logger as its tag, for debug lines and for failures.
     */
    private final String       mClientTag;
    private final Uri          mContentTable;
    private final String[]     mProjection;
    private final String       mSelect;
    private final String[]     mArg;
    private final String       mSortOrder;
    /**
     * Makes the empty container each load fills. mInsert is called once per cursor row with that
     * container and the cursor placed on the row.
     */
    private final Producer<T>  mCreateEmpty;
    private final BiConsumer<T, Cursor> mInsert;
    /**
     * Optional. It gets the filled container and may return a replacement. A null return keeps the
     * unsorted container.
     */
    private final Supplier<T, T> mSorter;
    private final Consumer<T>  mOnReady;

    /**
     * The cursor of the last load, kept open so that its content observer keeps firing. Only
     * onChange opens, closes or replaces it.
     */
    private Cursor mCursor  = null;
    /**
     * True between onResume (or initWithoutLifeCycle) and onPause. It is read on the load thread
     * to skip work and on the UI thread to drop late results.
     */
    private volatile boolean mAlive  = false;

    /**
     * Raised by every ON_CHANGE or TEARDOWN request. It is cleared when a load starts, and when it
     * is seen set during the row loop, that load is abandoned.
     */
    private final AtomicBoolean  mDismissFlag = new AtomicBoolean(false);
    /**
     * Created with a null handler. Each notification on the registered cursor starts an ON_CHANGE
     * reload, and self notifications are delivered as well.
     */
    private final ContentObserver mDbObserver = new ContentObserver(null)
    {
        @Override
        public boolean deliverSelfNotifications()
        {
            return true;
        }

        @Override
        public void onChange(boolean selfChange)
        {
            callChange(BreakType.ON_CHANGE);
        }
    };

    /**
     * Sets no sorter, so the container built from the rows is delivered in the order given by
     * aSortOrder.
     */
    public EntryStatusObserver(final String aClientTag, final Uri aContentTable, final String[] aProjection, final String aSelect, final String[] aArg, final String aSortOrder, final Producer<T> aCreateEmpty, final BiConsumer<T, Cursor> aInsert, final Consumer<T> aOnReady)
    {
        mClientTag      = aClientTag;
        mContentTable   = aContentTable;
        mProjection     = aProjection;
        mSelect         = aSelect;
        mArg            = aArg;
        mSortOrder      = aSortOrder;
        mCreateEmpty    = aCreateEmpty;
        mInsert         = aInsert;
        mSorter         = null;
        mOnReady        = aOnReady;
    }

    public EntryStatusObserver(final String aClientTag, final Uri aContentTable, final String[] aProjection, final String aSelect, final String[] aArg, final String aSortOrder, final Producer<T> aCreateEmpty, final BiConsumer<T, Cursor> aInsert, final Supplier<T, T> aSorter, final Consumer<T> aOnReady)
    {
        mClientTag      = aClientTag;
        mContentTable   = aContentTable;
        mProjection     = aProjection;
        mSelect         = aSelect;
        mArg            = aArg;
        mSortOrder      = aSortOrder;
        mCreateEmpty    = aCreateEmpty;
        mInsert         = aInsert;
        mSorter         = aSorter;
        mOnReady        = aOnReady;
    }

    /**
     * Passes a null projection to the main constructor, so the query asks the provider for all
     * columns.
     */
    public EntryStatusObserver(final String aClientTag, final Uri aContentTable, final String aSelect, final String[] aArg, final String aSortOrder, final Producer<T> aCreateEmpty, final BiConsumer<T, Cursor> aInsert, final Consumer<T> aOnReady)
    {
        this(aClientTag, aContentTable, null, aSelect, aArg, aSortOrder, aCreateEmpty, aInsert, aOnReady);
    }

    public EntryStatusObserver(final String aClientTag, final Uri aContentTable, final String aSelect, final String[] aArg, final String aSortOrder, final Producer<T> aCreateEmpty, final BiConsumer<T, Cursor> aInsert, final Supplier<T, T> aSorter, final Consumer<T> aOnReady)
    {
        this(aClientTag, aContentTable, null, aSelect, aArg, aSortOrder, aCreateEmpty, aInsert, aSorter, aOnReady);
    }

    /**
     * Each resume marks the observer alive and starts a fresh load, so a result follows every
     * return to the foreground.
     */
    @Override
    public void onResume(LifecycleOwner owner)
    {
        mAlive = true;
        callChange(BreakType.PROCESS);
    }

    /**
     * mAlive is cleared before the request is queued, so a load result that reaches callReady
     * after this point is dropped.
     */
    @Override
    public void onPause(LifecycleOwner owner)
    {
        mAlive = false;
        callChange(BreakType.TEARDOWN);
    }

    /**
     * Only detaches the observer. The cursor was already closed by the teardown that onPause
     * queued.
     */
    @Override
    public void onDestroy(LifecycleOwner owner)
    {
        owner.getLifecycle().removeObserver(this);
    }

    private void callReady(final T aResult) throws Throwable
    {
        // Checked on the UI thread. Null comes from a teardown or a load while paused and is never passed on.
        if (!mAlive || aResult == null)
            return;

        mOnReady.consume(aResult);
    }

    /**
     * With a null owner it always reloads. With an owner that is not resumed (for example STARTED)
     * it does nothing, because onResume will load anyway.
     */
    public void recreate(LifecycleOwner aOwner)
    {
        if (aOwner != null && !aOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
            return;

        callChange(BreakType.ON_CHANGE);
    }

    /**
     * Use this when the observer is not added to a lifecycle. Nothing clears mAlive afterwards, so
     * deliveries continue until a pause or teardown request is made.
     */
    public void initWithoutLifeCycle()
    {
        // manually set lifecycle state
        mAlive = true;
        callChange(BreakType.PROCESS);
    }

    /**
     * The dismiss flag is raised here on the caller's thread, before the load is queued. A load
     * that is already in its row loop therefore sees the flag on its next row and aborts. The
     * chain runs onChange on the named executor, passes its result to callReady on the UI thread,
     * and logs any failure, including an aborted load, under "DB observer failed".
     */
    private void callChange(final BreakType aType)
    {
        if (aType != BreakType.PROCESS)
        {
            Logger.get().d(mClientTag, "DB observer breaking type: " + aType);
            mDismissFlag.compareAndSet(false, true);
        }

        ChainableFuture.produceAsync(() -> onChange(aType == BreakType.TEARDOWN), QueuedExecutor.Pool.instance().byName(THREAD_NAME))
                       .thenAcceptUI(this::callReady)
                       .whenCompleteAsync(Logger.onFailedResult(mClientTag, "DB observer failed"));
    }

    /**
     * The flag is cleared first, so that a request made before this load began does not cancel it.
     */
    private T onChange(final boolean aTeardown) throws Throwable
    {
        mDismissFlag.set(false);

        // The previous cursor is always released, whether this call is a teardown or a reload, so
        // no more than one cursor stays registered.
        if (mCursor != null)
        {
            mCursor.unregisterContentObserver(mDbObserver);
            mCursor.close();
            mCursor = null;
        }

        // A teardown, or a load that runs after a pause, returns null, and callReady ignores null.
        if (aTeardown || !mAlive)
            return null;

        T retval = mCreateEmpty.make();
        try
        {
            mCursor = YellowFleetApp.getAppContext()
                                          .getContentResolver()
                                          .query(mContentTable,
                                                 mProjection,
                                                 mSelect,
                                                 mArg,
                                                 mSortOrder);

            // An empty or null cursor gives the empty container from mCreateEmpty, and the sorter
            // is skipped.
            if (mCursor != null && mCursor.moveToFirst())
            {
                do
                {
                    mInsert.consume(retval, mCursor);

                    // getAndSet clears the flag while it reads it. Example: a change arrives while
                    // row 3 of 10 is being read. The loop throws after row 3, the catch block
                    // closes the cursor, and the load that was queued for the change starts with a
                    // cleared flag.
                    if (mDismissFlag.getAndSet(false))
                        throw new InterruptedException("Dismiss detected -> leave the dead loop");

                } while (mCursor.moveToNext());

                if (mSorter != null)
                {
                    T sorted = mSorter.supply(retval);
                    if (sorted != null)
                        retval = sorted;
                }
            }

            // The observer is registered only after a complete pass, so a change notification can
            // only come from a fully loaded cursor.
            if (mCursor != null)
                mCursor.registerContentObserver(mDbObserver);
            return retval;
        }
        catch (Throwable e)
        {
            // On any failure the cursor is closed and dropped, so no observer stays registered.
            // The error is passed on to the failure logger.
            if (mCursor != null)
            {
                mCursor.close();
                mCursor = null;
            }
            throw e;
        }
    }
}
