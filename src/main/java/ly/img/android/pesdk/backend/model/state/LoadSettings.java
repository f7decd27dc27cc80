/*
 * Settings model holding the source Uri and the delete-protection flag. LoadState reads the Uri to
 * build its ImageSource, and both values survive a Parcel round trip.
 */
package ly.img.android.pesdk.backend.model.state;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;

/**
 * The source the editor loads, set by the app.
 */
public class LoadSettings extends ImglySettings {

    public static final Parcelable.Creator<LoadSettings> CREATOR = new Parcelable.Creator<LoadSettings>() {
        @Override
        public LoadSettings createFromParcel(Parcel source) {
            return new LoadSettings(source);
        }

        @Override
        public LoadSettings[] newArray(int size) {
            return new LoadSettings[size];
        }
    };

    private Uri source = null;
    private boolean deleteProtectedSource = false;

    public LoadSettings() {
        super();
    }

    protected LoadSettings(Parcel in) {
        super(in);
        // Fields are read after the superclass part and in the same order writeToParcel writes
        // them. Changing one order without the other shifts every value that follows.
        source = in.readParcelable(Uri.class.getClassLoader());
        deleteProtectedSource = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(source, flags);
        // The flag is written as one byte, 1 or 0, and read back as true for any non-zero byte.
        dest.writeByte(deleteProtectedSource ? (byte) 1 : (byte) 0);
    }

    public Uri getSource() {
        return source;
    }

    /**
     * A changed source makes LoadState reload its source info on its next read, because it
     * compares this Uri with the one it loaded.
     */
    public void setSource(Uri source) {
        this.source = source;
    }

    /**
     * @return true if the source must not be replaced or deleted by the export
     */
    public boolean isDeleteProtectedSource() {
        return deleteProtectedSource;
    }

    public void setDeleteProtectedSource(boolean deleteProtectedSource) {
        this.deleteProtectedSource = deleteProtectedSource;
    }
}
