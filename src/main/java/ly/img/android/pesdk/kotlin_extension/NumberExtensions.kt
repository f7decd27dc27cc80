package ly.img.android.pesdk.kotlin_extension

/**
 * Returns this value, or [min] when that is larger.
 */
fun Int.butMin(min: Int): Int = if (this > min) this else min
