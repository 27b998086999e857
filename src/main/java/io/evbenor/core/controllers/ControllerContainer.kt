/*
 * Builds and wires one participant's controllers in a fixed order: sockets and parser first, then
 * the host, participant and self controllers, then the hive or room node stage controller, then
 * plugins. The init block links them. It hands self the hive controller, orders the internal event
 * listeners, and turns socket service broadcasts and room node waitlist answers into events. After
 * construction, joinRoom connects both sockets, sends the join and fans the answer out to every
 * internal listener before the plugin store and the caller hear of it.
 */
package io.evbenor.core.controllers

import io.evbenor.core.controllers.stage.BaseStageController
import io.evbenor.core.controllers.stage.StageRoomNodeController
import io.evbenor.core.controllers.stage.StageSocketServiceController
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.host.HostSocketServiceController
import io.evbenor.core.host.IHostController
import io.evbenor.core.network.ApiClient
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.platform.IDyteVideoUtils
import io.evbenor.core.plugins.PluginModel
import io.evbenor.core.plugins.PluginsController
import io.evbenor.core.plugins.PluginsInternalRoomJoinListenerStore
import io.evbenor.core.plugins.roomnode.RoomNodePluginsController
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.SocketMessageResponseParser
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.evbenor.core.socket.socketservice.SockratesSocketService
import io.evbenor.media.hive.HiveMediaClient
import io.ktor.http.URLBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import socket.room.BroadcastMessage

/**
 * The library's start: creates every controller for one participant of one meeting, wires them to
 * the room node and the socket service, and joins the room.
 *
 * [grantedPermissions] are the platform's grants, [pluginBaseUrls] the meeting's plugins (id to the
 * URL their view loads), [eventController] is told of plugin changes. A hive meeting
 * ([IMetaController.getIsHive]) runs its stage over the socket service and its media through
 * [hiveMediaClient]; any other meeting runs its stage over the room node.
 */
