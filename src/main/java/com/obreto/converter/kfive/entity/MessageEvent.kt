package com.obreto.converter.kfive.entity

/**
 * EventBus event telling the main screen to turn to the works list.
 */
class MessageEvent private constructor() {
    /**
     * The private constructor leaves the factory as the only way to create the event; it carries
     * no data, and its type alone is the signal.
     */
    companion object {
        /**
         * Posted after a recording was saved.
         */
        @JvmStatic
        fun soundRecordTurnEvent() = MessageEvent()
    }
}
