/*
 * Runs a camera preview on a SurfaceView and passes each preview frame to native code with a
 * mirror flag and a rotation. The surface callbacks gate the camera: surfaceCreated opens it if
 * enabled, surfaceChanged configures and starts the preview through startPreview, and
 * surfaceDestroyed releases it. updateSession closes and reopens the camera. It is called directly
 * and, for camera switching and enabling, posted to the UI thread. startPreview picks the preview
 * size, scene, flash and frame rate, then registers two callback buffers and starts focusing.
 * nativeOpen and nativeClose bracket the Java session in openIfNecessary and closeAll.
 */
package com.talnelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

public class FroyoCamera implements SurfaceHolder.Callback,
		Camera.PreviewCallback, Camera.AutoFocusCallback {

	/**
	 * Two preview buffers take turns: the camera fills one while the other is handed to
	 * processData, and onPreviewFrame gives each back after use.
	 */
	private static final int BUFFER_NUM = 2;

	private Camera mCamera = null;
	private Camera.Parameters mParameters = null;
	private Activity mActivity = null;
	SurfaceView mCameraPreview;
	boolean mSurfaceCreated = false;

	/**
	 * Index passed to Camera.open and getCameraInfo. The value 1 counts as the front camera for
	 * isFrontCamera and for the mirror flag sent with each frame.
	 */
	int mCurrentCamera = 0;
	/**
	 * Degrees sent to native code with each frame, computed in open. It is never set on platforms
	 * before Gingerbread.
	 */
	int mCurrentCameraRotation = 0;

	int mMeteringAreas = 0;

	boolean mCanFocus = false;
	boolean mIsFocussing = false;
	boolean mCanPictureFocus = false;
	boolean mCanVideoFocus = false;
	/**
	 * While true, onAutoFocus keeps scheduling another focus pass. close clears it to end that
	 * loop.
	 */
	boolean mIntensiveFocus = false;

	boolean mFlashSupported = false;
	boolean mFlashOn = false;
	
	/**
	 * While false, open is skipped, so updateSession only closes the camera.
	 */
	boolean mEnabled = true;

	byte[][] mBuffer;

	public FroyoCamera(Activity activity, SurfaceView cameraPreview) {
		mActivity = activity;
		mCameraPreview = cameraPreview;
		// Push buffers are needed for camera preview surfaces on older platform versions; newer
		// versions ignore the type.
		mCameraPreview.getHolder().setType(
				SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Nothing opens until surfaceCreated arrives, because open needs a live surface.
		mCameraPreview.getHolder().addCallback(this);
	}

	/**
	 * Camera.getNumberOfCameras exists only from Gingerbread, so older versions report no front
	 * camera. Any device with two or more cameras counts as having one.
	 */
	public boolean supportsFrontCamera() {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (Camera.getNumberOfCameras() > 1) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Releases the current camera and opens the one chosen by mCurrentCamera. Before
	 * surfaceCreated, open does nothing and mCamera stays null, so no preview starts.
	 */
	public void updateSession() {
		close();
		if (mEnabled) open();
		// A surface that already exists gets no surfaceChanged call, so the preview starts here.
		if (mCamera != null) startPreview();
	}

	public void useFrontCamera(final boolean enabled) {
		// The switch is posted to the UI thread, the thread that also runs the surface callbacks
		// and the error dialogs.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!supportsFrontCamera())
					return;

				int newValue = (enabled ? 1 : 0);
				// Only a real change restarts the session; asking for the camera already in use
				// does nothing.
				if (newValue != mCurrentCamera) {
					mCurrentCamera = newValue;
					updateSession();
				}
			}

		});
	}
	
	public void enable(boolean enabled) {
		// mEnabled changes at once on the calling thread, while the session restart is posted to
		// the UI thread.
		if (mEnabled != enabled) {
			mEnabled = enabled;
			
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateSession();
				}
				
			});
		}
	}

	public boolean isFrontCamera() {
		return (mCurrentCamera == 1);
	}

	void open() {
		try {
			// A second call while the camera is open does not reopen it. Either way the preview
			// view is made visible below.
			if (mSurfaceCreated && mCamera == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					mCamera = Camera.open(mCurrentCamera);

					Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
					Camera.getCameraInfo(mCurrentCamera, cameraInfo);

					WindowManager windowManager = mActivity
							.getWindowManager();
					Display display = windowManager.getDefaultDisplay();
		
					int degrees = 0;
					switch (display.getRotation()) {
					case Surface.ROTATION_0:
						degrees = 0;
						break;
					case Surface.ROTATION_90:
						degrees = 90;
						break;
					case Surface.ROTATION_180:
						degrees = 180;
						break;
					case Surface.ROTATION_270:
						degrees = 270;
						break;
					}
					degrees = (degrees + 90) % 360;
		
					int result = cameraInfo.orientation;
					
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						result = (360 - result) %  360;  // compensate the mirror
					} 
					// Example: display ROTATION_0 gives degrees 90. A back camera with orientation
					// 90 then gives (90 - 90 + 360) % 360 = 0. A front camera with orientation 270
					// becomes 90 after mirroring and also gives 0. Display ROTATION_90 with that
					// back camera gives 270, which the check below logs.
					mCurrentCameraRotation = (result - degrees + 360) % 360;

					Log.i("ASG", "Screen rotation: " + degrees + ", Camera orientation raw: " + cameraInfo.orientation + ", Camera orientation with mirror: " + result + ", Computed rotation: " + mCurrentCameraRotation);
			        if (mCurrentCameraRotation != 0 && mCurrentCameraRotation != 180) {
			        	Log.e("ASG", "Unexpected camera rotation of " + mCurrentCameraRotation + ", should be 0 or 180");
			        }
				} else {
					// Before Gingerbread only the default camera can be opened, and the rotation
					// is left unchanged.
					mCamera = Camera.open();
				}
				try {
					// An IOException here is only logged, and the camera stays open without a
					// display.
					mCamera.setPreviewDisplay(mCameraPreview.getHolder());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mCameraPreview.setVisibility(SurfaceView.VISIBLE);
		} catch (final Exception ex) {
			AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
			alert.setTitle("Unable to Open Camera");
			alert.setMessage("It looks like we can't access the camera :-( Please check that this app has camera permission, then restart your device. If you still see this message it would be great if you could email support and tell us the make and model of your device.");
			alert.setPositiveButton("Email Support",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("text/html");
							i.putExtra(Intent.EXTRA_EMAIL,
									new String[] { "support@vendor.example" });
							String msg = "My device is: "
									+ Build.VERSION.RELEASE + "; "
									+ Build.MANUFACTURER + " "
									+ Build.MODEL + "\n\n";
							String errMsg = ex.getLocalizedMessage();

							if (errMsg != null)
								msg += "The error was:\n" + errMsg;
							i.putExtra(Intent.EXTRA_TEXT, msg);
							i.putExtra(Intent.EXTRA_SUBJECT,
									"Unsupported Camera");
							mActivity.startActivity(i);
							mActivity.finish();
						}
					});

			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							mActivity.finish();
						}
					});
			alert.show();
		}
	}

	/**
	 * Native state is opened before the Java camera session. closeAll undoes both in the reverse
	 * order.
	 */
	void openIfNecessary() {
		nativeOpen();
		updateSession();
	}

	void closeAll() {
		nativeClose();
		close();
	}

	/**
	 * Clearing mIntensiveFocus first makes any autofocus retry already posted by onAutoFocus skip.
	 * Dropping mParameters makes setTorchActive refuse until startPreview loads fresh parameters.
	 */
	void close() {
		// Stop cancel focus thread
		mIntensiveFocus = false;

		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}

		mIsFocussing = false;
		mParameters = null;

		mCameraPreview.setVisibility(SurfaceView.INVISIBLE);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames from a camera other than the current one, such as one released during a restart,
		// are not processed. Each buffer is still handed back to that camera's queue.
		if (camera == mCamera) {
			processData(data, mCurrentCamera == 1, mCurrentCameraRotation);
		}
		camera.addCallbackBuffer(data);
	}

	/**
	 * Intensive mode prefers continuous picture focus and falls back to a repeated autofocus loop.
	 * Non-intensive mode ends the loop and switches to continuous video focus where supported.
	 */
	public void doFocusIntensive(boolean intensive) {
		if (mCamera == null)
			return;

		if (intensive) {
			if (mCanPictureFocus) {
				// Setting any mode results in focussing
				mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(mParameters);
			} else if (mCanFocus) {
				mIntensiveFocus = true;
				// mIsFocussing stops a second autoFocus call while one is still pending;
				// onAutoFocus clears it and schedules the next pass.
				if (!mIsFocussing) {
					mIsFocussing = true;
					mCamera.autoFocus(this);
				}
			}
		} else {
			mIntensiveFocus = false;
			if (mCanVideoFocus) {
				// setting any mode results in focussing
				mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				mCamera.setParameters(mParameters);
			}
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		mIsFocussing = false;

		// The next pass runs 1500 ms later on the main looper. The flag is checked again when the
		// runnable runs, so close or doFocusIntensive(false) in between stops the loop.
		if (mIntensiveFocus) {
			Handler h = new Handler(Looper.getMainLooper());
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mIntensiveFocus) {
						mIsFocussing = true;
						mCamera.autoFocus(FroyoCamera.this);
					}
				}
			}, 1500);
		}
	}

	public boolean supportsTorch() {
		return mFlashSupported;
	}

	public void setTorchActive(boolean active) {
		if (mCamera == null)
			return;

		if (!mFlashSupported)
			return;

		// Parameters exist only after startPreview has run for the current camera.
		if (mParameters == null)
			return;
		
		if (active) 
			mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		else
			mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		
		mCamera.setParameters(mParameters);
	}

	public void setCameraPointOfInterest(float x, float y) {
		// Currently not supported on froyo
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The parameters and buffers are rebuilt on every surface change. A disabled camera is
		// not open and has no preview to start.
		if (mCamera != null) startPreview();
	}

	private void startPreview() {

		try {

			// A running preview is stopped, and its buffers dropped, before its size is set again.
			mCamera.stopPreview();
			mCamera.setPreviewCallbackWithBuffer(null);

			// Get a copy of the parameters
			mParameters = mCamera.getParameters();

			// Before Ice Cream Sandwich isOk starts false, so 640x480 is chosen only when 320x240
			// is absent.
			List<Camera.Size> sizes = mParameters.getSupportedPreviewSizes();
			boolean isOk = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				isOk = sizes.contains(mCamera.new Size(640, 480));
				mMeteringAreas = mParameters.getMaxNumMeteringAreas();
			}

			// If not supports 640x480, we check for 320x240
			if (!sizes.contains(mCamera.new Size(320, 240))) {
				isOk = true;
			}

			if (isOk) {
				// Set the preview size as large as possible
				mParameters.setPreviewSize(640, 480);
				// Native code gets the chosen size before buffers of that size are allocated.
				setCameraDimensions(640, 480);
				// 640 * 480 * 3 / 2 = 460800 bytes, 1.5 bytes per pixel, which fits the 12-bit
				// NV21 frames that preview uses by default.
				mBuffer = new byte[BUFFER_NUM][640 * 480 * 3 / 2];
			} else {
				mParameters.setPreviewSize(320, 240);
				setCameraDimensions(320, 240);
				mBuffer = new byte[BUFFER_NUM][320 * 240 * 3 / 2];
			}

			// Check if we can set the appropriate scene mode (action and then
			// sports)
			List<String> sceneModes = mParameters.getSupportedSceneModes();
			boolean sceneAuto = true;
			if (sceneModes != null) {
				String desiredScene = "";
				// Every entry is scanned, so when both action and sports are listed, the one that
				// comes later in the list wins.
				for (int i = 0; i < sceneModes.size(); ++i) {
					if (sceneModes.get(i).equals(Camera.Parameters.SCENE_MODE_ACTION))
						desiredScene = Camera.Parameters.SCENE_MODE_ACTION;
					else if (sceneModes.get(i).equals(Camera.Parameters.SCENE_MODE_SPORTS))
						desiredScene = Camera.Parameters.SCENE_MODE_SPORTS;
				}

				if (desiredScene.length() > 0) {
					mParameters.setSceneMode(desiredScene);
					sceneAuto = false;
				}
			}

			if (sceneAuto) {
				mParameters.getMaxExposureCompensation();
				mParameters.getMinExposureCompensation();
			}

			List<String> flashModes = mParameters.getSupportedFlashModes();
			if (flashModes != null) {
				// The torch flag is set here and nowhere cleared. The flash itself starts off
				// whenever off is supported.
				if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
					mFlashSupported = true;
				} 
				if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
					mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// The recording hint is set for only one device model, identified by its model
				// string.
				if (Build.MODEL.compareTo("Nexus 4") == 0) {
					mParameters.setRecordingHint(true);
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				List<int[]> supportedFpsRange = mParameters
						.getSupportedPreviewFpsRange();
				// The last entry of the supported frame-rate ranges is applied as is.
				int range = supportedFpsRange.size() - 1;
				int nearestLowest = supportedFpsRange.get(range)[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
				int nearestHighest = supportedFpsRange.get(range)[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];

				mParameters.setPreviewFpsRange(nearestLowest, nearestHighest);
			}

			// All parameter changes go to the camera in one call. A combination the camera rejects
			// throws and lands in the dialog below.
			mCamera.setParameters(mParameters);

			// Buffers are queued and the callback set before startPreview, so the first frame
			// already has a buffer to fill.
			for (int i = 0; i < mBuffer.length; ++i) {
				mCamera.addCallbackBuffer(mBuffer[i]);
			}
			mCamera.setPreviewCallbackWithBuffer(this);

			mCamera.startPreview();

			// Focus capabilities are recomputed for each camera. The continuous modes are looked
			// for only on Ice Cream Sandwich and later.
			List<String> focusModes = mParameters.getSupportedFocusModes();
			mCanFocus = false;
			mCanPictureFocus = false;
			mCanVideoFocus = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (focusModes
						.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					mCanPictureFocus = true;
				}
				if (focusModes
						.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					mCanVideoFocus = true;
				}
			}
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				mCanFocus = true;
			}

			mIsFocussing = false;
			// Focusing starts in intensive mode, which means continuous picture focus or the
			// autofocus loop.
			doFocusIntensive(true);

		} catch (final Exception ex) {
			AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
			alert.setTitle("Unsupported Camera");
			alert.setMessage("It looks like we can't access the camera :-( It would be great if you could email support and tell us the make and model of your device.");
			alert.setPositiveButton("Email Support",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("text/html");
							i.putExtra(Intent.EXTRA_EMAIL,
									new String[] { "support@vendor.example" });
							String msg = "My device is: "
									+ Build.VERSION.RELEASE + "; "
									+ Build.MANUFACTURER + " "
									+ Build.MODEL + "\n\n";
							String errMsg = ex.getLocalizedMessage();

							if (errMsg != null)
								msg += "The error was:\n" + errMsg;
							i.putExtra(Intent.EXTRA_TEXT, msg);
							i.putExtra(Intent.EXTRA_SUBJECT,
									"Unsupported Camera");
							mActivity.startActivity(i);
							mActivity.finish();
						}
					});

			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							mActivity.finish();
						}
					});
			alert.show();
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Only opens the camera. The surfaceChanged call that follows starts the preview.
		mSurfaceCreated = true;
		if (mEnabled) open();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// mSurfaceCreated turns false so that open does nothing until the next surfaceCreated.
		mSurfaceCreated = false;
		close();
	}

	/**
	 * Called from onPreviewFrame for each frame of the current camera, with the mirror flag and
	 * mCurrentCameraRotation.
	 */
	private native void processData(byte[] data, boolean mirror, int rotation);

	private native void nativeOpen();

	private native void nativeClose();

	private native void setCameraDimensions(int width, int height);
}
