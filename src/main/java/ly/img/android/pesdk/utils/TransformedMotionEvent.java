package ly.img.android.pesdk.utils;

/**
 * A motion event in image coordinates.
 */
public class TransformedMotionEvent {
}
