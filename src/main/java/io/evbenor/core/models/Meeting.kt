/*
 * Meeting-wide enums: whether a media action is allowed, the kind of meeting, and what the active
 * tab shows.
 */
package io.evbenor.core.models

enum class DyteMediaPermission {
    ALLOWED,
    NOT_ALLOWED,
    CAN_REQUEST,
}

/**
 * GROUP_CALL and WEBINAR carry audio and video, AUDIO_ROOM audio only, LIVESTREAM neither.
 */
enum class DyteMeetingType {
    GROUP_CALL,
    WEBINAR,
    AUDIO_ROOM,
    LIVESTREAM,
}

enum class ActiveTabType {
    SCREENSHARE,
    PLUGIN,
}
