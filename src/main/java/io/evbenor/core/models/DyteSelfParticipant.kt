/*
 * The local participant: it extends the joined-participant model with a video track, its preset's
 * permissions and media calls that suspend while its SelfController does the work. The permissions
 * are taken from participantInfo.presetInfo when the object is built. They never change
 * afterwards, since every class on that path holds only vals.
 */
package io.evbenor.core.models

import io.evbenor.core.controllers.IMetaController
import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.controllers.PermissionController
import io.evbenor.core.controllers.SelfController
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.host.IHostController
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.SelfPermissions
import io.evbenor.webrtc.VideoTrack

/**
 * The local participant; its media actions are carried out by its [SelfController].
 */
class DyteSelfParticipant internal constructor(
    id: String,
    userId: String,
    name: String,
    picture: String?,
    isHost: Boolean,
    clientSpecificId: String?,
    flags: ParticipantFlags,
    presetName: String?,
    private val dyteSelfEventEmitter: SelfController,
    participantInfo: ParticipantInfo,
    participantController: ParticipantController,
    metaController: IMetaController,
    hostController: IHostController,
    permissionController: PermissionController,
) : DyteJoinedMeetingParticipant(id, userId, name, picture, isHost, clientSpecificId, flags, presetName) {
    /**
     * Internal so that only this module sets it; null until a track is assigned.
     */
    internal var _videoTrack: VideoTrack? = null

    val permissions: SelfPermissions = participantInfo.presetInfo.permissions

    /**
     * Both calls suspend until the controller's call returns and pass its result through.
     */
    suspend fun disableAudio() = dyteSelfEventEmitter.disableAudio()

    suspend fun disableVideo() = dyteSelfEventEmitter.disableVideo()
}
