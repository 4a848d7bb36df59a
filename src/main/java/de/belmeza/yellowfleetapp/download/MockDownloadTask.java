/*
 * Simulates a download without any network access. It picks a random size in whole MiB, then
 * advances progress by a fixed step once per second until the size is reached or the task is
 * cancelled. Along the way it publishes progress and the downloading status in the same order as a
 * real download. The target and temporary File objects are set, but no bytes are ever written to
 * them.
 */
package de.belmeza.yellowfleetapp.download;

import android.content.Context;

import de.belmeza.yellowfleetapp.database.DownloadTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.RandomUtils;

import java.io.File;

public class MockDownloadTask extends DownloadTask {

	public MockDownloadTask(Context context, DownloadTable downloadTable)
	{
		super(context, "MockDownloadTask", downloadTable);
	}

	@Override
	protected Boolean doInBackground(Void... params) 
	{
		if (Logger.get().isEnabled()==true)
			Logger.get().d(TAG, "doInBackground()");
		
		try 
		{
			// create the target file
			File folder = DownloadManager.getDownloadDirectory(mDownload.MediaId, (short)90);
			mFile = new File(folder, mDownload.FileName);
			mFileTemp = new File(folder, mDownload.FileName + ".download");

			// The size is a random count of MiB times 1024*1024 bytes. The number range depends on
			// RandomUtils.
			mTotalFileSize = 1024*1024*RandomUtils.getRandomNumber(1, false);
			
			int bytesSoFarDownloaded = 0;
			
			// publish first 0% of the total download size to the ui
			publishTaskProgress(bytesSoFarDownloaded, mTotalFileSize);

			// put the status on downloading progress
			setDownloadStatus((short) 40, (short) 0, "", 0);

			while (mIsCancelled == false && bytesSoFarDownloaded < mTotalFileSize) 
			{
				// Each tick adds 56,320 bytes (512*110). For 1 MiB (1,048,576 bytes) that takes 19
				// one-second ticks, and the last tick is clamped to the total.
				bytesSoFarDownloaded += 512 * 110;
				if (bytesSoFarDownloaded > mTotalFileSize)
					bytesSoFarDownloaded = mTotalFileSize;
				publishTaskProgress(bytesSoFarDownloaded);
				// An interrupt during this sleep lands in the catch below and makes the task fail.
				Thread.sleep((long) (1000));
			}
			
			if (mIsCancelled == true)
				return false;
		} 
		catch (Exception e) 
		{
			if (Logger.get().isEnabled()==true)
				Logger.get().a(TAG, "doInBackground()", e);
			
			mThrowable = e;
			return false;
		}
		
		return true;
	}

}
