package de.belmeza.yellowfleetapp.download;

/**
 * Receives a DownloadTask's lifecycle: before start, on progress updates, after finishing, and on
 * error with the causing Throwable.
 */
public interface DownloadListener {

	/**
	 * Method called just before @doInBackground thread starts
	 * @param task The download task
	 */
	public void preDownload(DownloadTask task);
	/**
	 * Callback method to inform about update of progress to caller activity
	 * @param downloadTask The download task
	 */
	public void updateProcess(DownloadTask downloadTask);
	/**
	 * this method gets callback just after finishing @doInBackground thread
	 * @param task The download task
	 */
	public void finishDownload(DownloadTask task);
	/**
	 * this method gets invoked in case any error occurs. User of this class
	 * has to implement this method to get notified.
	 * @param task The download task
	 * @param throwable The error
	 */
	public void errorDownload(DownloadTask task, Throwable throwable);
}
