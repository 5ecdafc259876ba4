/*
 * Robolectric tests of FroyoCamera against a shadowed camera and the native test engine. start
 * registers a back and a front camera and opens the device on a 640 by 480 surface. The test then
 * feeds frames through the camera shadow and reads the engine's state array back: open flag, size,
 * frame count, mirror flag and luma sum. It goes on to check front switching, the torch and
 * disabling.
 */
package com.talnelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FroyoCameraTest
{
	/** The host's part: a back and a front camera, the preview surface, the engine opened */
	static FroyoCamera start(Activity activity)
	{
		// Calling state first makes FroyoEngine's static block load the native library before the
		// camera code runs; the result is ignored.
		FroyoEngine.state();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		SurfaceView preview = new SurfaceView(activity);
		FroyoCamera camera = new FroyoCamera(activity, preview);
		SurfaceHolder holder = preview.getHolder();
		camera.surfaceCreated(holder);
		camera.openIfNecessary();
		torch(camera);
		// The flash modes are added once the device is open, since device reads the open Camera
		// from the field, and before surfaceChanged gives the 640 by 480 size the engine reports.
		camera.surfaceChanged(holder, 0, 640, 480);
		return camera;
	}

	/** The camera has a torch */
	static void torch(FroyoCamera camera)
	{
		try
		{
			Camera.Parameters parameters = device(camera).getParameters();
			shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_TORCH);
			device(camera).setParameters(parameters);
		} catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static Camera device(FroyoCamera camera) throws Exception
	{
		// Reads the private mCamera field by reflection; it holds null when no camera is open, as
		// the last checks rely on.
		Field field = FroyoCamera.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		return (Camera) field.get(camera);
	}

	@Test
	public void previewFramesReachTheNativeEngine() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FroyoCamera camera = start(activity);
		// The frame count is read as a baseline so the check below counts only the one frame sent
		// here.
		long frames = FroyoEngine.state()[3];
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 2);
		shadowOf(device(camera)).invokePreviewCallback(frame);
		long[] state = FroyoEngine.state();
		assertEquals(1, state[0]);
		assertEquals(640, state[1]);
		assertEquals(480, state[2]);
		assertEquals(frames + 1, state[3]);
		assertEquals(0, state[4]);
		// Only the 640 × 480 luma plane is summed: 307200 bytes of 2 give 614400.
		assertEquals(2L * 640 * 480, state[6]);

		// The surface stays as it is, and the front camera's frames come in at once
		camera.useFrontCamera(true);
		ShadowLooper.idleMainLooper();
		shadowOf(device(camera)).invokePreviewCallback(frame);
		assertTrue(camera.isFrontCamera());
		assertEquals(1, FroyoEngine.state()[4]);
		torch(camera);
		camera.setTorchActive(true);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device(camera).getParameters().getFlashMode());

		// Disabled, a new surface opens no camera
		camera.enable(false);
		ShadowLooper.idleMainLooper();
		SurfaceHolder holder = camera.mCameraPreview.getHolder();
		camera.surfaceDestroyed(holder);
		camera.surfaceCreated(holder);
		camera.surfaceChanged(holder, 0, 640, 480);
		assertNull(device(camera));
		camera.closeAll();
		assertEquals(0, FroyoEngine.state()[0]);
	}
}
