package ly.img.android.pesdk.utils;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A set of callbacks that may be iterated while others add or remove.
 */
public class CallSet<T> implements Iterable<T> {
    /**
     * Copy-on-write: each add or remove copies the array, and iterators see a snapshot.
     */
    private final CopyOnWriteArraySet<T> set = new CopyOnWriteArraySet<>();

    public CallSet() {
    }

    public boolean add(T item) {
        // Returns false if the item is already present.
        return set.add(item);
    }

    public boolean remove(T item) {
        return set.remove(item);
    }

    @Override
    public Iterator<T> iterator() {
        return set.iterator();
    }
}
