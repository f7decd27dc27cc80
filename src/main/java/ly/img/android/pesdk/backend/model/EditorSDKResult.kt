package ly.img.android.pesdk.backend.model

import android.content.Intent
import android.net.Uri
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.kotlin_extension.IntentHelper
import kotlin.reflect.KProperty

/**
 *
 * PESDK Result for Android
 *
 * A generated Result after editing an Image with PESDK Editor
 *
 * Use it to serialize the updates states after editing an image.
 * You also can use it to change or replace the previous State. With this you only have to pass the Intent.
 * All Values from this Result instance are changed immediately and directly applied to the Intent.
 *
 * Use [notifyGallery] to notify a gallery apps to index a file path.
 *
 */

@Suppress("UNUSED")
class EditorSDKResult(
        /**
         * The Result Intent which can be passed to an onActivityResult function
         */
        var intent: Intent
) {

    /**
     * Marks the values accepted by [notifyGallery].
     */
    @Retention(AnnotationRetention.SOURCE)
    private annotation class ToUpdate

    /**
     * This Enum contains all keys of the values.
     * Only pattern of this Enum is used so do not change.
     */
    private enum class Extra(id: String? = null) {
        /**
         * Result status written after editing. See [Status].
         */
        RESULT_STATUS,

        /**
         * SettingsList of all configurations after editing an Image.
         * Check [SettingsList] for more details.
         */
        SETTINGS_LIST,
        /**
         * [Uri] of source Image.
         * */
        @ToUpdate SOURCE_URI,

        /**
         * [Uri] of result Image. When a file was saved this mostly is different from [SOURCE_URI].
         * */
        @ToUpdate RESULT_URI,

        /**
         * This [IMGLYProduct] can be written into the result to identify the current product.
         */
        PRODUCT;

        /**
         * The key defaults to the constant name, so renaming a constant changes the extra key and
         * intents written under the old name are no longer read.
         */
        var id: String = id ?: name

        inline operator fun <reified T> getValue(thisRef: EditorSDKResult, property: KProperty<*>): T {
            // Every property read goes back to the intent through IntentHelper with the reified
            // property type, so nothing is cached in this object.
            return IntentHelper.read(thisRef.intent, id, T::class) as T
        }

        /**
         * Writes go straight into the wrapped intent; there is no separate copy to sync later.
         */
        inline operator fun <reified T> setValue(thisRef: EditorSDKResult, property: KProperty<*>, value: T) {
            IntentHelper.write(thisRef.intent, id, T::class, value)
        }

    }

    companion object {
        @Suppress("unused")
        /**
         * Use this after your Activity is finished editing to notify the gallery apps for the source file specified in [sourceUri].
         * @see [notifyGallery]
         **/
        const val UPDATE_SOURCE = -2
        @Suppress("unused")
        /**
         * Use this after your Activity is finished editing to notify the gallery apps for a new result file specified in [resultUri].
         * @see [notifyGallery]
         **/
        const val UPDATE_RESULT = -3
    }

    /**
     * EditorSDKResultStatus from Result Intent see [EditorSDKResult]
     * Do not call this inside a Bundle.
     * DO only use this method from inside the result Intent of [PhotoEditorActivity] or [VideoEditorActivity].
     */
    enum class Status {
        /**
         * When the user exit the Editor with the back button.
         * The Back arrow in the Toolbar button is an Export.
         * Its also called when the Editor is closed with [EditorSDKResult.Builder.changeStatus]
         * with this status in Kotlin of method setEditorResult in Java.
         */
        CANCELED,

        /**
         * PhotoEditor engine was stopped by Android System because the user stopped the Editor before.
         * Because the use changed the App while editing android ended the Editor.
         */
        CANCELED_BY_SYSTEM,

        /**
         * What'ever happened the "Done-Without-Saving" button in the Done-Dialog was hit.
         * Remember you only get one result an no updated values.
         */
        DONE_WITHOUT_EXPORT,

        /**
         * The result file export was started.
         */
        EXPORT_STARTED,

        /**
         * The result file was successfully saved.
         */
        EXPORT_DONE
    }

    /**
     * Contains all Keys for the old result Intent.
     * **Deprecated** use [EditorSDKResult] for more Information.
     */
    @Deprecated(message = "Wrap your intent with EditorSDKResult(intent) instead.")
    @SuppressWarnings("unused")
    object LegacySupport {
        @Suppress("unused", "MemberVisibilityCanPrivate")
        const val SOURCE_IMAGE_PATH = "SOURCE_IMAGE_PATH"
        @Suppress("unused", "MemberVisibilityCanPrivate")
        const val RESULT_IMAGE_PATH = "RESULT_IMAGE_PATH"

        /**
         * These legacy keys are the enum names themselves, so old and new readers share the same
         * extras for these values.
         */
        @Suppress("unused", "MemberVisibilityCanPrivate")
        @JvmField
        val SETTINGS_LIST: String = Extra.SETTINGS_LIST.name

        @Suppress("unused", "MemberVisibilityCanPrivate")
        @JvmField
        val SOURCE_IMAGE_URI: String = Extra.SOURCE_URI.name

        @Suppress("unused", "MemberVisibilityCanPrivate")
        @JvmField
        val RESULT_IMAGE_URI: String = Extra.RESULT_URI.name
    }

    /**
     * Status post of if isDone is `true` an the Editor is closing now
     * @see resultStatus
     */
    var resultStatus: Status by Extra.RESULT_STATUS
        /**
         * Only code in this module sets the status; callers of the wrapper can only read it.
         */
        internal set

    /**
     * The original source Uri from which the file to modify loaded
     * @see [Uri].
     */
    var sourceUri: Uri? by Extra.SOURCE_URI
        internal set

    /**
     * The result Uri of the last saved file.
     * @see[Uri]
     */
    var resultUri: Uri? by Extra.RESULT_URI
        internal set

    /**
     * Returns if the [resultUri] is different from the [sourceUri]
     */
    val resultIsDifferentThenSource by lazy { resultUri != sourceUri }

    /**
     * List of all Settings
     */
    var settingsList: SettingsList by Extra.SETTINGS_LIST
        internal set

    var product: IMGLYProduct by Extra.PRODUCT
        internal set

    /**
     * This is builder for a Result.
     * Should only called inside the result of a PESDK Intent
     */
    class Builder @JvmOverloads constructor(val status: Status, var intent: Intent = Intent()) {

        /**
         * The wrapper holds the intent passed in, so its writes land in the builder's intent.
         */
        private val result = EditorSDKResult(intent)

        /**
         * The status is written at construction, so every intent built here carries a result
         * status.
         */
        init {
            result.resultStatus = status
        }

        /**
         * Overwrites the status written in init; only the last status set stays in the intent.
         */
        fun changeStatus(status: Status) {
            result.resultStatus = status
        }

        fun setProduct(value: IMGLYProduct) {
            result.product = value
        }

        fun setSourceUri(value: Uri?) {
            // A null Uri leaves both the legacy path and the Uri extra untouched; nothing already
            // in the intent is removed.
            value?.let {
                intent.putExtra(LegacySupport.SOURCE_IMAGE_PATH, if (isFileSchema(value)) value.path else value.toString())
                result.sourceUri = it
            }
        }

        fun setResultUri(value: Uri?) {
            value?.let {
                // Same legacy conversion as the source path: file Uris become a path, others the
                // full Uri string.
                intent.putExtra(LegacySupport.RESULT_IMAGE_PATH, if (isFileSchema(value)) value.path else value.toString())
                result.resultUri = it
            }
        }

        fun setSettingsList(value: SettingsList) {
            result.settingsList = value
        }

        /**
         * This is an exact, case-sensitive comparison with "file"; a Uri without a scheme yields
         * null and is not treated as a file.
         */
        private fun isFileSchema(uri: Uri) = "file" == uri.scheme
    }

    private fun notifyUrlToGallery(uri: Uri?) {
        // A null Uri is skipped without a broadcast.
        if (uri != null) {
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
            // The application context is used, so this can run after the editing Activity has
            // finished.
            IMGLY.getAppContext().sendBroadcast(intent)
        }
    }

    /**
     * If a File was saved into a accessible file path e.g.: File.fromPath(context.getFilesDir(), "my-folder");
     * this file will not be scanned by default by android so it wont be seen by any file explorer.
     * This method will notify the android system for incoming media files in file explorer.
     *
     * @param to May be [UPDATE_SOURCE], [UPDATE_RESULT] or both with an `or` linked bitwise operation; each flag
     *  notifies its own Uri. Example: `UPDATE_SOURCE or UPDATE_RESULT` or use simple `EditorSDKResult.UPDATE_SOURCE`.
     *
     **/
    @Suppress("unused")
    @SuppressWarnings("WrongConstant")
    fun notifyGallery(@ToUpdate to: Int) {
        if (to or UPDATE_RESULT == -1)
            notifyUrlToGallery(sourceUri)
        if (to or UPDATE_SOURCE == -1)
            notifyUrlToGallery(resultUri)
    }
}
