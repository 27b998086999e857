// Stand-in for the hive media library: the events its client emits, its transports, and the smallest
// client HiveController collects events from and hands transports and producers to. No media.
package io.evbenor.media.hive

import io.evbenor.webrtc.MediaStreamTrackKind
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class HiveEmitData(val eventName: String, val data: Any?)

class HiveTransport(val id: String) {
    var connected: Boolean = true
        internal set
}

class HiveMediaClient {
    private val _events = MutableSharedFlow<HiveEmitData>(extraBufferCapacity = 64)
    val events: SharedFlow<HiveEmitData> = _events

    /** The kinds of self's producers that are paused. */
    val pausedProducers = mutableSetOf(MediaStreamTrackKind.Audio, MediaStreamTrackKind.Video)

    /** What the media connection reports, such as a transport that needs reconnecting. */
    suspend fun emit(data: HiveEmitData) = _events.emit(data)

    fun reconnectTransport(transport: HiveTransport) {
        transport.connected = true
    }

    fun pauseProducer(kind: MediaStreamTrackKind) {
        pausedProducers.add(kind)
    }

    fun resumeProducer(kind: MediaStreamTrackKind) {
        pausedProducers.remove(kind)
    }
}
