// Stand-in for the meeting server (room node, socket service and the plugin-authorize API) so that the library can run here: one room state, no auth, no persistence, no media.
package io.evbenor.stubs

import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketStageStatus
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketStageStatus.OFF_STAGE
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketStageStatus.ON_STAGE
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarRequestToJoinPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarStagePeer
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomPlugin
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomState
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.evbenor.core.socket.socketservice.SocketServiceUtils.MediaEvent
import io.evbenor.core.socket.socketservice.SocketServiceUtils.RoomEvent
import io.ktor.http.ContentType
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.serializer
import media.edge.GlobalPeerPinningRequest
import media.edge.HostMediaControlForAllPeerRequest
import media.edge.HostMediaControlForAllPeerResponse
import media.edge.HostMediaControlForPeerRequest
import media.edge.HostMediaControlForPeerResponse
import media.edge.KickAllPeersResponse
import media.edge.KickPeerRequest
import media.edge.KickPeerResponse
import media.edge.PeerJoinBroadcastResponse
import media.edge.RoomParticipants
import okio.ByteString
import okio.ByteString.Companion.toByteString
import socket.livestreaming.DenyStageAccessRequest
import socket.livestreaming.GetStagePeersResponse
import socket.livestreaming.GetStageRequestsResponse
import socket.livestreaming.GrantStageAccessRequest
import socket.livestreaming.LeaveStageRequest
import socket.livestreaming.StageRequest
import socket.room.PeerStatusUpdate
import socket.room.StageType
import socket.service.SocketMessage
import java.util.UUID

private typealias Event = InboundMeetingEventType

/**
 * One room on 127.0.0.1:[port]: the room node at /room-node, the socket service at
 * /socket-service?peerId=… and POST /plugins/{pluginId}/authorize.
 */
class MeetingServerStandIn(private val port: Int) {
    /** A read-only view of one joined peer. */
    data class Peer(
        val id: String,
        val userId: String,
        val name: String,
        val stageStatus: WebSocketStageStatus,
        val audioMuted: Boolean,
        val videoMuted: Boolean,
    )

    private class PeerState(
        val id: String,
        val userId: String,
        val name: String,
        var stageStatus: WebSocketStageStatus,
        val roomNode: SendChannel<Frame>,
        var audioMuted: Boolean = false,
        var videoMuted: Boolean = false,
    ) {
        fun view() = Peer(id, userId, name, stageStatus, audioMuted, videoMuted)
        fun user() = WebSocketMeetingPeerUser(id = id, userId = userId, name = name, stageStatus = stageStatus)
    }

    @Serializable
    private data class JoinRoomRequest(
        val peerId: String,
        val userId: String,
        val displayName: String,
        val stageStatus: WebSocketStageStatus = OFF_STAGE,
    )

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val lock = Any()
    private val peers = LinkedHashMap<String, PeerState>()
    /** Socket-service sessions by peer id; a session may bind before its peer joins the room node. */
    private val socketSessions = HashMap<String, SendChannel<Frame>>()
    private val pending = mutableListOf<String>()
    private val plugins = LinkedHashMap<String, String?>()
    private val pluginData = HashMap<String, JsonElement>()
    private var pinned: String? = null
    private var server: EmbeddedServer<*, *>? = null

    val pinnedPeerId: String?
        get() = synchronized(lock) { pinned }

    val activePlugins: Map<String, String?>
        get() = synchronized(lock) { LinkedHashMap(plugins) }

    fun peer(peerId: String): Peer? = synchronized(lock) { peers[peerId]?.view() }

