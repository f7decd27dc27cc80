package ly.img.android.pesdk.backend.decoder;

/**
 * The file format of an image source, read from its first bytes.
 */
public enum ImageFileFormat {
    JPEG,
    PNG,
    GIF,
    /**
     * Also returned when the source can't be opened or read.
     */
    UNSUPPORTED
}
