/*
 * Keeps stage state for a meeting in step with room-node socket traffic. It tracks who has asked
 * to present, who is on stage and the local participant's own stage status. setupEvents registers
 * one listener per inbound event type, and each listener sets a participant's _stageStatus, edits
 * the shared _accessRequests list and then notifies listeners. onRoomJoined rebuilds
 * _accessRequests from the join snapshot. The suspend methods send outbound stage commands; the
 * host ones first check permissions.host.canAcceptRequests and throw when it is false.
 */
package io.evbenor.core.controllers.stage

import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.controllers.SelfController
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.host.IHostController
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.network.info.SelfPermissions
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.IRoomNodeSocketService
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarRequestToJoinPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarStagePeer
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Stage controller for the room-node socket. It shares _stageStatus on participants and the
 * _accessRequests list with BaseStageController, and reports changes through emitEvent,
 * selfController and participantController.triggerOnUpdate.
 */
internal class StageRoomNodeController(
    private val self: DyteSelfParticipant,
    private val participantController: ParticipantController,
    private val hostController: IHostController,
    private val selfController: SelfController,
    private val permissions: SelfPermissions,
    private val socketController: IRoomNodeSocketService,
    scope: CoroutineScope
): BaseStageController(self, scope) {
    // everyone who has joined the meeting but is not active on stage
    override val viewers: List<DyteJoinedMeetingParticipant>
        get() = participantController.joinedParticipants - participantController.activeParticipants.toSet()

    /**
     * Registers every inbound stage listener on socketController. Handlers for other peers look
     * the peer up by id in joinedParticipants and return silently when it is not found. Handlers
     * for the local participant change self and notify both this controller's listeners and
     * selfController's.
     */
    override fun setupEvents() {
        socketController.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED,
            object : SocketMessageEventListener {
                // Marks the peer as requesting, appends it to _accessRequests, then emits the
                // single-peer event before the full list snapshot. add does not check for
                // duplicates, so a repeated event for the same peer adds it again.
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val requestedJoinStageParticipant =
                        participantController.joinedParticipants.firstOrNull {
                            // The payload is read as a request-to-join model; only its id is used.
                            it.id == (event.payload as WebSocketWebinarRequestToJoinPeerAdded).id
                        } ?: return

                    requestedJoinStageParticipant._stageStatus =
                        StageStatus.REQUESTED_TO_JOIN_STAGE
                    _accessRequests.add(requestedJoinStageParticipant)
                    emitEvent { it.onPresentRequestAdded(requestedJoinStageParticipant) }
                    // toList hands listeners a copy, so later edits to _accessRequests do not
                    // change a list they already received.
                    emitEvent { it.onStageRequestsUpdated(_accessRequests.toList()) }
                    // Lets participant listeners see the changed stage status.
                    participantController.triggerOnUpdate()
                }
            }
        )

        socketController.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_WITHDRAWN,
            object : SocketMessageEventListener {
                // Withdrawal puts the peer back OFF_STAGE and drops one matching entry from
                // _accessRequests. The list update is emitted even when the peer was not in the
                // list.
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val peerWithdrawal =
                        participantController.joinedParticipants.firstOrNull {
                            it.id == (event.payload as WebSocketWebinarStagePeer).id
                        } ?: return

                    peerWithdrawal._stageStatus = StageStatus.OFF_STAGE
                    _accessRequests.remove(peerWithdrawal)
                    emitEvent { it.onPresentRequestWithdrawn(peerWithdrawal) }
                    emitEvent { it.onStageRequestsUpdated(_accessRequests.toList()) }
                    participantController.triggerOnUpdate()
                }
            }
        )

        socketController.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_STARTED_PRESENTING,
            object : SocketMessageEventListener {
                // Another peer went on stage. Only its status changes, because a presenter is not
                // in _accessRequests.
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val peerStartedPresenting =
                        participantController.joinedParticipants.firstOrNull {
                            it.id == (event.payload as WebSocketWebinarStagePeer).id
                        } ?: return

                    peerStartedPresenting._stageStatus = StageStatus.ON_STAGE
                    emitEvent { it.onParticipantStartedPresenting(peerStartedPresenting) }

                    participantController.triggerOnUpdate()
                }
            }
        )

        socketController.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_STOPPED_PRESENTING,
            object : SocketMessageEventListener {
                // Another peer stopped presenting. _accessRequests is left as it is.
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val peerStoppedPresenting =
                        participantController.joinedParticipants.firstOrNull {
                            it.id == (event.payload as WebSocketWebinarStagePeer).id
                        } ?: return

                    peerStoppedPresenting._stageStatus = StageStatus.OFF_STAGE
                    emitEvent { it.onParticipantStoppedPresenting(peerStoppedPresenting) }

                    participantController.triggerOnUpdate()
                }
            }
        )

        socketController.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE,
            object : SocketMessageEventListener {
                // A host rejected this peer's request. The peer returns to OFF_STAGE and is
                // removed from the pending list, which is re-emitted.
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val peerAccessRejected =
                        participantController.joinedParticipants.firstOrNull {
                            it.id == (event.payload as WebSocketWebinarStagePeer).id
                        } ?: return

                    peerAccessRejected._stageStatus = StageStatus.OFF_STAGE
                    _accessRequests.remove(peerAccessRejected)
                    emitEvent { it.onPresentRequestRejected(peerAccessRejected) }
                    emitEvent { it.onStageRequestsUpdated(_accessRequests.toList()) }
                    participantController.triggerOnUpdate()
                }
            }
        )

        socketController.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_REMOVED_FROM_STAGE,
            object : SocketMessageEventListener {
                // The peer was taken off stage. Only its status and participant listeners are
                // updated.
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val peerRemovedFromStage =
                        participantController.joinedParticipants.firstOrNull {
                            it.id == (event.payload as WebSocketWebinarStagePeer).id
                        } ?: return

                    peerRemovedFromStage._stageStatus = StageStatus.OFF_STAGE
                    emitEvent { it.onParticipantRemovedFromStage(peerRemovedFromStage) }
                    participantController.triggerOnUpdate()
                }
            }
        )

        socketController.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_ADDED_TO_STAGE,
            object : SocketMessageEventListener {
                // Acceptance sets ACCEPTED_TO_JOIN_STAGE, not ON_STAGE; ON_STAGE comes later with
                // PEER_STARTED_PRESENTING.
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val peerAddedToStage =
                        participantController.joinedParticipants.firstOrNull {
                            it.id == (event.payload as WebSocketWebinarStagePeer).id
                        } ?: return

                    peerAddedToStage._stageStatus = StageStatus.ACCEPTED_TO_JOIN_STAGE
                    // remove returns true only if the peer was pending, so the list event below
                    // fires only when the list really changed.
                    val peerWasRemoved = _accessRequests.remove(peerAddedToStage)
                    emitEvent { it.onPresentRequestAccepted(peerAddedToStage) }
                    if (peerWasRemoved) {
                        emitEvent { it.onStageRequestsUpdated(_accessRequests.toList()) }
                    }
                    participantController.triggerOnUpdate()
                }
            }
        )

        socketController.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_REJECTED,
            object : SocketMessageEventListener {
                // Applies to the local participant, so no lookup or payload is needed.
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    self._stageStatus = StageStatus.REJECTED_TO_JOIN_STAGE
                    emitEvent { it.onStageStatusUpdated(self.stageStatus) }
                    // selfController runs the lambda with its listener as receiver, which is why
                    // no "it." prefix is used here.
                    selfController.emitEvent { onStageStatusUpdated(self.stageStatus) }
                }
            }
        )

        socketController.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_LEFT,
            object : SocketMessageEventListener {
                // Only _accessRequests is touched here; a peer who left while not pending causes
                // no event.
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val leftParticipantPeerId = (event.payload as WebSocketPeerLeftModel).id
                    val index = _accessRequests.indexOfFirst { it.id == leftParticipantPeerId }
                    // indexOfFirst gives -1 when no pending request has this id.
                    if (index == -1) return

                    // removeAt returns the removed participant, which feeds the withdrawn event.
                    val removedParticipant = _accessRequests.removeAt(index)
                    emitEvent { it.onPresentRequestWithdrawn(removedParticipant) }
                    emitEvent { it.onStageRequestsUpdated(_accessRequests.toList()) }
                }
            }
        )

        socketController.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED,
            object : SocketMessageEventListener {
                // The local request was accepted. Status becomes ACCEPTED_TO_JOIN_STAGE, which is
                // one of the states that lets join() go ahead without media permission.
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    self._stageStatus = StageStatus.ACCEPTED_TO_JOIN_STAGE
                    emitEvent { it.onStageStatusUpdated(self.stageStatus) }
                    selfController.emitEvent { onStageStatusUpdated(self.stageStatus) }
                    // Sent after the status events, so listeners already see the new status when
                    // this arrives.
                    emitEvent { it.onPresentRequestReceived() }
                }
            }
        )

        socketController.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_STARTED_PRESENTING,
            object : SocketMessageEventListener {
                // The server confirmed that the local participant is presenting.
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    self._stageStatus = StageStatus.ON_STAGE
                    emitEvent { it.onStageStatusUpdated(self.stageStatus) }
                    selfController.emitEvent { onStageStatusUpdated(self.stageStatus) }
                }
            }
        )

        socketController.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_REMOVED_FROM_STAGE,
            object : SocketMessageEventListener {
                // The local participant was removed from stage. Video and audio are turned off
                // before listeners hear of the OFF_STAGE status.
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    self._stageStatus = StageStatus.OFF_STAGE
                    self.disableVideo()
                    self.disableAudio()
                    emitEvent { it.onStageStatusUpdated(self.stageStatus) }
                    selfController.emitEvent { onStageStatusUpdated(self.stageStatus) }
                    emitEvent { it.onRemovedFromStage() }
                }
            }
        )

        socketController.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_JOINED,
            object : SocketMessageEventListener {
                // Builds a participant from the payload. Only one that arrives already in
                // REQUESTED_TO_JOIN_STAGE is added to _accessRequests, and no one else causes
                // events here.
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    with(event.payload as WebSocketMeetingPeerUser) {
                        val joinedRequestPeer =
                            WebSocketMeetingPeerUser.fromWebSocketMeetingPeerUser(
                                this,
                                self,
                                participantController,
                                hostController
                            )
                        if (joinedRequestPeer.stageStatus == StageStatus.REQUESTED_TO_JOIN_STAGE) {
                            _accessRequests.add(joinedRequestPeer)
                            emitEvent { it.onPresentRequestAdded(joinedRequestPeer) }
                            emitEvent { it.onStageRequestsUpdated(_accessRequests.toList()) }
                        }
                    }
                }
            }
        )
    }

    /**
     * The base class handles the join first. Then _accessRequests is replaced, not merged, with
     * the snapshot's pending peers.
     */
    override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        super.onRoomJoined(webSocketJoinRoomModel)
        _accessRequests.clear()
        // mapNotNull drops snapshot ids that have no match in joinedParticipants. For example,
        // three ids with two matches give a list of two. apply marks each match as requesting and
        // then returns it.
        webSocketJoinRoomModel.requestToJoinPeersList.mapNotNull { joinStageRequestedPeer ->
            participantController.joinedParticipants.firstOrNull { it.id == joinStageRequestedPeer.id }
                ?.apply {
                    _stageStatus = StageStatus.REQUESTED_TO_JOIN_STAGE
                }
        }.also { _accessRequests.addAll(it) }
        // Emitted once, even when the rebuilt list is empty, so listeners can clear old state.
        emitEvent { it.onStageRequestsUpdated(_accessRequests.toList()) }
    }

    /**
     * Sends the request and then sets the local status to REQUESTED_TO_JOIN_STAGE. It does not
     * wait for the server to reply.
     */
    override suspend fun requestAccess() {
        socketController.sendMessageAsync(
            OutboundMeetingEventType.REQUEST_TO_JOIN_STAGE,
            payload = JsonPrimitive("REQUEST_TO_PRESENT")
        )
        self._stageStatus = StageStatus.REQUESTED_TO_JOIN_STAGE
        emitEvent { it.onStageStatusUpdated(self.stageStatus) }
        selfController.emitEvent { onStageStatusUpdated(self.stageStatus) }
    }

    /**
     * Withdraws the local request and sets OFF_STAGE at once, without waiting for the server.
     */
    override suspend fun cancelRequestAccess() {
        socketController.sendMessage(
            OutboundMeetingEventType.WITHDRAW_REQUEST_TO_JOIN_STAGE
        )
        self._stageStatus = StageStatus.OFF_STAGE
        emitEvent { it.onStageStatusUpdated(self.stageStatus) }
        selfController.emitEvent { onStageStatusUpdated(self.stageStatus) }
    }

    /**
     * Asks to start presenting and emits the current status unchanged. ON_STAGE is set later by
     * the WEB_SOCKET_STARTED_PRESENTING handler.
     */
    override suspend fun join() {
        // peers without media permission may only join once accepted or when already on stage.
        if (permissions.media.video.permission
            != DyteMediaPermission.ALLOWED &&
            permissions.media.audioPermission != DyteMediaPermission.ALLOWED &&
            (self._stageStatus != StageStatus.ACCEPTED_TO_JOIN_STAGE &&
             self._stageStatus != StageStatus.ON_STAGE)) return

        // Runs when either media permission is ALLOWED, or the status is ACCEPTED_TO_JOIN_STAGE or
        // ON_STAGE. For example, with video ALLOWED and audio not, the send happens whatever the
        // status.
        socketController.sendMessage(OutboundMeetingEventType.START_PRESENTING)
        emitEvent { it.onStageStatusUpdated(self.stageStatus) }
        selfController.emitEvent { onStageStatusUpdated(self.stageStatus) }
        emitEvent { it.onAddedToStage() }
    }

    /**
     * Status is set to OFF_STAGE before the stop message is sent, so listeners see OFF_STAGE
     * whatever the send does.
     */
    override suspend fun leave() {
        self._stageStatus = StageStatus.OFF_STAGE
        socketController.sendMessage(OutboundMeetingEventType.STOP_PRESENTING)
        emitEvent { it.onStageStatusUpdated(self.stageStatus) }
        selfController.emitEvent { onStageStatusUpdated(self.stageStatus) }
        emitEvent { it.onRemovedFromStage() }
    }

    /**
     * Asks the server to remove one peer, with type REQUESTED_BY_MODERATOR. Local state changes
     * only when WEB_SOCKET_PEER_REMOVED_FROM_STAGE arrives.
     */
    override suspend fun kick(id: String) {
        socketController.sendMessage(
            OutboundMeetingEventType.REMOVE_PEER_FROM_STAGE,
            buildJsonObject {
                put("id", JsonPrimitive(id))
                put("type", JsonPrimitive("REQUESTED_BY_MODERATOR"))
            }
        )
    }

    /**
     * Accepts one request. The payload is a one-element array of {id, accept: true}, the same form
     * grantAccessAll sends for many ids. _accessRequests is updated later by the
     * PEER_ADDED_TO_STAGE event.
     */
    override suspend fun grantAccess(id: String) {
        // Throws after logging when the local participant lacks the host right. Nothing is sent in
        // that case.
        if (!permissions.host.canAcceptRequests) {
            DyteLogger.error("DyteWebinar::unauthorized_acceptRequest")
            throw UnsupportedOperationException("not allowed to accept webinar requests")
        }
        val idToAccept = buildJsonArray {
            addJsonObject {
                put("id", JsonPrimitive(id))
                put("accept", JsonPrimitive(true))
            }
        }
        socketController.sendMessage(
            OutboundMeetingEventType.ACCEPT_PRESENTING_REQUEST,
            payload = idToAccept
        )
    }

    /**
     * Accepts every pending request in one message, one array entry per _accessRequests element.
     * With no pending requests, an empty array is still sent.
     */
    override suspend fun grantAccessAll() {
        if (!permissions.host.canAcceptRequests) {
            DyteLogger.error("DyteWebinar::unauthorized_acceptRequest")
            throw UnsupportedOperationException("not allowed to accept webinar requests")
        }
        val idToAccept = buildJsonArray {
            _accessRequests.forEach {
                addJsonObject {
                    put("id", JsonPrimitive(it.id))
                    put("accept", JsonPrimitive(true))
                }

            }
        }
        socketController.sendMessage(
            OutboundMeetingEventType.ACCEPT_PRESENTING_REQUEST,
            payload = idToAccept
        )
    }

    /**
     * Rejects one request by id. The pending list shrinks when
     * WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE comes back.
     */
    override suspend fun denyAccess(id: String) {
        if (!permissions.host.canAcceptRequests) {
            DyteLogger.error("DyteWebinar::unauthorized_rejectRequest")
            throw UnsupportedOperationException("not allowed to reject webinar requests")
        }
        socketController.sendMessage(OutboundMeetingEventType.REJECT_PRESENTING_REQUEST, buildJsonObject {
            put("id", JsonPrimitive(id))
        })
    }

    /**
     * Sends one reject message per pending id. map makes a copy of the ids first, so the loop is
     * unaffected if handlers change _accessRequests while a send is suspended.
     */
    override suspend fun denyAccessAll() {
        if (!permissions.host.canAcceptRequests) {
            DyteLogger.error("DyteWebinar::unauthorized_rejectRequest")
            throw UnsupportedOperationException("not allowed to reject webinar requests")
        }
        _accessRequests.map { it.id }.forEach { id ->
            socketController.sendMessage(OutboundMeetingEventType.REJECT_PRESENTING_REQUEST, buildJsonObject {
                put("id", JsonPrimitive(id))
            })
        }
    }

}
