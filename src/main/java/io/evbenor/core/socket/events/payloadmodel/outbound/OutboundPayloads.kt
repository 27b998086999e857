/*
 * Models the room node sends back for the join and room-state requests; every list defaults to
 * empty when absent.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketStageStatus
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarStagePeer
import kotlinx.serialization.Serializable

/**
 * The room node's answer to the join request: who is in the room, self's stage status and the
 * peers waiting for the stage.
 */
@Serializable
data class WebSocketJoinRoomModel(
    val peers: List<WebSocketMeetingPeerUser> = emptyList(),
    val stageStatus: WebSocketStageStatus = WebSocketStageStatus.OFF_STAGE,
    val requestToJoinPeersList: List<WebSocketWebinarStagePeer> = emptyList(),
)

/**
 * enabledBy may be missing, in which case it stays null.
 */
@Serializable
data class WebSocketRoomPlugin(val id: String, val enabledBy: String? = null)

@Serializable
data class WebSocketRoomState(
    val peers: List<WebSocketMeetingPeerUser> = emptyList(),
    val plugins: List<WebSocketRoomPlugin> = emptyList(),
)

/**
 * The roomState key has no default and must be present; its lists may still be missing and come
 * out empty.
 */
@Serializable
data class WebSocketRoomStateModel(val roomState: WebSocketRoomState)
