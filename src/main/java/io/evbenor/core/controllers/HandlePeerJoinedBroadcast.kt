/*
 * Handles a broadcast that a peer joined a Hive room. It decodes the payload with the response's
 * ADAPTER and drops it when the room isn't joined yet, when no participant is present, or when the
 * peer is this client. Otherwise it builds a socket peer model, hands it to the participant
 * controller and then refreshes the grid.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.events.payloadmodel.inbound.MeetingPeerFlags
import io.evbenor.core.socket.events.payloadmodel.inbound.MeetingPeerMetadata
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketStageStatus

import media.edge.PeerJoinBroadcastResponse
import media.edge.RoomParticipants

internal suspend fun HiveController.handlePeerJoinedBroadcast(payload: ByteArray?) {
    logger.info("HiveDebug: Peer Joined Broadcast")
    // Returns before decoding, so broadcasts that arrive before joining are not queued or
    // replayed.
    if (!roomJoined) return
    try {
        val res =
            PeerJoinBroadcastResponse.ADAPTER.decode(payload!!)
        val participant: RoomParticipants = res.participant ?: return

        this.logger.info("HiveController: Got peer joined with Id: ${participant.peer_id}")

        // This skip keeps the local peer from being added to the list as a remote participant.
        if (peerId == participant.peer_id) return

        // Fall back to off-stage when the stage status can't be fetched
        val peerStageStatus = try {
            getPeerWebSocketStageStatus(participant.peer_id)
        } catch (exception: Exception) {
            logger.warn("HiveController::handle PeerJoinedBroadcast::failed to get peer stage status, ${exception.message}")
            WebSocketStageStatus.OFF_STAGE
        }

        // A missing user id becomes an empty string, and flags and metadata get default values.
        val dyteParticipant = WebSocketMeetingPeerUser(
            id = participant.peer_id,
            userId = participant.user_id ?: "",
            name = participant.display_name,
            isHiddenParticipant = false,
            flags = MeetingPeerFlags(),
            metadata = MeetingPeerMetadata("", ""),
            stageStatus = peerStageStatus,
        )

        // The peer is added before the grid refresh so that the refresh can include it.
        controllerContainer.participantController.onPeerJoined(dyteParticipant)
        controllerContainer.participantController.refreshGridParticipantsHive()
    } catch (exception: Exception) {
        // Any failure, including a decode error, is logged with its cause and not rethrown.
        this.logger.error("HiveController: Error in peer joined broadcast", exception)
    }
}
