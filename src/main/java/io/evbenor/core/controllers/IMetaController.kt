/*
 * Declares read and write access to meeting metadata: peer identity, auth token, org, room name
 * and UUID, meeting title and start, meeting type checks, the Hive flag and tab sync.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.network.info.ParticipantInfo

interface IMetaController {
    fun getPeerId(): String
    fun getDisplayName(): String
    fun getRoomName(): String
    fun getAuthToken(): String
    fun getOrgId(): String
    fun setMeetingTitle(title: String)
    fun getMeetingTitle(): String
    /**
     * The start is held twice, as a timestamp string and as a Long time, and each form has its own
     * setter.
     */
    fun setMeetingStartedTimestamp(timestamp: String)
    fun getMeetingStatedTimestamp(): String
    fun getMeetingStatedTime(): Long
    fun setMeetingStartedTime(time: Long)
    fun getMeetingId(): String
    fun getMeetingConfig(): MeetingConfig
    fun isWebinar(): Boolean
    fun isGroupCall(): Boolean
    fun setParticipantInfo(participantInfo: ParticipantInfo)
    fun isV2AuthToken(): Boolean
    fun getRoomUuid(): String
    fun setRoomUuid(roomUuid: String)
    fun getIsHive(): Boolean
    fun setIsHive(isHive: Boolean)

    fun getMeetingType(): DyteMeetingType
    fun refreshPeerId(): String
    fun syncTab(id: String, tabType: ActiveTabType)
}
