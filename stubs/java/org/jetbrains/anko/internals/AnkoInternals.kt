// Replaces org.jetbrains.anko.internals.AnkoInternals (Anko Commons, not served here); a replacement
// written from the app's callers (internalStartActivity(ctx, Class, arrayOf(key to value)) from Kotlin).
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import java.io.Serializable

object AnkoInternals {

    @JvmStatic
    fun internalStartActivity(
        ctx: Context,
        activity: Class<out Activity>,
        params: Array<out Pair<String, Any?>>
    ) {
        val intent = Intent(ctx, activity)
        params.forEach { (key, value) -> putExtra(intent, key, value) }
        ctx.startActivity(intent)
    }

    private fun putExtra(intent: Intent, key: String, value: Any?) {
        when (value) {
            null -> intent.putExtra(key, null as Serializable?)
            is String -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is Double -> intent.putExtra(key, value)
            is Float -> intent.putExtra(key, value)
            is List<*> -> when {
                value.all { it is Parcelable } ->
                    intent.putParcelableArrayListExtra(key, ArrayList(value.map { it as Parcelable }))
                value.all { it is String } ->
                    intent.putStringArrayListExtra(key, ArrayList(value.map { it as String }))
                value is Serializable -> intent.putExtra(key, value)
                else -> wrongType(key, value)
            }
            is Parcelable -> intent.putExtra(key, value)
            is Serializable -> intent.putExtra(key, value)
            else -> wrongType(key, value)
        }
    }

    private fun wrongType(key: String, value: Any): Nothing =
        throw IllegalArgumentException("Intent extra $key has wrong type ${value.javaClass.name}")
}
