package com.talnelix;

/**
 * Hears a FileDownloader's status (1 started, 2 error, 3 finished or cancelled) and progress, on
 * its worker thread.
 */
public interface FileDownloaderListener {
	/**
	 * DownloadsManager treats every status but 1 as the end of a download.
	 */
	void onDownloadStatusChange(int status, FileDownloader downloader);

	/**
	 * Runs on the worker thread, so any UI work must be posted.
	 */
	void onProgressUpdate(int percent, FileDownloader downloader);
}
