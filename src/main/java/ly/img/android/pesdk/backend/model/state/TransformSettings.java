package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;

/**
 * The image transformation and the aspect of the export.
 */
public class TransformSettings extends ImglySettings {

    /**
     * An aspect: free, or a fixed output size.
     */
    public static class AspectConfig {
        private final boolean hasFixedSize;
        private final int cropWidth;
        private final int cropHeight;

        /**
         * A free aspect without a fixed size.
         */
        public AspectConfig() {
            // A free aspect carries a size of 0 by 0, which obtainFitRect ignores while
            // hasFixedSize is false.
            this(false, 0, 0);
        }

        /**
         * A fixed output size.
         */
        public AspectConfig(int cropWidth, int cropHeight) {
            this(true, cropWidth, cropHeight);
        }

        private AspectConfig(boolean hasFixedSize, int cropWidth, int cropHeight) {
            this.hasFixedSize = hasFixedSize;
            this.cropWidth = cropWidth;
            this.cropHeight = cropHeight;
        }

        public boolean isHasFixedSize() {
            return hasFixedSize;
        }

        public int getCropWidth() {
            return cropWidth;
        }

        public int getCropHeight() {
            return cropHeight;
        }
    }

    public static final Parcelable.Creator<TransformSettings> CREATOR = new Parcelable.Creator<TransformSettings>() {
        @Override
        public TransformSettings createFromParcel(Parcel source) {
            return new TransformSettings(source);
        }

        @Override
        public TransformSettings[] newArray(int size) {
            return new TransformSettings[size];
        }
    };

    /**
     * Starts free. The fields are final, so setAspectConfig replaces the whole object.
     */
    private AspectConfig aspectConfig = new AspectConfig();

    public TransformSettings() {
        super();
    }

    protected TransformSettings(Parcel in) {
        super(in);
        // Java evaluates arguments left to right, so the flag, width and height are read in the
        // order writeToParcel writes them, after the base fields.
        aspectConfig = new AspectConfig(in.readByte() != 0, in.readInt(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The field order here must match the read in the Parcel constructor.
        dest.writeByte(aspectConfig.isHasFixedSize() ? (byte) 1 : (byte) 0);
        dest.writeInt(aspectConfig.getCropWidth());
        dest.writeInt(aspectConfig.getCropHeight());
    }

    public AspectConfig getAspectConfig() {
        return aspectConfig;
    }

    public void setAspectConfig(AspectConfig aspectConfig) {
        this.aspectConfig = aspectConfig;
    }

    /**
     * @return a new identity transformation: nothing here rotates or crops; the caller recycles it
     */
    public Transformation obtainImageTransformation() {
        return Transformation.obtain();
    }

    /**
     * The image rect, or with a fixed size aspect the largest rect of its ratio centred in the
     * image, mapped by the transformation.
     *
     * @return a new rect; the caller recycles it
     */
    public MultiRect obtainFitRect(Transformation transformation) {
        ImageSource imageSource = getStateModel(LoadState.class).getImageSource();
        // No source gives a 0 by 0 image, so the fit rect is empty at the origin.
        int width = imageSource == null ? 0 : imageSource.getWidth();
        int height = imageSource == null ? 0 : imageSource.getHeight();
        MultiRect rect;
        if (aspectConfig.isHasFixedSize()) {
            // Example: a 4000x3000 image with a fixed size of 1000x1000 gives the 3000x3000 rect
            // from 500,0 to 3500,3000. fill is false, so the rect fits inside the image.
            rect = MultiRect.generateCenteredRect(MultiRect.obtain(), aspectConfig.getCropWidth(),
                    aspectConfig.getCropHeight(), width, height, false).setCenter(width / 2.0, height / 2.0);
        } else {
            rect = MultiRect.obtain(0, 0, width, height);
        }
        // mapRect maps in place to the bounds of the mapped corners. The transformation stays the
        // caller's to recycle.
        transformation.mapRect(rect);
        return rect;
    }
}