    fun start() {
        server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                webSocket("/room-node") {
                    val outbox = outbox()
                    try {
                        for (frame in incoming) {
                            if (frame is Frame.Text) onRoomNodeRequest(outbox, frame.readText())
                        }
                    } finally {
                        outbox.close()
                        onRoomNodeClosed(outbox)
                    }
                }
                webSocket("/socket-service") {
                    val peerId = call.request.queryParameters["peerId"] ?: return@webSocket
                    val outbox = outbox()
                    synchronized(lock) { socketSessions[peerId] = outbox }
                    try {
                        for (frame in incoming) {
                            if (frame !is Frame.Binary) continue
                            val message = runCatching { SocketMessage.ADAPTER.decode(frame.data) }.getOrNull()
                            if (message != null) onSocketServiceMessage(peerId, outbox, message)
                        }
                    } finally {
                        outbox.close()
                        synchronized(lock) { socketSessions.remove(peerId, outbox) }
                    }
                }
                post("/plugins/{pluginId}/authorize") {
                    val body = buildJsonObject { putJsonObject("data") { put("token", UUID.randomUUID().toString()) } }
                    call.respondText(body.toString(), ContentType.Application.Json)
                }
            }
        }.start(wait = false)
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    /** Sends a room-node event (no id) to [peerId], if joined. */
    suspend fun pushRoomNodeEvent(peerId: String, type: InboundMeetingEventType, payload: JsonElement? = null) {
        synchronized(lock) { peers[peerId]?.let { emit(listOf(it), type, payload) } }
    }

    /** Sends a socket-service event with a fresh id to [peerId]'s socket-service session. */
    suspend fun pushSocketServiceEvent(peerId: String, event: Int, payload: ByteArray? = null) {
        synchronized(lock) { socketSessions[peerId]?.trySend(socketFrame(event, payload)) }
    }

    /** Frames go through an unbounded queue so that state changes and sends never suspend under the lock. */
    private fun DefaultWebSocketServerSession.outbox(): Channel<Frame> {
        val channel = Channel<Frame>(Channel.UNLIMITED)
        launch { runCatching { for (frame in channel) send(frame) } }
        return channel
    }

    private fun onRoomNodeClosed(session: SendChannel<Frame>) = synchronized(lock) {
        val peer = peers.values.firstOrNull { it.roomNode === session } ?: return@synchronized
        peers.remove(peer.id)
        pending.remove(peer.id)
        emit(peers.values, Event.WEB_SOCKET_PEER_LEFT, enc(WebSocketPeerLeftModel(peer.id)))
    }

    /** One room-node request; [reply] sends its single answer frame. */
    private class Request(val session: SendChannel<Frame>, val id: Int?, val type: String, val payload: JsonElement?) {
        var answered = false

        fun reply(isSuccess: Boolean = true, body: JsonElement? = null, answerType: String = type) {
            answered = true
            val frame = buildJsonObject {
                id?.let { put("id", it) }
                put("type", answerType)
                put("isSuccess", isSuccess)
                body?.let { put("payload", it) }
            }
            session.trySend(Frame.Text(frame.toString()))
        }
    }

    private fun onRoomNodeRequest(session: SendChannel<Frame>, text: String) {
        val frame = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val request = Request(
            session,
            frame["id"]?.jsonPrimitive?.intOrNull,
            frame["type"]?.jsonPrimitive?.contentOrNull ?: "",
            frame["payload"],
        )
        synchronized(lock) {
            try {
                request.handle(peers.values.firstOrNull { it.roomNode === session })
            } catch (e: Exception) {
                if (!request.answered) request.reply(false)
            }
        }
    }

    private fun Request.handle(sender: PeerState?) {
        val targetId = payload.field("id")
        when (type) {
            "join-room" -> {
                val join = json.decodeFromJsonElement(JoinRoomRequest.serializer(), payload ?: JsonNull)
                val peer = PeerState(join.peerId, join.userId, join.displayName, join.stageStatus, session)
                peers[peer.id] = peer
                setStage(peer, join.stageStatus)
                val model = WebSocketJoinRoomModel(
                    peers = others(peer).map { it.user() },
                    stageStatus = peer.stageStatus,
                    requestToJoinPeersList = pending.map { WebSocketWebinarStagePeer(it) },
                )
                reply(true, enc(model), Event.WEB_SOCKET_ROOM_JOINED.type)
                emit(others(peer), Event.WEB_SOCKET_PEER_JOINED, enc(peer.user()))
                val broadcast = PeerJoinBroadcastResponse(RoomParticipants(peer.id, peer.userId, peer.name))
                emitSocket(others(peer), MediaEvent.PEER_JOINED_BROADCAST.id, broadcast.encode())
            }
            "get-room-state" -> {
                val state = WebSocketRoomState(
                    peers = peers.values.map { it.user() },
                    plugins = plugins.map { WebSocketRoomPlugin(it.key, it.value) },
                )
                reply(true, enc(WebSocketRoomStateModel(state)), Event.WEB_SOCKET_ROOM_STATE.type)
            }
            "mute-self-audio", "unmute-self-audio" -> {
                val me = sender ?: return reply(false)
                me.audioMuted = type == "mute-self-audio"
                reply()
                val event = if (me.audioMuted) Event.WEB_SOCKET_PEER_MUTED else Event.WEB_SOCKET_PEER_UNMUTED
                emit(peers.values, event, enc(WebSocketPeerMuteModel(me.id)))
            }
            "request-to-join-stage", "withdraw-request-to-join-stage" -> {
                val me = sender ?: return reply(false)
                val requested = type == "request-to-join-stage"
                setStage(me, if (requested) REQUESTED_TO_JOIN_STAGE else OFF_STAGE)
                reply()
                if (requested) {
                    val added = enc(WebSocketWebinarRequestToJoinPeerAdded(me.id))
                    emit(others(me), Event.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED, added)
                } else {
                    emit(others(me), Event.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_WITHDRAWN, stagePeer(me.id))
                }
            }
            "accept-presenting-request" -> {
                val accepted = (payload as? JsonArray).orEmpty()
                    .filter { it.jsonObject["accept"]?.jsonPrimitive?.booleanOrNull != false }
                    .mapNotNull { peers[it.field("id")] }
                accepted.forEach { setStage(it, ACCEPTED_TO_JOIN_STAGE) }
                reply()
                accepted.forEach {
                    emit(listOf(it), Event.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED)
                    emit(others(it), Event.WEB_SOCKET_PEER_ADDED_TO_STAGE, stagePeer(it.id))
                }
            }
            "reject-presenting-request", "remove-peer-from-stage" -> {
                val peer = peers[targetId]
                peer?.let { setStage(it, OFF_STAGE) }
                reply()
                peer ?: return
                if (type == "reject-presenting-request") {
                    emit(listOf(peer), Event.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_REJECTED)
                    emit(others(peer), Event.WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE, stagePeer(peer.id))
                } else {
                    emit(listOf(peer), Event.WEB_SOCKET_REMOVED_FROM_STAGE)
                    emit(others(peer), Event.WEB_SOCKET_PEER_REMOVED_FROM_STAGE, stagePeer(peer.id))
                }
            }
            "start-presenting" -> {
                val me = sender ?: return reply(false)
                setStage(me, ON_STAGE)
                reply()
                emit(listOf(me), Event.WEB_SOCKET_STARTED_PRESENTING)
                emit(others(me), Event.WEB_SOCKET_PEER_STARTED_PRESENTING, stagePeer(me.id))
            }
            "stop-presenting" -> {
                val me = sender ?: return reply(false)
                setStage(me, OFF_STAGE)
                reply()
                emit(others(me), Event.WEB_SOCKET_PEER_STOPPED_PRESENTING, stagePeer(me.id))
            }
            "add-room-plugin" -> {
                val me = sender ?: return reply(false)
                val pluginId = targetId?.takeIf { it !in plugins } ?: return reply(false)
                plugins[pluginId] = me.userId
                reply()
                val enabled = WebSocketPluginEnabled(pluginId, me.userId)
                emit(peers.values, Event.WEB_SOCKET_PLUGIN_ENABLED, enc(enabled))
            }
            "remove-room-plugin" -> {
                val pluginId = targetId?.takeIf { it in plugins } ?: return reply(false)
                plugins.remove(pluginId)
                reply()
                val disabled = enc(WebSocketPluginDisabled(pluginId))
                emit(peers.values, Event.WEB_SOCKET_PLUGIN_DISABLED, disabled)
            }
            "storePluginData", "pluginEvent" -> {
                val body = payload as JsonObject
                val store = type == "storePluginData"
                if (store) pluginData[body.field("key") ?: return reply(false)] = body["data"] ?: JsonNull
                reply(true, body)
                val event = if (store) Event.WEB_SOCKET_PLUGIN_DATA else Event.WEB_SOCKET_PLUGIN_EVENT
                emit(others(sender), event, enc(WebSocketPluginEvent(body)))
            }
            "getPluginData" -> {
                val key = payload.field("key") ?: return reply(false)
                reply(true, buildJsonObject { put("key", key); put("data", pluginData[key] ?: JsonNull) })
            }
            "enablePluginForAll", "enablePluginForUser", "disablePluginForUser", "chatMessage" -> reply(true, payload)
            "getPeerInfo" -> {
                val peer = peers[payload.field("peerId")] ?: return reply(false)
                reply(true, enc(peer.user()))
            }
            else -> reply(false)
        }
    }

    private fun onSocketServiceMessage(peerId: String, session: SendChannel<Frame>, message: SocketMessage) {
        val body = message.payload ?: ByteString.EMPTY
        synchronized(lock) {
            val me = peers[peerId]
            val answer: ByteArray? = try {
                handleSocketService(me, message.event, body)
            } catch (e: Exception) {
                null
            }
            if (answer != null) session.trySend(socketFrame(message.event, answer, message.id))
        }
    }

    /** Applies one socket-service message; returns the answer for requestResponse events, else null. */
    private fun handleSocketService(me: PeerState?, event: Int, body: ByteString): ByteArray? {
        when (event) {
            RoomEvent.JOIN_STAGE.id -> me?.let {
                setStage(it, ON_STAGE)
                statusUpdate(it, others(it))
            }
            RoomEvent.LEAVE_STAGE.id -> byUserIds(LeaveStageRequest.ADAPTER.decode(body).user_ids).forEach {
                setStage(it, OFF_STAGE)
                statusUpdate(it, peers.values)
            }
            RoomEvent.REQUEST_STAGE_ACCESS.id, RoomEvent.CANCEL_STAGE_REQUEST.id -> me?.let {
                val requested = event == RoomEvent.REQUEST_STAGE_ACCESS.id
                setStage(it, if (requested) REQUESTED_TO_JOIN_STAGE else OFF_STAGE)
                statusUpdate(it, others(it))
                requestListTo(others(it))
            }
            RoomEvent.GRANT_STAGE_REQUEST.id, RoomEvent.DENY_STAGE_REQUEST.id -> {
                val grant = event == RoomEvent.GRANT_STAGE_REQUEST.id
                val userIds = if (grant) {
                    GrantStageAccessRequest.ADAPTER.decode(body).user_ids
                } else {
                    DenyStageAccessRequest.ADAPTER.decode(body).user_ids
                }
                byUserIds(userIds).forEach {
                    setStage(it, if (grant) ACCEPTED_TO_JOIN_STAGE else OFF_STAGE)
                    emitSocket(listOf(it), event, null)
                    statusUpdate(it, others(it))
                    requestListTo(others(it))
                }
            }
            MediaEvent.GLOBAL_PIN_PEER.id -> {
                pinned = GlobalPeerPinningRequest.ADAPTER.decode(body).peer_id.ifEmpty { null }
            }
            RoomEvent.GET_STAGE_REQUESTS.id -> return stageRequests().encode()
            RoomEvent.GET_STAGE_PEERS.id -> {
                val onStage = peers.values.filter { it.stageStatus == ON_STAGE }.map { it.id }
                return GetStagePeersResponse(onStage).encode()
            }
            MediaEvent.KICK_PEER.id -> {
                val peerId = KickPeerRequest.ADAPTER.decode(body).peer_id
                val peer = peers[peerId] ?: return KickPeerResponse("failed").encode()
                emit(listOf(peer), Event.WEB_SOCKET_KICKED)
                return KickPeerResponse("success").encode()
            }
            MediaEvent.KICK_ALL.id -> {
                emit(others(me), Event.WEB_SOCKET_KICKED)
                return KickAllPeersResponse("success").encode()
            }
            MediaEvent.HOST_CONTROL_PEER.id -> {
                val request = HostMediaControlForPeerRequest.ADAPTER.decode(body)
                val peer = peers[request.peer_id] ?: return HostMediaControlForPeerResponse("failed").encode()
                val (audio, video) = Event.WEB_SOCKET_DISABLE_AUDIO to Event.WEB_SOCKET_DISABLE_VIDEO
                mute(peer, request.mute_audio, request.mute_video, audio, video)
                return HostMediaControlForPeerResponse("success").encode()
            }
            MediaEvent.HOST_CONTROL_ALL_PEERS.id -> {
                val request = HostMediaControlForAllPeerRequest.ADAPTER.decode(body)
                val (audio, video) = Event.WEB_SOCKET_MUTE_ALL_AUDIO to Event.WEB_SOCKET_MUTE_ALL_VIDEO
                others(me).forEach { mute(it, request.mute_audio, request.mute_video, audio, video) }
                return HostMediaControlForAllPeerResponse("success").encode()
            }
        }
        return null
    }

    private fun mute(peer: PeerState, audio: Boolean, video: Boolean, audioEvent: Event, videoEvent: Event) {
        if (audio) {
            peer.audioMuted = true
            emit(listOf(peer), audioEvent)
        }
        if (video) {
            peer.videoMuted = true
            emit(listOf(peer), videoEvent)
        }
    }

    /** Sets a stage status; the pending list holds exactly the REQUESTED_TO_JOIN_STAGE peers. */
    private fun setStage(peer: PeerState, status: WebSocketStageStatus) {
        peer.stageStatus = status
        if (status != REQUESTED_TO_JOIN_STAGE) {
            pending.remove(peer.id)
        } else if (peer.id !in pending) {
            pending.add(peer.id)
        }
    }

    private fun others(peer: PeerState?) = peers.values.filter { it !== peer }

    private fun byUserIds(userIds: List<String>) = peers.values.filter { it.userId in userIds }

    private fun stageRequests() =
        GetStageRequestsResponse(pending.mapNotNull { peers[it] }.map { StageRequest(it.id, it.userId) })

    private fun statusUpdate(peer: PeerState, targets: Collection<PeerState>) {
        val stageType = when (peer.stageStatus) {
            ON_STAGE -> StageType.STAGE_TYPE_ON_STAGE
            ACCEPTED_TO_JOIN_STAGE -> StageType.STAGE_TYPE_APPROVED_STAGE
            REQUESTED_TO_JOIN_STAGE -> StageType.STAGE_TYPE_REQUESTED_STAGE
            OFF_STAGE -> StageType.STAGE_TYPE_OFF_STAGE
        }
        emitSocket(targets, RoomEvent.PEER_STAGE_STATUS_UPDATE.id, PeerStatusUpdate(peer.id, stageType).encode())
    }

    private fun requestListTo(targets: Collection<PeerState>) =
        emitSocket(targets, RoomEvent.GET_STAGE_REQUESTS.id, stageRequests().encode())

    private fun emit(targets: Collection<PeerState>, type: Event, payload: JsonElement? = null) {
        val frame = buildJsonObject {
            put("type", type.type)
            payload?.let { put("payload", it) }
        }.toString()
        targets.forEach { it.roomNode.trySend(Frame.Text(frame)) }
    }

    private fun emitSocket(targets: Collection<PeerState>, event: Int, payload: ByteArray?) {
        targets.forEach { socketSessions[it.id]?.trySend(socketFrame(event, payload)) }
    }

    private fun socketFrame(event: Int, payload: ByteArray?, id: String = UUID.randomUUID().toString()) =
        Frame.Binary(true, SocketMessage(event, id, payload?.toByteString()).encode())

    private inline fun <reified T> enc(value: T) = json.encodeToJsonElement(serializer<T>(), value)

    private fun stagePeer(id: String) = enc(WebSocketWebinarStagePeer(id))

    private fun JsonElement?.field(key: String) = (this as? JsonObject)?.get(key)?.jsonPrimitive?.contentOrNull
}
