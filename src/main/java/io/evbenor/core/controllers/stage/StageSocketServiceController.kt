/*
 * Drives a participant's stage state (off stage, requested, accepted, on stage) over a socket
 * service, both for the local participant and, when it may accept requests, for other
 * participants' requests. Outgoing actions check self's permissions and current stageStatus, send
 * an event through socketService, and only after the send returns update self via
 * updateSelfStageStatusAndEmit. Incoming events reach handleStageSocketEvent through the single
 * listener registered in setupEvents, which decodes the payload, updates self or participant state
 * and emits stage events. The pending request list _accessRequests is rebuilt wholesale from
 * server responses on room join and on GET_STAGE_REQUESTS. setupEvents has to run before any
 * incoming event is handled, and onRoomJoined seeds self's stage status from the join payload.
 */
package io.evbenor.core.controllers.stage

import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.controllers.SelfController
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.host.IHostController
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import socket.livestreaming.DenyStageAccessRequest
import socket.livestreaming.GetStagePeersResponse
import socket.livestreaming.GetStageRequestsResponse
import socket.livestreaming.GrantStageAccessRequest
import socket.livestreaming.LeaveStageRequest
import socket.livestreaming.StageRequest
import socket.room.PeerStatusUpdate
import socket.room.StageType

/**
 * Stage controller backed by the socket service; self is shared with the base class, and all
 * status changes for self go through self._stageStatus.
 */
