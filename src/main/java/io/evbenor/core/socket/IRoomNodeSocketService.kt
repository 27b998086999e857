/*
 * Contract for the room node socket. Listeners subscribe per inbound event type. Requests go out
 * either awaited, and matched to their answer by id, or fire-and-forget. Sending and disconnecting
 * are the only operations, so every exchange with the room node passes through these methods.
 */
package io.evbenor.core.socket

import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

interface IRoomNodeSocketService {
    fun addMessageEventListener(eventType: InboundMeetingEventType, listener: SocketMessageEventListener)

    fun removeMessageEventListener(eventType: InboundMeetingEventType, listener: SocketMessageEventListener)

    /**
     * Sends one request and suspends until the answer with its id arrives; returns the answer's text.
     */
    suspend fun sendMessage(event: OutboundMeetingEventType, payload: JsonElement? = null): String

    /**
     * Sends one request without waiting for its answer.
     */
    suspend fun sendMessageAsync(event: OutboundMeetingEventType, payload: JsonElement?)

    /**
     * Sends a message that already holds its own "type" and "payload", and returns the answer's text.
     */
    suspend fun sendMessageSyncGeneric(message: JsonObject): String

    fun disconnect()
}
