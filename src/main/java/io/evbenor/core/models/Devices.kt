/*
 * Device models: each pairs a platform device id with a type enum whose displayName holds the
 * label to show for that kind of device.
 */
package io.evbenor.core.models

enum class AudioDeviceType(val displayName: String) {
    SPEAKER("Speaker"),
    EARPIECE("Earpiece"),
    WIRED("Wired headset"),
    BLUETOOTH("Bluetooth"),
}

enum class VideoDeviceType(val displayName: String) {
    FRONT("Front camera"),
    REAR("Rear camera"),
    UNKNOWN("Unknown"),
}

data class DyteAudioDevice(val id: String, val type: AudioDeviceType)

data class DyteVideoDevice(val id: String, val type: VideoDeviceType)
