// Stand-in for the platform's devices and renderer: the device lists its creator hands in, the selected
// devices, whether the camera runs, and a preview view of the selected camera. No hardware.
package io.evbenor.stubs

import io.evbenor.core.VideoView
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.platform.IDyteVideoUtils

class DeviceStandIn(
    private val audioDevices: List<DyteAudioDevice>,
    private val videoDevices: List<DyteVideoDevice>,
) : IDyteMediaUtils, IDyteVideoUtils {
    private var selectedAudioDevice: DyteAudioDevice? = audioDevices.firstOrNull()
    private var selectedVideoDevice: DyteVideoDevice? = videoDevices.firstOrNull()

    var videoRunning: Boolean = false
        private set

    override fun getAudioDevices(): List<DyteAudioDevice> = audioDevices
    override fun getSelectedAudioDevice(): DyteAudioDevice? = selectedAudioDevice
    override fun setAudioDevice(device: DyteAudioDevice) {
        if (device in audioDevices) selectedAudioDevice = device
    }
    override fun getVideoDevices(): List<DyteVideoDevice> = videoDevices
    override fun getSelectedVideoDevice(): DyteVideoDevice? = selectedVideoDevice
    override fun setVideoDevice(device: DyteVideoDevice) {
        if (device in videoDevices) selectedVideoDevice = device
    }
    override fun resumeVideo() {
        videoRunning = true
    }
    override fun stopVideo() {
        videoRunning = false
    }
    override fun getSelfPreview(): VideoView = VideoView(selectedVideoDevice)
}
