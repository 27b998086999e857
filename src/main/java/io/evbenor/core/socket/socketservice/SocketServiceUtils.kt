/*
 * Integer event ids for the socket service, grouped into room events numbered from 1 and media
 * events numbered from 101, each constant carrying its fixed id.
 */
package io.evbenor.core.socket.socketservice

/**
 * The socket service's event ids; room and media ids never overlap.
 */
object SocketServiceUtils {
    enum class RoomEvent(val id: Int) {
        JOIN_STAGE(1),
        LEAVE_STAGE(2),
        REQUEST_STAGE_ACCESS(3),
        CANCEL_STAGE_REQUEST(4),
        GRANT_STAGE_REQUEST(5),
        DENY_STAGE_REQUEST(6),
        GET_STAGE_REQUESTS(7),
        GET_STAGE_PEERS(8),
        PEER_STAGE_STATUS_UPDATE(9),
        BROADCAST_MESSAGE(10),
    }

    enum class MediaEvent(val id: Int) {
        KICK_PEER(101),
        KICK_ALL(102),
        HOST_CONTROL_PEER(103),
        HOST_CONTROL_ALL_PEERS(104),
        GLOBAL_PIN_PEER(105),
        PEER_JOINED_BROADCAST(106),
    }
}
