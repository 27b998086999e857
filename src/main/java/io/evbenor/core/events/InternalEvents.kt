/*
 * Lifecycle callbacks for joining a room, waitlist results, room-node and media connection, and
 * removal. Each one defaults to doing nothing, so implementers override only what they use.
 */
package io.evbenor.core.events

import io.evbenor.core.listeners.EventListener
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel

interface InternalEvents : EventListener {
    fun onRoomJoined(
        webSocketJoinRoomModel: WebSocketJoinRoomModel,
    ) {}

    fun onWaitlistEntryAccepted() {}
    fun onWaitlistEntryRejected() {}
    fun connectToRoomNode() {}
    fun disconnectFromRoomNode() {}
    fun connectMedia() {}
    fun disconnectMedia() {}
    fun onRemovedFromMeeting() {}
}
