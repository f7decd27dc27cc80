package ly.img.android.pesdk.backend.model.state;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import ly.img.android.R;
import ly.img.android.opengl.canvas.GlObject;
import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.backend.decoder.ImageFileFormat;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.exif.modes.ExifMode;
import ly.img.android.pesdk.backend.exif.modes.ExifModeCopyAll;
import ly.img.android.pesdk.backend.model.constant.Directory;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.operator.rox.RoxOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxOperator;
import ly.img.android.pesdk.backend.views.GlGround;
import ly.img.android.pesdk.utils.ResourceUtils;
import ly.img.android.pesdk.utils.ThreadUtils;

import org.jetbrains.annotations.NotNull;

/**
 * This class holds the settings and states of the save rendering.
 * <p>
 * You can use this settings to define some aspects of the exported image/video like export format,
 * JPEG Quality and the save target path.
 * <p>
 */
public class SaveSettings extends ImglySettings {

    public enum SavePolicy {
        /**
         * The resulting photo is always returned, even if nothing has been rendered.
         * <p>
         * This may happen if there has been no changes to the photo at all.
         */
        RETURN_ALWAYS_ONLY_OUTPUT,

        /**
         * If nothing is rendered the source file is returned without creating a new one.
         */
        RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY,

        /**
         * This will keep the source and will create a new file which will be returned.
         * <p>
         * The source won't be touched.
         */
        KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT,

        /**
         * Same as {@link #KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT}, but only if there actually is
         * something to export. Otherwise the source file is returned.
         */
        KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY,

        /**
         * This will return the source image and only prepare a settings list for an update of the preview.
         */
        RENDER_NOTHING_RETURN_SOURCE_AND_SETTINGS_LIST

    }

    @ImglyEvents
    public static final class Event {
        private static final String CLASS = "EditorSaveSettings.";
        public static final String OUTPUT_PATH = CLASS + "OUTPUT_PATH";
        public static final String JPEG_QUALITY = CLASS + "JPEG_QUALITY";
        public static final String CHANGE_SIZE = CLASS + "CHANGE_SIZE";
        public static final String EXPORT_START = CLASS + "EXPORT_START";
        public static final String EXPORT_DONE = CLASS + "EXPORT_DONE";
        public static final String EXPORT_START_IN_BACKGROUND = CLASS + "EXPORT_START_IN_BACKGROUND";
    }

    @Deprecated
    public interface OnImageSaved {
        void imageSaved(StateHandler stateHandler, Uri sourcePath, Uri resultPathIfExported);
    }

    public interface OnResultSaved {
        void resultSaved(StateHandler stateHandler, Uri sourcePath, Uri resultPathIfExported);
    }

    public static final Parcelable.Creator<SaveSettings> CREATOR = new Parcelable.Creator<SaveSettings>() {
        @Override
        public SaveSettings createFromParcel(Parcel source) {
            return new SaveSettings(source);
        }

        @Override
        public SaveSettings[] newArray(int size) {
            return new SaveSettings[size];
        }
    };

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FORMAT.AUTO, FORMAT.JPEG, FORMAT.PNG, FORMAT.VIDEO})
    public @interface FORMAT{
        int
            AUTO = 0x00,
            JPEG = 0x01,
            PNG = 0x02,
            VIDEO = 0x03;
    }