class ControllerContainer(
    val metaController: IMetaController,
    participantInfo: ParticipantInfo,
    grantedPermissions: Set<PermissionType>,
    mediaUtils: IDyteMediaUtils?,
    videoUtils: IDyteVideoUtils?,
    eventController: IEventController,
    pluginBaseUrls: Map<String, String> = emptyMap(),
    hiveMediaClient: HiveMediaClient = HiveMediaClient(),
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings; every socket
     * and controller given scope shares it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * ignoreUnknownKeys lets server messages carry fields the models lack, and encodeDefaults
     * writes default-valued fields into outbound JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    /**
     * Read once here, so a later setIsHive on the meta controller doesn't change which controllers
     * exist.
     */
    private val isHive = metaController.getIsHive()
    private val config = metaController.getMeetingConfig()
    private val responseParser = SocketMessageResponseParser(json)

    internal val roomNodeSocketService = RoomNodeSocketService(config.roomNodeUrl, scope, json, responseParser)
    internal val sockratesSocketService = SockratesSocketService(
        URLBuilder(config.socketServiceUrl).apply { parameters.append("peerId", metaController.getPeerId()) }.buildString(),
        scope,
    )
    internal val internalEventsEmitter = EventEmitter<InternalEvents>()
    internal val hostController: IHostController = HostSocketServiceController(sockratesSocketService)
    internal val participantController = ParticipantController(metaController, roomNodeSocketService)
    /**
     * Only a room node meeting gets one; a hive meeting's self media goes through hiveController
     * instead.
     */
    private val mediaSoupController = if (isHive) null else MediaSoupController(mediaUtils)
    internal val selfController = SelfController(
        PermissionController(grantedPermissions),
        internalEventsEmitter,
        metaController.getPeerId(),
        isHive,
        mediaSoupController,
        roomNodeSocketService,
        mediaUtils,
        participantInfo,
        participantController,
        metaController,
        hostController,
        sockratesSocketService,
        scope,
        videoUtils,
    )
    /**
     * Created after selfController and participantController, which it reads through this
     * container when self's audio changes.
     */
    internal val hiveController = if (isHive) HiveController(this, sockratesSocketService, hiveMediaClient, scope) else null
    /**
     * Both stage variants take selfController.selfParticipant, so selfController must be built
     * first. Only the room node variant takes the preset's permissions.
     */
    internal val stageController: BaseStageController = if (isHive) {
        StageSocketServiceController(
            selfController.selfParticipant, sockratesSocketService, scope, participantController, selfController,
            hostController, internalEventsEmitter,
        )
    } else {
        StageRoomNodeController(
            selfController.selfParticipant, participantController, hostController, selfController,
            participantInfo.presetInfo.permissions, roomNodeSocketService, scope,
        )
    }
    private val pluginsInternalRoomJoinListenerStore = PluginsInternalRoomJoinListenerStore()
    private val apiClient = ApiClient(config.apiBaseUrl, metaController.getAuthToken(), json)
    internal val pluginsController: PluginsController = RoomNodePluginsController(
        json,
        roomNodeSocketService,
        responseParser,
        metaController.getPeerId(),
        scope,
        participantInfo.presetInfo.permissions.plugins,
        pluginsInternalRoomJoinListenerStore,
        eventController,
        pluginBaseUrls.map { (id, baseUrl) -> DytePlugin(id, PluginModel(id, baseUrl, config.apiBaseUrl, apiClient)) },
    )

    init {
        // From here on getDisplayName returns this participant's name instead of "".
        metaController.setParticipantInfo(participantInfo)
        // Null unless hive; in a hive meeting the HiveController serves as self's IDyteSFUUtils.
        selfController.sfuUtils = hiveController
        stageController.init()
        // The participants are filled before the stage looks its requests up in them.
        internalEventsEmitter.addListener(participantController)
        internalEventsEmitter.addListener(selfController)
        internalEventsEmitter.addListener(stageController)
        sockratesSocketService.subscribe(
            SocketServiceUtils.RoomEvent.BROADCAST_MESSAGE.id,
            object : SocketServiceEventListener {
                override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                    // A broadcast without a payload is dropped. Otherwise message.payload must
                    // parse as a JSON object, or parseToJsonElement or jsonObject throws inside
                    // onEvent.
                    val message = BroadcastMessage.ADAPTER.decode(payload ?: return)
                    selfController.emitEvent(RoomMessageNotifier(message, json.parseToJsonElement(message.payload).jsonObject))
                }
            }
        )
        // Waitlist answers from the room node become internal events, so every InternalEvents
        // listener sees acceptance or rejection.
        roomNodeSocketService.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_WAITLIST_ENTRY_ACCEPTED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) =
                    internalEventsEmitter.emitEvent { it.onWaitlistEntryAccepted() }
            }
        )
        roomNodeSocketService.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_WAITLIST_ENTRY_REJECTED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) =
                    internalEventsEmitter.emitEvent { it.onWaitlistEntryRejected() }
            }
        )
    }

    /**
     * Connects both sockets and joins the room node. Ends in [onRoomJoined], or in [onRoomJoinFailed]
     * when a socket can't connect or the join is refused.
     */
    suspend fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: () -> Unit) {
        // Both sockets are connected before the join is sent. Any exception from connecting,
        // sending, parsing or the cast to WebSocketJoinRoomModel ends in the failure path.
        val joinRoomModel = try {
            roomNodeSocketService.connect()
            sockratesSocketService.connect()
            val answer = roomNodeSocketService.sendMessage(
                OutboundMeetingEventType.JOIN_ROOM,
                buildJsonObject {
                    put("peerId", metaController.getPeerId())
                    put("userId", selfController.selfParticipant.userId)
                    put("displayName", selfController.selfParticipant.name)
                    // Sent as the enum constant's name string.
                    put("stageStatus", selfController.selfParticipant.stageStatus.name)
                },
            )
            responseParser.parseResponse(answer).payload as WebSocketJoinRoomModel
        } catch (e: Exception) {
            DyteLogger.error("ControllerContainer::joinRoom::failed", e)
            notifyRoomJoinedFailed(onRoomJoinFailed)
            // On failure nothing below runs: both joined flags stay false and no listener hears
            // onRoomJoined.
            return
        }
        // The flags are set before onRoomJoined is emitted, so listeners, and HiveController's
        // updateSelfAudio, treat the room as joined while handling the answer.
        selfController._roomJoined = true
        hiveController?.roomJoined = true
        internalEventsEmitter.emitEvent { it.onRoomJoined(joinRoomModel) }
        // The plugin store hears of the join only after every internal listener has handled the
        // answer, and the caller's callback comes last.
        pluginsInternalRoomJoinListenerStore.onRoomJoined()
        notifyRoomJoined(onRoomJoined)
    }
}
