package de.belmeza.yellowfleetapp.tours.ui.legacy;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.tours.model.MigrateToTourLib;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class TourCreateModel extends ViewModel
{
	private static final String TAG = "CrossTour-LegacyCreateOModel";
	
	private final MutableLiveData<TourCreateData>   mData = new MutableLiveData<>();
	private final MutableLiveData<CustomDialogTable> mForm = new MutableLiveData<>();
	
	/**
	 * Constructor - to prepare underlying item data
	 */
	public TourCreateModel()
	{
		super();
		Logger.get().d(TAG, "TourCreateModel() - create()");
		
		// postValue delivers later, so getData() has no value right after construction.
		mData.postValue(new TourCreateData());
		
		getForm();
	}
	
	/**
	 * Getting information about the new order
	 *
	 * @return LiveData - form data
	 */
	public LiveData<TourCreateData> getData()
	{
		return mData;
	}
	
	/**
	 * Getting of default form for the new order
	 *
	 * @return LiveData - default form for the new order, but may be {@code null}.
	 * @see CustomDialogTable
	 */
	public LiveData<CustomDialogTable> getDefaultForm()
	{
		return mForm;
	}
	
	public void setData(TourCreateData data)
	{
		mData.postValue(data);
	}
	
	/**
	 * Getting of default form for the new order (runs inside the background thread).
	 */
	private static CustomDialogTable getAttachedForm() throws JSONException
	{
		final int customFormId = ConfigurationManager.Order.getStandardCustomForm();
		// 0 means no standard form is configured, so there is no form to look up.
		if (customFormId == 0) return null;
		final ContentResolver resolver = YellowFleetApp.getAppContext().getContentResolver();
		final String customFormUri = SettingsProvider.CONTENT_URI + "/70";
		try (Cursor cursor = resolver.query(Uri.parse(customFormUri), null, "_id = ? ", new String[]{ String.valueOf(customFormId) }, null))
		{
			if (cursor != null)
			{
				if (cursor.moveToFirst()) return CustomDialogTable.getItem(cursor);
			}
		}
		return null;
	}
	
	/**
	 * Extract default form for the new order.
	 */
	private void getForm()
	{
		// With no form configured no background task starts, and mForm never gets a value.
		if (ConfigurationManager.Order.getStandardCustomForm() == 0) return;
		ChainableFuture.produceAsync(TourCreateModel::getAttachedForm).thenAcceptUI(mForm::postValue).whenCompleteUI(Logger.onFailedResult(TAG, "getForm()"));
	}
	
	/**
	 * Creating a new order (on a device side).
	 *
	 * @param data introduced transport order
	 */
	public ChainableFuture<Void> createOrder(TourCreateData data)
	{
		return ChainableFuture.runAsync(() ->
		{
			// The form is read again inside the task and is null when none is configured.
			final Pair<JSONObject, JSONObject> order = MigrateToTourLib.orderFromTables(data, getAttachedForm());
			// The order is stored before the PNA is sent, so the file exists while creation runs;
			// orderCreating() reports it and restoreNewOrder() reads it back. A storage failure
			// ends the task before anything is sent.
			saveNewOrder(order);

			final String originJson = order.first.toString();
			byte[] gzipBuffer = GzipUtils.compress(originJson.getBytes());
			final String base64Result = Base64YF.encode(gzipBuffer);
			final int base64Size = base64Result.length();
			final int originSize = originJson.length();
			final boolean isEncoded = base64Size > originSize;

			Logger.get().i(TAG, "PNA to create a new order: " + Logger.cut(originJson));
			// Value type 2 carries the gzip+Base64 text and type 1 the plain JSON, chosen by
			// comparing the character counts of both strings.
			PNAProcessor.number(606).addValues((isEncoded ? 2 : 1), (isEncoded ? base64Result : originJson)).requireGps().handle();
		});
	}
	
	/**
	 * Getting of the container for a new order. The container will be created if it not exist.
	 *
	 * @return File instance
	 * @throws Exception the creating is failed, see the message
	 */
	private static File getOrCreateOrderContainer() throws Exception
	{
		final File baseDir = new File(StorageUtils.StoragePath.ORIGIN.ensureExist(), "cross_tours");
		// mkdir() creates only the last level; ensureExist() provides the parent.
		if ((!baseDir.isDirectory()) && (!baseDir.mkdir())) throw new IOException("The tours DB dir could not be created (new order)");
		return new File(baseDir, "created_order.json");
	}
	
	/**
	 * Checking for a running ordering process.
	 *
	 * @return true yes, it runs
	 * @throws Exception any checking exception
	 */
	static boolean orderCreating() throws Exception
	{
		return getOrCreateOrderContainer().isFile();
	}
	
	/**
	 * Saving an new order localy.
	 *
	 * @param order the arrived order
	 * @throws Exception the save error
	 */
	private static void saveNewOrder(Pair<JSONObject, JSONObject> order) throws Exception
	{
		final JSONObject toStore = new JSONObject().put("order", order.first).put("progress", order.second);
		final File container = getOrCreateOrderContainer();
		// An earlier container is removed first so only the latest order is kept; if it cannot be
		// deleted the save fails.
		if ((container.exists()) && (!container.delete())) throw new IOException("The container for a new order is failed.");
		StorageUtils.writeFile(getOrCreateOrderContainer(), toStore.toString().getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Restoring of a newly created order. Reading the saved file and deleting it.
	 *
	 * @return the new order
	 * @throws Exception the read errors
	 */
	public static Pair<JSONObject, JSONObject> restoreNewOrder() throws Exception
	{
		final File container = getOrCreateOrderContainer();
		// Throws when no order was saved or it was already restored.
		if (!container.isFile()) throw new Resources.NotFoundException("The container for new order is not found.");
		final JSONObject stored = new JSONObject(StorageUtils.readFileAsText(Uri.fromFile(container)));
		// Deleting ends the creating state, so orderCreating() turns false. The result of delete()
		// is not checked.
		container.delete();
		return Pair.create(stored.getJSONObject("order"), stored.getJSONObject("progress"));
	}
	
	/** Supported occurrences/events on Flow levels */
	public enum EventNewOrder implements Flow.Occurrence
	{
		ORDER_INSERTED ;
		
		/**
		 * For example, "New.Order.Flow.EventORDER_INSERTED".
		 */
		@Override
		public String event() { return "New.Order.Flow.Event" + this; }
	}
}
