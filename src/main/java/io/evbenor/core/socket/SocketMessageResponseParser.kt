/*
 * Every step can throw: bad JSON, a missing or non-primitive type, an unknown type, or a payload
 * that does not match the serializer.
 */
package io.evbenor.core.socket

import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Turns one room-node frame into an [InboundMeetingEvent]: its "type" picks the event type, whose
 * serializer decodes "payload". Throws IllegalArgumentException for an unknown type.
 */
class SocketMessageResponseParser(private val json: Json) : ISocketMessageResponseParser {
    override fun parseResponse(response: String): InboundMeetingEvent {
        val frame = json.parseToJsonElement(response).jsonObject
        val type = frame["type"]?.jsonPrimitive?.content
        val eventType = type?.let { InboundMeetingEventType.fromType(it) }
            ?: throw IllegalArgumentException("unknown room node event type $type")
        // A type with no serializer yields a null payload whatever the frame holds, so
        // {"type":"kicked"} gives (WEB_SOCKET_KICKED, null). A type with a serializer needs a
        // payload key, so peer-left with {"id":"p1"} gives WebSocketPeerLeftModel("p1").
        val payload = eventType.serializer?.let { serializer ->
            json.decodeFromJsonElement(serializer, frame["payload"] ?: throw IllegalArgumentException("$type has no payload"))
        }
        return InboundMeetingEvent(eventType, payload)
    }
}
