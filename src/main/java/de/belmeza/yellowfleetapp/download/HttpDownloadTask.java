package de.belmeza.yellowfleetapp.download;

import android.content.Context;

import de.belmeza.yellowfleetapp.communication.InternetConnectionFailException;
import de.belmeza.yellowfleetapp.database.DownloadTable;
import de.belmeza.yellowfleetapp.exceptions.FileAlreadyExistsException;
import de.belmeza.yellowfleetapp.exceptions.StorageException;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one entry into a ".download" temp file next to the target and resumes from its length
 * with a Range request. Returns false on cancel or failure, with the cause kept in mThrowable.
 */
public class HttpDownloadTask extends DownloadTask {

	private static final int BUFFER_SIZE = 8192; 
	private static final int CONNECT_TIMEOUT = 30000; 
	private static final int READ_TIMEOUT = 30000;	
	
	public HttpDownloadTask(Context context, DownloadTable downloadTable)
	{
		super(context, "HttpDownloadTask", downloadTable);
	}
	
	@Override
	protected Boolean doInBackground(Void... params) 
	{
		Logger.get().d(TAG, "doInBackground()");
		
		// only to release the resources
		BufferedInputStream inStream = null;
		RandomAccessFile outStream = null;
		HttpURLConnection connection = null;
		
		try 
		{
			// check for a mobile internet connection
			if (DeviceUtils.hasMobileInternet(mContext) == false)
				throw new InternetConnectionFailException();
			
			// create the target file
			File folder = DownloadManager.getDownloadDirectory(mDownload.MediaId, mDownload.MediaType);
			mFile = new File(folder, mDownload.FileName);
			mFileTemp = new File(folder, mDownload.FileName + ".download");
			
			// initiate the http connection
			URL url = new URL(mDownload.Url);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.connect();
			
			// Full resource length from the unranged request. Every later size check compares
			// against this value.
			mTotalFileSize = connection.getContentLength();
			mBytesSoFarDownloaded = 0;
			
			// File destiniation not exists?
			if (mTotalFileSize <= 0)
			{
				throw new FileNotFoundException();
			}
			// Is file already completely downloaded?
			else if (mFile.exists() == true && mFile.length() == mTotalFileSize)
			{
				throw new FileAlreadyExistsException();
			}
			
			// -1 means no temp file, so the download starts at byte zero.
			long downloadedTemp = mFileTemp.exists() ? mFileTemp.length() : -1;

			// Fully temp file (if existing) downloaded? (Note: Can not continue with this file!)
			if (downloadedTemp == mTotalFileSize)
			{
				Logger.get().d(TAG, "doInBackground() temporary completely download detected -> re-download");
				if (mFileTemp.delete() == false)
				{
					throw new IOException("The temporary file could not be removed.");
				}
				// start again from the beginning
				downloadedTemp = -1;
			}
			
			// File partially downloaded and ready for continuing?
			if (downloadedTemp > 0)
			{
				// drop current connection and start with new one
				connection.disconnect();
				// Resume offset. The new request asks only for the bytes from here on.
				mBytesSoFarDownloaded = (int)downloadedTemp;
					
				connection = (HttpURLConnection) url.openConnection();
				connection.addRequestProperty("Range", "bytes=" + mBytesSoFarDownloaded + "-");
				connection.setRequestMethod("GET");
				connection.setReadTimeout(READ_TIMEOUT);
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.connect();
				
				Logger.get().d(TAG, "doInBackground() Continue download because not complete. RestOfBytes: " + StorageUtils.size(mTotalFileSize - mBytesSoFarDownloaded));
				
				// Range not honoured (full body returned) -> start again from the beginning
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					Logger.get().d(TAG, "doInBackground() range not supported -> re-download");
					if (mFileTemp.delete() == false)
					{
						throw new IOException("The temporary file could not be removed.");
					}
					mBytesSoFarDownloaded = 0;
				}
			}
			
			// After a ranged request this is only the remainder. For example, 10 MB total with 4
			// MB on disk checks 6 MB against free space.
			long enoughMemory = connection.getContentLength();
			long availableStorage = StorageUtils.getAvailableStorage();
			Logger.get().d(TAG, "doInBackground() AvailableStorage: " + StorageUtils.size(availableStorage) + " DownloadSize: " + StorageUtils.size(enoughMemory));
			
			// check the storage room of the mobile - if the memory is not enough throw an exception
			if (enoughMemory > availableStorage)
				throw new StorageException();
			
			// publish first 0% of the total download size to the ui
			publishTaskProgress(0, mTotalFileSize);
			
			// create a local stream for writing to the new file
			outStream = new DownloadRandomAccessFile(mFileTemp, "rw", this);
			
			// create a local stream to read the input from web
			inStream = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
			
			// set the writer position to the end
			outStream.seek(outStream.length());
			
			// create buffer
			byte buffer[] = new byte[BUFFER_SIZE];
			
			// put the status on downloading progress
			setDownloadStatus((short) 40, (short) 0, "", 0);

			// Cancellation is checked only between reads, so stopping can wait up to one read
			// timeout (30 s).
			while (mIsCancelled == false) 
			{
				int read = inStream.read(buffer, 0, BUFFER_SIZE);
				if (read == -1)
					break;
				
				outStream.write(buffer, 0, read);
			}
			
			if (mIsCancelled == true)
				return false;
			
			// A dropped stream ends the loop like a normal end of data. This length check catches
			// it and keeps the partial file for the next resume.
			if (mFileTemp.length() != mTotalFileSize)
				throw new IOException("Download incomplete: " + mFileTemp.length() + " != " + mTotalFileSize);
			
			if (Logger.get().isEnabled()==true)
				Logger.get().d(TAG, "doInBackground() Download completed successfully.");
			
			if (mGZip == true)
				decompressFile(mFileTemp);
		} 
		catch (Exception e) 
		{
			if (Logger.get().isEnabled()==true)
				Logger.get().a(TAG, "doInBackground()", e);
			
			mThrowable = e;
			return false;
		}
		finally
		{
			// close the input stream
			if (inStream != null)
				try 
				{
					// Each close is guarded separately so a failing close does not skip the
					// remaining ones.
					inStream.close();
				} 
				catch (Exception e) {}
			
			// close the output stream
			if (outStream != null)
				try 
				{
					outStream.close();
				} 
				catch (Exception e) {}
			
			// disconnect from the web
			if (connection != null)
				try 
				{
					connection.disconnect();
				} 
				catch (Exception e) {}
		}
		
		return true;
	}
}
