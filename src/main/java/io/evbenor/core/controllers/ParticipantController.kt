/*
 * Keeps the list of the other joined participants and tells DyteParticipantEventsListeners when it
 * changes. The join answer replaces the whole list, and peer joined and left events add or remove
 * one entry. A stage status update changes an entry in place. Each change ends in onUpdate with
 * the whole list. Self is never stored, because both join paths skip self's peer id.
 */
package io.evbenor.core.controllers

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.socket.IRoomNodeSocketService
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Lets callers compare the status before the change with the peer, which already holds the new
 * one.
 */
internal data class PeerStageStatusUpdate(
    val oldStageStatus: StageStatus,
    val updatedPeer: DyteJoinedMeetingParticipant,
)

/**
 * The other participants in the room: filled from the join answer and kept in step with the room
 * node's peer joined / left events and the hive path's joins.
 */
internal class ParticipantController(
    private val metaController: IMetaController,
    roomNodeSocket: IRoomNodeSocketService,
) : EventEmitter<DyteParticipantEventsListener>(), InternalEvents {
    /**
     * Copy-on-write, so listeners iterating the list are not disturbed when socket coroutines add
     * or remove peers.
     */
    private val _joinedParticipants = CopyOnWriteArrayList<DyteJoinedMeetingParticipant>()
    /**
     * The live list, not a copy: a caller holding it sees later changes, though each iteration
     * sees one snapshot.
     */
    val joinedParticipants: List<DyteJoinedMeetingParticipant>
        get() = _joinedParticipants

    /** The joined participants on stage. */
    val activeParticipants: List<DyteJoinedMeetingParticipant>
        get() = _joinedParticipants.filter { it.stageStatus == StageStatus.ON_STAGE }

    init {
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_JOINED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    onPeerJoined(event.payload as WebSocketMeetingPeerUser)
                }
            }
        )
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_LEFT,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val leftPeerId = (event.payload as WebSocketPeerLeftModel).id
                    // onUpdate fires only when a peer was actually removed; an unknown id changes
                    // nothing.
                    if (_joinedParticipants.removeIf { it.id == leftPeerId }) triggerOnUpdate()
                }
            }
        )
    }

    override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        // Clearing first makes a repeated join answer replace the list instead of duplicating its
        // peers.
        _joinedParticipants.clear()
        webSocketJoinRoomModel.peers.filter { it.id != metaController.getPeerId() }
            .forEach { _joinedParticipants.add(participantOf(it)) }
        triggerOnUpdate()
    }

    /** Adds a peer once; a repeated join of the same peer is ignored. */
    fun onPeerJoined(peer: WebSocketMeetingPeerUser) {
        // Self's own join event is skipped as well, so self never appears among the joined
        // participants.
        if (peer.id == metaController.getPeerId() || _joinedParticipants.any { it.id == peer.id }) return
        _joinedParticipants.add(participantOf(peer))
        triggerOnUpdate()
    }

    fun participantOf(peer: WebSocketMeetingPeerUser) =
        DyteJoinedMeetingParticipant(peer.id, peer.userId, peer.name).apply {
            _stageStatus = StageStatus.fromWebsocketStageStatus(peer.stageStatus)
        }

    fun onAudioUpdate(participant: DyteJoinedMeetingParticipant) = emitEvent { it.onAudioUpdate(participant) }

    fun onVideoUpdate(participant: DyteJoinedMeetingParticipant) = emitEvent { it.onVideoUpdate(participant) }

    fun triggerOnUpdate() = emitEvent { it.onUpdate(joinedParticipants) }

    /** Returns null, and changes nothing, for a peer that is not joined. */
    fun updatePeerStageStatus(peerId: String, updatedStageStatus: StageStatus): PeerStageStatusUpdate? {
        val peer = _joinedParticipants.firstOrNull { it.id == peerId } ?: return null
        val oldStageStatus = peer._stageStatus
        // Changed in place, so anyone holding this participant object sees the new status.
        peer._stageStatus = updatedStageStatus
        triggerOnUpdate()
        return PeerStageStatusUpdate(oldStageStatus, peer)
    }

    /** Tells the listeners the grid changed after a peer joined through the hive media path. */
    fun refreshGridParticipantsHive() = triggerOnUpdate()
}
