/*
 * Tests host controls and plugins end to end against a TestMeeting server. Host actions are
 * checked by reading the server's peer records, pinned peer and active plugin map. Plugin tests
 * activate a whiteboard for several participants, then talk to it through its sendMessage channel
 * and check the JSON events it gets back. A final test drives PluginModel directly against the
 * test server's API and against a port with nothing listening.
 */
package io.evbenor.core

import io.evbenor.core.HostControlErrorCodes.Kick_Peer
import io.evbenor.core.HostControlErrorCodes.Mute_Audio
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.network.ApiClient
import io.evbenor.core.plugins.PluginModel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HostAndPluginsTest {
    /**
     * The result every successful host or plugin call is expected to return.
     */
    private val ok = Result.Success(Unit)

    @Test
    fun `host controls mute, pin and kick peers on the server, unknown peers fail`() = TestMeeting().use { meeting ->
        val host = meeting.join("host", host = true)
        val a = meeting.join("a")
        val b = meeting.join("b")
        val server = meeting.server
        val hc = host.container.hostController
        runBlocking {
            assertEquals(ok, hc.muteAudio(a.peerId))
            assertEquals(ok, hc.muteVideo(b.peerId))
            // Flattened as a audio, a video, b audio, b video, so [true, false, false, true] means
            // only a's audio and b's video were muted.
            assertEquals(listOf(true, false, false, true), listOf(a, b).flatMap { server.peer(it.peerId)!!.let { p -> listOf(p.audioMuted, p.videoMuted) } })
            assertEquals(Result.Failure(DyteError(Mute_Audio)), hc.muteAudio("unknown"))
            // Mute-all also mutes b's audio, but a's video stays on until muteAllVideo runs; the
            // host's own media is never touched.
            assertEquals(ok, hc.muteAllAudio(null))
            assertTrue(server.peer(b.peerId)!!.audioMuted)
            assertFalse(server.peer(a.peerId)!!.videoMuted)
            assertEquals(ok, hc.muteAllVideo())
            assertTrue(server.peer(a.peerId)!!.videoMuted)
            assertEquals(listOf(false, false), server.peer(host.peerId)!!.let { listOf(it.audioMuted, it.videoMuted) })

            assertEquals(ok, hc.pinPeer(a.peerId))
            // The pin reaches the server asynchronously, so the server's pinned peer is polled
            // instead of read once.
            eventually { server.pinnedPeerId == a.peerId }
            assertEquals(ok, hc.unpinPeer())
            eventually { server.pinnedPeerId == null }

            // Kicking a peer the server does not know fails with the Kick_Peer error code.
            assertEquals(Kick_Peer, (hc.kickPeer("unknown") as Result.Failure).value.code)
            assertEquals(ok, hc.kickPeer(a.peerId))
            // The kicked peer is told it was removed before the server drops its record.
            a.log.await("self.onRemovedFromMeeting()")
            eventually { server.peer(a.peerId) == null }
            assertEquals(ok, hc.kickAll())
            // kickAll removes the remaining member b, while the host stays on the server.
            eventually { server.peer(b.peerId) == null }
            assertEquals(host.peerId, server.peer(host.peerId)?.id)
        }
    }

    @Test
    fun `an added plugin activates for the room and later joiners, a removed one deactivates`() = TestMeeting().use { meeting ->
        val plugins = mapOf("whiteboard" to "http://127.0.0.1:${meeting.port}/app")
        val host = meeting.join("host", host = true, plugins = plugins)
        val viewer = meeting.join("viewer", plugins = plugins)
        runBlocking { assertEquals(ok, host.container.pluginsController.addPlugin("whiteboard", false)) }
        for (p in listOf(host, viewer)) {
            p.log.await("plugins.triggerEvent(OnPluginActivated)")
            assertTrue(p.container.pluginsController.activePlugins.single().isActive)
        }
        // The server records which user enabled the plugin, here the host's user id.
        assertEquals(mapOf("whiteboard" to "host-user"), meeting.server.activePlugins)
        // A second add while the plugin is already active fails, even from another participant.
        runBlocking { assertTrue(viewer.container.pluginsController.addPlugin("whiteboard", false) is Result.Failure) }
        val late = meeting.join("late", plugins = plugins)
        // A participant joining later sees the plugin already active and enabled by the host's
        // user.
        assertEquals("host-user", late.container.pluginsController.activePlugins.single().pluginModel.enabledBy)
        val without = meeting.join("without")
        // A participant joined without this plugin configured sees no active plugins.
        assertTrue(without.container.pluginsController.activePlugins.isEmpty())

        runBlocking { assertEquals(ok, host.container.pluginsController.removePlugin("whiteboard")) }
        for (p in listOf(host, viewer, late)) {
            p.log.await("plugins.triggerEvent(OnPluginDeactivated)")
            assertTrue(p.container.pluginsController.activePlugins.isEmpty())
        }
        assertTrue(meeting.server.activePlugins.isEmpty())
        // Removing a plugin that is no longer active fails.
        runBlocking { assertTrue(host.container.pluginsController.removePlugin("whiteboard") is Result.Failure) }

        // A cleared controller no longer hears the room's plugin events.
        runBlocking { viewer.container.pluginsController.onCleared(); host.container.pluginsController.addPlugin("whiteboard", false) }
        // The late participant seeing a second activation proves the re-add went out; the sleep
        // then gives the cleared viewer time to have wrongly reacted.
        eventually { late.log.count { it == "plugins.triggerEvent(OnPluginActivated)" } == 2 }
        Thread.sleep(200)
        assertTrue(viewer.container.pluginsController.activePlugins.isEmpty())
    }

    @Test
    fun `a plugin's requests are answered from the room and other participants' plugin data reaches it`() = TestMeeting().use { meeting ->
        val plugins = mapOf("whiteboard" to "http://127.0.0.1:${meeting.port}/app")
        val host = meeting.join("host", host = true, plugins = plugins)
        val viewer = meeting.join("viewer", plugins = plugins)
        runBlocking { host.container.pluginsController.addPlugin("whiteboard", false) }
        listOf(host, viewer).forEach { it.log.await("plugins.triggerEvent(OnPluginActivated)") }
        val plugin = viewer.container.pluginsController.activePlugins.single()
        val events = CopyOnWriteArrayList<JsonObject>()
        plugin.onPluginEvent = { events += it }
        // Records the event count, sends the message, and returns only the events that came after,
        // so replies must be recorded by the time send returns.
        fun ask(type: String, payload: JsonObject? = null) = events.size.let { n -> runBlocking { plugin.send(type, payload) }; events.drop(n) }
        // Follows a chain of keys through nested objects, so at("payload") returns the "payload"
        // object of an event.
        fun JsonObject.at(vararg path: String) = path.fold(this) { o, k -> o[k]!!.jsonObject }

        val initiator = ask("getPluginInitiatorId").single()
        assertEquals("websocket/get-plugin-initiator-peer-id", initiator["type"]!!.jsonPrimitive.content)
        assertEquals(host.peerId, initiator.at("payload")["peerId"]!!.jsonPrimitive.content)
        // The uuid of the request, "u-" plus its type as set by the send helper, is echoed back in
        // the reply.
        assertEquals("u-getPluginInitiatorId", initiator.at("payload")["uuid"]!!.jsonPrimitive.content)
        val state = ask("getRoomState").single().at("payload")
        // The room state names the viewer as self and the host as the peer that started the
        // plugin.
        assertEquals(viewer.peerId to host.peerId, state["selfPeerId"]!!.jsonPrimitive.content to state["pluginInitiatorPeerId"]!!.jsonPrimitive.content)
        assertEquals("host-user", ask("getPluginInitiatorUserId").single().at("payload")["userId"]!!.jsonPrimitive.content)
        val peers = ask("getJoinedPeers").single().at("payload")["peers"]!!.jsonArray
        assertEquals(listOf(host.peerId, viewer.peerId), peers.map { it.jsonObject["id"]!!.jsonPrimitive.content })
        val data = buildJsonObject { put("id", "whiteboard"); put("key", "k"); put("data", 1) }
        // Storing plugin data replies with the same data object.
        assertEquals(data, ask("storePluginData", data).single()["payload"])
        assertEquals(viewer.peerId, ask("getPeerInfo").single().at("payload")["id"]!!.jsonPrimitive.content)

        runBlocking { host.container.pluginsController.activePlugins.single().send("storePluginData", data) }
        // Data stored through the host's plugin reaches the viewer's plugin as a "plugin-data"
        // event carrying the same object.
        eventually { buildJsonObject { put("type", "plugin-data"); put("payload", data) } in events }

        // Once the initiator has left, only its user id can still be told.
        host.container.roomNodeSocketService.disconnect()
        eventually { meeting.server.peer(host.peerId) == null }
        // Without the initiator in the room, requests for its peer id or the room state get no
        // reply at all, while its user id is still answered.
        assertTrue(ask("getPluginInitiatorId").isEmpty())
        assertTrue(ask("getRoomState").isEmpty())
        assertEquals(1, ask("getPluginInitiatorUserId").size)
    }

    @Test
    fun `a plugin model enables with a token from the API, keeps its first enabler, disables, fails without the API`() = TestMeeting().use { meeting ->
        val api = "http://127.0.0.1:${meeting.port}"
        // Both the plugin's base URL and its API client point at the test server.
        val model = PluginModel("whiteboard", "$api/app", api, ApiClient(api, "token", Json))
        runBlocking { assertEquals(ok, model.enableLocal("host-user")) }
        val url = model.urlToLoad!!
        // The URL to load is the base URL, the plugins path with the plugin id, and the token the
        // API returned.
        assertEquals("$api/plugins/whiteboard?authToken=${model.authToken!!}", url)
        val portless = PluginModel("whiteboard", "https://api.example.test/app", "https://api.example.test", ApiClient(api, "token", Json))
        runBlocking { portless.enableLocal("host-user") }
        // The URL comes from the model's base URL, not from the API client's address, so the
        // portless base appears unchanged even though the token came from the test server.
        assertEquals("https://api.example.test/plugins/whiteboard?authToken=${portless.authToken!!}", portless.urlToLoad)
        runBlocking { assertEquals(ok, model.enableLocal("other")) }
        // A second enable succeeds but keeps the first enabler and the URL built for it.
        assertEquals("host-user" to url, model.enabledBy to model.urlToLoad)
        assertTrue(model.active)
        model.disableLocal()
        // Disabling clears the active flag, the enabler, the token and the URL together.
        assertEquals(listOf(false, null, null, null), listOf(model.active, model.enabledBy, model.authToken, model.urlToLoad))

        // The API client points at a free port where nothing listens, so getting a token fails.
        val lost = PluginModel("whiteboard", "$api/app", api, ApiClient("http://127.0.0.1:${freePort()}", "token", Json))
        runBlocking { assertTrue(lost.enableLocal("host-user") is Result.Failure) }
        assertFalse(lost.active)
        // A failed enable leaves the model inactive and without a URL.
        assertNull(lost.urlToLoad)
    }

    /**
     * Wraps a request as the plugin channel expects it: type, uuid "u-" plus the type, and the
     * payload only when one is given.
     */
    private suspend fun DytePlugin.send(type: String, payload: JsonObject?) =
        sendMessage(buildJsonObject { put("type", type); put("uuid", "u-$type"); payload?.let { put("payload", it) } })
}
