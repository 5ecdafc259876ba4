/*
 * Loads a tab-separated glyph map from a raw resource together with its font bitmap, then writes
 * quad data for each character into caller-supplied float buffers so text can be drawn. The
 * constructor reads every line, uploads the bitmap through its own GLTextures, and fills glyphMap
 * and the map size from the parsed rows. drawText and measureText look each character up by its
 * code, substitute the '?' glyph when it is missing, and scale glyph metrics by requested height
 * over glyph height. Callers bind the font with set() before drawing. loadTextureCoordinates
 * writes a separate four-corner layout for each glyph and records where each one starts.
 */
package com.talnora.android.followme;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class GLFont {

	/**
	 * Six vertices per character, because each glyph is drawn as two triangles that share no
	 * vertices.
	 */
	public static final int CHAR_VERTEX_COUNT = 6;
	public static final int PRIMITIVE_INSTRUCTION = 4;

	/**
	 * Keyed by the character's code cast to int, so lookups use (int) c.
	 */
	HashMap<Integer, Glyph> glyphMap;
	GLTextures textures;
	
	int bitmapId;

	/**
	 * Pixel size of the font bitmap as read from the map file; glyph pixel positions are divided
	 * by these to get texture coordinates in the 0 to 1 range.
	 */
	float mapWidth;
	float mapHeight;
	
	public GLFont(GL10 gl, Context context, int bitmapResourceId, int mapFileId) {

		InputStream inputStream;
		inputStream = context.getResources().openRawResource(mapFileId);

		ArrayList<String[]> lineBuffer = new ArrayList<String[]>();
		
		// Any read or decode failure is swallowed, and parsing continues with whatever lines were
		// read before it.
		try {
			BufferedReader input = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8192);
			String line = null;
			
			while( (line = input.readLine()) != null) {
				lineBuffer.add(line.split("\t"));
			}
			inputStream.close();
		} catch (Exception e) {

		}

		// The bitmap must be added before loadTextures, which only generates and uploads textures
		// that were already added; bitmapId is later the key that set() binds.
		textures = new GLTextures(gl, context);
		textures.add(bitmapResourceId);
		bitmapId = bitmapResourceId;
		textures.loadTextures();
		
		glyphMap = new HashMap<Integer, Glyph>();
		
		for (String[] record : lineBuffer) {
			// A characterRecord row needs at least nine tab-separated fields, otherwise the array
			// index or number parse throws out of the constructor.
			if ("characterRecord".equals(record[0])) {
				Glyph glyph = new Glyph();
				int charNum = Integer.parseInt(record[1]);
				glyph.height = Float.parseFloat(record[2]);
				glyph.ascent = Float.parseFloat(record[3]);
				glyph.width = Float.parseFloat(record[4]);
				glyph.mapLocLeft = Float.parseFloat(record[5]);
				glyph.leftOffset = Float.parseFloat(record[6]);
				glyph.mapLocTop = Float.parseFloat(record[7]);
				glyph.advance = Float.parseFloat(record[8]);

				glyphMap.put(charNum, glyph);
			} else if ("fontMapWidth".equals(record[0])) {
				mapWidth = Integer.parseInt(record[1]);
			} else if ("fontMapHeight".equals(record[0])) {
				mapHeight = Integer.parseInt(record[1]);
			}
		}
	}


	public void drawText(GL10 gl, String str, float left, float top, float depth, float height, FloatBuffer vertexBuffer, FloatBuffer textureCoordBuffer, int triangleIndex) { 

		Glyph g;

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			g = glyphMap.get((int) c); 

			if (g ==  null) {
				g = glyphMap.get((int) '?');
			} 

			// triangleIndex acts as a count of vertices already in the buffers, at 2 floats each
			// here and 3 each below; for triangleIndex 0 the third character (i = 2) starts at
			// texture float 24 and vertex float 36.
			int textureIndex = triangleIndex * 2 + (i * CHAR_VERTEX_COUNT * 2);
			
			//two triangles
			textureCoordBuffer.put(textureIndex, g.mapLocLeft/ mapWidth);
			// Texture corners go top-left, bottom-left, bottom-right, then top-left, bottom-right,
			// top-right, matching the vertex order written below.
			textureCoordBuffer.put(textureIndex + 1, g.mapLocTop/ mapHeight);
			
			textureCoordBuffer.put(textureIndex + 2, g.mapLocLeft/ mapWidth);
			textureCoordBuffer.put(textureIndex + 3, (g.mapLocTop + g.height)/ mapHeight);
			
			textureCoordBuffer.put(textureIndex + 4, (g.mapLocLeft + g.width)/ mapWidth);
			textureCoordBuffer.put(textureIndex + 5, (g.mapLocTop + g.height)/ mapHeight);
			
			textureCoordBuffer.put(textureIndex + 6, g.mapLocLeft/ mapWidth);
			textureCoordBuffer.put(textureIndex + 7, g.mapLocTop/ mapHeight);
			
			textureCoordBuffer.put(textureIndex + 8, (g.mapLocLeft + g.width)/ mapWidth);
			textureCoordBuffer.put(textureIndex + 9, (g.mapLocTop + g.height)/ mapHeight);

			textureCoordBuffer.put(textureIndex + 10, (g.mapLocLeft + g.width)/ mapWidth);
			textureCoordBuffer.put(textureIndex + 11, g.mapLocTop/ mapHeight);

			// Glyph sizes are scaled so the glyph height equals the requested height. Example:
			// glyph 16 wide and 32 high drawn at height 64 gives scaledWidth 32.
			float scaledWidth = g.width * (height/g.height);
			// The glyph's left bearing is scaled by the same factor, so the quad is moved left of
			// the pen position by the scaled amount.
			float leftOffset = g.leftOffset * (height/g.height);
			
			int vertexIndex = triangleIndex * 3 + (i * 3 * CHAR_VERTEX_COUNT);
			
			// top maps to the glyph's map top and top + height to its bottom, so the quad spans
			// exactly the requested height.
			vertexBuffer.put(vertexIndex, left - leftOffset);
			vertexBuffer.put(vertexIndex + 1, top);
			vertexBuffer.put(vertexIndex + 2, depth);

			vertexBuffer.put(vertexIndex + 3, left - leftOffset);
			vertexBuffer.put(vertexIndex + 4, top + height);
			vertexBuffer.put(vertexIndex + 5, depth);

			vertexBuffer.put(vertexIndex + 6, left - leftOffset + scaledWidth);
			vertexBuffer.put(vertexIndex + 7, top + height);
			vertexBuffer.put(vertexIndex + 8, depth);

			vertexBuffer.put(vertexIndex + 9, left - leftOffset);
			vertexBuffer.put(vertexIndex + 10, top);
			vertexBuffer.put(vertexIndex + 11, depth);

			vertexBuffer.put(vertexIndex + 12, left - leftOffset + scaledWidth);
			vertexBuffer.put(vertexIndex + 13, top + height);
			vertexBuffer.put(vertexIndex + 14, depth);

			vertexBuffer.put(vertexIndex + 15, left - leftOffset + scaledWidth);
			vertexBuffer.put(vertexIndex + 16, top);
			vertexBuffer.put(vertexIndex + 17, depth);

			// The pen moves by the scaled advance rather than the quad width; advance 20 on a
			// glyph 32 high drawn at height 64 moves left by 40.
			left += g.advance * (height/g.height);
		}
	}
	
	/**
	 * Sums the same scaled advances drawText adds to left, so the result is how far drawing the
	 * string moves the pen; an empty string gives 0.
	 */
	public float measureText(String str, float height) {

		Glyph g;
		float totalWidth = 0;

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			g = glyphMap.get((int) c); 

			if (g ==  null) {
				g = glyphMap.get((int) '?');
			} 
			
			totalWidth += g.advance * (height / g.height);
		}

		return totalWidth;

	}
	
	/**
	 * Sums unscaled advances and keeps the height of the last glyph, which gives an exact fit only
	 * when all glyphs share one height. Advances summing to 100, a last glyph 32 high and width
	 * 200 give 32 * 2 = 64. An empty string makes totalWidth 0, so the result is NaN.
	 */
	public float heightToFitTextInWidth(String str, float width) { //should only be used for one line of text that will not wrap

		Glyph g;
		float winnerHeight = 0;
		float totalWidth = 0;
		
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			g = glyphMap.get((int) c); 

			if (g ==  null) {
				g = glyphMap.get((int) '?');
			} 

			winnerHeight = g.height;
			totalWidth += g.advance;
		}

		return winnerHeight * (width / totalWidth);

	}
	
	/**
	 * Binds the font bitmap; call it before drawing the buffers drawText filled.
	 */
	public void set() {
		textures.setTexture(bitmapId);
	}

	//number of glyphs * corners per glyph
	public int textureCoordinateCount() {
		return glyphMap.size() * 4;
	}
	
	/**
	 * Writes 8 floats per glyph in the order top-left, bottom-left, bottom-right, top-right. Slots
	 * follow the HashMap's iteration order, so each glyph stores its own start; the third glyph
	 * visited with offset 100 starts at 116.
	 */
	public void loadTextureCoordinates(FloatBuffer buffer, int offset) {
		
		int i = 0;
		int glyphOffset = 0;
		
		for (Glyph g : glyphMap.values()) {
			
			g.textureCoordinateOffset = i * 2 * 4 + offset;
			glyphOffset = i * 2 * 4 + offset;
			
			buffer.put(glyphOffset, g.mapLocLeft/ mapWidth);
			buffer.put(glyphOffset + 1, g.mapLocTop/ mapHeight);
			
			buffer.put(glyphOffset + 2, g.mapLocLeft/ mapWidth);
			buffer.put(glyphOffset + 3, (g.mapLocTop + g.height)/ mapHeight);
			
			buffer.put(glyphOffset + 4, (g.mapLocLeft + g.width)/ mapWidth);
			buffer.put(glyphOffset + 5, (g.mapLocTop + g.height)/ mapHeight);
			
			
			
			buffer.put(glyphOffset + 6, (g.mapLocLeft + g.width)/ mapWidth);
			buffer.put(glyphOffset + 7, g.mapLocTop/ mapHeight);
			
			i++;
		}
	}
	
	
	/**
	 * All values are in bitmap pixels taken from the map file; mapLocLeft and mapLocTop are the
	 * glyph's top-left corner in the bitmap.
	 */
	class Glyph {
		
		/**
		 * Set only by loadTextureCoordinates; it counts floats, not corners.
		 */
		int textureCoordinateOffset;
		
		float mapLocLeft;
		float mapLocTop;
		float width;
		float height;
		
		float ascent;
		float leftOffset;
		float advance;
		
	}
}
