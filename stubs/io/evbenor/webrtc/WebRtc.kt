// Stand-in for the WebRTC library: the track kinds and the video track type the core names. No media.
package io.evbenor.webrtc

enum class MediaStreamTrackKind {
    Audio,
    Video,
}

class VideoTrack(val id: String)
