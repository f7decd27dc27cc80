package ly.img.android.pesdk.backend.model.state;

import android.net.Uri;

import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.manager.ImglyState;

/**
 * Information about the loaded source: its type and its {@link ImageSource} (size and format).
 */
public class LoadState extends ImglyState {

    @ImglyEvents
    public static final class Event {
        private static final String CLASS = "LoadState.";
        public static final String SOURCE_INFO = CLASS + "SOURCE_INFO";
    }

    public enum SourceType {
        IMAGE,
        VIDEO
    }

    /**
     * Tells a loaded null source apart from one never loaded.
     */
    private boolean sourceInfoLoaded = false;
    private Uri loadedSource = null;
    private SourceType sourceType = SourceType.IMAGE;
    private ImageSource imageSource = null;

    /**
     * Reads the source info of the current {@link LoadSettings} source; no source gives no image source.
     */
    public synchronized void loadSourceInfo() {
        Uri source = getStateModel(LoadSettings.class).getSource();
        // No source gives a null image source rather than an exception.
        imageSource = source == null ? null : ImageSource.create(source);
        sourceType = SourceType.IMAGE;
        loadedSource = source;
        sourceInfoLoaded = true;
        // SOURCE_INFO is dispatched on every load, while this lock is held.
        dispatchEvent(Event.SOURCE_INFO);
    }

    /**
     * Loads the source info if it has not been read yet or the source has changed since.
     */
    private synchronized void ensureSourceInfo() {
        Uri source = getStateModel(LoadSettings.class).getSource();
        // Compares with null handling. Example: after loading a source, setting it to null reloads
        // and gives a null image source.
        if (!sourceInfoLoaded || (source == null ? loadedSource != null : !source.equals(loadedSource))) {
            loadSourceInfo();
        }
    }

    public SourceType getSourceType() {
        ensureSourceInfo();
        return sourceType;
    }

    public ImageSource getImageSource() {
        ensureSourceInfo();
        return imageSource;
    }
}
