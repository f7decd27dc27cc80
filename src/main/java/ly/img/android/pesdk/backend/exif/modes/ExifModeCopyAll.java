/*
 * Writes the output file's EXIF in three steps: read the source's EXIF, copy each tag that has a
 * value, then set the overrides held by ExifMode and save. The object can travel in a Parcel;
 * CREATOR rebuilds it through the ExifMode Parcel constructor, which restores the overrides.
 */
package ly.img.android.pesdk.backend.exif.modes;

import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import ly.img.android.IMGLY;
import ly.img.android.pesdk.backend.exif.Exify;

/**
 * Copies every EXIF tag of the source to the output, then applies the overrides.
 */
public class ExifModeCopyAll extends ExifMode {
    public static final Creator<ExifModeCopyAll> CREATOR = new Creator<ExifModeCopyAll>() {
        @Override
        public ExifModeCopyAll createFromParcel(Parcel source) {
            return new ExifModeCopyAll(source);
        }

        @Override
        public ExifModeCopyAll[] newArray(int size) {
            return new ExifModeCopyAll[size];
        }
    };

    public ExifModeCopyAll() {
    }

    protected ExifModeCopyAll(Parcel in) {
        super(in);
    }

    @Override
    public void writeExif(Uri source, String outputPath) {
        try {
            ExifInterface sourceExif;
            String scheme = source.getScheme();
            // A Uri with no scheme or the file scheme is read by path. Any other Uri goes through
            // the content resolver, which needs IMGLY.init to have run.
            if (scheme == null || "file".equals(scheme)) {
                sourceExif = new ExifInterface(source.getPath());
            } else {
                try (InputStream in = IMGLY.getAppContext().getContentResolver().openInputStream(source)) {
                    sourceExif = new ExifInterface(in);
                }
            }
            ExifInterface outputExif = new ExifInterface(outputPath);
            // The tag names are the TAG_* string constants of ExifInterface.
            for (Field field : ExifInterface.class.getFields()) {
                if (field.getName().startsWith("TAG_") && field.getType() == String.class
                    && Modifier.isStatic(field.getModifiers())) {
                    String tag = (String) field.get(null);
                    String value = sourceExif.getAttribute(tag);
                    if (value != null) {
                        outputExif.setAttribute(tag, value);
                    }
                }
            }
            // Overrides are set after the copy, so they replace any source value for the same tag.
            for (Map.Entry<Exify.TAG, Short> entry : overrides.entrySet()) {
                outputExif.setAttribute(entry.getKey().tagName, String.valueOf(entry.getValue()));
            }
            outputExif.saveAttributes();
        } catch (IOException e) {
            // An I/O failure is logged and not passed on to the caller. A reflection access
            // failure is rethrown unchecked.
            Log.e("ExifModeCopyAll", "Can't write EXIF of " + outputPath, e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
