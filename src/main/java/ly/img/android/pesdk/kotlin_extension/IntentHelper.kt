package ly.img.android.pesdk.kotlin_extension

import android.content.Intent
import android.os.Parcelable

import java.io.Serializable

import kotlin.reflect.KClass

/**
 * This is a helper object to store data in activity intent
 */
object IntentHelper {
    /**
     * A very simple helper to unify the way to write / read activity configuration through the intent extra
     *
     * @param intent the intent from the activity
     * @param id     to store the value under
     * @return the value as given by [.write]
     * @throws IllegalArgumentException thrown if the type is not satisfied
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> read(intent: Intent, id: String, typeClass: KClass<*>): T {
        // Lower-casing lets one name test match both the primitive class and its boxed wrapper,
        // e.g. "int" and "Integer" both become "int".
        val simpleName = typeClass.java.simpleName.lowercase()
        val value: Any
        // This check runs before the primitive names, so boxed types that implement Serializable
        // (Integer, Long, Boolean and the like) are read through getSerializableExtra, not the
        // typed getters below.
        if (Serializable::class.java.isAssignableFrom(typeClass.java)) {
            // The !! throws NullPointerException when no extra exists under id, unlike the
            // primitive branches, which fall back to a default.
            value = intent.getSerializableExtra(id)!!
        } else if (Parcelable::class.java.isAssignableFrom(typeClass.java)) {
            value = intent.getParcelableExtra<Parcelable>(id)!!
        } else if (simpleName == "boolean") {
            // A missing key yields these defaults: false, -1, a space, or NaN, so an absent value
            // cannot be told apart from a stored one that equals the default.
            value = intent.getBooleanExtra(id, false)
        } else if (simpleName == "byte") {
            value = intent.getByteExtra(id, (-1).toByte())
        } else if (simpleName == "short") {
            value = intent.getShortExtra(id, (-1).toShort())
        } else if (simpleName == "long") {
            value = intent.getLongExtra(id, -1)
        } else if (simpleName == "char") {
            value = intent.getCharExtra(id, ' ')
        } else if (simpleName == "int" || simpleName == "integer") {
            value = intent.getIntExtra(id, -1)
        } else if (simpleName == "double") {
            value = intent.getDoubleExtra(id, Double.NaN)
        } else if (simpleName == "float") {
            value = intent.getFloatExtra(id, Float.NaN)
        } else {
            throw IllegalArgumentException()
        }
        // The cast is unchecked, so a mismatch between T and typeClass only fails later, where the
        // caller uses the value.
        return value as T
    }

    /**
     * A very simple helper to unify the way to write / read activity configuration through the intent extra
     *
     * @param intent the intent from the activity
     * @param id     to store the value under
     * @param value  any type
     * @throws IllegalArgumentException thrown if the type is not satisfied
     */
    @JvmStatic
    fun <T> write(intent: Intent, id: String, typeClass: KClass<*>, value: T) {
        val simpleName = typeClass.java.simpleName.lowercase()
        // Same order as in read, so a value written here through the Serializable branch is read
        // back through that branch.
        if (Serializable::class.java.isAssignableFrom(typeClass.java)) {
            intent.putExtra(id, value as Serializable)
        } else if (Parcelable::class.java.isAssignableFrom(typeClass.java)) {
            intent.putExtra(id, value as Parcelable)
        } else if (simpleName == "boolean") {
            intent.putExtra(id, value as Boolean)
        } else if (simpleName == "byte") {
            intent.putExtra(id, value as Byte)
        } else if (simpleName == "short") {
            intent.putExtra(id, value as Short)
        } else if (simpleName == "long") {
            intent.putExtra(id, value as Long)
        } else if (simpleName == "char") {
            intent.putExtra(id, value as Char)
        } else if (simpleName == "int" || simpleName == "integer") {
            intent.putExtra(id, value as Int)
        } else if (simpleName == "double") {
            intent.putExtra(id, value as Double)
        } else if (simpleName == "float") {
            intent.putExtra(id, value as Float)
        } else {
            throw IllegalArgumentException()
        }
    }
}
