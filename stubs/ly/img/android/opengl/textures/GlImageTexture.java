// Stand-in for the GL renderer: draws nothing (Robolectric's GLES20 has no pixels either).
package ly.img.android.opengl.textures;

import android.graphics.Bitmap;

/**
 * A texture uploaded from a Bitmap.
 */
public class GlImageTexture extends GlTexture {

    private Bitmap bitmap;

    /**
     * Kept as given here, not uploaded to GL.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public int getTextureWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    @Override
    public int getTextureHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }
}
