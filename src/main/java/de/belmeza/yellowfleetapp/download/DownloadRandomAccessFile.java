package de.belmeza.yellowfleetapp.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Class which executes an update after a write access on a file.
 */
public class DownloadRandomAccessFile extends RandomAccessFile {
	/* Class */
	private int mByteCount;
	private DownloadTask mDownloadTask;

	/**
	 * Constructor.
	 *
	 * @param file Files
	 * @param mode Mode
	 * @throws FileNotFoundException Throws a exception when file not found
	 */
	public DownloadRandomAccessFile(File file, String mode, DownloadTask downloadTask) throws FileNotFoundException {
		super(file, mode);

		mDownloadTask = downloadTask;
		// Counts only bytes written through this instance, so bytes already in a resumed file are
		// not included.
		mByteCount = 0;
	}

	/**
	 * Write a array of bytes to a file.
	 *
	 * @param buffer Buffer
	 * @param offset Offset
	 * @param length Length
	 * @throws IOException IO Exception
	 */
	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		// Progress is published only after the underlying write returns, so a failed write reports
		// nothing.
		super.write(buffer, offset, length);

		mByteCount += length;

		if (mDownloadTask != null)
			mDownloadTask.publishTaskProgress(mByteCount);
	}
}
