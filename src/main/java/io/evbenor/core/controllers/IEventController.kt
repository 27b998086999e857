/*
 * Declares an event hub with paired add and remove methods for room, live stream, waitlist and
 * data update listeners, plus a way to fire an event by type and a dispose for teardown.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteDataUpdateListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener

interface IEventController {
    fun addRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener)
    fun removeRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener)
    fun addLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener)
    fun removeLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener)
    fun addWaitlistEventListener(waitlistEventsListener: DyteWaitlistEventsListener)
    fun removeWaitlistEventListener(waitlistEventsListener: DyteWaitlistEventsListener)
    fun addDataUpdateListener(dataUpdateListener: DyteDataUpdateListener)
    fun removeDataUpdateListener(dataUpdateListener: DyteDataUpdateListener)
    fun dispose()
    /**
     * Fires one event of the given type; the interface leaves its delivery to the implementation.
     */
    fun triggerEvent(
        eventType: DyteEventType,
    )
}
