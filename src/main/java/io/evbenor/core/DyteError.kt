/*
 * A failed host action: the HostControlErrorCodes entry for the operation and an optional message.
 */
package io.evbenor.core

data class DyteError(val code: HostControlErrorCodes, val message: String? = null)

enum class HostControlErrorCodes {
    Kick_Peer,
    Kick_All,
    Mute_All_Audio,
    Mute_All_Video,
    Mute_Audio,
    Mute_Video,
    Pin_Peer,
    Unpin_Peer,
}
