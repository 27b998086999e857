/*
 * Suspending mute and unmute of self's audio and video at the media server; HiveController
 * implements it.
 */
package io.evbenor.core.media

/**
 * The media server's side of self's audio and video.
 */
interface IDyteSFUUtils {
    suspend fun muteSelfAudio()
    suspend fun unmuteSelfAudio()
    suspend fun muteSelfVideo()
    suspend fun unmuteSelfVideo()
}
