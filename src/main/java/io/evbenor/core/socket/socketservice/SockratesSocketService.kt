/*
 * Keeps one WebSocket session to the socket service and moves SocketMessage frames, encoded and
 * decoded through the message's ADAPTER, in both directions. connect opens the session and starts
 * a reader coroutine in the given scope. send and requestResponse both go through write, which
 * fails unless connect has run and disconnect has not. requestResponse parks a deferred in pending
 * under a fresh id, and the reader completes it when a frame with that id comes back. Frames whose
 * id nobody awaits go to the EventDispatcher, keyed by event number.
 */
package io.evbenor.core.socket.socketservice

import io.evbenor.core.socket.EventDispatcher
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.ByteString.Companion.toByteString
import socket.service.SocketMessage
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The socket service's WebSocket: binary frames, each one [SocketMessage]. A frame whose id answers
 * a pending [requestResponse] completes it; any other frame goes to the listeners subscribed to its
 * event.
 */
class SockratesSocketService(
    private val url: String,
    private val scope: CoroutineScope,
) : ISockratesSocketService {
    private val client = HttpClient(CIO) { install(WebSockets) }

    /**
     * Set by connect and disconnect and read by write on other coroutines, so a change must be
     * visible across threads.
     */
    @Volatile
    private var session: DefaultWebSocketSession? = null
    /**
     * Maps a request id to the deferred awaiting its reply; an entry lives only while
     * requestResponse is waiting for it.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<ByteArray?>>()
    /**
     * Keys each unmatched message by its event number and hands listeners the payload as a byte
     * array, or null when the frame carried none.
     */
    private val events = EventDispatcher<Int, SocketMessage, SocketServiceEventListener>(
        scope, { it.event }, { listener, message -> listener.onEvent(message.event, message.id, message.payload?.toByteArray()) },
    )

    suspend fun connect() {
        val socket = client.webSocketSession(url)
        session = socket
        // Runs until the incoming channel closes or the scope is cancelled; only binary frames are
        // decoded, and text and control frames are skipped.
        scope.launch {
            try {
                for (frame in socket.incoming) {
                    if (frame !is Frame.Binary) continue
                    val message = SocketMessage.ADAPTER.decode(frame.data)
                    // Taking the entry out here means one reply completes a request at most once;
                    // a second frame with the same id goes to listeners.
                    val waiting = pending.remove(message.id)
                    if (waiting != null) waiting.complete(message.payload?.toByteArray()) else events.post(message)
                }
            } finally {
                // Fails every request still waiting when the reader stops, so a requestResponse
                // caller does not hang on a dead socket.
                pending.values.forEach { it.completeExceptionally(IllegalStateException("socket service closed")) }
            }
        }
    }

    override fun subscribe(event: Int, listener: SocketServiceEventListener) {
        events.add(event, listener)
    }

    override suspend fun send(event: Int, payload: ByteArray?) {
        write(event, UUID.randomUUID().toString(), payload)
    }

    override suspend fun requestResponse(event: Int, payload: ByteArray?): ByteArray? {
        val id = UUID.randomUUID().toString()
        val answer = CompletableDeferred<ByteArray?>()
        // Registered before writing, so a reply that arrives quickly still finds its id.
        pending[id] = answer
        try {
            write(event, id, payload)
            return answer.await()
        } finally {
            // Runs on success, failure and cancellation alike, so a write error or a cancelled
            // await leaves no stale entry.
            pending.remove(id)
        }
    }

    suspend fun disconnect() {
        val socket = session ?: return
        session = null
        socket.close()
    }

    private suspend fun write(event: Int, id: String, payload: ByteArray?) {
        val socket = session ?: throw IllegalStateException("socket service is not connected")
        socket.send(Frame.Binary(true, SocketMessage(event, id, payload?.toByteString()).encode()))
    }
}
