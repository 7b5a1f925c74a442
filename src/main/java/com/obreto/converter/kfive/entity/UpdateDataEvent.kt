package com.obreto.converter.kfive.entity

/**
 * EventBus event: the saved outputs changed, lists showing them reload.
 */
class UpdateDataEvent
