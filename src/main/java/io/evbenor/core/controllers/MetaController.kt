/*
 * Keeps one meeting's identity and settings in memory behind IMetaController. Most values are
 * fixed at construction, while peer id, room UUID, hive flag, title, start time, participant info
 * and active tab change through setters. ControllerContainer reads the hive flag, config and peer
 * id while it is being built. Later changes therefore reach only code that asks again, such as
 * HiveController.peerId.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.network.info.ParticipantInfo
import java.util.UUID

/**
 * The meeting's metadata as its creator gives it.
 */
class MetaController(
    private var peerId: String,
    private val roomName: String,
    private val authToken: String,
    private val orgId: String,
    private val meetingId: String,
    private var roomUuid: String,
    private var isHive: Boolean,
    private val meetingType: DyteMeetingType,
    private val meetingConfig: MeetingConfig,
) : IMetaController {
    /**
     * Empty string and 0 until their setters run.
     */
    private var meetingTitle = ""
    private var meetingStartedTimestamp = ""
    private var meetingStartedTime = 0L
    private var participantInfo: ParticipantInfo? = null

    /**
     * Set only by syncTab; null until then.
     */
    var activeTab: Pair<String, ActiveTabType>? = null
        private set

    override fun getPeerId(): String = peerId
    /**
     * "" until setParticipantInfo, which ControllerContainer calls in its init.
     */
    override fun getDisplayName(): String = participantInfo?.name ?: ""
    override fun getRoomName(): String = roomName
    override fun getAuthToken(): String = authToken
    override fun getOrgId(): String = orgId
    override fun setMeetingTitle(title: String) {
        meetingTitle = title
    }
    override fun getMeetingTitle(): String = meetingTitle
    override fun setMeetingStartedTimestamp(timestamp: String) {
        meetingStartedTimestamp = timestamp
    }
    override fun getMeetingStatedTimestamp(): String = meetingStartedTimestamp
    override fun getMeetingStatedTime(): Long = meetingStartedTime
    override fun setMeetingStartedTime(time: Long) {
        meetingStartedTime = time
    }
    override fun getMeetingId(): String = meetingId
    override fun getMeetingConfig(): MeetingConfig = meetingConfig
    override fun isWebinar(): Boolean = meetingType == DyteMeetingType.WEBINAR
    override fun isGroupCall(): Boolean = meetingType == DyteMeetingType.GROUP_CALL
    override fun setParticipantInfo(participantInfo: ParticipantInfo) {
        this.participantInfo = participantInfo
    }
    /** A v2 token is a JWT: three dot-separated parts. */
    override fun isV2AuthToken(): Boolean = authToken.split(".").size == 3
    override fun getRoomUuid(): String = roomUuid
    override fun setRoomUuid(roomUuid: String) {
        this.roomUuid = roomUuid
    }
    override fun getIsHive(): Boolean = isHive
    override fun setIsHive(isHive: Boolean) {
        this.isHive = isHive
    }
    override fun getMeetingType(): DyteMeetingType = meetingType
    /**
     * Replaces the peer id with a fresh random UUID and returns it. Values built from the old id,
     * such as the socket service URL's peerId parameter, keep the old one.
     */
    override fun refreshPeerId(): String {
        peerId = UUID.randomUUID().toString()
        return peerId
    }
    override fun syncTab(id: String, tabType: ActiveTabType) {
        activeTab = id to tabType
    }
}
