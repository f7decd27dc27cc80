/*
 * Wraps a Uri and, on demand, reads the image's file format, its upright size and a sampled,
 * cropped bitmap. Streams come from a file path or through the app's content resolver; drawable
 * resources are looked up and drawn instead. readSize fills width, height and orientation under a
 * lock, and getWidth, getHeight, upright and getBitmap all go through it, so the size is read once
 * per instance as long as it succeeds. IMGLY.init must have run before reading any Uri that is not
 * a plain file path.
 */
package ly.img.android.pesdk.backend.decoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import ly.img.android.IMGLY;

/**
 * An image given by a Uri: a file, a content Uri or a drawable resource ("android.resource").
 */
public class ImageSource {
    /**
     * Static, so it is shared by every instance: setting it changes how every resource source is
     * drawn from then on.
     */
    private static int theme = 0;

    private final Uri uri;
    /**
     * -1 marks the size as not yet read. readSize checks only width, so a failed read leaves -1
     * and the next call tries again.
     */
    private int width = -1;
    private int height = -1;
    /**
     * Stays ORIENTATION_NORMAL for resources and when the EXIF can't be read, so no turn is
     * applied in those cases.
     */
    private int orientation = ExifInterface.ORIENTATION_NORMAL;

    protected ImageSource(Uri uri) {
        this.uri = uri;
    }

    public static ImageSource create(Uri uri) {
        return new ImageSource(uri);
    }

    /**
     * Sets the theme used to draw a source that is a drawable resource; 0 draws it without one.
     */
    public static void setTheme(int theme) {
        ImageSource.theme = theme;
    }

    public static int getTheme() {
        return theme;
    }

    private boolean isResource() {
        return "android.resource".equals(uri.getScheme());
    }

    private InputStream openStream() throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        return IMGLY.getAppContext().getContentResolver().openInputStream(uri);
    }

    private Drawable getDrawable() {
        Resources resources = IMGLY.getAppResource();
        List<String> segments = uri.getPathSegments();
        String name = uri.getLastPathSegment();
        int id;
        try {
            id = Integer.parseInt(name);
        } catch (NumberFormatException e) {
            String type = segments.size() > 1 ? segments.get(0) : "drawable";
            id = resources.getIdentifier(name, type, uri.getAuthority());
        }
        Resources.Theme drawTheme = theme != 0
            ? new ContextThemeWrapper(IMGLY.getAppContext(), theme).getTheme()
            : null;
        return resources.getDrawable(id, drawTheme);
    }

    public ImageFileFormat getImageFormat() {
        // Resources are reported as PNG without reading any bytes.
        if (isResource()) {
            return ImageFileFormat.PNG;
        }
        byte[] head = new byte[4];
        int read = 0;
        try (InputStream in = openStream()) {
            int n;
            // read may return fewer bytes than asked for, so this loops until four bytes are in or
            // the stream ends. A short file leaves read below four.
            while (read < head.length && (n = in.read(head, read, head.length - read)) > 0) {
                read += n;
            }
        } catch (IOException e) {
            Log.e("ImageSource", "Can't read " + uri, e);
            return ImageFileFormat.UNSUPPORTED;
        }
        // The leading bytes are compared with each format's signature. JPEG needs only three
        // bytes, while PNG and GIF need all four; anything else, including an empty file, is
        // UNSUPPORTED.
        if (read >= 3 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF) {
            return ImageFileFormat.JPEG;
        } else if (read == 4 && (head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            return ImageFileFormat.PNG;
        } else if (read == 4 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8') {
            return ImageFileFormat.GIF;
        }
        return ImageFileFormat.UNSUPPORTED;
    }

    private synchronized void readSize() {
        if (width >= 0) {
            return;
        }
        if (isResource()) {
            // Resources take the drawable's intrinsic size and skip EXIF, so their orientation
            // stays normal.
            Drawable drawable = getDrawable();
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, not the pixels, so this step is cheap even for large
        // images.
        options.inJustDecodeBounds = true;
        try (InputStream in = openStream()) {
            BitmapFactory.decodeStream(in, null, options);
            width = options.outWidth;
            height = options.outHeight;
        } catch (IOException e) {
            Log.e("ImageSource", "Can't read " + uri, e);
        }
        // A second stream is opened because the bounds decode has consumed the first one.
        try (InputStream in = openStream()) {
            orientation = new ExifInterface(in).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            );
        } catch (IOException e) {
            Log.e("ImageSource", "Can't read the EXIF of " + uri, e);
        }
        // The tags 5 to 8 turn the image by a quarter, so its upright size is swapped.
        if (orientation >= ExifInterface.ORIENTATION_TRANSPOSE && orientation <= ExifInterface.ORIENTATION_ROTATE_270) {
            int storedWidth = width;
            width = height;
            height = storedWidth;
        }
    }

    public int getWidth() {
        readSize();
        return width;
    }

    public int getHeight() {
        readSize();
        return height;
    }

    /**
     * Turns the decoded image upright by the rotation or mirror of its EXIF orientation.
     */
    private Bitmap upright(Bitmap decoded) {
        readSize();
        Matrix matrix = new Matrix();
        // Each EXIF value maps to a matrix that undoes it. For example, TRANSPOSE is a 90 degree
        // rotation followed by a left-right mirror. Normal and unknown values return the input
        // bitmap unchanged.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return decoded;
        }
        return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
    }

    /**
     * Decodes the image at the given sampling, turns it upright and returns the part of it that
     * the region (in upright image pixels) covers, clamped to the image.
     */
    public Bitmap getBitmap(Rect region, int inSampleSize) {
        Bitmap decoded;
        if (isResource()) {
            Drawable drawable = getDrawable();
            // Resources are drawn at their intrinsic size divided by the sampling, at least 1
            // pixel, and are not turned. For example, 100 by 60 at sampling 3 gives 33 by 20.
            int w = Math.max(1, drawable.getIntrinsicWidth() / inSampleSize);
            int h = Math.max(1, drawable.getIntrinsicHeight() / inSampleSize);
            decoded = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(new Canvas(decoded));
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            try (InputStream in = openStream()) {
                // The bitmap is turned upright right after decoding, so region coordinates refer
                // to the upright image.
                decoded = upright(BitmapFactory.decodeStream(in, null, options));
            } catch (IOException e) {
                Log.e("ImageSource", "Can't read " + uri, e);
                return null;
            }
        }
        // The decoder may round the sampling, so the region is scaled by the real ratio.
        float scaleX = decoded.getWidth() / (float) getWidth();
        float scaleY = decoded.getHeight() / (float) getHeight();
        // Example: an upright 4000 by 3000 image at sampling 4 decodes to 1000 by 750, giving a
        // scale of 0.25. A region of 100, 40, 2001, 1000 then becomes 25, 10, 501, 250. Floor on
        // the start and ceil on the end keep every pixel the region touches, and clamping the
        // start to the last pixel leaves at least one pixel.
        int left = clamp((int) Math.floor(region.left * scaleX), decoded.getWidth() - 1);
        int top = clamp((int) Math.floor(region.top * scaleY), decoded.getHeight() - 1);
        int right = clamp((int) Math.ceil(region.right * scaleX), decoded.getWidth());
        int bottom = clamp((int) Math.ceil(region.bottom * scaleY), decoded.getHeight());
        // Math.max keeps each size at least 1 when the region is empty, reversed or outside the
        // image, so createBitmap always gets a positive size.
        return Bitmap.createBitmap(decoded, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
