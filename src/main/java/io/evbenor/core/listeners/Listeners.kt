/*
 * Declares the callback interfaces the controllers notify: self, stage and participant listeners,
 * plus four empty interfaces used only as listener types. All of them extend the EventListener
 * marker. Every callback has an empty default body, so an implementer hears only what it
 * overrides, and adding a callback leaves existing implementers compiling.
 */
package io.evbenor.core.listeners

import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.DyteVideoDevice

/**
 * Marker with no members that the listener interfaces share.
 */
interface EventListener

/**
 * Every callback defaults to a no-op, so implementers override only the ones they need.
 */
interface DyteSelfEventsListener : EventListener {
    fun onAudioUpdate(enabled: Boolean) {}
    fun onVideoUpdate(enabled: Boolean) {}
    fun onRoomMessage(type: String, payload: Map<String, Any?>) {}
    fun onCameraPermissionMissing() {}
    fun onMicrophonePermissionMissing() {}
    fun onWaitlistAccepted() {}
    fun onWaitlistRejected() {}
    fun onRemovedFromMeeting() {}
    fun onVideoDeviceChanged(videoDevice: DyteVideoDevice) {}
    fun onUpdate(self: DyteSelfParticipant) {}
    fun onStageStatusUpdated(stageStatus: StageStatus) {}
}

interface DyteStageEventListener : EventListener {
    fun onPresentRequestAdded(participant: DyteJoinedMeetingParticipant) {}
    fun onPresentRequestWithdrawn(participant: DyteJoinedMeetingParticipant) {}
    fun onPresentRequestRejected(participant: DyteJoinedMeetingParticipant) {}
    fun onPresentRequestAccepted(participant: DyteJoinedMeetingParticipant) {}
    /**
     * Receives the whole current request list, unlike the single-participant callbacks above.
     */
    fun onStageRequestsUpdated(accessRequests: List<DyteJoinedMeetingParticipant>) {}
    fun onParticipantStartedPresenting(participant: DyteJoinedMeetingParticipant) {}
    fun onParticipantStoppedPresenting(participant: DyteJoinedMeetingParticipant) {}
    fun onParticipantRemovedFromStage(participant: DyteJoinedMeetingParticipant) {}
    fun onStageStatusUpdated(stageStatus: StageStatus) {}
    fun onPresentRequestReceived() {}
    fun onAddedToStage() {}
    fun onRemovedFromStage() {}
}

interface DyteParticipantEventsListener : EventListener {
    fun onAudioUpdate(participant: DyteJoinedMeetingParticipant) {}
    fun onVideoUpdate(participant: DyteJoinedMeetingParticipant) {}
    /**
     * Gets the full joined list each time, as ParticipantController sends it after any add, remove
     * or stage change.
     */
    fun onUpdate(participants: List<DyteJoinedMeetingParticipant>) {}
}

interface DyteMeetingRoomEventsListener : EventListener

interface DyteLiveStreamEventsListener : EventListener

interface DyteWaitlistEventsListener : EventListener

interface DyteDataUpdateListener : EventListener
