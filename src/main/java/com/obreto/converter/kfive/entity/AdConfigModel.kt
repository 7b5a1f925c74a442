package com.obreto.converter.kfive.entity

/**
 * Answer of api/queryConfigByKey: code 200 means OK, obj holds the string settings (ad ids,
 * status, adMode, adDelay, channel versions), closeAd 1 turns ads off.
 */
class AdConfigModel {
    /**
     * All fields default to 0, and only code 200 means OK.
     */
    var code: Int = 0
    var obj: Map<String, String>? = null
    var closeAd: Int = 0
    var vacation: Int = 0
}
