/*
 * Collects texture sources, either raw resource ids or named bitmaps, and uploads them all to GL
 * in one pass, after which each can be bound by id or by name. Calls go in order: add for every
 * source, then loadTextures, then setTexture. loadTextures gives resource textures the first slots
 * in the order they were added and named bitmaps the slots after them, resizing each bitmap to
 * power-of-two dimensions before upload. It reads textureFiles.length, so at least one add(int)
 * must come before it.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class GLTextures {

    private GL10 gl;
    private Context context;
    private int[] textureFiles;
    /**
     * GL texture names, one per slot; resource textures come first, named bitmaps after them.
     */
    private int[] textures;

    private float[] textureHeightScales;
    private float[] textureWidthScales;
    
    /**
     * Maps a resource id to its slot in textures.
     */
    private HashMap<Integer, Integer> textureMap;
    private HashMap<String, Integer> stringTextureMap;
    
    private ArrayList<TextureKey> textureKeys;

    public GLTextures(GL10 gl, Context context) {
        this.gl = gl;
        this.context = context;
        textureMap = new HashMap<Integer, Integer>();
        stringTextureMap = new HashMap<String, Integer>();
        textureKeys = new ArrayList<GLTextures.TextureKey>();
    }
    
    public void loadTextures() {
        //Get the texture index and load it
        textures = new int[textureFiles.length + textureKeys.size()];
        textureHeightScales = new float[textures.length];
        textureWidthScales = new float[textures.length];
        
        // One call generates a name for every slot; sources added after this call get no slot
        // until loadTextures runs again.
        gl.glGenTextures(textures.length, textures, 0);

        //load the texture from the file
        for(int i = 0; i < textureFiles.length; i++) {
            
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), textureFiles[i]);
            bitmap = scaleBitmapToPOT(bitmap);
            
            // The id-to-slot mapping is only recorded here, so setTexture(int) finds nothing
            // before loadTextures has run.
            textureMap.put(textureFiles[i], i);
            int currTexture = textures[i];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, currTexture);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            // Linear min and mag filters are set because only mip level 0 is uploaded.
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        }

        for (int i = 0; i < textureKeys.size(); i++) {
            TextureKey key = textureKeys.get(i);
            
            Bitmap bitmap = scaleBitmapToPOT(key.texture);
            // Named bitmaps are offset past the resource slots: with two resource textures, the
            // first named bitmap gets slot 2; a repeated name leaves the map pointing at the later
            // slot.
            stringTextureMap.put(key.name, textureFiles.length + i);
            int currTexture = textures[textureFiles.length + i];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, currTexture);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        }
    }
 
    /**
     * Takes the base-2 log of each side; when it has a fractional part the side is rounded up to
     * the next power of two, so a width of 100 gives log2 of about 6.64, ceil 7, and 128. The
     * bitmap is stretched rather than padded, so positions given as fractions of the original size
     * still fall on the same content.
     */
    private Bitmap scaleBitmapToPOT(Bitmap b) {
        
        int newWidth, newHeight;
        
        if (Math.log(b.getWidth())/Math.log(2) - Math.floor(Math.log(b.getWidth())/Math.log(2)) == 0)
            newWidth = b.getWidth();
        else {
            newWidth = (int) Math.pow(2, Math.ceil(Math.log(b.getWidth())/Math.log(2)));
        }
        
        if (Math.log(b.getHeight())/Math.log(2) - Math.floor(Math.log(b.getHeight())/Math.log(2)) == 0)
            newHeight = b.getHeight();
        else
            newHeight = (int) Math.pow(2, Math.ceil(Math.log(b.getHeight())/Math.log(2)));
        
        // Returns the same instance when both sides are already powers of two, otherwise a new
        // unfiltered scaled copy.
        if (newHeight == b.getHeight() && newWidth == b.getWidth())
            return b;
        else 
            return Bitmap.createScaledBitmap(b, newWidth, newHeight, false);
            

    }

    public void setTexture(int index) {
        try {
            // For an id never loaded, get returns null and unboxing throws; the catch leaves the
            // current binding unchanged.
            int textureIndex = textureMap.get(index);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[textureIndex]);
        }
        catch (Exception ex) {
        }
    }
    
    public void setTexture(String name) {
        try {
            int textureIndex = stringTextureMap.get(name);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[textureIndex]);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Copies pixels into a direct native-order buffer at 4 bytes each; y counts down while row
     * height - y - 1 is read, so rows are written from row 0 upward.
     */
    private static ByteBuffer extract(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getHeight()
                * bitmap.getWidth() * 4);
        buffer.order(ByteOrder.nativeOrder());
        IntBuffer pixBuf = buffer.asIntBuffer();
        for (int y = bitmap.getHeight() - 1; y > -1; y--) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                pixBuf.put(bitmap.getPixel(x, bitmap.getHeight() - y - 1));
            }
        }
        buffer.position(0);
        return buffer;
    }

    /**
     * Grows the array by one with a full copy on every call; the order of calls fixes the slot
     * order.
     */
    public void add(int texture) {
        if (textureFiles != null) {
            int[] grownFiles = new int[textureFiles.length + 1];
            for (int i = 0; i < textureFiles.length; i++) {
                grownFiles[i] = textureFiles[i];
            }
            grownFiles[textureFiles.length] = texture;
            textureFiles = grownFiles;
        }
        else {
            textureFiles = new int[1];
            textureFiles[0] = texture;
        }
    }
    
    /**
     * The bitmap is only held here until loadTextures uploads it.
     */
    public void add(String name, Bitmap texture) {
        textureKeys.add(new TextureKey(name, texture));
    }
    
    private class TextureKey {
        String name;
        Bitmap texture;
        
        public TextureKey(String name, Bitmap texture) {
            this.name = name;
            this.texture = texture;
        }
    }

}
