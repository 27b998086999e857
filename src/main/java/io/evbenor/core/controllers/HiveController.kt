/*
 * Serves a hive meeting's media. It handles the socket service's peer-joined broadcasts and the
 * media client's event flow in coroutines on the container's scope. As self's IDyteSFUUtils, it
 * pauses and resumes the client's producers. Audio mute and unmute also update self's audio flag
 * and notify self's and participant listeners, but only once ControllerContainer.joinRoom has set
 * roomJoined.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.media.IDyteSFUUtils
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketStageStatus
import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.evbenor.media.hive.HiveMediaClient
import io.evbenor.media.hive.HiveTransport
import io.evbenor.webrtc.MediaStreamTrackKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import socket.livestreaming.GetStagePeersResponse

/**
 * The hive media path: peers joining through the socket service's broadcast, the media client's
 * events, and self's producers as the meeting's SFU.
 */
internal class HiveController(
    val controllerContainer: ControllerContainer,
    private val socketService: ISockratesSocketService,
    private val hiveClient: HiveMediaClient,
    scope: CoroutineScope,
) : IDyteSFUUtils {
    val logger = DyteLogger

    /**
     * Volatile because joinRoom sets it while coroutines on Dispatchers.Default threads read it.
     */
    @Volatile
    var roomJoined: Boolean = false

    val peerId: String
        get() = controllerContainer.metaController.getPeerId()

    init {
        socketService.subscribe(
            SocketServiceUtils.MediaEvent.PEER_JOINED_BROADCAST.id,
            object : SocketServiceEventListener {
                override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                    // Each broadcast gets its own coroutine, so onEvent returns at once and
                    // broadcasts may be handled concurrently and in any order.
                    scope.launch { handlePeerJoinedBroadcast(payload) }
                }
            }
        )
        // Collecting in a launched coroutine keeps init from suspending on the event flow.
        scope.launch { hiveClient.events.collect(HiveInternalEventCollector(this@HiveController)) }
    }

    /** ON_STAGE when the socket service lists the peer on stage, else OFF_STAGE. */
    suspend fun getPeerWebSocketStageStatus(peerId: String): WebSocketStageStatus {
        // The request carries no payload, and a null answer throws instead of reading as
        // OFF_STAGE. Otherwise the answer is decoded as GetStagePeersResponse and checked for
        // peerId in stage_peers.
        val response = socketService.requestResponse(SocketServiceUtils.RoomEvent.GET_STAGE_PEERS.id, null)
            ?: throw IllegalStateException("no stage peers in the answer")
        return if (peerId in GetStagePeersResponse.ADAPTER.decode(response).stage_peers) WebSocketStageStatus.ON_STAGE
        else WebSocketStageStatus.OFF_STAGE
    }

    fun reconnectTransport(transport: HiveTransport) = hiveClient.reconnectTransport(transport)

    override suspend fun muteSelfAudio() {
        hiveClient.pauseProducer(MediaStreamTrackKind.Audio)
        // The producer is paused even before the join; only the flag and the events wait for
        // roomJoined.
        updateSelfAudio(false) { onAudioUpdate(false) }
    }

    override suspend fun unmuteSelfAudio() {
        hiveClient.resumeProducer(MediaStreamTrackKind.Audio)
        updateSelfAudio(true, SelfAudioUpdater)
    }

    /** Once the room is joined, self's audio flag follows its producer, as the room node's mute events set it. */
    private fun updateSelfAudio(enabled: Boolean, event: DyteSelfEventsListener.() -> Unit) {
        // Before the join, the flag and the events are skipped, so _audioEnabled keeps its earlier
        // value.
        if (!roomJoined) return
        val selfController = controllerContainer.selfController
        // The flag is set before emitting so listeners that read selfParticipant see the new
        // value.
        selfController.selfParticipant._audioEnabled = enabled
        selfController.emitEvent(event)
        // Participant listeners hear of self's change too, as they would for any participant.
        controllerContainer.participantController.onAudioUpdate(selfController.selfParticipant)
    }

    /**
     * Video only moves the producer; no flag or event changes, unlike audio.
     */
    override suspend fun muteSelfVideo() = hiveClient.pauseProducer(MediaStreamTrackKind.Video)

    override suspend fun unmuteSelfVideo() = hiveClient.resumeProducer(MediaStreamTrackKind.Video)
}
