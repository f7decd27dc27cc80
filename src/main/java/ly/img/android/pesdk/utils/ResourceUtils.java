/*
 * Reads an array resource of class names into Class objects of a required type, descending into
 * items that are themselves array resources so nested arrays flatten into one list in their order.
 */
package ly.img.android.pesdk.utils;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.annotation.ArrayRes;

import java.util.ArrayList;
import java.util.Collections;

import ly.img.android.IMGLY;

/**
 * Helpers to read resources.
 */
public class ResourceUtils {
    /**
     * Loads the classes named by a typed array, following items that reference other arrays.
     * Each class must be a type.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<? extends T>[] recursiveClassArrayLoad(@ArrayRes int arrayRes, Class<T> type) {
        Resources resources = IMGLY.getAppResource();
        TypedArray typedArray = resources.obtainTypedArray(arrayRes);
        ArrayList<Class<? extends T>> classes = new ArrayList<>();
        try {
            for (int i = 0; i < typedArray.length(); i++) {
                int id = typedArray.getResourceId(i, 0);
                // An item whose resource id names an array is loaded recursively and its classes
                // are appended in place; any other item, including one with id 0, is read as a
                // fully qualified class name.
                if (id != 0 && "array".equals(resources.getResourceTypeName(id))) {
                    Collections.addAll(classes, recursiveClassArrayLoad(id, type));
                } else {
                    Class<?> loaded = Class.forName(typedArray.getString(i));
                    // A class that loads but is not a subtype of type aborts with a
                    // RuntimeException; a class that cannot be found is wrapped in one below.
                    if (!type.isAssignableFrom(loaded)) {
                        throw new RuntimeException(loaded.getName() + " is not a " + type);
                    }
                    classes.add((Class<? extends T>) loaded);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            // Recycling in finally returns the typed array even when a load throws, including a
            // throw from a nested call.
            typedArray.recycle();
        }
        return (Class<? extends T>[]) classes.toArray(new Class[0]);
    }
}
