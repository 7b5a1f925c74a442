/*
 * Adds a CoroutineScope extension that runs a suspending block on the IO dispatcher.
 */
package com.obreto.converter.kfive.entity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

//协程属性与方法
fun CoroutineScope.launchIO(block: suspend () -> Unit) = launch(Dispatchers.IO) {
    block()
}
