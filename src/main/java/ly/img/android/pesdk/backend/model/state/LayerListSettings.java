/*
 * Settings model with no state of its own. Parceling writes and reads only the ImglySettings part,
 * and CREATOR turns a Parcel back into an instance through the protected constructor. It is one of
 * the five models IMGLYEvents.init requests.
 */
package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;

public class LayerListSettings extends ImglySettings {

    public static final Parcelable.Creator<LayerListSettings> CREATOR = new Parcelable.Creator<LayerListSettings>() {
        @Override
        public LayerListSettings createFromParcel(Parcel source) {
            return new LayerListSettings(source);
        }

        @Override
        public LayerListSettings[] newArray(int size) {
            return new LayerListSettings[size];
        }
    };

    public LayerListSettings() {
        super();
    }

    protected LayerListSettings(Parcel in) {
        super(in);
    }
}
