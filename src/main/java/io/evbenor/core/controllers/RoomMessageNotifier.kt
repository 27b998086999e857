package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteSelfEventsListener

import kotlinx.serialization.json.JsonElement

import socket.room.BroadcastMessage

/**
 * Turns a room broadcast into a listener action that passes the message type and the parsed
 * payload map to onRoomMessage.
 */
internal class RoomMessageNotifier(
    private val res: BroadcastMessage,
    private val payloadMap: Map<String, JsonElement>,
) : (DyteSelfEventsListener) -> Unit {
    override fun invoke(listener: DyteSelfEventsListener) {
        listener.onRoomMessage(
            type = res.type,
            payload = payloadMap,
        )
    }
}
