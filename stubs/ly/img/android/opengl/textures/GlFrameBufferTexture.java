// Stand-in for the GL renderer: draws nothing (Robolectric's GLES20 has no pixels either).
package ly.img.android.opengl.textures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.concurrent.atomic.AtomicInteger;

import ly.img.android.opengl.canvas.GlViewport;

/**
 * A texture that is drawn into. Its pixels are a Bitmap of its size, which only
 * {@link #copyFrom(GlTexture, int, int)} fills.
 */
public class GlFrameBufferTexture extends GlTexture {

    private static final AtomicInteger nextFrameBufferId = new AtomicInteger(1);

    private final int frameBufferId = nextFrameBufferId.getAndIncrement();
    private final GlViewport glViewport = new GlViewport();
    private int width = 0;
    private int height = 0;
    private Bitmap bitmap = null;

    /**
     * Resizes the texture; a new size gets new, transparent pixels (none while an edge is 0).
     */
    public void changeSize(int width, int height) {
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            bitmap = width > 0 && height > 0
                ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                : null;
        }
    }

    /**
     * In this stub, GL drawing between startRecord and stopRecord does not reach these pixels;
     * only clearing and copyFrom write them.
     */
    public void startRecord(boolean clear) {
        if (clear && bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
    }

    public void stopRecord() {
    }

    /**
     * Resizes this texture and draws the source's pixels scaled into it.
     */
    public void copyFrom(GlTexture source, int width, int height) {
        changeSize(width, height);
        if (bitmap == null) {
            return;
        }
        bitmap.eraseColor(Color.TRANSPARENT);
        Bitmap sourceBitmap = source == null ? null : source.getBitmap();
        if (sourceBitmap != null) {
            new Canvas(bitmap).drawBitmap(sourceBitmap, null, new Rect(0, 0, width, height),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        }
    }

    /**
     * A new Bitmap of this texture's size holding its pixels.
     */
    public Bitmap copyToBitmap() {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getFrameBufferId() {
        return frameBufferId;
    }

    public GlViewport getGlViewport() {
        return glViewport;
    }

    @Override
    public int getTextureWidth() {
        return width;
    }

    @Override
    public int getTextureHeight() {
        return height;
    }
}
