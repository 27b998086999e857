/*
 * Tests the hive media path and several core pieces against a TestMeeting server. Each test pushes
 * events through the server or calls controllers inside runBlocking, then checks participant state
 * or the recorded log. Where delivery is asynchronous it polls with eventually or log.await. The
 * areas covered are peer-join broadcasts, transport reconnects, self audio against the hive
 * producer, EventEmitter threading and disposal, the meta controller's stored metadata, and the
 * rejection of frames that do not parse.
 */
package io.evbenor.core

import io.evbenor.core.controllers.IMetaController
import io.evbenor.core.controllers.MeetingConfig
import io.evbenor.core.controllers.MetaController
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.controllers.handlePeerJoinedBroadcast
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.EventListener
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.network.info.MediaPermissions
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.PresetInfo
import io.evbenor.core.network.info.SelfPermissions
import io.evbenor.core.socket.SocketMessageResponseParser
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.socketservice.SocketServiceUtils.MediaEvent
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveMediaClient
import io.evbenor.media.hive.HiveTransport
import io.evbenor.webrtc.MediaStreamTrackKind
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import media.edge.PeerJoinBroadcastResponse
import media.edge.RoomParticipants
import java.awt.EventQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class HiveAndCoreTest {
    private fun json(text: String) = Json.parseToJsonElement(text)

    /**
     * Builds the encoded broadcast a server sends when a peer joins; the user id is the peer id
     * plus "-user", so "ghost" becomes "ghost-user".
     */
    private fun broadcast(peerId: String) = PeerJoinBroadcastResponse(RoomParticipants(peerId, "$peerId-user", peerId)).encode()

    /**
     * Null when the peer is not among the joined participants, so a null result also proves the
     * peer was removed.
     */
    private fun Participant.statusOf(peerId: String) =
        container.participantController.joinedParticipants.firstOrNull { it.id == peerId }?.stageStatus

    @Test
    fun `a peer join broadcast adds the peer with its stage status, unless it is self or the room is not joined yet`() =
        TestMeeting(hive = true).use { meeting ->
            val peer = meeting.join("peer")
            val host = meeting.join("host", host = true)
            val updates = CopyOnWriteArrayList<String>()
            host.container.participantController.addListener(recorder<DyteParticipantEventsListener>("p", updates))
            // A broadcast naming the host itself must not produce any participant update, which
            // the empty recorder list confirms.
            runBlocking { host.container.hiveController!!.handlePeerJoinedBroadcast(broadcast(host.peerId)) }
            assertEquals(listOf(), updates)
            runBlocking {
                // The peer is removed first, so the broadcast that follows really re-adds it
                // instead of finding it already present.
                meeting.server.pushRoomNodeEvent(host.peerId, InboundMeetingEventType.WEB_SOCKET_PEER_LEFT, json("""{"id":"${peer.peerId}"}"""))
                eventually { host.statusOf(peer.peerId) == null }
                for (id in listOf(peer.peerId, "ghost")) {
                    meeting.server.pushSocketServiceEvent(host.peerId, MediaEvent.PEER_JOINED_BROADCAST.id, broadcast(id))
                }
            }
            // The re-added peer comes back on stage, while "ghost", who never joined through the
            // room node, is added off stage.
            eventually { host.statusOf(peer.peerId) == StageStatus.ON_STAGE && host.statusOf("ghost") == StageStatus.OFF_STAGE }

            val outsider = meeting.participant("outsider")
            // The outsider was created but never joined, so a broadcast must leave its participant
            // list empty.
            runBlocking { outsider.container.hiveController!!.handlePeerJoinedBroadcast(broadcast(peer.peerId)) }
            assertTrue(outsider.container.participantController.joinedParticipants.isEmpty())
        }

    @Test
    fun `the hive client reconnects transports it reports, and self audio follows its producer once joined`() = TestMeeting(hive = true).use { meeting ->
        val hiveClient = HiveMediaClient()
        val host = meeting.join("host", host = true)
        val peer = meeting.join("peer", hiveClient = hiveClient)
        val transport = HiveTransport("t1").apply { connected = false }
        // The client reports a disconnected transport under "reconnect_transport"; the test
        // expects the transport to end up connected again.
        runBlocking { hiveClient.emit(HiveEmitData("reconnect_transport", transport)) }
        eventually { transport.connected }

        // Turns a log entry such as "self.onAudioUpdate(true)" into true, giving the ordered list
        // of audio states reported to self.
        fun Participant.audioUpdates() = log.filter { it.startsWith("self.onAudioUpdate") }.map { it.substringAfter("(").removeSuffix(")").toBoolean() }
        val early = meeting.participant("early")
        // Before joining, audio toggles locally and both changes are reported, with no producer
        // involved.
        runBlocking { early.container.selfController.run { enableAudio(); disableAudio() } }
        assertEquals(listOf(true, false), early.audioUpdates())

        assertEquals(StageStatus.ON_STAGE, peer.self.stageStatus)
        val steps = listOf(true, false, true)
        // For each step, the self audio flag, the paused state of the hive audio producer and the
        // update log must all agree; after step i the log holds exactly the first i+1 states.
        steps.forEachIndexed { i, on ->
            runBlocking { peer.container.selfController.run { if (on) enableAudio() else disableAudio() } }
            assertEquals(on, peer.self.audioEnabled)
            assertEquals(on, MediaStreamTrackKind.Audio !in hiveClient.pausedProducers)
            assertEquals(steps.take(i + 1), peer.audioUpdates())
        }
        // Mute-all from the host adds exactly one false after the three steps, giving [true,
        // false, true, false].
        runBlocking { assertEquals(Result.Success(Unit), host.container.hostController.muteAllAudio(null)) }
        eventually { peer.audioUpdates().size > steps.size }
        assertEquals(steps + false, peer.audioUpdates())
        assertFalse(peer.self.audioEnabled)
    }

    private interface Ping : EventListener {
        fun ping(n: Int)
    }

    @Test
    fun `an emitter calls its current listeners, main-thread ones on the main thread`() {
        val log = CopyOnWriteArrayList<String>()
        // Logs name and number, with "@main" added when the call runs on the AWT event dispatch
        // thread.
        fun listener(name: String) = object : Ping {
            override fun ping(n: Int) {
                log += "$name$n" + if (EventQueue.isDispatchThread()) "@main" else ""
            }
        }
        val (a, b) = listener("a") to listener("b")
        val emitter = EventEmitter<Ping>()
        emitter.addListener(a)
        emitter.addListener(b)
        emitter.addMainThreadListener(listener("m"))
        emitter.emitEvent { it.ping(1) }
        // Plain listeners run before emitEvent returns, in the order they were added; the
        // main-thread one arrives later, so it is awaited instead.
        assertEquals(listOf("a1", "b1"), log.take(2))
        log.await("m1@main")

        emitter.removeListener(b)
        emitter.emitEvent { it.ping(2) }
        log.await("m2@main")
        // After removing b, only a answers among plain listeners; m2 is filtered out because it
        // was already awaited.
        assertEquals(listOf("a2"), log.filter { it.endsWith("2") && it != "m2@main" })

        val copy = EventEmitter<Ping>()
        // The copy takes the emitter's listeners as they stand now, a and m, so b stays silent on
        // ping 3.
        copy.copy(emitter)
        copy.emitEvent { it.ping(3) }
        log.await("m3@main")
        assertTrue("a3" in log && "b3" !in log)

        emitter.dispose()
        emitter.emitEvent { it.ping(4) }
        copy.emitEvent { it.ping(5) }
        // Ping 4 went to a disposed emitter, and waiting for m5 gives any queued delivery of ping
        // 4 time to show up before checking that none did.
        log.await("m5@main")
        assertTrue(log.none { it.contains("4") })

        // Emitters made and disposed over a process's life leave no thread each behind.
        val threads = Thread.getAllStackTraces().size
        repeat(50) { EventEmitter<Ping>().apply { addListener(a); emitEvent { it.ping(0) }; dispose() } }
        // Fifty create-use-dispose cycles must leave fewer than fifty extra threads, meaning not
        // one leftover thread per emitter.
        assertTrue(Thread.getAllStackTraces().size < threads + 50)
    }

    @Test
    fun `the meta controller keeps the meeting's metadata`() {
        val config = MeetingConfig("ws://a", "ws://b", "http://c")
        fun meta(token: String, type: DyteMeetingType): IMetaController =
            MetaController("p", "room", token, "org", "meeting", "uuid", false, type, config)
        val meta = meta("a.b.c", DyteMeetingType.WEBINAR)
        // Refreshing replaces the constructor's peer id "p" with a new one, and the getter then
        // returns that new id.
        val peerId = meta.refreshPeerId()
        assertNotEquals("p", peerId)
        assertEquals(peerId, meta.getPeerId())
        meta.setParticipantInfo(ParticipantInfo("u", "Ann", presetInfo = PresetInfo("x", SelfPermissions(MediaPermissions(true, true)))))
        assertEquals("Ann", meta.getDisplayName())
        meta.setMeetingTitle("Standup")
        meta.setMeetingStartedTimestamp("2024-01-01T00:00:00Z")
        meta.setMeetingStartedTime(42L)
        assertEquals(Triple("Standup", "2024-01-01T00:00:00Z", 42L), Triple(meta.getMeetingTitle(), meta.getMeetingStatedTimestamp(), meta.getMeetingStatedTime()))
        // The dotted three-part token "a.b.c" counts as a v2 token, while the plain "token" in the
        // group call below does not.
        assertTrue(meta.isV2AuthToken() && meta.isWebinar() && !meta.isGroupCall())
        val call = meta("token", DyteMeetingType.GROUP_CALL)
        assertTrue(!call.isV2AuthToken() && !call.isWebinar() && call.isGroupCall())
        meta.setIsHive(true)
        meta.setRoomUuid("uuid2")
        assertTrue(meta.getIsHive())
        assertEquals("uuid2", meta.getRoomUuid())
    }

    @Test
    fun `undecodable room node frames are refused, and a failing listener does not stop later events`() = TestMeeting().use { meeting ->
        val parser = SocketMessageResponseParser(Json)
        // Both an unknown type and a bare "room-joined" with no other fields are refused with
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { parser.parseResponse("""{"type":"no-such-event"}""") }
        assertFailsWith<IllegalArgumentException> { parser.parseResponse("""{"type":"room-joined"}""") }

        val viewer = meeting.join("viewer")
        runBlocking {
            // The first message's payload is a number instead of an object; the second must still
            // arrive, so the failure does not stop the event stream.
            meeting.server.pushRoomNodeEvent(viewer.peerId, InboundMeetingEventType.WEB_SOCKET_ROOM_MESSAGE, json("""{"payload":5}"""))
            meeting.server.pushRoomNodeEvent(viewer.peerId, InboundMeetingEventType.WEB_SOCKET_ROOM_MESSAGE, json("""{"payload":{"type":"hello","payload":{"n":1}}}"""))
        }
        // The nested payload is logged in map form, {n=1}, not as JSON text.
        viewer.log.await("self.onRoomMessage(hello, {n=1})")
    }
}
