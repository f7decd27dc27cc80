package ly.img.android.pesdk.backend.exif.modes;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.exif.Exify;

/**
 * How the EXIF data of an export is written. Tag values set here override those of the source.
 */
public abstract class ExifMode implements Parcelable {
    /**
     * A tag set twice keeps only the last value.
     */
    protected final Map<Exify.TAG, Short> overrides = new HashMap<>();

    protected ExifMode() {
    }

    protected ExifMode(Parcel in) {
        // The format is a count, then ordinal and value int pairs, read in the order writeToParcel
        // writes them.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // A lookup by ordinal, so reordering the Exify.TAG constants changes how saved parcels
            // read back.
            Exify.TAG tag = Exify.TAG.values()[in.readInt()];
            overrides.put(tag, (short) in.readInt());
        }
    }

    public void setExifTagValue(Exify.TAG tag, short value) {
        overrides.put(tag, value);
    }

    /**
     * Writes the EXIF data of the output file, taken from the source.
     */
    public abstract void writeExif(Uri source, String outputPath);

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(overrides.size());
        for (Map.Entry<Exify.TAG, Short> entry : overrides.entrySet()) {
            dest.writeInt(entry.getKey().ordinal());
            // The short is widened to int here; the reader narrows it back.
            dest.writeInt(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
