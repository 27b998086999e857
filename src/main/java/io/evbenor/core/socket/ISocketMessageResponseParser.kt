/*
 * Contract for turning one frame's text into a typed event.
 */
package io.evbenor.core.socket

import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent

interface ISocketMessageResponseParser {
    fun parseResponse(response: String): InboundMeetingEvent
}
