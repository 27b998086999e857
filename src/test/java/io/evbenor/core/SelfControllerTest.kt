/*
 * Tests SelfController against a TestMeeting server. Before joining, audio and video change
 * locally. After joining, self state changes only when the server's matching events arrive, which
 * holdingEvents checks by stalling the room-node queue during the call. Further tests cover host
 * mute-all, device lists and choice, room messages from both sockets, being kicked, missing
 * permission grants, waitlist answers, and the rules on who may publish which media in which
 * meeting type. assertEachFollowedByUpdate checks that every self event in the log is directly
 * followed by self.onUpdate.
 */
package io.evbenor.core

import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.models.*
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType.*
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.socketservice.SocketServiceUtils.RoomEvent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import socket.room.BroadcastMessage
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.*

class SelfControllerTest {
    @Test
    fun `self audio turns locally before joining and follows the server's mute events after`() = TestMeeting().use { meeting ->
        val early = meeting.participant("early")
        runBlocking { early.container.selfController.enableAudio() }
        assertTrue(early.self.audioEnabled)
        runBlocking { early.container.selfController.disableAudio() }
        assertFalse(early.self.audioEnabled)
        assertEachFollowedByUpdate(early, "self.onAudioUpdate(true)", "self.onAudioUpdate(false)")

        val member = meeting.join("member")
        meeting.holdingEvents(member) {
            member.container.selfController.enableAudio()
            // While the room-node queue is held, enabling audio must not change self yet.
            assertFalse(member.self.audioEnabled)
        }
        member.log.await("self.onAudioUpdate(true)")
        assertTrue(member.self.audioEnabled)
        meeting.holdingEvents(member) {
            member.container.selfController.disableAudio()
            // The server has already muted the peer, but self still shows audio on until the held
            // events are let through.
            assertTrue(meeting.server.peer(member.peerId)!!.audioMuted)
            assertTrue(member.self.audioEnabled)
        }
        member.log.await("self.onAudioUpdate(false)")
        assertFalse(member.self.audioEnabled)
    }

    @Test
    fun `enabling video starts the camera, the server's producer events turn it off and on`() = TestMeeting().use { meeting ->
        val member = meeting.join("member")
        runBlocking { member.container.selfController.enableVideo() }
        assertTrue(member.self.videoEnabled)
        // Enabling video also starts the test device's camera.
        assertTrue(member.devices.videoRunning)
        member.log.clear()
        // The server closing the producer turns self video off and stops the camera.
        runBlocking { meeting.server.pushRoomNodeEvent(member.peerId, WEB_SOCKET_PRODUCER_CLOSED) }
        member.log.await("self.onVideoUpdate(false)")
        assertFalse(member.self.videoEnabled)
        assertFalse(member.devices.videoRunning)
        runBlocking { meeting.server.pushRoomNodeEvent(member.peerId, WEB_SOCKET_PRODUCER_CONNECT) }
        member.log.await("self.onVideoUpdate(true)")
        assertTrue(member.self.videoEnabled)
    }

    @Test
    fun `the host's mute-all turns a member's audio and video off`() = TestMeeting(DyteMeetingType.GROUP_CALL).use { meeting ->
        val host = meeting.join("host", host = true)
        val member = meeting.join("member")
        runBlocking { member.container.selfController.run { enableAudio(); enableVideo() } }
        member.log.await("self.onAudioUpdate(true)")
        runBlocking { assertIs<Result.Success<Unit>>(host.container.hostController.muteAllAudio(null)) }
        member.log.await("self.onAudioUpdate(false)")
        runBlocking { assertIs<Result.Success<Unit>>(host.container.hostController.muteAllVideo()) }
        member.log.await("self.onVideoUpdate(false)")
        assertFalse(member.self.audioEnabled)
        assertFalse(member.self.videoEnabled)
    }

    @Test
    fun `devices are listed and chosen, the preview shows the chosen camera, an audio room has no video`() = TestMeeting().use { meeting ->
        val member = meeting.join("member")
        val self = member.container.selfController
        // The test devices offer a single microphone, reported as a speaker-type audio device.
        assertEquals(listOf(DyteAudioDevice("mic", AudioDeviceType.SPEAKER)), self.getAudioDevices())
        val rear = DyteVideoDevice("rear", VideoDeviceType.REAR)
        self.setDevice(rear)
        member.log.await("self.onVideoDeviceChanged($rear)")
        // Once the rear camera is chosen, the self preview uses it.
        assertEquals(rear, self.getSelfPreview().device)
        TestMeeting(DyteMeetingType.AUDIO_ROOM).use { audioRoom ->
            val speaker = audioRoom.join("speaker").container.selfController
            // An audio room has no video, so the preview and the video device list throw and no
            // video device is selected.
            assertFailsWith<IllegalStateException> { speaker.getSelfPreview() }
            assertFailsWith<IllegalStateException> { speaker.getVideoDevices() }
            assertNull(speaker.getSelectedVideoDevice())
        }
    }

    @Test
    fun `room messages reach self from the room node and from the socket service's broadcast`() = TestMeeting().use { meeting ->
        val member = meeting.join("member")
        val message = Json.parseToJsonElement("""{"payload":{"type":"greeting","payload":{"a":1}}}""")
        runBlocking { meeting.server.pushRoomNodeEvent(member.peerId, WEB_SOCKET_ROOM_MESSAGE, message) }
        // The same message logs differently by source: the room node's payload as a map, {a=1},
        // and the broadcast's as raw JSON text, {"a":1}.
        val (fromRoomNode, broadcast) = """self.onRoomMessage(greeting, {a=1})""" to """self.onRoomMessage(greeting, {"a":1})"""
        member.log.await(fromRoomNode)
        // The broadcast carries the message type and its payload as a JSON string.
        val encoded = BroadcastMessage("greeting", """{"a":1}""").encode()
        runBlocking { meeting.server.pushSocketServiceEvent(member.peerId, RoomEvent.BROADCAST_MESSAGE.id, encoded) }
        member.log.await(broadcast)
        assertEachFollowedByUpdate(member, fromRoomNode, broadcast)
    }

