/*
 * Settings model with no fields of its own. Its Parcel form is only what ImglySettings writes, and
 * CREATOR rebuilds it through the Parcel constructor. IMGLYEvents.init asks the holder for it.
 */
package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;

public class AssetConfig extends ImglySettings {

    public static final Parcelable.Creator<AssetConfig> CREATOR = new Parcelable.Creator<AssetConfig>() {
        @Override
        public AssetConfig createFromParcel(Parcel source) {
            return new AssetConfig(source);
        }

        @Override
        public AssetConfig[] newArray(int size) {
            return new AssetConfig[size];
        }
    };

    public AssetConfig() {
        super();
    }

    protected AssetConfig(Parcel in) {
        super(in);
    }
}
