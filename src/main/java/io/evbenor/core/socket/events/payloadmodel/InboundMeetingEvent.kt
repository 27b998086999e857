package io.evbenor.core.socket.events.payloadmodel

import io.evbenor.core.socket.events.InboundMeetingEventType

/**
 * One room-node event with its payload decoded into the model of [eventType], or null.
 */
data class InboundMeetingEvent(
    val eventType: InboundMeetingEventType,
    val payload: Any?,
)
