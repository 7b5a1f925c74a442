/*
 * Holds one media item's merge range, volume, player and whether it is prepared.
 */
package com.obreto.converter.kfive.entity

import android.media.MediaPlayer

class MergeModel(val mediaModel: MediaModel) {
    var startTime = 0
    var endTime = 0
    var volume: Float = 1f
    var isPrepared = false
    var mediaPlayer: MediaPlayer? = null
}
