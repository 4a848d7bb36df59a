package de.belmeza.yellowfleetapp.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.database.DatabaseHelper;

/**
 * Read only driver lookup
 */
@Keep
public class DriversProvider extends ContentProvider{

	// Queue paths
	public static final String BASE_PATH = "drivers";
	private static final String AUTHORITY = "de.belmeza.yellowfleetapp.provider.drivers";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + '/' + BASE_PATH);

	/**
	 * Database
	 */
	private DatabaseHelper mDatabase;

	/**
	 * Create the content provider
	 * @return returns always 'true'
	 */
	@Override
	public boolean onCreate() {
		mDatabase = DatabaseHelper.getInstance(getContext());
		return true;
	}

	/**
	 *
	 * @return null because it is not used
	 */
	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri, ContentValues values) {
		return null;
	}

	/**
	 *
	 * @return null because it is not used
	 */
	@Nullable
	@Override
	public String getType(@NonNull Uri uri) {
		return null;
	}

	/**
	 *
	 * @return the needed driver string
	 */
	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {

		// We get exactly one parameter
		final String selectItem = selectionArgs[0];
		// Matches a parent/child pair where the key belongs to either the parent or the child, or
		// a single driver whose key matches and whose name is not empty. The name always comes
		// from the parent row d1.
		final String query = "SELECT d1.driver_hexkey as d1_driver, d2.driver_hexkey as d2_driver, d1.driver_name as name " +
			" FROM drivers as d1 " +
			" LEFT JOIN drivers as d2 " +
			" ON d1._id = d2.driver_parent_id " +
			" WHERE ( d1_driver is not null and d2_driver is not null and ( d1_driver = ? or d2_driver = ? ) ) " +
			" OR ( d1_driver = ? and d1.driver_name != '' )";


		// The single key is bound three times, once per placeholder. The URI, projection,
		// selection and sort order are not used.
		Cursor cursor = mDatabase.getReadableDatabase().rawQuery(query, new String[] { selectItem, selectItem, selectItem });

		// No notification URI is set, so this cursor is not refreshed on changes.
		return cursor;
	}

	/**
	 *
	 * @return 0 because it is not used
	 */
	@Override
	public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 *
	 * @return 0 because it is not used
	 */
	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
