/*
 * Tests small library classes on their own, without the app test base. It checks how CustomButton
 * reads its colour from shared preferences and draws its label, and how GLFont measures text from
 * its font map. GLFont needs a GL10, which recordingGl() supplies as a dynamic proxy that records
 * each call made to it.
 */
package com.talnora.android.followme;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest
{
	/** A GL10 that records the calls made to it and names each new texture */
	static GL10 recordingGl(final List<String> calls)
	{
		// Every call's method name is recorded and null is returned. For glGenTextures(n, names,
		// offset), names[offset] to names[offset + n - 1] are filled with 1 to n, so the font
		// receives non-zero texture names.
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
			calls.add(method.getName());
			if (method.getName().equals("glGenTextures"))
			{
				int[] names = (int[]) args[1];
				for (int i = 0; i < (Integer) args[0]; i++)
				{
					names[(Integer) args[2] + i] = i + 1;
				}
			}
			return null;
		});
	}

	@Test
	public void theThemeButtonColourIsExpandedFromItsShortForm()
	{
		Context context = RuntimeEnvironment.getApplication();
		// The three-digit form #3a7 doubles each digit to give #33aa77. Once the preference is
		// removed, the button falls back to DEFAULT_BUTTON_COLOR.
		ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).edit().putString("themeButtonColor", "#3a7").commit();
		CustomButton button = new CustomButton(context, Robolectric.buildAttributeSet().build());
		assertEquals(Color.parseColor("#33aa77"), button.buttonColor);
		ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).edit().remove("themeButtonColor").commit();
		assertEquals(Color.parseColor(CustomButton.DEFAULT_BUTTON_COLOR), new CustomButton(context, Robolectric.buildAttributeSet().build()).buttonColor);
	}

	@Test
	public void theButtonLabelIsDrawnInItsTextColour()
	{
		CustomButton button = new CustomButton(RuntimeEnvironment.getApplication(), Color.BLUE, 16, Color.RED);
		button.setText("Register");
		button.layout(0, 0, 200, 60);
		final List<Integer> colours = new ArrayList<Integer>();
		// The Canvas subclass records the paint colour of each drawText call. Exactly one call is
		// expected, in red, the last constructor argument.
		button.draw(new Canvas()
		{
			@Override
			public void drawText(String text, float x, float y, Paint paint)
			{
				colours.add(paint.getColor());
			}
		});
		assertEquals(java.util.Arrays.asList(Color.RED), colours);
	}

	@Test
	public void glyphsAreMeasuredFromTheFontMap()
	{
		List<String> calls = new ArrayList<String>();
		GLFont font = new GLFont(recordingGl(calls), RuntimeEnvironment.getApplication(),
				com.talnora.android.followme.ieee_photonics.R.drawable.glfont_atlas, com.talnora.android.followme.ieee_photonics.R.raw.glfont_map);
		assertTrue(calls.contains("glGenTextures") && calls.contains("glBindTexture"));
		// At size 16 the widths of a, i and W add to 30. At size 8 the total halves to 15, so
		// width scales with size. A 60-pixel width therefore fits size 32, double the 16 at which
		// the text is 30 wide.
		assertEquals(10 + 7 + 13, font.measureText("aiW", 16), 1e-4);
		assertEquals(15, font.measureText("aiW", 8), 1e-4);
		assertEquals(16 * 2, font.heightToFitTextInWidth("aiW", 60), 1e-4);
		// é is given the same width as ?.
		assertEquals(font.measureText("?", 16), font.measureText("\u00e9", 16), 1e-4);
	}
}
