package de.belmeza.yellowfleetapp.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;

public class OrderProvider extends ContentProvider {
    private static final String TAG = "OrderProvider";

    public static final String  AUTHORITY = "de.belmeza.yellowfleetapp.provider.order";
    private static final String BASE_PATH = "order";

    /**
     * Each code is both the last path segment and the matcher result, so getUri(CONTENT_SHIPMENT)
     * ends in "/order/40", and match maps it back to 40.
     */
    public static final int CONTENT_TOUR = 20;
    public static final int CONTENT_DESTINATION = 30;
    public static final int CONTENT_SHIPMENT = 40;
    public static final int CONTENT_STATUS = 50;
    public static final int CONTENT_WORKFLOW = 60;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + CONTENT_TOUR, CONTENT_TOUR);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + CONTENT_DESTINATION, CONTENT_DESTINATION);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + CONTENT_SHIPMENT, CONTENT_SHIPMENT);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + CONTENT_STATUS, CONTENT_STATUS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + CONTENT_WORKFLOW, CONTENT_WORKFLOW);
    }

    private DatabaseHelper mDatabase;

    /**
     * Builds a URI for any int. Only the five registered codes match, and any other code falls
     * through every switch below with no table chosen.
     */
    public static Uri getUri(int a_nType) {
        return Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/" + a_nType);
    }

    @Override
    public boolean onCreate() {
        // The DatabaseHelper instance is shared through getInstance rather than created per
        // provider; returning true reports a successful load.
        mDatabase = DatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri a_Uri, ContentValues a_Data) {
        // insertOrThrow raises an SQLException on a failed insert instead of returning -1. An
        // unmatched URI inserts nothing and leaves lRow at 0.
        SQLiteDatabase oSQL = mDatabase.getWritableDatabase();
        long lRow = 0L;

        switch(sURIMatcher.match(a_Uri)) {
            case CONTENT_TOUR:
                lRow = oSQL.insertOrThrow("tour", null, a_Data);
                break;

            case CONTENT_DESTINATION:
                lRow = oSQL.insertOrThrow("destination", null, a_Data);
                break;

            case CONTENT_SHIPMENT:
                lRow = oSQL.insertOrThrow("shipment", null, a_Data);
                break;

            case CONTENT_STATUS:
                lRow = oSQL.insertOrThrow("orderstatus", null, a_Data);
                break;

            case CONTENT_WORKFLOW:
                lRow = oSQL.insertOrThrow("workflow", null, a_Data);
                break;
        }

        // Observers are notified after every call, including one that matched no table.
        getContext().getContentResolver().notifyChange(a_Uri, null);

        // The result is a relative path built from the row id, e.g. row 7 gives "order/7", not a
        // full content URI.
        return Uri.parse(BASE_PATH + "/" + lRow);
    }

    @Override
    public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_Parameter, String a_SortOrder) {
        SQLiteDatabase oSQL = mDatabase.getReadableDatabase();
        Cursor oValues = null;

        // A URI with no case here, including the status URI, returns a null cursor.
        switch(sURIMatcher.match(a_Uri)) {
            case CONTENT_TOUR:
                oValues = oSQL.query("tour", a_Projection, a_Selection, a_Parameter, null, null, a_SortOrder);
                break;

            case CONTENT_DESTINATION:
                oValues = oSQL.query("destination", a_Projection, a_Selection, a_Parameter, null, null, a_SortOrder);
                break;

            case CONTENT_SHIPMENT:
                oValues = oSQL.query("shipment", a_Projection, a_Selection, a_Parameter, null, null, a_SortOrder);
                break;

            case CONTENT_WORKFLOW:
                oValues = oSQL.query("workflow", a_Projection, a_Selection, a_Parameter, null, null, a_SortOrder);
                break;
        }

        // Tying the cursor to the request URI lets the notifyChange calls in insert, update and
        // delete reach anyone observing this cursor.
        if(oValues != null) oValues.setNotificationUri(getContext().getContentResolver(), a_Uri);

        return oValues;
    }

    @Override
    public int update(Uri a_Uri, ContentValues a_Data, String a_Selection, String[] a_Parameter) {
        // Status, workflow and unmatched URIs update nothing and return 0.
        SQLiteDatabase oSQL = mDatabase.getWritableDatabase();
        int nCount = 0;

        switch(sURIMatcher.match(a_Uri)) {
            case CONTENT_TOUR:
                nCount = oSQL.update("tour", a_Data, a_Selection, a_Parameter);
                break;

            case CONTENT_DESTINATION:
                nCount = oSQL.update("destination", a_Data, a_Selection, a_Parameter);
                break;

            case CONTENT_SHIPMENT:
                nCount = oSQL.update("shipment", a_Data, a_Selection, a_Parameter);
                break;
        }

        // The notification is sent even when nCount is 0.
        getContext().getContentResolver().notifyChange(a_Uri, null);

        return nCount;
    }

    @Override
    public int delete(Uri a_Uri, String a_Where, String[] a_Parameter) {
        // SQLiteDatabase.delete removes every row of the table when a_Where is null, so a null
        // filter clears the whole table.
        SQLiteDatabase oSQL = mDatabase.getWritableDatabase();
        int nCount = 0;

        switch(sURIMatcher.match(a_Uri)) {
            case CONTENT_TOUR:
                nCount = oSQL.delete("tour", a_Where, a_Parameter);
                break;

            case CONTENT_DESTINATION:
                nCount = oSQL.delete("destination", a_Where, a_Parameter);
                break;

            case CONTENT_SHIPMENT:
                nCount = oSQL.delete("shipment", a_Where, a_Parameter);
                break;

            case CONTENT_STATUS:
                nCount = oSQL.delete("orderstatus", a_Where, a_Parameter);
                break;

            case CONTENT_WORKFLOW:
                nCount = oSQL.delete("workflow", a_Where, a_Parameter);
                break;
        }

        getContext().getContentResolver().notifyChange(a_Uri, null);

        return nCount;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri a_Uri) {
        return null;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> a_Operations) throws OperationApplicationException {
        // Each operation's apply calls back into this provider's insert, update, delete or query,
        // and those calls run while the transaction begun here is open.
        SQLiteDatabase oSQL = mDatabase.getWritableDatabase();

        oSQL.beginTransaction();

        try {
            int nSize = a_Operations.size();
            ContentProviderResult[] aResult = new ContentProviderResult[nSize];
            for (int i = 0; i < nSize; i++) {
                // Passing the results array lets an operation use the results of earlier
                // operations through back references.
                aResult[i] = a_Operations.get(i).apply(this, aResult, i);
                Logger.get().d(TAG, "applyBatch() " + aResult[i]);
            }

            // The transaction is marked successful only after every operation has returned. Any
            // exception skips this line, so endTransaction in the finally block rolls back all of
            // the batch.
            oSQL.setTransactionSuccessful();
            return aResult;
        }
        catch (Exception e) {
            Logger.get().e(TAG, "applyBatch()", e);
            // Callers always receive an OperationApplicationException: an existing one is rethrown
            // as is, and any other exception is wrapped.
            if (e instanceof OperationApplicationException) throw (OperationApplicationException) e;
            throw new OperationApplicationException(e);
        }
        finally {
            oSQL.endTransaction();
        }
    }
}
