/*
 * Callback contract for frames from the integer-keyed socket service.
 */
package io.evbenor.core.socket.socketservice

interface SocketServiceEventListener {
    /**
     * [event] is the event's id, [eventId] the message id of the frame.
     */
    fun onEvent(event: Int, eventId: String?, payload: ByteArray?)
}
