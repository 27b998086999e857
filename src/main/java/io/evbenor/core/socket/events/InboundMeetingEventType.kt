/*
 * Maps each room-node event name to its enum constant and the serializer for its payload. The
 * parser looks up a frame's type through fromType and decodes the payload with the serializer
 * found. Constants without a serializer are signals whose payload is never read. Several constants
 * share one model, so listeners must tell them apart by eventType rather than by payload class.
 */
package io.evbenor.core.socket.events

import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketRoomMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarRequestToJoinPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarStagePeer
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.serialization.KSerializer

/**
 * Events the room node sends; [type] is the frame's "type" and [serializer] decodes its payload
 * (null for events that carry none).
 */
enum class InboundMeetingEventType(val type: String, val serializer: KSerializer<*>? = null) {
    /**
     * The join answer is decoded with the model kept in the outbound package.
     */
    WEB_SOCKET_ROOM_JOINED("room-joined", WebSocketJoinRoomModel.serializer()),
    WEB_SOCKET_ROOM_STATE("room-state", WebSocketRoomStateModel.serializer()),
    WEB_SOCKET_PEER_JOINED("peer-joined", WebSocketMeetingPeerUser.serializer()),
    WEB_SOCKET_PEER_LEFT("peer-left", WebSocketPeerLeftModel.serializer()),
    /**
     * Muted and unmuted share WebSocketPeerMuteModel, so only the event type says which one
     * happened.
     */
    WEB_SOCKET_PEER_MUTED("peer-muted", WebSocketPeerMuteModel.serializer()),
    WEB_SOCKET_PEER_UNMUTED("peer-unmuted", WebSocketPeerMuteModel.serializer()),
    WEB_SOCKET_PRODUCER_CONNECT("producer-connect"),
    WEB_SOCKET_PRODUCER_CLOSED("producer-closed"),
    WEB_SOCKET_MUTE_ALL_AUDIO("mute-all-audio"),
    WEB_SOCKET_MUTE_ALL_VIDEO("mute-all-video"),
    WEB_SOCKET_DISABLE_AUDIO("disable-audio"),
    WEB_SOCKET_DISABLE_VIDEO("disable-video"),
    WEB_SOCKET_ROOM_MESSAGE("room-message", WebSocketRoomMessage.serializer()),
    WEB_SOCKET_KICKED("kicked"),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED("stage-request-peer-added", WebSocketWebinarRequestToJoinPeerAdded.serializer()),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_WITHDRAWN("stage-request-peer-withdrawn", WebSocketWebinarStagePeer.serializer()),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED("stage-request-accepted"),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_REJECTED("stage-request-rejected"),
    /**
     * This and the four events after it carry only a peer id in WebSocketWebinarStagePeer, as does
     * the withdrawn stage request above.
     */
    WEB_SOCKET_PEER_STARTED_PRESENTING("peer-started-presenting", WebSocketWebinarStagePeer.serializer()),
    WEB_SOCKET_PEER_STOPPED_PRESENTING("peer-stopped-presenting", WebSocketWebinarStagePeer.serializer()),
    WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE("peer-rejected-to-join-stage", WebSocketWebinarStagePeer.serializer()),
    WEB_SOCKET_PEER_REMOVED_FROM_STAGE("peer-removed-from-stage", WebSocketWebinarStagePeer.serializer()),
    WEB_SOCKET_PEER_ADDED_TO_STAGE("peer-added-to-stage", WebSocketWebinarStagePeer.serializer()),
    WEB_SOCKET_STARTED_PRESENTING("started-presenting"),
    WEB_SOCKET_REMOVED_FROM_STAGE("removed-from-stage"),
    WEB_SOCKET_PLUGIN_ENABLED("plugin-enabled", WebSocketPluginEnabled.serializer()),
    WEB_SOCKET_PLUGIN_DISABLED("plugin-disabled", WebSocketPluginDisabled.serializer()),
    /**
     * Plugin data and plugin events share WebSocketPluginEvent, whose payload must be a JSON
     * object; otherwise decoding fails and the socket service drops the frame.
     */
    WEB_SOCKET_PLUGIN_DATA("plugin-data", WebSocketPluginEvent.serializer()),
    WEB_SOCKET_PLUGIN_EVENT("plugin-event", WebSocketPluginEvent.serializer()),
    WEB_SOCKET_WAITLIST_ENTRY_ACCEPTED("waitlist-entry-accepted"),
    WEB_SOCKET_WAITLIST_ENTRY_REJECTED("waitlist-entry-rejected");

    companion object {
        /**
         * Linear search in declaration order that returns null for an unknown name; type strings
         * must stay unique, since a later constant repeating a name would never be found.
         */
        fun fromType(type: String): InboundMeetingEventType? = entries.firstOrNull { it.type == type }
    }
}
