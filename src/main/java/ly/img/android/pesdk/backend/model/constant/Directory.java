package ly.img.android.pesdk.backend.model.constant;

import android.os.Environment;

/**
 * Public storage directories an export can be written to.
 */
public class Directory {
    /**
     * The camera photo directory; dir is the type string passed to
     * getExternalStoragePublicDirectory.
     */
    public static final EnvironmentDir DCIM = new EnvironmentDir(Environment.DIRECTORY_DCIM);

    /**
     * A directory type of {@link Environment#getExternalStoragePublicDirectory(String)}.
     */
    public static class EnvironmentDir {
        public final String dir;

        public EnvironmentDir(String dir) {
            this.dir = dir;
        }
    }

    /**
     * A directory type that needs API 19.
     */
    public static class EnvironmentDirApi19 extends EnvironmentDir {
        public EnvironmentDirApi19(String dir) {
            super(dir);
        }
    }
}
