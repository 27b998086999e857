/*
 * Connects meeting plugins to the room-node socket in both directions. Constructing the controller
 * registers one listener for four inbound plugin event types; each event is relaunched on the
 * controller scope and handled in onPluginSocketEvent, which enables, disables or forwards to a
 * plugin. Requests from plugins reach onPluginMessage and are routed by their "type" field:
 * room-state queries fetch GET_ROOM_STATE and reply with a built payload, and other known types go
 * to the socket as raw JSON with the parsed reply passed back to the plugin. loadActivePlugins
 * brings the local active set in line with the room, and onCleared removes the listeners that init
 * added.
 */
package io.evbenor.core.plugins.roomnode

import io.evbenor.core.Result
import io.evbenor.core.controllers.IEventController
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.network.info.PluginPermissions
import io.evbenor.core.plugins.PluginMessage
import io.evbenor.core.plugins.PluginsController
import io.evbenor.core.plugins.PluginsInternalRoomJoinListenerStore
import io.evbenor.core.socket.IRoomNodeSocketService
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Controller for Plugins service.
 */
internal class RoomNodePluginsController(
  private val json: Json,
  private val roomNodeSocket: IRoomNodeSocketService,
  private val socketIoMessageResponseParser: ISocketMessageResponseParser,
  private val selfParticipantId: String,
  scope: CoroutineScope,
  selfPluginsPermissions: PluginPermissions,
  pluginsInternalRoomJoinListenerStore: PluginsInternalRoomJoinListenerStore,
  flutterNotifier: IEventController,
  plugins: List<DytePlugin>,
) : PluginsController(
  scope = scope,
  selfPluginPermissions = selfPluginsPermissions,
  pluginsInternalRoomJoinListenerStore = pluginsInternalRoomJoinListenerStore,
  flutterNotifier = flutterNotifier,
  plugins = plugins,
) {

  // forwards plugin socket events to this controller on the given scope
  private val pluginSocketMessageEventListener =
    object : SocketMessageEventListener {
      // The handler runs in a new coroutine on scope instead of inline, so the socket's dispatch
      // returns without waiting for the plugin work to finish.
      override suspend fun onMessageEvent(event: InboundMeetingEvent) {
        scope.launch {
          onPluginSocketEvent(event)
        }
      }
    }

  /**
   * This block must stay below the pluginSocketMessageEventListener property. Kotlin runs
   * initializers in declaration order, so placing it above would register a listener that is still
   * null.
   */
  init {
    addPluginSocketMessageListeners()

    pluginsInternalRoomJoinListenerStore.addListener(this)
  }

  /**
   * The same listener instance is registered for all four event types. onCleared removes exactly
   * these types with this instance, so any type added here also needs removing there.
   */
  private fun addPluginSocketMessageListeners() {
    roomNodeSocket.addMessageEventListener(
      InboundMeetingEventType.WEB_SOCKET_PLUGIN_ENABLED,
      pluginSocketMessageEventListener,
    )
    roomNodeSocket.addMessageEventListener(
      InboundMeetingEventType.WEB_SOCKET_PLUGIN_DISABLED,
      pluginSocketMessageEventListener,
    )
    roomNodeSocket.addMessageEventListener(
      InboundMeetingEventType.WEB_SOCKET_PLUGIN_DATA,
      pluginSocketMessageEventListener,
    )
    roomNodeSocket.addMessageEventListener(
      InboundMeetingEventType.WEB_SOCKET_PLUGIN_EVENT,
      pluginSocketMessageEventListener,
    )
  }

  /**
   * Work runs in the controller scope's context. A message with no "type" key, or with a type not
   * matched below, gets no reply to the plugin.
   */
  override suspend fun onPluginMessage(pluginId: String, pluginMessage: PluginMessage) {
    withContext(scope.coroutineContext) {
      // If "type" is present but is an object or array, jsonPrimitive throws instead of giving
      // null. A JSON null yields the string "null", which matches no branch.
      val messageType = pluginMessage.message["type"]
        ?.jsonPrimitive
        ?.content
        ?: return@withContext

      when (messageType) {
        "getPluginInitiatorId" -> {
          // Each request fetches fresh room state from the socket. Nothing is cached between
          // plugin requests.
          val roomStateEventResponse = roomNodeSocket.sendMessage(
            event = OutboundMeetingEventType.GET_ROOM_STATE,
            payload = null,
          )

          // The cast throws ClassCastException if the parser yields any payload type other than
          // WebSocketRoomStateModel.
          val roomStatePayload =
            socketIoMessageResponseParser.parseResponse(
              roomStateEventResponse,
            ).payload as WebSocketRoomStateModel
          val roomState = roomStatePayload.roomState
          val peers = roomState.peers
          // If the plugin is missing from room state or has no enabledBy, the method returns and
          // the plugin gets no reply.
          val pluginInitiatorId =
            roomState.plugins.find { it.id == pluginId }?.enabledBy
              ?: return@withContext

          // enabledBy is matched against each peer's userId, but the peer's id is what is sent
          // back. For example, enabledBy "u1" with peer {id "p7", userId "u1"} gives "p7". If the
          // initiator is no longer among the peers, nothing is sent.
          val pluginInitiatorPeerId =
            (peers.find { it.userId == pluginInitiatorId } ?: return@withContext)
              .id

          submitEventToPlugin(
            pluginId = pluginId,
            pluginEvent = buildJsonObject {
              put("type", "websocket/get-plugin-initiator-peer-id")
              putJsonObject(key = "payload") {
                pluginInitiatorPeerIdPayload(
                  pluginMessage = pluginMessage.message,
                  pluginInitiatorPeerId = pluginInitiatorPeerId,
                )
              }
            },
          )
        }

        "getRoomState" -> {
          // This fetch, cast and initiator lookup repeat the getPluginInitiatorId branch, with the
          // same silent returns.
          val roomStateEventResponse = roomNodeSocket.sendMessage(
            event = OutboundMeetingEventType.GET_ROOM_STATE,
            payload = null,
          )

          val roomStatePayload =
            socketIoMessageResponseParser.parseResponse(
              roomStateEventResponse,
            ).payload as WebSocketRoomStateModel
          val roomState = roomStatePayload.roomState
          val peers = roomState.peers
          val pluginInitiatorId =
            roomState.plugins.find { it.id == pluginId }?.enabledBy
              ?: return@withContext

          val pluginInitiatorPeerId =
            (peers.find { it.userId == pluginInitiatorId } ?: return@withContext)
              .id

          submitEventToPlugin(
            pluginId = pluginId,
            pluginEvent = buildJsonObject {
              put("type", "websocket/get-room-state")
              putJsonObject(key = "payload") {
                // The payload gets both ids of the initiator, the user id and the peer id, plus
                // selfParticipantId passed as selfPeerId.
                roomStatePayload(
                  pluginMessage = pluginMessage.message,
                  roomState = roomState,
                  selfPeerId = selfParticipantId,
                  pluginInitiatedBy = pluginInitiatorId,
                  pluginsController = this@RoomNodePluginsController,
                  peers = peers,
                  pluginInitiatorPeerId = pluginInitiatorPeerId,
                )
              }
            },
          )
        }

        "getPluginInitiatorUserId" -> {
          val roomStateEventResponse = roomNodeSocket.sendMessage(
            event = OutboundMeetingEventType.GET_ROOM_STATE,
            payload = null,
          )

          val roomStatePayload =
            socketIoMessageResponseParser.parseResponse(
              roomStateEventResponse,
            ).payload as WebSocketRoomStateModel
          val roomState = roomStatePayload.roomState
          // Only enabledBy is needed here, so a reply is sent even when the initiator has left the
          // peers list.
          val pluginInitiatorId =
            roomState.plugins.find { it.id == pluginId }?.enabledBy
              ?: return@withContext

          submitEventToPlugin(
            pluginId = pluginId,
            pluginEvent = buildJsonObject {
              put("type", "websocket/get-plugin-initiator-user-id")
              putJsonObject(key = "payload") {
                pluginInitiatorUserIdPayload(
                  pluginMessage = pluginMessage.message,
                  pluginInitiatorUserId = pluginInitiatorId,
                )
              }
            },
          )
        }

        "getJoinedPeers" -> {
          // This branch has no early return, so the plugin gets a reply even when the peers list
          // is empty.
          val roomStateEventResponse = roomNodeSocket.sendMessage(
            event = OutboundMeetingEventType.GET_ROOM_STATE,
            payload = null,
          )

          val roomStatePayload =
            socketIoMessageResponseParser.parseResponse(
              roomStateEventResponse,
            ).payload as WebSocketRoomStateModel
          val roomState = roomStatePayload.roomState
          val peers = roomState.peers

          submitEventToPlugin(
            pluginId = pluginId,
            pluginEvent = buildJsonObject {
              put("type", "websocket/get-joined-peers")
              putJsonObject(key = "payload") {
                joinedPeersPayload(
                  pluginMessage = pluginMessage.message,
                  pluginsController = this@RoomNodePluginsController,
                  peers = peers,
                )
              }
            },
          )
        }

        "enablePluginForAll",
        "enablePluginForUser",
        "disablePluginForUser",
        "storePluginData",
        "getPluginData",
        "chatMessage",
        "pluginEvent",
        -> {
          // The plugin's whole message, including its "type", goes to the socket unchanged. The
          // string reply must parse to a JSON object, or jsonObject throws.
          val socketResponse = roomNodeSocket.sendMessageSyncGeneric(pluginMessage.message)

          val pluginEvent = json.parseToJsonElement(socketResponse)

          submitEventToPlugin(
            pluginId = pluginId,
            pluginEvent = pluginEvent.jsonObject,
          )
        }

        "pluginEventToParent" -> return@withContext

        "getPeerInfo" -> {
          // A missing payload or peerId falls back to selfParticipantId, so a bare getPeerInfo
          // asks about the local participant.
          val peerId = pluginMessage.message["payload"]
            ?.jsonObject?.get("peerId")
            ?.jsonPrimitive?.content
            ?: selfParticipantId

          // Unlike the passthrough branch, the outgoing message is rebuilt with the same type and
          // a payload from socketPayload that carries the resolved peerId.
          val socketResponse = roomNodeSocket.sendMessageSyncGeneric(
            buildJsonObject {
              put("type", messageType)
              putJsonObject(key = "payload") {
                socketPayload(pluginMessage = pluginMessage.message, peerId = peerId)
              }
            },
          )

          val pluginEvent = json.parseToJsonElement(socketResponse)

          submitEventToPlugin(
            pluginId = pluginId,
            pluginEvent = pluginEvent.jsonObject,
          )
        }
      }
    }
  }

  /**
   * The room's plugin list is treated as the source of truth. Local plugins the room lacks are
   * disabled, then every room plugin is enabled locally.
   */
  override suspend fun loadActivePlugins() {
    val roomStateEventResponse = roomNodeSocket.sendMessage(
      event = OutboundMeetingEventType.GET_ROOM_STATE,
      payload = null,
    )

    val roomStatePayload =
      socketIoMessageResponseParser.parseResponse(roomStateEventResponse)
        .payload as WebSocketRoomStateModel

    val roomPlugins = roomStatePayload.roomState.plugins

    val roomActivePluginIds = roomPlugins.map { it.id }.toSet()

    // For example, local {A, B} and room {B, C}: A is disabled here, and B and C are enabled
    // below.
    for (localActivePluginId in _activePlugins.keys) {
      // if local active plugins is not in room's active plugins
      if (!roomActivePluginIds.contains(localActivePluginId)) {
        // disable it locally
        disablePluginLocallyAndNotify(localActivePluginId)
      }
    }

    for (roomPlugin in roomPlugins) {
      // Plugins that are already active are enabled again and notified again. A missing enabledBy
      // becomes an empty string, which this path accepts but onEnablePlugin rejects.
      enablePluginLocallyAndNotify(pluginId = roomPlugin.id, enabledPeerId = roomPlugin.enabledBy ?: "")
    }
  }

  /**
   * The add request goes out as ADD_ROOM_PLUGIN with the id and the staggered flag. The caller
   * learns the outcome only through the returned Result; local state is not changed here.
   */
  override suspend fun addPlugin(pluginId: String, staggered: Boolean): Result<Unit, Exception> {
    val activatePluginPayload = buildJsonObject {
      put("id", pluginId)
      put("staggered", staggered)
    }

    // A socket failure, an unreadable response or an unsuccessful one returns Failure.
    val socketResponseString = try {
      roomNodeSocket.sendMessage(
        event = OutboundMeetingEventType.ADD_ROOM_PLUGIN,
        payload = activatePluginPayload,
      )
    } catch (ex: Exception) {
      logger.error("PluginsController::addPlugin::socket error", ex)

      return Result.Failure(ex)
    }

    val socketResponse = try {
      // The reply must decode as a RoomNodeSocketResponse. Its isSuccess decides the result below.
      json.decodeFromString<RoomNodeSocketResponse>(socketResponseString)
    } catch (ex: Exception) {
      logger.error("PluginsController::addPlugin::response parse error", ex)

      return Result.Failure(ex)
    }

    // A response whose isSuccess is false is logged and returned as Failure.
    if (socketResponse.isSuccess) {
      logger.info("PluginsController::addPlugin::success")
    } else {
      logger.error("PluginsController::addPlugin::err response")

      return Result.Failure(Exception("PluginsController::addPlugin::err response"))
    }

    return Result.Success(Unit)
  }

  /**
   * This mirrors addPlugin, sending REMOVE_ROOM_PLUGIN with only the id. Local state is left to
   * the later WEB_SOCKET_PLUGIN_DISABLED event or loadActivePlugins.
   */
  override suspend fun removePlugin(pluginId: String): Result<Unit, Exception> {
    val deactivatePluginPayload = buildJsonObject {
      put("id", pluginId)
    }

    // Socket, parse and unsuccessful responses return Failure, the same as in addPlugin.
    val socketResponseString = try {
      roomNodeSocket.sendMessage(
        event = OutboundMeetingEventType.REMOVE_ROOM_PLUGIN,
        payload = deactivatePluginPayload,
      )
    } catch (ex: Exception) {
      logger.error("PluginsController::removePlugin::socket error", ex)

      return Result.Failure(ex)
    }

    val socketResponse = try {
      json.decodeFromString<RoomNodeSocketResponse>(socketResponseString)
    } catch (ex: Exception) {
      logger.error("PluginsController::removePlugin::response parse error", ex)

      return Result.Failure(ex)
    }

    if (socketResponse.isSuccess) {
      logger.info("PluginsController::removePlugin::success")
    } else {
      logger.error("PluginsController::removePlugin::err response")

      return Result.Failure(Exception("PluginsController::removePlugin::err response"))
    }

    return Result.Success(Unit)
  }

  override suspend fun onCleared() {
    // The room-join and socket listeners added in init are removed before the base class clears
    // its own state.
    pluginsInternalRoomJoinListenerStore.removeListener()
    // This list must match the types registered in addPluginSocketMessageListeners, and removal
    // uses the same listener instance.
    for (eventType in listOf(
      InboundMeetingEventType.WEB_SOCKET_PLUGIN_ENABLED,
      InboundMeetingEventType.WEB_SOCKET_PLUGIN_DISABLED,
      InboundMeetingEventType.WEB_SOCKET_PLUGIN_DATA,
      InboundMeetingEventType.WEB_SOCKET_PLUGIN_EVENT,
    )) roomNodeSocket.removeMessageEventListener(eventType, pluginSocketMessageEventListener)

    // The base class is cleared last, so no socket events can reach it while it tears down.
    super.onCleared()
  }

  /**
   * Each bare cast checks the payload type and throws ClassCastException on a mismatch. It also
   * lets event.payload be used as that type in the call that follows.
   */
  suspend fun onPluginSocketEvent(event: InboundMeetingEvent) {
    when (event.eventType) {
      InboundMeetingEventType.WEB_SOCKET_PLUGIN_ENABLED -> {
        event.payload as WebSocketPluginEnabled

        onEnablePlugin(payload = event.payload)
      }
      InboundMeetingEventType.WEB_SOCKET_PLUGIN_DISABLED -> {
        event.payload as WebSocketPluginDisabled

        onDisablePlugin(payload = event.payload)
      }
      // Data and event messages are handled the same way. The socket event's type string becomes
      // the "type" the plugin sees.
      InboundMeetingEventType.WEB_SOCKET_PLUGIN_DATA,
      InboundMeetingEventType.WEB_SOCKET_PLUGIN_EVENT,
      -> {
        event.payload as WebSocketPluginEvent

        onPluginSocketMessage(type = event.eventType.type, payload = event.payload)
      }
      else -> {}
    }
  }

  /**
   * Events with a blank enabledBy, or for a plugin already marked active, are ignored, so repeated
   * enable events do not notify twice.
   */
  private suspend fun onEnablePlugin(payload: WebSocketPluginEnabled) {
    // if the plugin is not active, add it
    if (payload.enabledBy.isNotBlank() &&
      _activePlugins[payload.id]?.isActive != true
    ) {
      enablePluginLocallyAndNotify(pluginId = payload.id, enabledPeerId = payload.enabledBy)
    }
  }

  /**
   * This disables with no check, including plugins that are not currently active.
   */
  private suspend fun onDisablePlugin(payload: WebSocketPluginDisabled) {
    // disable that plugin locally
    disablePluginLocallyAndNotify(payload.id)
  }

  /**
   * The target plugin is read from the inner payload's "id". Events without one are dropped. For
   * example, {"id":"x","data":1} reaches plugin x as {"type":type,"payload":{"id":"x","data":1}}.
   */
  private fun onPluginSocketMessage(type: String, payload: WebSocketPluginEvent) {
    payload.payload["id"]?.jsonPrimitive?.content?.let { pluginId ->
      val pluginEvent = buildJsonObject {
        put("type", type)
        put("payload", payload.payload)
      }

      submitEventToPlugin(
        pluginId = pluginId,
        pluginEvent = pluginEvent,
      )
    }
  }
}
