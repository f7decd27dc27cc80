package ly.img.android.pesdk.ui.utils

/**
 * Memory figures of the running VM.
 */
object MemoryUtility {
    /**
     * Bytes the heap can still grow by: the maximum heap size minus the memory in use.
     */
    val maxFreeMemory: Long
        get() = Runtime.getRuntime().let { it.maxMemory() - (it.totalMemory() - it.freeMemory()) }
}
