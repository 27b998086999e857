/*
 * Callback contract for events the dispatcher hands out.
 */
package io.evbenor.core.socket

import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent

interface SocketMessageEventListener {
    suspend fun onMessageEvent(event: InboundMeetingEvent)
}
