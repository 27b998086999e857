/*
 * Platform contracts for listing, choosing, pausing and resuming audio and video devices, and for
 * getting the view that previews self's video.
 */
package io.evbenor.core.platform

import io.evbenor.core.VideoView
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteVideoDevice

/**
 * The platform's audio and video devices.
 */
interface IDyteMediaUtils {
    fun getAudioDevices(): List<DyteAudioDevice>
    fun getSelectedAudioDevice(): DyteAudioDevice?
    fun setAudioDevice(device: DyteAudioDevice)
    fun getVideoDevices(): List<DyteVideoDevice>
    fun getSelectedVideoDevice(): DyteVideoDevice?
    fun setVideoDevice(device: DyteVideoDevice)
    fun resumeVideo()
    fun stopVideo()
}

/**
 * The platform's video renderer.
 */
interface IDyteVideoUtils {
    fun getSelfPreview(): VideoView
}
