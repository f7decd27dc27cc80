package ly.img.android.pesdk.utils;

import java.util.ArrayList;

/**
 * Progress over nested levels: a level's progress refines the current step of the level above.
 */
public class LevelProgress {
    /**
     * Per level: step count and step.
     */
    private final ArrayList<long[]> levels = new ArrayList<>();

    /**
     * Sets the progress of a level and drops the deeper ones. Missing levels above count as one
     * step at step 0.
     */
    public synchronized void setLevelProgress(int level, long stepCount, long step) {
        // Drops this level and the deeper ones, so setting a level again replaces it.
        while (levels.size() > level) {
            levels.remove(levels.size() - 1);
        }
        while (levels.size() < level) {
            // For example, level 2 on an empty list first adds {1, 0} twice.
            levels.add(new long[]{1, 0});
        }
        levels.add(new long[]{stepCount, step});
    }

    public synchronized void reset() {
        levels.clear();
    }

    /**
     * The overall progress between 0 and 1.
     */
    public synchronized float getProgressF() {
        double progress = 0;
        double scale = 1;
        for (long[] level : levels) {
            // Each level adds its fraction of the step above. {4, 1} then {2, 1} gives 1/4 + 1/4 *
            // 1/2 = 0.375.
            progress += scale * level[1] / level[0];
            scale /= level[0];
        }
        // Clamped to 0..1.
        return (float) Math.max(0, Math.min(1, progress));
    }
}
