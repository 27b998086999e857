/*
 * Base model for anyone in the room. Its identity fields are fixed at construction. Stage status
 * and audio and video state live in internal vars, so only code in this module can change them,
 * and everyone else reads them through getters. Identity is the peer id alone, so sets and maps
 * hold one entry per peer however many objects are built for it.
 */
package io.evbenor.core.models

import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.feat.ParticipantFlags

/**
 * A participant in the room. Two objects for the same peer id compare equal.
 */
open class DyteJoinedMeetingParticipant(
    val id: String,
    val userId: String,
    val name: String,
    val picture: String? = null,
    val isHost: Boolean = false,
    val clientSpecificId: String? = null,
    val flags: ParticipantFlags = ParticipantFlags(isLocal = false, isPinned = false, isScreenShared = false),
    val presetName: String? = null,
) {
    internal var _stageStatus: StageStatus = StageStatus.OFF_STAGE
    val stageStatus: StageStatus
        get() = _stageStatus

    internal var _audioEnabled: Boolean = false
    val audioEnabled: Boolean
        get() = _audioEnabled

    internal var _videoEnabled: Boolean = false
    val videoEnabled: Boolean
        get() = _videoEnabled

    /**
     * Two objects with the same id but different names or stage status are equal; hashCode uses
     * the same id, so hash-based collections agree with this.
     */
    override fun equals(other: Any?): Boolean = other is DyteJoinedMeetingParticipant && other.id == id

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "$name($id, $stageStatus)"
}
