// Replaces org.jetbrains.anko's Context.startActivity<T>(vararg Pair) (Anko Commons, not served here);
// a replacement written from the app's callers (`import org.jetbrains.anko.startActivity`).
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import org.jetbrains.anko.internals.AnkoInternals

/** Starts activity [T], each pair becoming an intent extra by the type of its value. */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)
