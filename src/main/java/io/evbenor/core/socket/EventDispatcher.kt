/*
 * Generic fan-out: K is the key, E the event and L the listener, with keyOf choosing an event's
 * key and call invoking one listener. A single coroutine drains the channel, so events are handled
 * one at a time and a slow listener delays every later event.
 */
package io.evbenor.core.socket

import io.evbenor.core.observability.DyteLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands a socket's events to the listeners added for their key, in arrival order, on a coroutine of
 * its own, so that the socket's reading loop never waits for a listener (which may itself wait for
 * an answer on that socket). A listener that throws is logged and the others still run.
 */
internal class EventDispatcher<K : Any, E : Any, L : Any>(
    scope: CoroutineScope,
    private val keyOf: (E) -> K,
    private val call: suspend (L, E) -> Unit,
) {
    private val listeners = ConcurrentHashMap<K, CopyOnWriteArrayList<L>>()
    /**
     * UNLIMITED capacity means post never waits for the consumer.
     */
    private val events = Channel<E>(Channel.UNLIMITED)

    init {
        scope.launch {
            for (event in events) {
                // The listener list is copy-on-write, so adds and removes made during delivery
                // take effect from the next event.
                listeners[keyOf(event)]?.forEach {
                    try {
                        call(it, event)
                    } catch (e: Exception) {
                        DyteLogger.error("EventDispatcher::listener failed for ${keyOf(event)}", e)
                    }
                }
            }
        }
    }

    fun add(key: K, listener: L) {
        // Kotlin's getOrPut on a ConcurrentMap adds through putIfAbsent, so concurrent adds for a
        // new key share one list; a listener added twice runs twice per event.
        listeners.getOrPut(key) { CopyOnWriteArrayList() }.add(listener)
    }

    fun remove(key: K, listener: L) {
        listeners[key]?.remove(listener)
    }

    fun post(event: E) {
        events.trySend(event)
    }
}
