package ly.img.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;

public class PESDK extends IMGLY {

    /**
     * Draws the watermark art into the bitmap, scaled uniformly to fit the rect, centred in it and
     * moved by the offsets.
     *
     * @return the given bitmap
     */
    public static Bitmap checkFitting(Bitmap bitmap, MultiRect rect, float offsetX, float offsetY) {
        Bitmap watermark = BitmapFactory.decodeResource(getAppResource(), R.drawable.imgly_watermark);
        Matrix matrix = new Matrix();
        // CENTER keeps the watermark's aspect ratio and centres it in rect; the offsets are added
        // afterwards, in bitmap pixels.
        matrix.setRectToRect(new RectF(0, 0, watermark.getWidth(), watermark.getHeight()), rect,
                Matrix.ScaleToFit.CENTER);
        matrix.postTranslate(offsetX, offsetY);
        // The bitmap must be mutable, since a Canvas cannot draw into an immutable one.
        new Canvas(bitmap).drawBitmap(watermark, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        watermark.recycle();
        return bitmap;
    }
}
