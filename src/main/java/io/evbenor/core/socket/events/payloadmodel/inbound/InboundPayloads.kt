/*
 * Serializable models for the payloads the room node sends, decoded by the parser through each
 * event type's serializer. Fields with defaults may be absent from a frame. Stage status is read
 * by constant name, such as "ON_STAGE".
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.host.IHostController
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteSelfParticipant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
enum class WebSocketStageStatus {
    ON_STAGE,
    OFF_STAGE,
    REQUESTED_TO_JOIN_STAGE,
    ACCEPTED_TO_JOIN_STAGE,
}

@Serializable
class MeetingPeerFlags

@Serializable
data class MeetingPeerMetadata(val presetName: String = "", val customParticipantId: String = "")

@Serializable
data class WebSocketMeetingPeerUser(
    val id: String,
    val userId: String,
    val name: String,
    val isHiddenParticipant: Boolean = false,
    val flags: MeetingPeerFlags = MeetingPeerFlags(),
    val metadata: MeetingPeerMetadata = MeetingPeerMetadata(),
    val stageStatus: WebSocketStageStatus = WebSocketStageStatus.OFF_STAGE,
) {
    /**
     * Self is checked before the joined list, so self comes back even when that list also holds
     * its id; the joined list is scanned in full on every call.
     */
    companion object {
        /**
         * Self for self's id, else the joined participant with this id, so that the stage's lists and
         * the participants hold one object per peer; a peer not joined yet gets a new one.
         */
        @Suppress("UNUSED_PARAMETER")
        internal fun fromWebSocketMeetingPeerUser(
            peer: WebSocketMeetingPeerUser,
            self: DyteSelfParticipant,
            participantController: ParticipantController,
            hostController: IHostController,
        ): DyteJoinedMeetingParticipant =
            if (peer.id == self.id) self
            else participantController.joinedParticipants.firstOrNull { it.id == peer.id }
                ?: participantController.participantOf(peer)
    }
}

/**
 * Peer-left names its key id, while the mute events use peerId.
 */
@Serializable
data class WebSocketPeerLeftModel(val id: String)

@Serializable
data class WebSocketPeerMuteModel(val peerId: String)

/**
 * The message payload is kept as raw JSON and not decoded further.
 */
@Serializable
data class WebSocketRoomMessage(val payload: JsonElement)

@Serializable
data class WebSocketWebinarRequestToJoinPeerAdded(val id: String)

@Serializable
data class WebSocketWebinarStagePeer(val id: String)

/**
 * enabledBy has no default, so a plugin-enabled frame without it fails to decode.
 */
@Serializable
data class WebSocketPluginEnabled(val id: String, val enabledBy: String)

@Serializable
data class WebSocketPluginDisabled(val id: String)

@Serializable
data class WebSocketPluginEvent(val payload: JsonObject)
