package com.obreto.converter.kfive.entity

import java.io.Serializable

/**
 * A music track for DubActivity: url is the playable path, title the text shown for it. Sent as a
 * Serializable extra under "model".
 */
class AudioModel(var url: String = "", var title: String = "") : Serializable
