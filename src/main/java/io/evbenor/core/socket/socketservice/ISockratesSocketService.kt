/*
 * Contract for a socket keyed by integer event ids with byte payloads: subscribe per id, send
 * without waiting, or await the matching reply.
 */
package io.evbenor.core.socket.socketservice

interface ISockratesSocketService {
    fun subscribe(event: Int, listener: SocketServiceEventListener)

    suspend fun send(event: Int, payload: ByteArray?)

    /**
     * Sends one frame with a fresh message id and suspends until the frame with that id comes back;
     * returns its payload.
     */
    suspend fun requestResponse(event: Int, payload: ByteArray?): ByteArray?
}
