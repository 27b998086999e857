/*
 * Builders that fill the JSON objects sent back to a plugin; each starts by echoing the request's
 * uuid and then adds peers, plugin ids or the initiator. Peers are encoded with payloadJson, which
 * writes default values too, so fields the room node left out still reach the plugin with their
 * defaults. roomPlugins lists every plugin in the room state, while activePlugins lists only those
 * the controller has enabled on this device.
 */
package io.evbenor.core.plugins.roomnode

import io.evbenor.core.plugins.PluginsController
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomState
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

@Serializable
data class RoomNodeSocketResponse(val isSuccess: Boolean)

private val payloadJson = Json { encodeDefaults = true }

/** A reply carries the "uuid" of the plugin's request, so the plugin can match it. */
private fun JsonObjectBuilder.replyTo(pluginMessage: JsonObject) {
    // The uuid element is copied as it is, whatever its JSON type; a request without a uuid gets a
    // reply without one.
    pluginMessage["uuid"]?.let { put("uuid", it) }
}

private fun JsonObjectBuilder.putPeers(peers: List<WebSocketMeetingPeerUser>) {
    putJsonArray("peers") { peers.forEach { add(payloadJson.encodeToJsonElement(WebSocketMeetingPeerUser.serializer(), it)) } }
}

private fun JsonObjectBuilder.putActivePlugins(pluginsController: PluginsController) {
    // Reads activePlugins when the reply is built, so the list reflects that moment.
    putJsonArray("activePlugins") { pluginsController.activePlugins.forEach { add(it.id) } }
}

internal fun JsonObjectBuilder.pluginInitiatorPeerIdPayload(pluginMessage: JsonObject, pluginInitiatorPeerId: String) {
    replyTo(pluginMessage)
    put("peerId", pluginInitiatorPeerId)
}

internal fun JsonObjectBuilder.pluginInitiatorUserIdPayload(pluginMessage: JsonObject, pluginInitiatorUserId: String) {
    replyTo(pluginMessage)
    put("userId", pluginInitiatorUserId)
}

internal fun JsonObjectBuilder.roomStatePayload(
    pluginMessage: JsonObject,
    roomState: WebSocketRoomState,
    selfPeerId: String,
    pluginInitiatedBy: String,
    pluginsController: PluginsController,
    peers: List<WebSocketMeetingPeerUser>,
    pluginInitiatorPeerId: String,
) {
    replyTo(pluginMessage)
    put("selfPeerId", selfPeerId)
    put("pluginInitiatedBy", pluginInitiatedBy)
    put("pluginInitiatorPeerId", pluginInitiatorPeerId)
    putPeers(peers)
    putJsonArray("roomPlugins") { roomState.plugins.forEach { add(it.id) } }
    putActivePlugins(pluginsController)
}

internal fun JsonObjectBuilder.joinedPeersPayload(
    pluginMessage: JsonObject,
    pluginsController: PluginsController,
    peers: List<WebSocketMeetingPeerUser>,
) {
    replyTo(pluginMessage)
    putPeers(peers)
    putActivePlugins(pluginsController)
}

/** What the socket is sent for a plugin's peer lookup: the peer asked about. */
internal fun JsonObjectBuilder.socketPayload(pluginMessage: JsonObject, peerId: String) {
    replyTo(pluginMessage)
    put("peerId", peerId)
}
