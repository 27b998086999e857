/*
 * connect opens the session and starts a reading loop on scope. Every text frame goes to onFrame,
 * which completes the waiting request with the same id or else parses the frame and posts it to
 * the dispatcher. request gives each outgoing message the next id from nextId. It registers a
 * deferred in pending before sending, so even an instant answer finds its waiter. connect must run
 * before any send, and after disconnect every request fails until connect runs again.
 */
package io.evbenor.core.socket

import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The room node's WebSocket: JSON text frames. A request is {"id","type","payload"} and its answer
 * carries the same id; any other frame is an event for the listeners of its type.
 */
class RoomNodeSocketService(
    private val url: String,
    private val scope: CoroutineScope,
    private val json: Json,
    private val parser: ISocketMessageResponseParser = SocketMessageResponseParser(json),
) : IRoomNodeSocketService {
    private val client = HttpClient(CIO) { install(WebSockets) }
    @Volatile
    private var session: DefaultWebSocketSession? = null
    /**
     * incrementAndGet makes the first id 1 and keeps ids unique across concurrent senders.
     */
    private val nextId = AtomicInteger()
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<String>>()
    private val events = EventDispatcher<InboundMeetingEventType, InboundMeetingEvent, SocketMessageEventListener>(
        scope, { it.eventType }, { listener, event -> listener.onMessageEvent(event) },
    )

    suspend fun connect() {
        val socket = client.webSocketSession(url)
        session = socket
        scope.launch {
            try {
                for (frame in socket.incoming) {
                    // Binary and control frames are skipped.
                    if (frame is Frame.Text) onFrame(frame.readText())
                }
            } finally {
                // When the loop ends, by close or by error, every request still waiting fails
                // instead of hanging.
                pending.values.forEach { it.completeExceptionally(IllegalStateException("room node socket closed")) }
            }
        }
    }

    private fun onFrame(text: String) {
        // A frame without an id yields null and is treated as an event. Example: {"id":7,...}
        // completes request 7, while {"type":"peer-left",...} goes to the parser.
        val id = json.parseToJsonElement(text).jsonObject["id"]?.jsonPrimitive?.int
        val waiting = id?.let { pending.remove(it) }
        if (waiting != null) {
            waiting.complete(text)
            return
        }
        // A parse failure, such as an unknown type or a bad payload, only logs a warning, so one
        // odd frame never stops the reading loop.
        try {
            events.post(parser.parseResponse(text))
        } catch (e: Exception) {
            DyteLogger.warn("RoomNodeSocketService::dropped frame: ${e.message}")
        }
    }

    override fun addMessageEventListener(eventType: InboundMeetingEventType, listener: SocketMessageEventListener) {
        events.add(eventType, listener)
    }

    override fun removeMessageEventListener(eventType: InboundMeetingEventType, listener: SocketMessageEventListener) {
        events.remove(eventType, listener)
    }

    override suspend fun sendMessage(event: OutboundMeetingEventType, payload: JsonElement?): String =
        request(message(event, payload), awaitAnswer = true)

    override suspend fun sendMessageAsync(event: OutboundMeetingEventType, payload: JsonElement?) {
        request(message(event, payload), awaitAnswer = false)
    }

    override suspend fun sendMessageSyncGeneric(message: JsonObject): String = request(message, awaitAnswer = true)

    override fun disconnect() {
        val socket = session ?: return
        // Clearing the session first makes a second call return at once and makes new requests
        // throw; the close runs on scope, so this function need not suspend.
        session = null
        scope.launch { socket.close() }
    }

    private fun message(event: OutboundMeetingEventType, payload: JsonElement?) = buildJsonObject {
        put("type", event.type)
        // With no payload the key is left out rather than sent as null.
        payload?.let { put("payload", it) }
    }

    private suspend fun request(message: JsonObject, awaitAnswer: Boolean): String {
        val socket = session ?: throw IllegalStateException("room node socket is not connected")
        val id = nextId.incrementAndGet()
        val answer = CompletableDeferred<String>()
        // An answer nobody awaits is still taken off here when it arrives, not handled as an event.
        pending[id] = answer
        // Map plus replaces any existing id key, so a generic message always goes out under the id
        // registered here.
        val frame = JsonObject(message + ("id" to JsonPrimitive(id)))
        try {
            socket.send(Frame.Text(frame.toString()))
            // A fire-and-forget request returns an empty string at once.
            return if (awaitAnswer) answer.await() else ""
        } finally {
            // This also removes the waiter when sending fails or the caller is cancelled; after a
            // normal answer onFrame has already removed it, so the call does nothing.
            if (awaitAnswer) pending.remove(id)
        }
    }
}
