/*
 * Three display flags for a participant: local, pinned and screen sharing.
 */
package io.evbenor.core.feat

data class ParticipantFlags(
    val isLocal: Boolean,
    val isPinned: Boolean,
    val isScreenShared: Boolean,
)
