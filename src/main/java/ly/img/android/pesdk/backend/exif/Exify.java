package ly.img.android.pesdk.backend.exif;

import android.media.ExifInterface;

/**
 * EXIF tags the SDK writes itself.
 */
public class Exify {
    public enum TAG {
        /**
         * Constant order matters: ExifMode parcels a tag by its ordinal.
         */
        ORIENTATION(ExifInterface.TAG_ORIENTATION);

        /**
         * The tag name as {@link ExifInterface} knows it.
         */
        public final String tagName;

        TAG(String tagName) {
            this.tagName = tagName;
        }
    }
}
