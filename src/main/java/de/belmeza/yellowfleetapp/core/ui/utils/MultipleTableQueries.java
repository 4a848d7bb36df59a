/*
 * Runs several SQLite queries, each filling its own new list of type T from its rows. A merger
 * combines those lists into one, and a loader receives the merged result. The queries are declared
 * through the Builder. They then run once, either directly through once() or on the first onResume
 * after the object is added as a lifecycle observer. Each query runs as its own async task, the
 * merger runs after all of them complete, and the loader is called through whenCompleteUI.
 */
package de.belmeza.yellowfleetapp.core.ui.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Completer;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MultipleTableQueries<D, T extends List<D>> implements DefaultLifecycleObserver
{
    /**
     * Holds one query's arguments and the inserter that turns each row into entries of the list.
     */
    private static class QueryData<D, T extends List<D>>
    {
        private final String mTable;
        private final String[] mProjection;
        private final String mSelect;
        private final String[] mArgs;
        private final String mSortOrder;
        private final BiConsumer<T, Cursor> mInserter;

        private QueryData(final String aTable, final String[] aProjection, final String aSelect, final String[] aArgs, final String aSortOrder, final BiConsumer<T, Cursor> aInserter)
        {
            mTable      = aTable;
            mProjection = aProjection;
            mSelect     = aSelect;
            mArgs       = aArgs;
            mSortOrder  = aSortOrder;
            mInserter   = aInserter;
        }

        /**
         * Makes a new container for each call and passes every row to the inserter. An empty
         * result gives an empty container. The cursor is closed by try-with-resources even if the
         * inserter throws.
         */
        private T queryToObject(final Producer<T> aNewInstance, final SQLiteDatabase aDatabase) throws Throwable
        {
            T inserter;
            try (Cursor cursor = aDatabase.query(mTable, mProjection, mSelect, mArgs, null, null, mSortOrder))
            {
                inserter = aNewInstance.make();
                if (cursor.moveToFirst())
                {
                    do
                    {
                        mInserter.consume(inserter, cursor);

                    } while (cursor.moveToNext());
                }
            }
            return inserter;
        }
    }

    public static class Builder<D, T extends List<D>>
    {
        private final List<QueryData<D, T>> mQueryList = new ArrayList<>();
        private SQLiteDatabase mDatabase = null;

        /**
         * Makes the per-query container, and the merger turns all of them into one result for the
         * loader.
         */
        private final Producer<T> mNewInstance;
        private final Supplier<Collection<T>, T> mMerger;
        private final Completer<T> mLoader;

        public Builder(final Producer<T> aNewInstance, final Supplier<Collection<T>, T> aMerger, final Completer<T> aLoader)
        {
            mNewInstance = aNewInstance;
            mMerger      = aMerger;
            mLoader      = aLoader;
        }

        /**
         * Optional. If it is left null, the built object uses the readable database from
         * DatabaseHelper.
         */
        public Builder<D, T> setDatabase(final SQLiteDatabase aDatabase)
        {
            mDatabase = aDatabase;
            return this;
        }

        public Builder<D, T> addQuery(final String aTable, final String[] aProjection, final String aSelect, final String[] aArgs, final String aSortOrder, final BiConsumer<T, Cursor> aInserter)
        {
            QueryData<D, T> query = new QueryData<>(aTable, aProjection, aSelect, aArgs, aSortOrder, aInserter);
            mQueryList.add(query);
            return this;
        }

        public MultipleTableQueries<D, T> build()
        {
            return new MultipleTableQueries<>(mNewInstance, mMerger, mLoader, mQueryList, mDatabase);
        }

        /**
         * Runs the queries right away without lifecycle registration. The built object is not
         * kept.
         */
        public void once()
        {
            build().perform();
        }
    }

    private final List<QueryData<D, T>> mQueryList;

    private final Producer<T> mNewInstance;
    private final SQLiteDatabase mDatabase;
    private final Supplier<Collection<T>, T> mMerger;
    private final Completer<T> mLoader;

    private MultipleTableQueries(final Producer<T> aNewInstance, final Supplier<Collection<T>, T> aMerger, final Completer<T> aLoader, final List<QueryData<D, T>> aQueryList, final SQLiteDatabase aDatabase)
    {
        mQueryList = aQueryList;

        mNewInstance = aNewInstance;
        mLoader      = aLoader;
        mMerger      = aMerger;
        mDatabase    = aDatabase == null ? DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getReadableDatabase() : aDatabase;
    }

    /**
     * Each task adds its list to a synchronized list as it finishes. The merger therefore sees the
     * lists in completion order, which need not match the order of the addQuery calls.
     */
    private void perform()
    {
        List<ChainableFuture<?>> futureList = new ArrayList<>();
        List<T>                    resultList = Collections.synchronizedList(new ArrayList<>());

        for (QueryData<D, T> queryData : mQueryList)
            futureList.add(ChainableFuture.runAsync(() -> resultList.add(queryData.queryToObject(mNewInstance, mDatabase))));

        // allOf waits for every query, then the merger runs off the UI thread, and whenCompleteUI
        // passes the outcome to the loader.
        ChainableFuture.allOf(futureList.toArray(new ChainableFuture[0]))
                       .thenApplyAsync(unused -> mMerger.supply(resultList))
                       .whenCompleteUI(mLoader);
    }

    /**
     * Runs only on the first resume: the observer removes itself right after starting the queries.
     */
    @Override
    public void onResume(LifecycleOwner owner)
    {
        perform();
        owner.getLifecycle().removeObserver(this);
    }
}
