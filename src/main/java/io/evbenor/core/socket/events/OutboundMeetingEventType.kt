/*
 * Names of the requests this client sends; the socket service writes type into the frame's type
 * key, so changing a string changes what the room node receives.
 */
package io.evbenor.core.socket.events

/**
 * Requests sent to the room node; [type] is the frame's "type".
 */
enum class OutboundMeetingEventType(val type: String) {
    JOIN_ROOM("join-room"),
    GET_ROOM_STATE("get-room-state"),
    MUTE_SELF_AUDIO("mute-self-audio"),
    UN_MUTE_SELF_AUDIO("unmute-self-audio"),
    REQUEST_TO_JOIN_STAGE("request-to-join-stage"),
    WITHDRAW_REQUEST_TO_JOIN_STAGE("withdraw-request-to-join-stage"),
    ACCEPT_PRESENTING_REQUEST("accept-presenting-request"),
    REJECT_PRESENTING_REQUEST("reject-presenting-request"),
    START_PRESENTING("start-presenting"),
    STOP_PRESENTING("stop-presenting"),
    REMOVE_PEER_FROM_STAGE("remove-peer-from-stage"),
    ADD_ROOM_PLUGIN("add-room-plugin"),
    REMOVE_ROOM_PLUGIN("remove-room-plugin"),
}
