/*
 * Button that paints itself instead of using its background. It draws a rounded rectangle in
 * buttonColor, two translucent gradient overlays, centered text and a black rounded outline, above
 * a 5-pixel bottom strip. The color comes from the first constructor, or from the
 * "themeButtonColor" preference in "Prefs" with #3388cc as the fallback.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

public class CustomButton extends Button {

	private String text;
	int textSize = 16;
	int textColor = Color.WHITE;
	Typeface typeFace = Typeface.DEFAULT_BOLD;
	Context ctx;
	int buttonColor;
	SharedPreferences prefs;

	public static final String DEFAULT_BUTTON_COLOR = "#3388cc";

	public CustomButton(Context context, int backgroundColor, int size, int color) {
		super(context);
		ctx = context;
		textSize = size;
		textColor = color;
		buttonColor = backgroundColor;
		init();
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		String colorString = DEFAULT_BUTTON_COLOR;
		try {
			prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
			// Any exception while reading preferences falls back to the default color.
			colorString = prefs.getString("themeButtonColor", DEFAULT_BUTTON_COLOR);
		} catch (Exception e) {
			colorString = DEFAULT_BUTTON_COLOR;
		}
		// Expand short "#rgb" form to "#rrggbb"
		if (colorString.length() == 4) {
			// For example, "#abc" becomes "#a" + 'a' + 'b' + 'b' + 'c' + 'c', which is "#aabbcc".
			colorString = colorString.substring(0, 2) + colorString.charAt(1) + colorString.charAt(2) + colorString.charAt(2) + colorString.charAt(3) + colorString.charAt(3);
		}
		// A stored value parseColor cannot read throws out of this constructor.
		buttonColor = Color.parseColor(colorString);
		init();
	}

	private void init() {
		setTextColor(textColor);
		setGravity(Gravity.CENTER); 
	}

	/**
	 * Stores the string that draw paints; this overload leaves the inherited Button text
	 * untouched.
	 */
	public void setText(String value) {
		text = value;
	}

	public void setButtonColor(int color) {
		buttonColor = color;
	}
	
	@Override
	public void draw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(buttonColor);     
		// Every draw sets a 5-pixel bottom padding, so the painted area is the view height minus
		// 5.
		this.setPadding(0, 0, 0, 5);
		
		// Background
		Rect rect = new Rect(0, 0, getWidth(), getHeight() - getPaddingBottom());
		RectF rectf = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawRoundRect(rectf, 7, 7, paint);	//Rounded Corners		
		
		// First overlay runs from the bottom edge up to 80% of the painted height; CLAMP extends
		// its end colors beyond that. For example, a 45-pixel view paints 40 pixels, with the
		// gradient between y=40 and y=32.
		int topColor = Color.argb(51, 255, 255, 255);
		int bottomColor = Color.argb(25, 100, 100, 100);
		LinearGradient shader = new LinearGradient(getWidth() / 2, getHeight() - getPaddingBottom(),
				getWidth() / 2, (int)(0.8 * (getHeight() - getPaddingBottom())),
				topColor, bottomColor, Shader.TileMode.CLAMP
		);
		Paint shadePaint = new Paint();
		shadePaint.setShader(shader);
		canvas.drawRect(new RectF(0, 0, getWidth(), getHeight() - getPaddingBottom()), shadePaint);

		// Gradient highlight
		topColor = Color.argb(25, 100, 100, 100);
		bottomColor = Color.argb(38, 255, 255, 255);
		shader = new LinearGradient(getWidth() / 2, (int)(0.8 * (getHeight() - getPaddingBottom())),
				getWidth() / 2, 0, topColor, bottomColor, Shader.TileMode.CLAMP
		);
		Paint highlightPaint = new Paint();
		highlightPaint.setShader(shader);
		canvas.drawRect(new RectF(0, 0, getWidth(), getHeight() - getPaddingBottom()), highlightPaint);
		
		Paint textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// textSize is scaled by display density, so 16 at density 2 draws 32-pixel text.
		textPaint.setTextSize(textSize * getResources().getDisplayMetrics().density);
		textPaint.setTypeface(typeFace);
		textPaint.setAntiAlias(true);		
		if (text != null) {
			// Text is horizontally centered by the CENTER alignment; vertically it sits half the
			// scaled size below the middle to roughly center the baseline.
			canvas.drawText(text, getWidth() / 2, 
					(int)((getHeight() - getPaddingBottom()) / 2 + (textPaint.getTextSize() / 2)), textPaint);
		}

		// Outline
		textPaint.setColor(Color.BLACK);
		// textPaint is reused as a thin stroke, and the outline rectangle is shrunk by one pixel
		// on the right and bottom.
		textPaint.setStrokeWidth(0.2f);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setShadowLayer(12, 0, getHeight(), 0xff555555);
		rect = new Rect(0, 0, getWidth() - 1, getHeight() - getPaddingBottom() - 1);
		rectf = new RectF(rect);
		canvas.drawRoundRect(rectf, 7, 7, textPaint);
	}
}