internal class StageSocketServiceController(
    val self: DyteSelfParticipant,
    private val socketService: ISockratesSocketService,
    scope: CoroutineScope,
    private val participantController: ParticipantController,
    private val selfController: SelfController,
    private val hostController: IHostController,
    private val internalEventsEmitter: EventEmitter<InternalEvents>
) : BaseStageController(
    self,
    scope
) {

    override val viewers: List<DyteJoinedMeetingParticipant> = emptyList()

    /**
     * One listener object serves every subscribed event id; handleStageSocketEvent tells the
     * events apart by the numeric id, and the eventId argument is not used.
     */
    private val socketEventListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            // The socket calls this off its reading loop, one event at a time in arrival order, so
            // each event is handled in place and the request list is never refreshed twice at once.
            handleStageSocketEvent(event, payload)
        }
    }
    private val logger = DyteLogger

    /**
     * Registers the shared listener for six room events. JOIN_STAGE, LEAVE_STAGE and
     * CANCEL_STAGE_REQUEST are only sent by this class, never subscribed to.
     */
    override fun setupEvents() {
        socketService.subscribe(
            SocketServiceUtils.RoomEvent.REQUEST_STAGE_ACCESS.id,
            socketEventListener
        )
        socketService.subscribe(
            SocketServiceUtils.RoomEvent.PEER_STAGE_STATUS_UPDATE.id,
            socketEventListener
        )
        // The permission is read once here, so a participant granted host rights later is not
        // subscribed to request lists by this method; the handler also rechecks the permission on
        // each event.
        if (self.permissions.host.canAcceptRequests) {
            socketService.subscribe(
                SocketServiceUtils.RoomEvent.GET_STAGE_REQUESTS.id,
                socketEventListener
            )
        }
        socketService.subscribe(
            SocketServiceUtils.RoomEvent.GET_STAGE_PEERS.id,
            socketEventListener
        )
        socketService.subscribe(
            SocketServiceUtils.RoomEvent.GRANT_STAGE_REQUEST.id,
            socketEventListener
        )
        socketService.subscribe(
            SocketServiceUtils.RoomEvent.DENY_STAGE_REQUEST.id,
            socketEventListener
        )
    }

    /**
     * Seeds self's stage status from the join payload, then, for hosts who can accept requests,
     * loads the pending requests before returning.
     */
    override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        self._stageStatus = StageStatus.fromWebsocketStageStatus(webSocketJoinRoomModel.stageStatus)

        // fetch pending stage requests
        if (self.permissions.host.canAcceptRequests) {
            // runBlocking with the scope's context blocks the calling thread until the
            // request/response round trip ends, so _accessRequests is filled before onRoomJoined
            // returns.
            runBlocking(scope.coroutineContext) {
                // A failed request is logged and ends the block early: _accessRequests keeps its
                // previous contents and no event is emitted.
                val stageRequestsBytes = try {
                    socketService
                        .requestResponse(
                            SocketServiceUtils.RoomEvent.GET_STAGE_REQUESTS.id,
                            null
                        )
                } catch (e: Exception) {
                    logger.warn("StageController::onRoomJoined::failed to get stage requests -> ${e.message}")
                    return@runBlocking
                }
                // A null response or one that fails to decode is treated as an empty request list,
                // which makes refreshAccessRequests clear _accessRequests.
                val getStageRequestsMessage = stageRequestsBytes?.run {
                    try {
                        GetStageRequestsResponse.ADAPTER.decode(this)
                    } catch (e: Exception) {
                        logger.warn("StageController::onRoomJoined::failed to decode GetStageRequestsResponse")
                        GetStageRequestsResponse(emptyList())
                    }
                } ?: GetStageRequestsResponse(emptyList())
                refreshAccessRequests(getStageRequestsMessage.stage_requests)
                // Only a non-empty list is announced here, so a host with no pending requests gets
                // no initial onStageRequestsUpdated; a copy is passed so listeners never hold the
                // mutable list.
                if (_accessRequests.isNotEmpty()) emitEvent {
                    it.onStageRequestsUpdated(_accessRequests.toList())
                }
            }
        }
    }

    /**
     * Guards run in order: stage disabled, not currently OFF_STAGE, then NOT_ALLOWED. With ALLOWED
     * the server is skipped and self moves straight to ACCEPTED_TO_JOIN_STAGE; any other access
     * value sends REQUEST_STAGE_ACCESS. For example, OFF_STAGE with CAN_REQUEST sends the request
     * and becomes REQUESTED_TO_JOIN_STAGE.
     */
    override suspend fun requestAccess() {
        if (!self.permissions.miscellaneous.stageEnabled) {
            logger.error("StageController::requestAccess::stage is disabled")
            return
        }
        if (self.stageStatus != StageStatus.OFF_STAGE) {
            logger.warn("StageController::requestAccess::stage status is already ${self.stageStatus}")
            return
        }
        if (self.permissions.miscellaneous.stageAccess == DyteMediaPermission.NOT_ALLOWED) {
            logger.warn("StageController::requestAccess::self not allowed to send stage request")
            return
        }
        if (self.permissions.miscellaneous.stageAccess == DyteMediaPermission.ALLOWED) {
            updateSelfStageStatusAndEmit(StageStatus.ACCEPTED_TO_JOIN_STAGE)
            return
        }
        try {
            socketService.send(
                SocketServiceUtils.RoomEvent.REQUEST_STAGE_ACCESS.id,
                null
            )
            // Reached only if send did not throw, so a failed send leaves self OFF_STAGE.
            updateSelfStageStatusAndEmit(StageStatus.REQUESTED_TO_JOIN_STAGE)
        } catch (e: Exception) {
            logger.error("StageController::requestAccess::socket request failed ${e.message}")
        }
    }

    /**
     * Looks the request up by peer id but sends the peer's user id; an id not in _accessRequests
     * is logged and nothing is sent. The local list is not changed here, only by
     * refreshAccessRequests.
     */
    override suspend fun denyAccess(id: String) {
        val participant = _accessRequests.firstOrNull { it.id == id }
        if (participant == null) {
            logger.error("StageController::denyAccess::stage request for peerId $id not found")
            return
        }
        val userIdToDenyAccess = participant.userId
        try {
            val request = DenyStageAccessRequest(listOf(userIdToDenyAccess))
            val payload = request.encode()
            socketService.send(
                SocketServiceUtils.RoomEvent.DENY_STAGE_REQUEST.id,
                payload
            )
        } catch (e: Exception) {
            logger.error("StageController::denyAccess::socket request failed ${e.message}")
        }
    }

    /**
     * Sends every pending user id in one request; with no pending requests an empty list is still
     * sent.
     */
    override suspend fun denyAccessAll() {
        val userIds = _accessRequests.map { it.userId }
        try {
            val request = DenyStageAccessRequest(userIds)
            val payload = request.encode()
            socketService.send(
                SocketServiceUtils.RoomEvent.DENY_STAGE_REQUEST.id,
                payload
            )
        } catch (e: Exception) {
            logger.error("StageController::denyAccessAll::socket request failed ${e.message}")
        }
    }

    /**
     * Same lookup as denyAccess: peer id in, user id on the wire, and _accessRequests is left
     * untouched.
     */
    override suspend fun grantAccess(id: String) {
        val participant = _accessRequests.firstOrNull { it.id == id }
        if (participant == null) {
            logger.error("StageController::grantAccess::stage request for peerId $id not found")
            return
        }
        val userIdToGrantAccess = participant.userId
        try {
            val request = GrantStageAccessRequest(listOf(userIdToGrantAccess))
            val payload = request.encode()
            socketService.send(
                SocketServiceUtils.RoomEvent.GRANT_STAGE_REQUEST.id,
                payload
            )
        } catch (e: Exception) {
            logger.error("StageController::grantAccess::socket request failed ${e.message}")
        }
    }

    /**
     * One GRANT_STAGE_REQUEST carries all pending user ids; an empty _accessRequests still sends
     * an empty list.
     */
    override suspend fun grantAccessAll() {
        val userIds = _accessRequests.map { it.userId }
        try {
            val request = GrantStageAccessRequest(userIds)
            val payload = request.encode()
            socketService.send(
                SocketServiceUtils.RoomEvent.GRANT_STAGE_REQUEST.id,
                payload
            )
        } catch (e: Exception) {
            logger.error("StageController::grantAccessAll::socket request failed ${e.message}")
        }
    }

    /**
     * Joining is allowed when stage access is ALLOWED or the host already accepted a request
     * (ACCEPTED_TO_JOIN_STAGE).
     */
    override suspend fun join() {
        if (self.stageStatus == StageStatus.ON_STAGE) {
            logger.warn("StageController::join::self already ON_STAGE")
            return
        }
        if (self.permissions.miscellaneous.stageAccess != DyteMediaPermission.ALLOWED
            && self.stageStatus != StageStatus.ACCEPTED_TO_JOIN_STAGE
        ) {
            logger.warn("StageController::join::self not allowed to join stage")
            return
        }
        try {
            // Order matters: JOIN_STAGE is sent first, and only if that succeeds is the room node
            // connection requested and self set ON_STAGE; a throwing send changes neither.
            socketService.send(SocketServiceUtils.RoomEvent.JOIN_STAGE.id, null)
            internalEventsEmitter.emitEvent {
                it.connectToRoomNode()
            }
            updateSelfStageStatusAndEmit(StageStatus.ON_STAGE)
        } catch (e: Exception) {
            logger.error("StageController::join::socket request failed ${e.message}")
            return
        }
    }

    /**
     * Only ON_STAGE or ACCEPTED_TO_JOIN_STAGE can leave; a pending request is withdrawn with
     * cancelRequestAccess instead.
     */
    override suspend fun leave() {
        if (self.stageStatus != StageStatus.ON_STAGE
            && self.stageStatus != StageStatus.ACCEPTED_TO_JOIN_STAGE
        ) {
            logger.warn("StageController::leave::self is currently ${self.stageStatus}")
            return
        }

        // The room node disconnect is emitted before the send, so it happens even when sending
        // LEAVE_STAGE fails and self's status stays unchanged.
        internalEventsEmitter.emitEvent {
            it.disconnectFromRoomNode()
        }
        val payload = LeaveStageRequest(listOf(self.userId)).encode()
        try {
            socketService.send(SocketServiceUtils.RoomEvent.LEAVE_STAGE.id, payload)
            updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE)
        } catch (e: Exception) {
            logger.error("StageController::leave::socket request failed ${e.message}")
            return
        }
    }

    /**
     * Kicking reuses canAcceptRequests as the host check and sends LEAVE_STAGE with the target's
     * user id instead of self's. The target's local status changes only when a
     * PEER_STAGE_STATUS_UPDATE for it arrives.
     */
    override suspend fun kick(id: String) {
        if (!self.permissions.host.canAcceptRequests) {
            logger.warn("StageController::kick::self not allowed to kick a participant")
            return
        }
        val participant = participantController.joinedParticipants.find { it.id == id }
        if (participant == null) {
            logger.error("StageController::kick::participant $id not found")
            return
        }
        // Only participants on stage or already accepted can be removed; a participant whose
        // request is merely pending is rejected here.
        if (
            participant.stageStatus != StageStatus.ON_STAGE
            && participant.stageStatus != StageStatus.ACCEPTED_TO_JOIN_STAGE
        ) {
            logger.error("StageController::kick::participant $id is currently ${participant.stageStatus}")
            return
        }
        try {
            val payload = LeaveStageRequest(listOf(participant.userId)).encode()
            socketService.send(SocketServiceUtils.RoomEvent.LEAVE_STAGE.id, payload)
        } catch (e: Exception) {
            logger.error("StageController::grantAccess::socket request failed ${e.message}")
        }
    }

    /**
     * Only a CAN_REQUEST participant with a pending request (REQUESTED_TO_JOIN_STAGE) can cancel;
     * after a successful send self returns to OFF_STAGE.
     */
    override suspend fun cancelRequestAccess() {
        if (!self.permissions.miscellaneous.stageEnabled) {
            logger.error("StageController::cancelRequestAccess::stage is disabled")
            return
        }
        if (self.permissions.miscellaneous.stageAccess != DyteMediaPermission.CAN_REQUEST) {
            logger.warn("StageController::cancelRequestAccess::self cannot send or cancel stage request")
            return
        }
        if (self.stageStatus != StageStatus.REQUESTED_TO_JOIN_STAGE) {
            logger.warn("StageController::cancelRequestAccess::stage status is not REQUESTED_TO_JOIN_STAGE")
            return
        }
        try {
            socketService
                .send(SocketServiceUtils.RoomEvent.CANCEL_STAGE_REQUEST.id, null)
            updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE)
        } catch (e: Exception) {
            logger.error("StageController::cancelRequestAccess::socket request failed ${e.message}")
        }
    }

    /**
     * Dispatches incoming stage events by id; ids without a branch are ignored.
     */
    fun handleStageSocketEvent(event: Int, payload: ByteArray?) {
        when (event) {
            SocketServiceUtils.RoomEvent.PEER_STAGE_STATUS_UPDATE.id -> {
                // Because run is inline, the return in the catch and after the elvis exits
                // handleStageSocketEvent entirely, so a null or undecodable payload drops the
                // event.
                val update = payload?.run {
                    try {
                        PeerStatusUpdate.ADAPTER.decode(this)
                    } catch (e: Exception) {
                        logger.warn("StageController::handle PEER_STAGE_STATUS_UPDATE socket event::failed to decode PeerStatusUpdate")
                        return
                    }
                } ?: return
                // A missing stage_type drops the event; any unrecognised value is mapped to
                // OFF_STAGE by toDyteStageStatus.
                val updatedStageStatus = update.stage_type?.run {
                    toDyteStageStatus()
                } ?: run {
                    logger.warn("StageController::handle PEER_STAGE_STATUS_UPDATE socket event::stage status received is null")
                    return
                }
                // Updates about self are not applied to the participant list;
                // handleSelfRemovedFromStage acts only on ON_STAGE to OFF_STAGE.
                if (update.peer_id == self.id) {
                    // for self, only removal from stage is handled here
                    handleSelfRemovedFromStage(updatedStageStatus)
                    return
                }
                // A null result from the participant controller ends handling without emitting
                // anything.
                val updateResult = participantController.updatePeerStageStatus(
                    peerId = update.peer_id,
                    updatedStageStatus = updatedStageStatus
                ) ?: return
                val oldStageStatus = updateResult.oldStageStatus
                // Example transitions: OFF_STAGE or ACCEPTED_TO_JOIN_STAGE to ON_STAGE emits
                // started presenting; ON_STAGE to anything else emits stopped presenting;
                // OFF_STAGE to REQUESTED_TO_JOIN_STAGE emits request added, for hosts only.
                // Others, such as REQUESTED_TO_JOIN_STAGE to ACCEPTED_TO_JOIN_STAGE, emit nothing.
                if (updatedStageStatus == StageStatus.ON_STAGE) {
                    emitEvent {
                        // participant started presenting
                        it.onParticipantStartedPresenting(updateResult.updatedPeer)
                    }
                } else if (oldStageStatus == StageStatus.ON_STAGE) {
                    // participant stopped presenting
                    emitEvent { it.onParticipantStoppedPresenting(updateResult.updatedPeer) }
                } else {
                    if (oldStageStatus == StageStatus.OFF_STAGE &&
                        updatedStageStatus == StageStatus.REQUESTED_TO_JOIN_STAGE &&
                        self.permissions.host.canAcceptRequests
                    ) {
                        // present request added
                        emitEvent { it.onPresentRequestAdded(updateResult.updatedPeer) }
                    }
                }
            }

            // Non-hosts ignore the list. Unlike onRoomJoined, an update is always emitted here,
            // even when the rebuilt list is empty, so listeners see requests disappear.
            SocketServiceUtils.RoomEvent.GET_STAGE_REQUESTS.id -> {
                if (!self.permissions.host.canAcceptRequests) return
                val message = payload?.run {
                    try {
                        GetStageRequestsResponse.ADAPTER.decode(this)
                    } catch (e: Exception) {
                        logger.warn("StageController::handle GET_STAGE_REQUESTS socket event::failed to decode GetStageRequestsResponse")
                        GetStageRequestsResponse(emptyList())
                    }
                } ?: GetStageRequestsResponse(
                    emptyList()
                )
                refreshAccessRequests(message.stage_requests)
                emitEvent { it.onStageRequestsUpdated(_accessRequests.toList()) }
            }

            SocketServiceUtils.RoomEvent.GET_STAGE_PEERS.id -> {
                val message = payload?.run {
                    try {
                        GetStagePeersResponse.ADAPTER.decode(payload)
                    } catch (e: Exception) {
                        logger.warn("StageController::handle GET_STAGE_PEERS socket event::failed to decode GetStagePeersResponse")
                        GetStagePeersResponse()
                    }
                } ?: GetStagePeersResponse()
                println("DyteWeb: GET_STAGE_PEERS -> $message")
            }

            // ALLOWED participants ignore grants because requestAccess already accepted them
            // locally. The current status is not checked, and onPresentRequestReceived is emitted
            // even if the status was already ACCEPTED_TO_JOIN_STAGE.
            SocketServiceUtils.RoomEvent.GRANT_STAGE_REQUEST.id -> {
                if (self.permissions.miscellaneous.stageAccess == DyteMediaPermission.ALLOWED) return
                // just set to ACCEPTED_TO_JOIN_STAGE if not permissions.allowed
                updateSelfStageStatusAndEmit(StageStatus.ACCEPTED_TO_JOIN_STAGE)
                emitEvent { it.onPresentRequestReceived() }
            }

            // A denial resets self to OFF_STAGE whatever the current status, again except for
            // ALLOWED participants.
            SocketServiceUtils.RoomEvent.DENY_STAGE_REQUEST.id -> {
                if (self.permissions.miscellaneous.stageAccess == DyteMediaPermission.ALLOWED) return
                updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE)
            }
        }
    }

    /**
     * The early return keeps repeated calls with the same status from emitting duplicate events.
     * Each real change is announced twice: to stage listeners and to self listeners through
     * selfController.
     */
    private fun updateSelfStageStatusAndEmit(stageStatus: StageStatus) {
        if (self.stageStatus == stageStatus) return
        self._stageStatus = stageStatus

        emitEvent { it.onStageStatusUpdated(self.stageStatus) }
        selfController.emitEvent { onStageStatusUpdated(self.stageStatus) }
    }

    /**
     * Of all updates the server sends about self, only ON_STAGE to OFF_STAGE is acted on: the room
     * node is disconnected first, then the status is set. An update equal to the current status,
     * or any other transition, is ignored.
     */
    private fun handleSelfRemovedFromStage(updatedStageStatus: StageStatus) {
        val selfCurrentStageStatus = self.stageStatus
        if (updatedStageStatus == selfCurrentStageStatus) return
        if (selfCurrentStageStatus == StageStatus.ON_STAGE && updatedStageStatus == StageStatus.OFF_STAGE) {
            internalEventsEmitter.emitEvent {
                it.disconnectFromRoomNode()
            }
            updateSelfStageStatusAndEmit(updatedStageStatus)
        }
    }

    /**
     * Replaces the list instead of merging: it is cleared, then refilled in server order. Requests
     * whose peer_id is not among joinedParticipants are skipped, so requests from peers A and B,
     * where only A has joined, give [A].
     */
    private fun refreshAccessRequests(updatedStageRequests: List<StageRequest>) {
        _accessRequests.clear()
        updatedStageRequests.forEach { stageRequest ->
            val requestingPeer =
                participantController.joinedParticipants.find { it.id == stageRequest.peer_id }
                    ?: return@forEach
            _accessRequests.add(requestingPeer)
        }
    }

    private fun calculateStageRequestsDiff(
        existingStageRequests: List<DyteJoinedMeetingParticipant>,
        socketStageRequests: List<StageRequest>
    ): StageRequestsDiff {
        val existingRequestsMapByPeerId = existingStageRequests.associateBy { it.id }
        val updatedRequestsMapByPeerId = socketStageRequests.associateBy { it.peer_id }

        val cancelledRequestPeerIds = arrayListOf<String>()
        existingRequestsMapByPeerId.values.forEach { existingRequest ->
            if (!updatedRequestsMapByPeerId.containsKey(existingRequest.id)) {
                cancelledRequestPeerIds.add(existingRequest.id)
            }
        }

        val addedRequestPeerIds = arrayListOf<String>()
        updatedRequestsMapByPeerId.values.forEach { updatedRequest ->
            if (!existingRequestsMapByPeerId.containsKey(updatedRequest.peer_id)) {
                addedRequestPeerIds.add(updatedRequest.peer_id)
            }
        }

        return StageRequestsDiff(
            addedRequestPeerIds = addedRequestPeerIds,
            removedRequestPeerIds = cancelledRequestPeerIds
        )
    }

    private data class StageRequestsDiff(
        val addedRequestPeerIds: List<String>,
        val removedRequestPeerIds: List<String>
    )

    companion object {
        /**
         * Maps the server's stage type to StageStatus; every value without its own case falls back
         * to OFF_STAGE.
         */
        private fun StageType.toDyteStageStatus(): StageStatus {
            return when (this) {
                StageType.STAGE_TYPE_ON_STAGE -> StageStatus.ON_STAGE
                StageType.STAGE_TYPE_APPROVED_STAGE -> StageStatus.ACCEPTED_TO_JOIN_STAGE
                StageType.STAGE_TYPE_REQUESTED_STAGE -> StageStatus.REQUESTED_TO_JOIN_STAGE
                else -> StageStatus.OFF_STAGE
            }
        }
    }
}
