/*
 * Maps the channel string resource to a numeric channel id through a fixed table.
 */
package com.obreto.converter.kfive.entity

import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import kotlin.jvm.JvmStatic

object ChannelIdConfig {
    private val values = hashMapOf(
        "huawei" to 8, "vivo" to 9, "xiaomi" to 11, "oppo" to 12,
        "tecent" to 13, "wandoujia" to 14, "three" to 15, "baidu" to 16, "meizu" to 17
    )

    @JvmStatic
    fun getValue(): Int? {
        // Returns null when the resource value has no key in the table.
        return values[App.getContext().getString(R.string.channel)]
    }
}
