/*
 * Keeps two listener sets: one runs on the emitting thread, and the other runs on the main
 * dispatcher. Every change and every emission passes through a single-parallelism IO view, so the
 * sets are never touched at the same time. Changes are launched without waiting, so a listener
 * added just before emitEvent may not be in the set yet when the event goes out.
 */
package io.evbenor.core.events

import io.evbenor.core.listeners.EventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

open class EventEmitter<T : EventListener> {
    /**
     * Called inline during emitEvent, on the serial dispatcher's thread, in insertion order.
     */
    private val listeners = mutableSetOf<T>()
    private val listenersMainThread = mutableSetOf<T>()

    /**
     * Add, remove, copy and dispose all change the listener sets here, one at a time, on the shared
     * IO threads, so an emitter holds no thread of its own.
     */
    private val serialScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1, "GenericEmitter"))

    /**
     * Reads e's sets on this emitter's serial scope, not on e's scope.
     */
    internal fun copy(e: EventEmitter<T>) {
        serialScope.launch {
            listeners.addAll(e.listeners)
            listenersMainThread.addAll(e.listenersMainThread)
        }
    }

    fun addListener(listener: T) {
        serialScope.launch {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: T) {
        serialScope.launch {
            listeners.remove(listener)
        }
    }

    fun dispose() {
        serialScope.launch {
            listeners.clear()
            listenersMainThread.clear()
        }
    }

    fun addMainThreadListener(listener: T) {
        serialScope.launch {
            listenersMainThread.add(listener)
        }
    }

    fun removeMainThreadListener(listener: T) {
        serialScope.launch {
            listenersMainThread.remove(listener)
        }
    }

    /**
     * Blocks the caller until the serial dispatcher runs this. Plain listeners all finish first.
     * Main-thread listeners are only queued on Main, so they may run after this returns.
     */
    open fun emitEvent(event: (T) -> Unit) = runBlocking(serialScope.coroutineContext) {
        listeners.forEach(event)
        CoroutineScope(Dispatchers.Main).let { mainScope ->
            listenersMainThread.forEach { mainScope.launch { event(it) } }
        }
    }
}
