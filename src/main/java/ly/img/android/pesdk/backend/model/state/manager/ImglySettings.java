/*
 * Settings typed with raw Enum, whose no-argument and Parcel constructors go straight to Settings.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;

public abstract class ImglySettings extends Settings<Enum> {

    public ImglySettings() {
        super();
    }

    protected ImglySettings(Parcel in) {
        super(in);
    }
}
