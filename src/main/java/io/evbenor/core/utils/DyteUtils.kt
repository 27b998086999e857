/*
 * Maps a meeting type to whether audio (all but livestreams) and video (group calls and webinars
 * only) may be produced.
 */
package io.evbenor.core.utils

import io.evbenor.core.models.DyteMeetingType

object DyteUtils {
    fun getSupportsAudioProduction(meetingType: DyteMeetingType): Boolean =
        meetingType != DyteMeetingType.LIVESTREAM

    fun getSupportsVideoProduction(meetingType: DyteMeetingType): Boolean =
        meetingType == DyteMeetingType.GROUP_CALL || meetingType == DyteMeetingType.WEBINAR
}
