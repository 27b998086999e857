/*
 * Keeps the media utils of a room node meeting; destroyCurrentVideo stops video through them and
 * does nothing when they are null.
 */
package io.evbenor.core.controllers

import io.evbenor.core.platform.IDyteMediaUtils

/**
 * The room node's media path. Without a media library here, it only stops the camera when the
 * server closes self's video producer.
 */
internal class MediaSoupController(private val mediaUtils: IDyteMediaUtils?) {
    fun destroyCurrentVideo() {
        mediaUtils?.stopVideo()
    }
}
