package ly.img.android.utils;

import android.os.Parcel;

/**
 * Marks where the fields of a class start in a parcel, so a misaligned read fails loudly.
 */
public class ParcelGuard {

    public static void startWriteOf(Class cls, Parcel parcel) {
        parcel.writeString(cls.getName());
    }

    /**
     * Must be called at the same point of the read as startWriteOf was during the write. Otherwise
     * the string read is other data and this throws.
     */
    public static void startReadOf(Class cls, Parcel parcel) {
        String marker = parcel.readString();
        if (!cls.getName().equals(marker)) {
            throw new IllegalStateException("Parcel misaligned: expected the data of " + cls.getName()
                    + " but found \"" + marker + "\"");
        }
    }
}
