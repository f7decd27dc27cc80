package ly.img.android;

/**
 * Optional features of a product; this module names none.
 */
public enum Feature {
}
