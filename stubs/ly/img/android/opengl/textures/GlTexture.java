// Stand-in for the GL renderer: draws nothing (Robolectric's GLES20 has no pixels either).
package ly.img.android.opengl.textures;

import android.graphics.Bitmap;

import ly.img.android.opengl.canvas.GlObject;

/**
 * A texture; this stand-in holds its pixels in a Bitmap.
 */
public abstract class GlTexture extends GlObject {

    /**
     * The largest texture edge the GL context allows.
     */
    public static int maxTextureSize = 4096;

    public void setBehave(int filter, int wrap) {
    }

    /**
     * The pixels of this texture, or null when it has none.
     */
    public abstract Bitmap getBitmap();

    public abstract int getTextureWidth();

    public abstract int getTextureHeight();
}
