package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteSelfEventsListener

/**
 * Stateless listener action that reports self audio as enabled.
 */
internal object SelfAudioUpdater : (DyteSelfEventsListener) -> Unit {
    override fun invoke(listener: DyteSelfEventsListener) {
        listener.onAudioUpdate(enabled = true)
    }
}
