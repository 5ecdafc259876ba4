/*
 * Downloads one URL to a local file on a background thread that the constructor starts right away.
 * The worker streams the response body into the file and reports through the listener: status 1
 * when the transfer starts, a progress percent after each chunk, then status 3 when done or status
 * 2 on an error. The optional onComplete runnable runs after status 3 or 2. Callers poll
 * getStatus, getProgressPercent and isFileError, or stop the copy with cancel. The listener is
 * called on the worker thread.
 */
package com.talnelix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

	/**
	 * Bytes asked for in each read; the listener gets a progress update after every chunk written.
	 */
	private static final int BUFFER_SIZE = 4096;

	private Thread mThread = null;
	
	private volatile boolean mCancel = false;
	
	protected String	   mUrl = null;
	
	private int      mTimeout = 10;
	/**
	 * The placeholder is also used before the response arrives, so getProgressPercent returns 0
	 * until bytes are read.
	 */
	private long    mLength = 9999999;
	private String  mDestinationFilename = null;
	private long	   mRead = 0;
	private FileDownloaderListener  mListener = null;
	private int 		   mStatus = 0;
	private Runnable 	mOnComplete = null;
	
	private boolean mIsFileError = false;
	
	public FileDownloader(String url, String destFilename, FileDownloaderListener listener, Runnable onComplete) {
		mDestinationFilename = destFilename;
		mListener = listener;
		mOnComplete = onComplete;
		mUrl = url;
		
		mThread = new Thread(mWorker);
		mThread.start();
	}
	
	public void setListener(FileDownloaderListener listener) {
		mListener = listener;
	}
	
	/**
	 * The loop checks the flag before each read, so a cancelled download still flushes and closes
	 * the partial file, reports status 3 and runs onComplete.
	 */
	public void cancel() {
		mCancel = true;
	}
	
	private void onError() {
		// 2: error
		setStatus(2);
		if (mOnComplete != null) mOnComplete.run();		
	}
	
	public boolean isFileError() {
		return mIsFileError;
	}

	public int getStatus() {
		return mStatus;
	}

	private void setStatus(int status) {
		mStatus = status;
		if (mListener != null) {
			mListener.onDownloadStatusChange(status, this);
		}
	}
	
	/**
	 * Example: 2048 bytes read of a 8192-byte body gives 2048 * 100 / 8192 = 25. The multiply is
	 * done in long, so large bodies do not overflow.
	 */
	public int getProgressPercent() {
		// An empty body is all read. An unknown length gives a percent scaled against the
		// placeholder.
		return mLength == 0 ? 100 : (int) (mRead * 100 / mLength);
	}
	
	private void updateProgress() {
		if (mListener != null) {
			mListener.onProgressUpdate(getProgressPercent(), this);
		}		
	}
	
	private Runnable mWorker = new Runnable () {
		public void run() {
			try {
			    File file = new File(mDestinationFilename);
			    OutputStream os = new FileOutputStream(file);
			    
			    HttpURLConnection urlConnection = (HttpURLConnection)(new URL(mUrl).openConnection());
			    urlConnection.setConnectTimeout(mTimeout * 1000);
			    // A server that stalls mid-transfer ends the download as an error.
			    urlConnection.setReadTimeout(mTimeout * 1000);
			    // A response other than 200 closes the output file and reports an error. The file
			    // is already created by then and is left on disk.
			    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			    	os.close();
			    	onError();
			    	return;
			    }
			    
			    // getContentLength returns an int and gives -1 when the length is unknown, which
			    // the placeholder below replaces.
			    mLength = urlConnection.getContentLength();

			    if (mLength < 0) {
			    	mLength = 9999999; // Close enough
			    }
			    
			    // 1: started
			    setStatus(1);
			    
			    InputStream is = urlConnection.getInputStream();

			    byte[] buffer = new byte[BUFFER_SIZE];			    
			    int bytesRead = 0;
			    
			    while (!mCancel) {
			        bytesRead = is.read(buffer, 0, BUFFER_SIZE);
			        if (bytesRead == -1) {
			        	break;
			        }
			        
			        mRead += bytesRead;
			        os.write(buffer, 0, bytesRead);
			    
					updateProgress();
			    }
			    
			    os.flush();
			    os.close();
			    
			    // 3: finished
			    setStatus(3);
			    if (mOnComplete != null) mOnComplete.run();
			    
			    is.close();
			} catch (FileNotFoundException e) {
				mIsFileError = true;
				onError();
			} catch (Exception e) {
				mIsFileError = false;
				e.printStackTrace();
				onError();
			}
		}
	};

}