    @Test
    fun `a kicked viewer is told once and loses its room-node socket`() = TestMeeting().use { meeting ->
        val host = meeting.join("host", host = true)
        val viewer = meeting.join("viewer")
        val internal = CopyOnWriteArrayList<String>()
        viewer.container.internalEventsEmitter.addListener(recorder<InternalEvents>("internal", internal))
        runBlocking { assertIs<Result.Success<Unit>>(host.container.hostController.kickPeer(viewer.peerId)) }
        viewer.log.await("self.onRemovedFromMeeting()")
        // The internal listeners hear of the removal exactly once.
        assertEquals(listOf("internal.onRemovedFromMeeting()"), internal)
        val roomNode = viewer.container.roomNodeSocketService
        // Polls until a send over the kicked viewer's room-node socket fails, which shows the
        // socket was closed.
        eventually { runCatching { runBlocking { roomNode.sendMessage(OutboundMeetingEventType.GET_ROOM_STATE, null) } }.isFailure }
    }

    @Test
    fun `missing grants are reported on joining, only the microphone in an audio room, waitlist answers reach self`() = TestMeeting().use { meeting ->
        val member = meeting.join("member", grants = emptySet())
        runBlocking { meeting.server.pushRoomNodeEvent(member.peerId, WEB_SOCKET_WAITLIST_ENTRY_ACCEPTED) }
        member.log.await("self.onWaitlistAccepted()")
        runBlocking { meeting.server.pushRoomNodeEvent(member.peerId, WEB_SOCKET_WAITLIST_ENTRY_REJECTED) }
        member.log.await("self.onWaitlistRejected()")
        assertEachFollowedByUpdate(
            member, "self.onCameraPermissionMissing()", "self.onMicrophonePermissionMissing()",
            "self.onWaitlistAccepted()", "self.onWaitlistRejected()",
        )
        TestMeeting(DyteMeetingType.AUDIO_ROOM).use { audioRoom ->
            val speaker = audioRoom.join("speaker", grants = emptySet())
            // In an audio room only the microphone is reported missing, since no camera is needed.
            assertEquals(listOf("self.onMicrophonePermissionMissing()"), speaker.log.filter { "Permission" in it })
        }
    }

    @Test
    fun `publishing needs the stage and a meeting that carries the media`() {
        TestMeeting().use { meeting ->
            val viewer = meeting.participant("viewer", canPublish = false)
            runBlocking { viewer.container.selfController.run { enableAudio(); enableVideo() } }
            assertEquals(StageStatus.OFF_STAGE, viewer.self.stageStatus)
            assertFalse(viewer.self.audioEnabled || viewer.self.videoEnabled || viewer.devices.videoRunning)
        }
        TestMeeting(DyteMeetingType.LIVESTREAM).use { meeting ->
            val early = meeting.participant("early")
            runBlocking { early.container.selfController.run { enableAudio(); enableVideo() } }
            // A livestream produces no audio or video, so enabling either does nothing even before
            // joining.
            assertFalse(early.self.audioEnabled || early.self.videoEnabled)
            val viewer = meeting.join("viewer")
            val unmuted = Json.parseToJsonElement("""{"peerId":"${viewer.peerId}"}""")
            // The server's unmute event still turns the viewer's audio on.
            runBlocking { meeting.server.pushRoomNodeEvent(viewer.peerId, WEB_SOCKET_PEER_UNMUTED, unmuted) }
            viewer.log.await("self.onAudioUpdate(true)")
            runBlocking { viewer.container.selfController.disableAudio() }
            // Disabling audio afterwards reaches neither the server nor self, and listing audio
            // devices throws.
            assertFalse(meeting.server.peer(viewer.peerId)!!.audioMuted)
            assertTrue(viewer.self.audioEnabled)
            assertFailsWith<IllegalStateException> { viewer.container.selfController.getAudioDevices() }
        }
    }

    /** Asserts [p]'s self events, once as many have come, are exactly [events], each directly followed by self.onUpdate(self). */
    private fun assertEachFollowedByUpdate(p: Participant, vararg events: String) {
        // Waits for twice as many self entries as expected events, one update after each, before
        // comparing.
        eventually { p.log.count { it.startsWith("self.") } >= events.size * 2 }
        // For events "a", "b" the expected log is a, update, b, update, where each update names
        // the participant's peer id.
        assertEquals(events.flatMap { listOf(it, "self.onUpdate(${p.peerId})") }, p.log.filter { it.startsWith("self.") })
    }

    /** Runs [action] while [p]'s room-node events wait behind a held one, then lets them through. */
    private fun TestMeeting.holdingEvents(p: Participant, action: suspend () -> Unit) = runBlocking {
        val gate = CompletableDeferred<Unit>()
        // This listener suspends on the gate, and room-node events queued after the pushed room
        // state wait behind it.
        p.container.roomNodeSocketService.addMessageEventListener(WEB_SOCKET_ROOM_STATE, object : SocketMessageEventListener {
            override suspend fun onMessageEvent(event: InboundMeetingEvent) { gate.await() }
        })
        server.pushRoomNodeEvent(p.peerId, WEB_SOCKET_ROOM_STATE, Json.parseToJsonElement("""{"roomState":{}}"""))
        action()
        // The gate opens only after action has run, so any checks inside action see self state
        // from before the server's replies were processed.
        gate.complete(Unit)
    }
}
