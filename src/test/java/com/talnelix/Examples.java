/*
 * Robolectric tests that drive CustomButton, GLFont and FroyoCamera the way a host app would,
 * printing the results rather than asserting them. The button is laid out and drawn into a bitmap
 * that is saved as a PNG. The font runs against a proxy GL10 that logs each call. The camera
 * example borrows FroyoCameraTest's setup and torch helpers, feeds preview frames through the
 * camera shadow and reads the native engine's counters back after each step.
 */
package com.talnelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.talnora.android.followme.CustomButton;
import com.talnora.android.followme.GLFont;
import com.talnora.android.followme.ieee_photonics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The caller's part for the library pieces nothing in the app calls: each example uses a piece as
 * its host would and prints what came back. Run: mvn -q test -Dtest=Examples
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Examples
{
	@Test
	public void customButton() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// commit writes before returning, so the colour is stored before the button is
		// constructed; the printed line reports it as the theme colour.
		context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("themeButtonColor", "#3a7").commit();
		CustomButton button = new CustomButton(context, Robolectric.buildAttributeSet().build());
		button.setText("Register");
		// Exact 300 by 80 specs plus layout give the view the same size as the bitmap it draws
		// into.
		button.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
		button.layout(0, 0, 300, 80);
		Bitmap bitmap = Bitmap.createBitmap(300, 80, Bitmap.Config.ARGB_8888);
		button.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/custom_button.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// %08x prints the ARGB pixel as eight hex digits, alpha first.
		System.out.printf("CustomButton: theme colour #3a7, pixel at (20, 20) #%08x, drawn to target/custom_button.png%n", bitmap.getPixel(20, 20));
	}

	@Test
	public void glFont()
	{
		final List<String> calls = new ArrayList<String>();
		// Each call is logged as its method name plus only its first argument: a call whose first
		// argument is 3553 logs as name[3553], and one with no arguments logs as name().
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
			calls.add(method.getName() + (args == null ? "()" : Arrays.deepToString(new Object[]{args[0]})));
			// glGenTextures(n, textures, offset) has to hand back a texture name, so the proxy
			// writes 1 into textures[offset].
			if (method.getName().equals("glGenTextures"))
			{
				((int[]) args[1])[(Integer) args[2]] = 1;
			}
			return null;
		});
		GLFont font = new GLFont(gl, RuntimeEnvironment.getApplication(), R.drawable.glfont_atlas, R.raw.glfont_map);
		String text = "IEEE Photonics";
		float width = font.measureText(text, 24);
		// 18 floats a character, read below as three floats a vertex, make six vertices, and the
		// texture buffer holds 12, two per vertex; at 4 bytes a float, the 14 characters here take
		// 252 and 168 floats.
		FloatBuffer vertices = ByteBuffer.allocateDirect(text.length() * 18 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		FloatBuffer texture = ByteBuffer.allocateDirect(text.length() * 12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		font.drawText(gl, text, 10, 100, 0, 24, vertices, texture, 0);
		font.set();
		System.out.println("GLFont: GL calls " + calls);
		System.out.printf("GLFont: \"%s\" at height 24 is %.1f wide; height to fit 200: %.2f%n", text, width, font.heightToFitTextInWidth(text, 200));
		// The last vertex's x sits three floats before the end: 14 × 18 − 3 = 249.
		System.out.printf("GLFont: first glyph corners (%.1f, %.1f) to (%.1f, %.1f), last vertex x %.1f%n",
				vertices.get(0), vertices.get(1), vertices.get(3), vertices.get(4), vertices.get(text.length() * 18 - 3));
	}

	@Test
	public void froyoCamera() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FroyoCamera camera = FroyoCameraTest.start(activity);
		// A 4:2:0 preview frame: 307200 luma bytes plus half as much again for chroma, 460800 in
		// all.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		for (int i = 0; i < 3; i++)
		{
			// Filling frame i with i + 1 makes the last frame's luma sum 3 × 640 × 480 = 921600.
			Arrays.fill(frame, (byte) (i + 1));
			shadowOf(FroyoCameraTest.device(camera)).invokePreviewCallback(frame);
		}
		System.out.println("FroyoCamera: engine after 3 frames " + Arrays.toString(FroyoEngine.state()) + " {open, width, height, frames, mirror, rotation, luma sum}");
		System.out.println("FroyoCamera: front camera supported " + camera.supportsFrontCamera());
		camera.useFrontCamera(true);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		// The flash modes are set again on the Camera the field holds after the switch, before
		// torch support is read.
		FroyoCameraTest.torch(camera);
		shadowOf(FroyoCameraTest.device(camera)).invokePreviewCallback(frame);
		System.out.println("FroyoCamera: front camera " + camera.isFrontCamera() + ", engine " + Arrays.toString(FroyoEngine.state()));
		System.out.println("FroyoCamera: torch supported " + camera.supportsTorch());
		camera.setTorchActive(true);
		System.out.println("FroyoCamera: flash mode with the torch on " + FroyoCameraTest.device(camera).getParameters().getFlashMode());
		camera.closeAll();
		System.out.println("FroyoCamera: engine after close " + Arrays.toString(FroyoEngine.state()));
	}
}
