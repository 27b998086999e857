/*
 * Keeps the local participant's state in step with the app, the room socket and the media layer.
 * The constructor builds a DyteSelfParticipant from ParticipantInfo. It then registers room-socket
 * handlers that flip its audio and video flags, forward room messages and handle being kicked.
 * Public methods such as enableAudio or disableVideo check the meeting type, the current flag and
 * the publish permission before they act. The shared state is the selfParticipant object plus
 * sfuUtils and _roomJoined; neither of those two is assigned inside this class. Every listener
 * event is followed by an onUpdate carrying selfParticipant.
 */
package io.evbenor.core.controllers

import io.evbenor.core.VideoView
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.host.IHostController
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.media.IDyteSFUUtils
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.models.VideoDeviceType
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.SelfPermissions
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.platform.IDyteVideoUtils
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketRoomMessage
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.socketservice.SockratesSocketService
import io.evbenor.core.utils.DyteUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Serves both as the emitter that DyteSelfEventsListener subscribers register with and as an
 * InternalEvents receiver for room join, waitlist results and removal. mediaSoupController,
 * mediaUtils and videoUtils are nullable. Calls on them are skipped through safe calls when they
 * are absent, except in the getters below, which throw.
 */
internal class SelfController(
    private val permissionController: PermissionController,
    private val internalEventsEmitter: EventEmitter<InternalEvents>,
    meetingUserPeerId: String,
    private val isHiveMeeting: Boolean,
    private val mediaSoupController: MediaSoupController?,
    private val roomNodeSocket: RoomNodeSocketService,
    private val mediaUtils: IDyteMediaUtils?,
    private val participantInfo: ParticipantInfo,
    private val participantController: ParticipantController,
    private val metaController: IMetaController,
    hostController: IHostController,
    private val sockratesSocketService: SockratesSocketService,
    private val scope: CoroutineScope,
    private val videoUtils: IDyteVideoUtils?
) : EventEmitter<DyteSelfEventsListener>(), InternalEvents {
    /**
     * Read once at construction, and every media method checks against it, so a later change of
     * meeting type is not seen here.
     */
    private val meetingType: DyteMeetingType = metaController.getMeetingType()
    /**
     * Assigned in init. The same instance is then changed in place by every handler and passed to
     * participantController, so listeners see its fields change rather than receiving a new
     * object.
     */
    val selfParticipant: DyteSelfParticipant

    /**
     * While this is null, mute and unmute calls to the SFU are skipped, but the local flags still
     * change wherever the method itself sets them.
     */
    internal var sfuUtils: IDyteSFUUtils? = null
    /**
     * Decides whether audio toggles stay local or go out over the room socket, and it is not
     * assigned anywhere in this class.
     */
    internal var _roomJoined: Boolean = false

    /**
     * Read from participantInfo on every access rather than stored.
     */
    val selfPermissions: SelfPermissions
        get() = participantInfo.presetInfo.permissions

    init {
        // ParticipantFlags start as not local, not pinned and not screen shared, and this
        // controller is passed in as the participant's self event emitter.
        selfParticipant = DyteSelfParticipant(
            meetingUserPeerId,
            participantInfo.id,
            participantInfo.name,
            participantInfo.picture,
            false,
            participantInfo.clientSpecificId,
            ParticipantFlags(
                isLocal = false,
                isPinned = false,
                isScreenShared = false
            ),
            presetName = participantInfo.presetInfo.name,
            dyteSelfEventEmitter = this,
            participantInfo = participantInfo,
            participantController = participantController,
            metaController = metaController,
            hostController = hostController,
            permissionController = permissionController
        )

        // only if user has both audio and video permissions
        if (participantInfo.presetInfo.permissions.media.canPublishAudio &&
            participantInfo.presetInfo.permissions.media.canPublishVideo
        ) {
            // A preset that can publish only one of audio or video leaves the stage status at the
            // model's default. canPublishAudio and canPublishVideo both pass this stage status
            // along.
            selfParticipant._stageStatus = StageStatus.ON_STAGE
        }

        // Mute events can name any peer, so the handler ignores those whose peerId is not this
        // participant's id. A match sets the flag false and informs both the listeners and
        // participantController.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_MUTED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val payload = event.payload as WebSocketPeerMuteModel

                    // if my own peer id is muted
                    if (payload.peerId == selfParticipant.id) {
                        selfParticipant._audioEnabled = false

                        emitEvent { onAudioUpdate(false) }
                        participantController.onAudioUpdate(selfParticipant)
                    }
                }
            }
        )
        // Mirrors the mute handler. In a joined, non-hive meeting, this is the step where
        // _audioEnabled turns true after enableAudio has sent UN_MUTE_SELF_AUDIO.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_UNMUTED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val payload = event.payload as WebSocketPeerMuteModel
                    // my own unmuted event
                    if (payload.peerId == selfParticipant.id) {
                        selfParticipant._audioEnabled = true

                        emitEvent { onAudioUpdate(true) }
                        participantController.onAudioUpdate(selfParticipant)
                    }
                }
            }
        )
        // Reads no payload, so every producer-connect event marks video enabled and notifies
        // listeners, even when enableVideo has already set the flag.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PRODUCER_CONNECT,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    selfParticipant._videoEnabled = true
                    emitEvent { onVideoUpdate(true) }
                    participantController.onVideoUpdate(selfParticipant)
                }
            }
        )
        // Destroys the current video through mediaSoupController, when present, before the flag is
        // cleared and listeners are notified.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PRODUCER_CLOSED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    mediaSoupController?.destroyCurrentVideo()
                    selfParticipant._videoEnabled = false

                    emitEvent { onVideoUpdate(false) }
                    participantController.onVideoUpdate(selfParticipant)
                }
            }
        )
        // Mute-all and the per-peer disable both go through disableVideo, so its meeting-type and
        // already-disabled checks apply and a repeated command does nothing.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_VIDEO,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    disableVideo()
                }
            }
        )
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_DISABLE_VIDEO,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    disableVideo()
                }
            }
        )
        // Same pattern for audio. Once the room is joined, disableAudio only mutes the SFU and
        // sends MUTE_SELF_AUDIO, and the flag change arrives later through the peer-muted handler.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_AUDIO,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    disableAudio()
                }
            }
        )
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_DISABLE_AUDIO,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    disableAudio()
                }
            }
        )
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_ROOM_MESSAGE,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val payload = event.payload as WebSocketRoomMessage
                    // Expects a nested JSON object with "type" and "payload" keys; the kotlinx
                    // jsonObject accessor throws if the value is not a JSON object.
                    val roomMessage = payload.payload.jsonObject
                    // The type is the string's own content, and a missing "type" key gives the text
                    // null.
                    val roomMessageType = "${roomMessage["type"]?.jsonPrimitive?.content}"
                    val roomMessagePayload: JsonObject? = roomMessage["payload"]?.jsonObject
                    // The payload's entries are copied as JsonElement values into a plain map, so
                    // a missing "payload" key gives listeners an empty map rather than null.
                    val parsedPayload = HashMap<String, Any?>()

                    roomMessagePayload?.entries?.forEach {
                        parsedPayload[it.key] = it.value
                    }

                    emitEvent { onRoomMessage(roomMessageType, parsedPayload) }
                }
            }
        )
        // A kick reuses onRemovedFromMeeting, so a removal started by the server follows the same
        // disconnect and notify order.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_KICKED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    this@SelfController.onRemovedFromMeeting()
                }
            }
        )
    }

    /**
     * Runs the base InternalEvents behaviour first, then checks runtime permissions only for the
     * media kinds this meeting type can produce. Each missing permission raises its own event, so
     * a meeting lacking both camera and microphone grants raises two.
     */
    override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        super.onRoomJoined(webSocketJoinRoomModel)
        // notify listeners if camera permission is missing
        if (DyteUtils.getSupportsVideoProduction(meetingType)) {
            val isCameraPermissionGranted = permissionController.isPermissionGranted(
                PermissionType.CAMERA,
            )
            if (!isCameraPermissionGranted) {
                emitEvent { onCameraPermissionMissing() }
            }
        }
        // notify listeners if microphone permission is missing
        if (DyteUtils.getSupportsAudioProduction(meetingType)) {
            val isMicrophonePermissionGranted = permissionController.isPermissionGranted(
                PermissionType.MICROPHONE,
            )
            if (!isMicrophonePermissionGranted) {
                emitEvent { onMicrophonePermissionMissing() }
            }
        }
    }

    /**
     * Waitlist results are forwarded as they are, and emitEvent adds an onUpdate after each one.
     */
    override fun onWaitlistEntryAccepted() {
        emitEvent { onWaitlistAccepted() }
    }

    override fun onWaitlistEntryRejected() {
        emitEvent { onWaitlistRejected() }
    }

    /**
     * Internal listeners are told first. The room socket then closes, the sockrates disconnect is
     * launched on scope without waiting, and self listeners are told last, so they can run before
     * the sockrates socket has finished closing.
     */
    override fun onRemovedFromMeeting() {
        DyteLogger.info("self::removed from meeting")
        // The identity check skips this controller, which is itself an InternalEvents, so the loop
        // does not call back into this same method.
        internalEventsEmitter.emitEvent { if (it !== this) it.onRemovedFromMeeting() }

        roomNodeSocket.disconnect()
        scope.launch {
            sockratesSocketService.disconnect()
        }

        emitEvent { onRemovedFromMeeting() }
    }

    // Self Participant

    fun getSelf(): DyteSelfParticipant {
        return selfParticipant
    }

    /**
     * Disable audio of self.
     */
    suspend fun disableAudio() {
        DyteLogger.info("DyteSelf.disableAudio")
        // Meeting types without audio production log and return before any state is touched.
        if (!DyteUtils.getSupportsAudioProduction(meetingType)) {
            DyteLogger.info("SelfController::disableAudio::cannot disable audio in a $meetingType")
            return
        }

        // An already disabled flag returns without touching the SFU or the socket, so repeated
        // calls do nothing.
        if (!selfParticipant.audioEnabled) {
            return
        }

        // Before the room is joined, only local state changes here. After joining, _audioEnabled
        // is not set in this method; it turns false only when the peer-muted handler sees this
        // participant's id. In a hive meeting, no socket message is sent and the SFU sets the
        // flag.
        sfuUtils?.muteSelfAudio()
        if (!_roomJoined) {
            selfParticipant._audioEnabled = false
            emitEvent { onAudioUpdate(false) }
            participantController.onAudioUpdate(selfParticipant)
            return
        }
        if (isHiveMeeting) {
            return
        }
        roomNodeSocket.sendMessage(OutboundMeetingEventType.MUTE_SELF_AUDIO, null)
    }

    /**
     * Enable audio to play from the microphone.
     */
    suspend fun enableAudio() {
        DyteLogger.info("DyteSelf.enableAudio")
        if (!DyteUtils.getSupportsAudioProduction(meetingType)) {
            DyteLogger.info(
                "SelfController::enableAudio::cannot enable audio in a $meetingType",
            )
            return
        }
        // Checks run in a fixed order: meeting type, then already enabled, then permission.
        // canPublishAudio passes the current stage status together with the preset permissions.
        if (selfParticipant.audioEnabled) {
            DyteLogger.info("DyteSelf.enableAudio::already enabled")
            return
        }
        if (!canPublishAudio()) {
            DyteLogger.info("DyteSelf.enableAudio::audio not allowed")
            return
        }
        // This mirrors disableAudio. Before joining, only the flag and listeners change. After
        // joining, the flag turns true through the peer-unmuted handler, or in a hive meeting the SFU.
        if (_roomJoined) {
            // In a joined meeting the SFU is unmuted first, including hive meetings, where no
            // socket message follows.
            sfuUtils?.unmuteSelfAudio()
        } else {
            selfParticipant._audioEnabled = true
            emitEvent { onAudioUpdate(true) }
            participantController.onAudioUpdate(selfParticipant)
            return
        }
        if (isHiveMeeting) {
            return
        }
        roomNodeSocket.sendMessage(OutboundMeetingEventType.UN_MUTE_SELF_AUDIO, null)
    }

    /** Check if you're allowed to enable your audio */
    fun canPublishAudio() = selfPermissions.canPublishAudio(selfParticipant.stageStatus)

    /** Check if you're allowed to enable your video */
    fun canPublishVideo() = selfPermissions.canPublishVideo(selfParticipant.stageStatus)

    /**
     * Disable video.
     */
    suspend fun disableVideo() {
        DyteLogger.info("DyteSelf.disableVideo")
        if (!DyteUtils.getSupportsVideoProduction(meetingType)) {
            DyteLogger.info("SelfController::disableVideo::cannot disable video in a $meetingType")
            return
        }
        // Unlike audio, video toggles ignore _roomJoined and send no socket message. The flag and
        // the track are cleared locally right after the SFU mute.
        if (!selfParticipant.videoEnabled) {
            return
        }
        sfuUtils?.muteSelfVideo()
        selfParticipant._videoEnabled = false
        // Cleared together with the flag, so the participant model holds no track while video is
        // reported off.
        selfParticipant._videoTrack = null
        emitEvent { onVideoUpdate(false) }
        participantController.onVideoUpdate(selfParticipant)
    }

    /**
     * Get a VideoView with self preview of video
     */
    fun getSelfPreview(): VideoView {
        // Throws IllegalStateException rather than returning null, both for meeting types without
        // video production and when videoUtils is absent, so callers must guard against it.
        if (!DyteUtils.getSupportsVideoProduction(meetingType)) {
            val message = "SelfPreview not available in a $meetingType meeting"
            DyteLogger.warn(
                "SelfController::getSelfPreview::cannot create selfPreview in a $meetingType meeting",
            )
            throw IllegalStateException(message)
        }

        return videoUtils?.getSelfPreview() ?: run {
            val message = "Failed to get SelfPreview"
            DyteLogger.error("SelfController::getSelfPreview::videoUtils is null")
            throw IllegalStateException(message)
        }
    }

    /**
     * Enable video.
     */
    suspend fun enableVideo() {
        DyteLogger.info("DyteSelf.enableVideo")
        if (!DyteUtils.getSupportsVideoProduction(meetingType)) {
            DyteLogger.info("SelfController::enableVideo::cannot enable video in a $meetingType")
            return
        }
        if (selfParticipant.videoEnabled) {
            DyteLogger.info("DyteSelf.enableVideo::already enabled")
            return
        }

        if (!canPublishVideo()) {
            DyteLogger.info("DyteSelf.enableVideo::not permitted")
            return
        }

        // The flag is set before the SFU and media calls. There is no pre-join branch and no
        // socket message here, unlike enableAudio.
        selfParticipant._videoEnabled = true
        sfuUtils?.unmuteSelfVideo()
        mediaUtils?.resumeVideo()
        emitEvent { onVideoUpdate(true) }
        participantController.onVideoUpdate(selfParticipant)
    }

    /**
     * Set an audio device for playback.
     * @param dyteAudioDevice - AudioDevice to set.
     */
    fun setDevice(dyteAudioDevice: DyteAudioDevice) {
        // Choosing the audio playback device has no meeting-type or permission check. It does
        // nothing when mediaUtils is null and emits no listener event.
        DyteLogger.info("DyteSelf.setDevice.audio.${dyteAudioDevice.type.displayName}")
        mediaUtils?.setAudioDevice(dyteAudioDevice)
    }

    /**
     * Get a list of available audio devices for playback.
     */
    fun getAudioDevices(): List<DyteAudioDevice> {
        // Same throwing contract as getSelfPreview: an unsupported meeting type and a missing
        // mediaUtils both raise IllegalStateException.
        if (!DyteUtils.getSupportsAudioProduction(meetingType)) {
            val message = "AudioDevices not available in a $meetingType meeting"
            DyteLogger.warn(
                "SelfController::getAudioDevices::audio devices not available in a $meetingType meeting",
            )
            throw IllegalStateException(message)
        }

        return mediaUtils?.getAudioDevices() ?: run {
            val message = "Failed to get AudioDevices"
            DyteLogger.error("SelfController::getAudioDevices::mediaUtils is null")
            throw IllegalStateException(message)
        }
    }

    /**
     * Returns current active audio device for playback.
     */
    fun getSelectedAudioDevice(): DyteAudioDevice? {
        // Unlike getAudioDevices, this returns null in both failure cases. A null can therefore
        // mean an unsupported meeting, an absent mediaUtils or no selection.
        if (!DyteUtils.getSupportsAudioProduction(meetingType)) {
            DyteLogger.warn(
                "SelfController::getSelectedAudioDevice::audio devices not available in a $meetingType meeting",
            )
            return null
        }
        return mediaUtils?.getSelectedAudioDevice()
    }

    /**
     * Get a list of available video devices for usage.
     */
    fun getVideoDevices(): List<DyteVideoDevice> {
        // Throws on an unsupported meeting type or an absent mediaUtils, as getAudioDevices does,
        // but logs the first case at error level.
        if (!DyteUtils.getSupportsVideoProduction(meetingType)) {
            val message = "Video devices not available in a $meetingType meeting"
            DyteLogger.error(
                "SelfController::getVideoDevices::video devices not available in a $meetingType meeting",
            )
            throw IllegalStateException(
                message,
            )
        }
        return mediaUtils?.getVideoDevices() ?: run {
            val message = "Failed to get Video devices"
            DyteLogger.error("SelfController::getVideoDevices::mediaUtils is null")
            throw IllegalStateException(message)
        }
    }

    /**
     * Set a video device for use.
     * @param dyteVideoDevice - VideoDevice to set.
     */
    fun setDevice(dyteVideoDevice: DyteVideoDevice) {
        // Gated only by the publish permission, not by meeting type. A refused call returns
        // quietly without any event.
        if (!canPublishVideo()) {
            DyteLogger.info("DyteSelf.setDevice::not permitted")
            return
        }
        DyteLogger.info("DyteSelf.setDevice.video.${dyteVideoDevice.type.displayName}")
        mediaUtils?.setVideoDevice(dyteVideoDevice)
        // The event carries the device that is read back as selected after the change, not the
        // argument itself. If that lookup yields null, a placeholder device of type UNKNOWN is
        // sent, so listeners always get a value.
        emitEvent {
            onVideoDeviceChanged(getSelectedVideoDevice() ?: DyteVideoDevice("", VideoDeviceType.UNKNOWN))
        }
    }

    /**
     * Returns current active video device for producing.
     */
    fun getSelectedVideoDevice(): DyteVideoDevice? {
        // Returns null for meeting types without video production, which makes setDevice emit the
        // placeholder device.
        if (!DyteUtils.getSupportsVideoProduction(meetingType)) {
            DyteLogger.warn(
                "SelfController::getSelectedVideoDevice::video devices not available in a $meetingType meeting",
            )
            return null
        }
        return mediaUtils?.getSelectedVideoDevice()
    }

    /**
     * Any updates in properties about the current user will be informed using the `onUpdate` event.
     */
    override fun emitEvent(event: DyteSelfEventsListener.() -> Unit) {
        // Every event sent through this controller, including those from socket handlers and
        // waitlist callbacks, reaches listeners first and is then followed by an onUpdate carrying
        // the current selfParticipant. For example, disableVideo yields onVideoUpdate(false) and
        // then onUpdate(selfParticipant).
        super.emitEvent(event)

        // Calls super so that this follow-up does not itself trigger another onUpdate, which would
        // repeat without end.
        super.emitEvent { it.onUpdate(selfParticipant) }
    }
}