// ######################### Properties #########################
    private int jpegQuality = 80;
    /**
     * Also readable as null after unparceling, since -1 is written for a null policy.
     */
    private SavePolicy savePolicy = SavePolicy.RETURN_ALWAYS_ONLY_OUTPUT;
    private String outputFolderPath = null;
    private String filePrefix = null;
    private String outputFilePath = null;
    /**
     * Volatile because the export loop in saveResult polls it on the GL thread while
     * notifyExportDone clears it from another.
     */
    private volatile Boolean isInExportMode = false;
    private int exportFormat = FORMAT.JPEG;
    /**
     * FORMAT.AUTO means nothing has been determined yet.
     */
    private int determinedExportFormat = FORMAT.AUTO;
    private boolean alwaysUseImgLyEncoder = false;
    private ExifMode exifMode;

    /**
     * Create a setting object using default values
     */
    public SaveSettings() {
        this(null);
    }

    protected SaveSettings(Parcel in) {
        super(in);
        if (in != null) {
            this.jpegQuality = in.readInt();
            int tmpSavePolicy = in.readInt();
            // -1 marks a null policy; ordinals tie the parcel to the enum order, so reordering
            // SavePolicy breaks stored parcels.
            this.savePolicy = tmpSavePolicy == -1 ? null : SavePolicy.values()[tmpSavePolicy];
            this.exportFormat = in.readInt();
            this.outputFolderPath = in.readString();
            this.filePrefix = in.readString();
            this.outputFilePath = in.readString();
            this.exifMode = in.readParcelable(ExifMode.class.getClassLoader());
            // Read order must match writeToParcel field for field.
            this.alwaysUseImgLyEncoder = in.readByte() != 0;
        } else {
            // Only a freshly constructed object gets a default exif mode; unparceled ones take
            // whatever was written.
            exifMode = new ExifModeCopyAll();
        }
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.jpegQuality);
        dest.writeInt(this.savePolicy == null ? -1 : this.savePolicy.ordinal());
        dest.writeInt(this.exportFormat);
        dest.writeString(this.outputFolderPath);
        dest.writeString(this.filePrefix);
        dest.writeString(this.outputFilePath);
        dest.writeParcelable(this.exifMode, flags);
        dest.writeByte(this.alwaysUseImgLyEncoder ? (byte) 1 : (byte) 0);
    }

    /**
     * Generates and returns a output file path to use
     *
     * @return full detailed output file path
     */
    @SuppressWarnings("WeakerAccess")
    public String generateOutputFilePath() {
        // The generated path is cached in outputFilePath, so repeated calls during one export
        // return the same file.
        if (outputFilePath == null) {
            if (isFrozen()) {
                throw new RuntimeException("Frozen settings has no output file path. Please contact the PhotoEditorSDK Support.");
            }
            String path = outputFolderPath;
            if (path == null) {
                path = Environment.getExternalStoragePublicDirectory(Directory.DCIM.dir).getAbsolutePath();
            }
            String prefix = filePrefix;
            if (prefix == null) {
                prefix = "img_";
            }

            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // No extension yet; addExportFileExtension appends it. Example:
            // "/sdcard/DCIM/img_1700000000000" gains ".jpg".
            outputFilePath = folder.getAbsolutePath() + "/" + prefix + System.currentTimeMillis();
        } else {
            // Splits off the last path segment to create the parent folder; a bare file name has
            // no folder to create.
            String fileName = outputFilePath.substring(outputFilePath.lastIndexOf("/") + 1);
            File filePath = new File(outputFilePath.substring(0, Math.max(0, outputFilePath.length() - fileName.length() - 1)));
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
        }

        return addExportFileExtension(outputFilePath);
    }

    /**
     * Add the export mime type to the export file
     *
     * @param exportPath The ExportPath
     * @return The export path with the completed file extension
     */
    private String addExportFileExtension(String exportPath) {
        String extension;
        switch (determinedExportFormat()) {
            case SaveSettings.FORMAT.JPEG:
                extension = "jpg";
                break;
            case SaveSettings.FORMAT.PNG:
                extension = "png";
                break;
            case SaveSettings.FORMAT.VIDEO:
                extension = "mp4";
                break;
            default:
                throw new RuntimeException("Can not determined auto export format");
        }
        // Works on the field, not the exportPath argument; both are the same at the only call
        // site.
        String fileName = outputFilePath.substring(outputFilePath.lastIndexOf("/") + 1);
        File filePath = new File(outputFilePath.substring(0, outputFilePath.length() - fileName.length() - 1));

        int extensionIndex = fileName.lastIndexOf(".");
        // A dot more than four characters before the end is not treated as an extension. Example:
        // "a.jpeg" has length 6, dot at 1, 6-1=5, so it is stripped; "my.photo_1" keeps its name.
        if (fileName.length() - extensionIndex > 5) {
            extensionIndex = -1;
        }
        // Index 0 means a leading dot, as in a hidden file name, so the whole name is kept.
        String fileNameWithoutExtension = extensionIndex >= 1
            ? fileName.substring(0, extensionIndex)
            : fileName;
        return filePath.getAbsolutePath() + "/" + fileNameWithoutExtension + "." + extension;
    }

    /**
     * Set a {@link ExifMode} interface to handle the Exif Data for the export on one of the {@link ExifMode} constants.
     * On default all exif information will be exported.
     */
    public SaveSettings setExifMode(@NonNull ExifMode exifMode) {
        this.exifMode = exifMode;
        return this;
    }

    public int getExportFormat() {
        return exportFormat;
    }

    /**
     * Get the determined format of the export.
     * This is the file type of the result after a export.
     * <p>
     * If the export format is {@link SaveSettings.FORMAT#AUTO} the sdk will look at the source:
     * <ul><li>If the source is a video this will return {@link SaveSettings.FORMAT#VIDEO}</li></ul>
     * <ul><li>If the source is a PNG or GIF Image, the export will be a PNG Image</li></ul>
     * <ul><li>Otherwise the export will be a JPEG Image</li></ul>
     * <p>
     * {@link #setExportFormat(int)}
     */
    @WorkerThread
    @FORMAT
    public int determinedExportFormat() {
        int format = determinedExportFormat;
        // A video source always forces VIDEO, overriding any cached or explicit format.
        if (getStateModel(LoadState.class).getSourceType() == LoadState.SourceType.VIDEO) {
            format = FORMAT.VIDEO;
        }
        // AUTO or not yet determined; an explicit non-AUTO format is returned directly
        // without caching.
        if (format == FORMAT.AUTO) {
            if (exportFormat != FORMAT.AUTO) {
                return exportFormat;
            }
            LoadState loadState = getStateModel(LoadState.class);
            if (loadState.getSourceType() != LoadState.SourceType.IMAGE) {
                format = FORMAT.VIDEO;
            } else {
                ImageSource imageSource = loadState.getImageSource();
                ImageFileFormat fileFormat = imageSource == null
                    ? ImageFileFormat.UNSUPPORTED
                    : imageSource.getImageFormat();
                // GIF maps to PNG, so the result keeps lossless pixels; unknown or missing sources
                // fall back to JPEG.
                switch (fileFormat) {
                    case PNG:
                        format = FORMAT.PNG;
                        break;
                    case GIF:
                        format = FORMAT.PNG;
                        break;
                    case JPEG:
                        format = FORMAT.JPEG;
                        break;
                    default:
                        format = FORMAT.JPEG;
                }
            }
        } else {
            determinedExportFormat = exportFormat;
        }
        // Cache the decision so later calls skip the source inspection.
        determinedExportFormat = format;
        return format;
    }

    /**
     * Set the export format.
     * This configures the format of the export.
     *
     * @see #getExportFormat()
     */
    public SaveSettings setExportFormat(@FORMAT int exportFormat) {
        this.exportFormat = exportFormat;
        // Resets the cache too, so setting AUTO forces a fresh determination from the source.
        this.determinedExportFormat = exportFormat;
        return this;
    }

    /**
     * Get the set {@link ExifMode}
     */
    public ExifMode getExifMode() {
        return exifMode;
    }

    /**
     * You can define a output path of the final image which are the result of the editor.
     * This can be used if the result of the export need to be exported to a file path.
     * <p>
     * Every time this method gets called, the saveSettings object reset the path and filePrefix to apply the result
     * </p>
     *
     * @see #setExportPrefix(String)
     * @see #setExportDir(String)
     */
    public SaveSettings setOutputFilePath(@NonNull String outputPath) {
        // An explicit file path replaces the folder and prefix; generateOutputFilePath then only
        // ensures the parent folder exists.
        this.filePrefix = null;
        this.outputFilePath = outputPath;
        this.outputFolderPath = null;
        dispatchEvent(Event.OUTPUT_PATH);

        return this;
    }

    /**
     * Return the current manuall set JPEG quality Value
     *
     * @return Return the current manual set JPEG quality Value.
     */
    public int getJpegQuality() {
        return jpegQuality;
    }

    /**
     * Set a value between from 0 to 100.
     * A higher value means a better quality with a bigger export size
     *
     * @param jpegQuality           A number between 0 to 100 where 100 means a best quality and a bigger filesize. Default is 80
     * @param alwaysUseImgLyEncoder If this is set to true the PESDK will only use our native encoder.
     *                              Be aware that the system JPEG encoder is faster than ours.
     */
    @SuppressWarnings("unused")
    public SaveSettings setJpegQuality(@IntRange(from = 0, to = 100) int jpegQuality, boolean alwaysUseImgLyEncoder) {
        this.jpegQuality = jpegQuality;
        this.alwaysUseImgLyEncoder = alwaysUseImgLyEncoder;
        dispatchEvent(Event.JPEG_QUALITY);
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SaveSettings setJpegQuality(@IntRange(from = 0, to = 100) int jpegQuality) {
        setJpegQuality(jpegQuality, false);
        return this;
    }

    public SaveSettings setSavePolicy(SavePolicy savePolicy) {
        this.savePolicy = savePolicy;
        return this;
    }

    @Deprecated
    @SuppressWarnings("unused")
    public void saveImage(OnImageSaved callback) {
        saveImage(callback, null);
    }

    public void saveResult(OnResultSaved callback) {
        saveResult(callback, null);
    }

    /**
     * Only set on the preview path of saveResult; the background path sets it to null and calls
     * its callback directly.
     */
    private OnResultSaved onResultSaved = null;

    /**
     * Notify the SDK that the Export has done the export.
     */
    public void notifyExportDone() {
        // Runs with the callback only when the export went through the preview display; the output
        // path is recomputed from the cached file path.
        if (onResultSaved != null) {
            final OnResultSaved callback = onResultSaved;
            onResultSaved = null;
            LoadSettings loadSettings = getStateModel(LoadSettings.class);
            final Uri inputPath = loadSettings.getSource();
            final Uri outputPath = Uri.fromFile(new File(generateOutputFilePath()));
            final StateHandler finalStateHandler = getSettingsHandler();
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    callback.resultSaved(finalStateHandler, inputPath, outputPath);
                }
            });
        }
        // Cleared after queuing the callback; the loop in saveResult stops rendering once it reads
        // false.
        isInExportMode = false;
        dispatchEvent(Event.EXPORT_DONE);
    }

    /**
     * This method exports the current edited Media.
     * <p>
     * Depending on the config and settings this method could be take seconds up to minutes.
     * So don't call this method in a main or UI Thread. User other alternatives for multithreading like AsyncTasks.
     * This method will call a user given callback with all needed information about the export.
     * </p>
     *
     * @param callback               The Callback which given to the blocking {@link #saveResult(OnResultSaved)} method
     * @param onImageSaveProgressCb: The Callback give you a float value between =0.0f and =1.f
     * @see #saveImage(OnImageSaved) to call the full export method as a instant method call
     * @see #saveResult(OnResultSaved) to call either the photo or video export method as a instant method call
     * @see #saveResult(OnResultSaved, ProgressState.OnResultSaveProgress) to call either the photo or video export method as a instant method call
     * @see #generateOutputFilePath() which will return the wanted output file path
     */
    @SuppressWarnings("unused")
    public void saveImage(final OnImageSaved callback,
                          @Nullable ProgressState.OnImageSaveProgress onImageSaveProgressCb) {
        saveResult(callback::imageSaved, onImageSaveProgressCb != null
            ? onImageSaveProgressCb::onImageSaveProgress
            : null);
    }

    /**
     * This method export the current edited Media.<br>
     * It depends on the config whether it's a photo or video based export.
     * <p>
     * Depending on the config and settings this method could be take seconds up to minutes.<br>
     * So don't call this method in a main or UI Thread. User other alternatives for multithreading like AsyncTasks.
     * This method will call a user given callback with all needed information about the export.
     * </p>
     * <p>
     * This method should be use if you need to export a video or decide later if you are exporting in a video or photo
     * </p>
     *
     * @param callback                 The Callback which given to the blocking {@link #saveResult(OnResultSaved)} method
     * @param onResultSaveProgressCb   The Callback give you a float value between =0.0f and =1.f
     *                                 of how much the image is processed
     * @see #saveImage(OnImageSaved) to call the full export method as a blocking method call
     * @see #saveResult(OnResultSaved) to call either the photo or video export method as a instant method call
     * @see #generateOutputFilePath()  which will return the wanted output file path
     */
    public void saveResult(OnResultSaved callback,
                           ProgressState.OnResultSaveProgress onResultSaveProgressCb) {
        // Must be set before rendering starts, since the background loop below keeps rendering
        // while it is true.
        isInExportMode = true;
        dispatchEvent(SaveSettings.Event.EXPORT_START);
        EditorShowState showState = getStateModel(EditorShowState.class);
        GlGround glGround = showState.getCurrentPreviewDisplay();
        // Fixes the output path before rendering begins so every later call returns the same file.
        generateOutputFilePath();


        // With a live preview display the export runs there, and notifyExportDone delivers the
        // result later.
        if (glGround != null) {
            this.onResultSaved = callback;
            if (onResultSaveProgressCb != null) {
                getStateModel(ProgressState.class)
                    .setOnResultSaveProgressCallback(onResultSaveProgressCb);
            }

            glGround.startExport();

        } else {
            this.onResultSaved = null;
            // The GL render is held until the result callback on the main thread releases it.
            ThreadUtils.acquireGlRender();
            GlObject.runWithGlContext(() -> {
                StateHandler stateHandler = getSettingsHandler();
                // Without a handler, build one from the settings holder and load the source so
                // rendering has input and a preview size.
                if (stateHandler == null) {
                    SettingsList settingsList = (SettingsList) getSettingsHolder();
                    stateHandler = new StateHandler(settingsList);
                    stateHandler.getStateModel(LoadState.class).loadSourceInfo();
                    stateHandler.getStateModel(EditorShowState.class).setPreviewSize(0, 0, 1000, 1000);
                }
                RoxOperator saveOperator = new RoxOperator(stateHandler, true);
                saveOperator.setExportOperations(getExportOperatorClasses());

                if (onResultSaveProgressCb != null) {
                    stateHandler.getStateModel(ProgressState.class)
                        .setOnResultSaveProgressCallback(onResultSaveProgressCb);
                }

                ProgressState state = stateHandler.getStateModel(ProgressState.class);
                state.notifyExportStart();
                // Renders at least once; repeats until notifyExportDone clears isInExportMode.
                do {
                    saveOperator.render(false);
                } while (isInExportMode);


                final LoadSettings loadSettings = stateHandler.getStateModel(LoadSettings.class);
                final SaveSettings saveSettings = stateHandler.getStateModel(SaveSettings.class);
                final Uri inputPath = loadSettings.getSource();
                final Uri outputPath = Uri.fromFile(new File(saveSettings.generateOutputFilePath()));

                final StateHandler finalStateHandler = stateHandler;
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        callback.resultSaved(finalStateHandler, inputPath, outputPath);
                        // Released only after the user callback has returned.
                        ThreadUtils.saveReleaseGlRender();
                    }
                });
            });
        }
    }

    /**
     * Returns all {@link RoxOperation} this editor currently uses for exporting.
     * <p>
     * The order of this array represent the order in which the operation is applied,
     * see more at {@link RoxOperator}.
     *
     * @return all operations classes that is used in the render-pipe
     */
    public Class<? extends RoxOperation>[] getExportOperatorClasses() {
        // Array order is the order the operations are applied.
        return ResourceUtils.recursiveClassArrayLoad(R.array.imgly_operator_export_stack,
            RoxOperation.class);
    }

    /**
     * If this returns true, the PESDK will only use our native encoder.
     * Be aware that the system JPEG encoder is faster than ours.
     *
     * @return True means that we will only use our native encoder
     */
    public boolean isAlwaysUseImgLyEncoder() {
        return alwaysUseImgLyEncoder;
    }

    /**
     * Returns the currently selected save policy.
     * If the source is delete protected, a policy that returns the source is switched to the matching keep source policy.
     */
    public SavePolicy getSavePolicy() {
        // Rewrites the stored policy itself, so the switch to a keep source policy sticks for
        // later calls.
        LoadSettings loadSettings = getStateModel(LoadSettings.class);
        if (loadSettings.isDeleteProtectedSource()) {
            // Other policies already keep the source or render nothing, so they stay as they are.
            switch (savePolicy) {
                case RETURN_ALWAYS_ONLY_OUTPUT:
                    savePolicy = SavePolicy.KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT;
                    break;
                case RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY:
                    savePolicy = SavePolicy.KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY;
                    break;
            }
        }
        return savePolicy;
    }

    /**
     * Set the folder path of the result
     *
     * @param path The path to the folder where the result should be exported
     */
    @NonNull
    public SaveSettings setExportDir(String path) {
        // A folder clears any explicit file path so a new name is generated inside it.
        this.outputFilePath = null;
        this.outputFolderPath = path;
        dispatchEvent(Event.OUTPUT_PATH);
        return this;
    }

    /**
     * Set the folder of a given {@link Directory.EnvironmentDir} directory with a additional
     * sub folder.
     *
     * @param dirType      an enum with {@link Directory.EnvironmentDir} as type by using the default Directory
     *                     in {@link android.os.Environment}.
     * @param relativePath The String should be a relative path which will add to the {@link Directory.EnvironmentDir}
     *                     out of the given Enum
     */
    @NonNull
    public SaveSettings setExportDir(@NonNull Directory.EnvironmentDir dirType, @NonNull String relativePath) {

        File mMediaFolder = new File(
            Environment.getExternalStoragePublicDirectory(dirType.dir),
            relativePath
        );

        this.outputFilePath = null;
        this.outputFolderPath = mMediaFolder.getAbsolutePath();
        dispatchEvent(Event.OUTPUT_PATH);
        return this;
    }

    /**
     * Set the folder of a given {@link Directory.EnvironmentDirApi19} directory with a additional
     * sub folder.
     *
     * @param dirType      an enum with {@link Directory.EnvironmentDirApi19} as type by using the default Directory
     *                     in {@link android.os.Environment}.
     * @param relativePath The String should be a relative path which will add to the {@link Directory.EnvironmentDirApi19}
     *                     out of the given Enum
     */
    @NonNull
    @RequiresApi(19)
    public SaveSettings setExportDir(@NonNull Directory.EnvironmentDirApi19 dirType, @NonNull String relativePath) {
        return setExportDir((Directory.EnvironmentDir) dirType, relativePath);
    }

    /**
     * Set the file prefix for the export.
     */
    public SaveSettings setExportPrefix(String prefix) {
        this.filePrefix = prefix;
        // Clearing the file path makes the next generateOutputFilePath build a new name using this
        // prefix.
        this.outputFilePath = null;
        dispatchEvent(Event.OUTPUT_PATH);
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean hasNonDefaults() {
        return false;
    }

    /**
     * Notifies the SDK that an export is started properly in the background.
     */
    public void notifyExportStartedInBackground() {
        // Same start event as saveResult, plus a background event so listeners can tell the two
        // apart.
        isInExportMode = true;
        dispatchEvent(SaveSettings.Event.EXPORT_START);
        dispatchEvent(SaveSettings.Event.EXPORT_START_IN_BACKGROUND);
    }

    /**
     * Is <code>true</code> if the editor is doing an export and is in progress to produce the
     * output image/video.
     */
    public boolean isInExportMode() {
        return isInExportMode;
    }

    /**
     * Returns true if the save policy always requires an export, or if it requires one only when
     * any operation was done with the photo and such an operation was done.
     */
    public boolean isExportNecessary() {
        boolean doNeedRender;
        // Reads the raw field, not getSavePolicy, so the delete protected rewrite is not applied
        // here; a null policy throws NullPointerException.
        switch (savePolicy) {
            case RETURN_ALWAYS_ONLY_OUTPUT:
            case KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT:
                return true;
            case RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY:
            case KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY:
                // Any of these settings or layers having non default values makes an export
                // needed.
                doNeedRender = hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.TransformSettings");
                doNeedRender |= hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.FilterSettings");
                doNeedRender |= hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.FocusSettings");
                doNeedRender |= hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings");
                doNeedRender |= hasModelNonDefaultValue(LayerListSettings.class);
                return doNeedRender;
            case RENDER_NOTHING_RETURN_SOURCE_AND_SETTINGS_LIST:
                return false;
            default:
                throw new RuntimeException("Unsupported save policy");
        }
    }
}
