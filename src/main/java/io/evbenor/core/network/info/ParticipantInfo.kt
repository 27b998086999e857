/*
 * Plain models for a participant as the server describes it, including the preset whose
 * permissions say what self may do. The publishing checks combine a media flag with the stage
 * status passed in. The other permission groups take their most closed value when absent.
 */
package io.evbenor.core.network.info

import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.models.DyteMediaPermission

data class ParticipantInfo(
    val id: String,
    val name: String,
    val picture: String? = null,
    val clientSpecificId: String? = null,
    val presetInfo: PresetInfo,
)

data class PresetInfo(val name: String, val permissions: SelfPermissions)

/**
 * What the local participant may do. Publishing also needs self to be on stage.
 */
data class SelfPermissions(
    val media: MediaPermissions,
    val host: HostPermissions = HostPermissions(),
    val miscellaneous: MiscellaneousPermissions = MiscellaneousPermissions(),
    val plugins: PluginPermissions = PluginPermissions(),
) {
    /**
     * Example: canPublishAudio true with stageStatus OFF_STAGE gives false; only ON_STAGE lets the
     * flag through.
     */
    fun canPublishAudio(stageStatus: StageStatus): Boolean =
        media.canPublishAudio && stageStatus == StageStatus.ON_STAGE

    fun canPublishVideo(stageStatus: StageStatus): Boolean =
        media.canPublishVideo && stageStatus == StageStatus.ON_STAGE
}

/**
 * audioPermission and video.permission default to NOT_ALLOWED and are kept apart from the two
 * publish booleans.
 */
data class MediaPermissions(
    val canPublishAudio: Boolean,
    val canPublishVideo: Boolean,
    val video: VideoPermissions = VideoPermissions(DyteMediaPermission.NOT_ALLOWED),
    val audioPermission: DyteMediaPermission = DyteMediaPermission.NOT_ALLOWED,
)

data class VideoPermissions(val permission: DyteMediaPermission)

data class HostPermissions(val canAcceptRequests: Boolean = false)

data class MiscellaneousPermissions(
    val stageEnabled: Boolean = false,
    val stageAccess: DyteMediaPermission = DyteMediaPermission.NOT_ALLOWED,
)

/** The plugin permissions; the controllers here read none of them. */
class PluginPermissions
