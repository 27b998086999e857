package io.evbenor.core

import io.evbenor.core.controllers.StageStatus.ACCEPTED_TO_JOIN_STAGE
import io.evbenor.core.controllers.StageStatus.OFF_STAGE
import io.evbenor.core.controllers.StageStatus.ON_STAGE
import io.evbenor.core.controllers.StageStatus.REJECTED_TO_JOIN_STAGE
import io.evbenor.core.controllers.StageStatus.REQUESTED_TO_JOIN_STAGE
import io.evbenor.core.controllers.stage.StageSocketServiceController
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketStageStatus
import io.evbenor.core.socket.socketservice.SocketServiceUtils.RoomEvent
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import socket.room.PeerStatusUpdate
import socket.room.StageType
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StageTest {
    @Test
    fun `over the room node a host answers requests, sees who presents and kicks`() = TestMeeting().use { meeting ->
        val host = meeting.join("host", host = true)
        // canPublish = false together with the default stage access CAN_REQUEST makes these peers
        // viewers who must ask before taking the stage.
        val viewer = meeting.join("viewer", canPublish = false)
        val other = meeting.join("other", canPublish = false)
        // Waits until the host's participant list holds both peers, so that events naming them are
        // not checked before the host has seen them join.
        host.knows(viewer, other)
        // Copy-on-write, so the listener can append while the test thread reads; it keeps every
        // list handed over, empty ones included.
        val updates = CopyOnWriteArrayList<List<DyteJoinedMeetingParticipant>>()
        host.stage.addListener(object : DyteStageEventListener {
            override fun onStageRequestsUpdated(accessRequests: List<DyteJoinedMeetingParticipant>) { updates += accessRequests }
        })
        runBlocking { viewer.stage.requestAccess() }
        // The recorder logs a participant as its id, so this entry names the viewer.
        host.log.await("stage.onPresentRequestAdded(${viewer.peerId})")
        assertEquals(listOf(viewer.peerId), host.requests())
        // A snapshot taken while the request is still pending; it is checked below, after the
        // grant has emptied the live list.
        val read = host.stage.accessRequests

        runBlocking { host.stage.grantAccess(viewer.peerId) }
        viewer.log.await("stage.onPresentRequestReceived()")
        assertEquals(ACCEPTED_TO_JOIN_STAGE, viewer.self.stageStatus)
        // The host's list empties only once the server's broadcast arrives, so it is polled rather
        // than asserted at once.
        eventually { host.requests().isEmpty() }
        // What was read, and what a listener was handed, stay as they were.
        assertEquals(List(2) { listOf(viewer.peerId) }, listOf(read, updates.first { it.isNotEmpty() }).map { l -> l.map { it.id } })

        runBlocking { viewer.stage.join() }
        host.log.await("stage.onParticipantStartedPresenting(${viewer.peerId})")
        eventually { viewer.self.stageStatus == ON_STAGE }
        // Once the viewer presents, only other is left among the viewers, and the host does not
        // appear there either.
        assertEquals(listOf(other.peerId), host.stage.viewers.map { it.id })

        runBlocking { host.stage.kick(viewer.peerId) }
        viewer.log.await("stage.onRemovedFromStage()")
        assertEquals(OFF_STAGE, viewer.self.stageStatus)

        // Over the room node a rejection ends in REJECTED_TO_JOIN_STAGE, whereas the
        // socket-service test below expects OFF_STAGE after a denial.
        runBlocking { other.stage.requestAccess() }
        host.log.await("stage.onPresentRequestAdded(${other.peerId})")
        runBlocking { host.stage.denyAccess(other.peerId) }
        eventually { other.self.stageStatus == REJECTED_TO_JOIN_STAGE }

        // Both requests go out one after the other in one coroutine, and grantAccessAll then
        // answers the two at once.
        runBlocking { viewer.stage.requestAccess(); other.stage.requestAccess() }
        eventually { host.requests().size == 2 }
        runBlocking { host.stage.grantAccessAll() }
        eventually { viewer.self.stageStatus == ACCEPTED_TO_JOIN_STAGE && other.self.stageStatus == ACCEPTED_TO_JOIN_STAGE }

        runBlocking { viewer.stage.leave() }
        // Asserted without waiting, so leave must set the local status and have the server record
        // OFF_STAGE before it returns. The viewer was only accepted, not presenting, and leave
        // still clears it.
        assertEquals(OFF_STAGE, viewer.self.stageStatus)
        assertEquals(WebSocketStageStatus.OFF_STAGE, meeting.server.peer(viewer.peerId)?.stageStatus)

        runBlocking { viewer.stage.requestAccess() }
        eventually { host.requests() == listOf(viewer.peerId) }
        // Withdrawing a pending request returns the viewer to OFF_STAGE and reaches the host as
        // onPresentRequestWithdrawn.
        runBlocking { viewer.stage.cancelRequestAccess() }
        host.log.await("stage.onPresentRequestWithdrawn(${viewer.peerId})")
        assertEquals(OFF_STAGE, viewer.self.stageStatus)
    }

    @Test
    fun `over the room node only hosts answer requests and a viewer not accepted cannot join`() = TestMeeting().use { meeting ->
        val host = meeting.join("host", host = true)
        val viewer = meeting.join("viewer", canPublish = false)
        // A participant without canAcceptRequests is refused with UnsupportedOperationException
        // when it tries to answer requests.
        assertFailsWith<UnsupportedOperationException> { runBlocking { viewer.stage.grantAccess(host.peerId) } }
        assertFailsWith<UnsupportedOperationException> { runBlocking { viewer.stage.denyAccess(host.peerId) } }
        // Joining without having been accepted does not throw, but it neither changes the server's
        // record nor fires onAddedToStage.
        runBlocking { viewer.stage.join() }
        assertEquals(WebSocketStageStatus.OFF_STAGE, meeting.server.peer(viewer.peerId)?.stageStatus)
        assertFalse("stage.onAddedToStage()" in viewer.log)
    }

    @Test
    fun `over the socket service requests reach hosts, are answered, and the stage is joined, left and kicked from`() =
        TestMeeting(hive = true).use { meeting ->
            val host = meeting.join("host", host = true)
            val viewer = meeting.join("viewer", canPublish = false)
            // allowed has stage access ALLOWED, so it may take the stage without a host's answer.
            val allowed = meeting.join("allowed", stageAccess = DyteMediaPermission.ALLOWED, canPublish = false)
            host.knows(viewer, allowed)
            runBlocking { viewer.stage.requestAccess() }
            // Over the socket service the requester's own status changes as soon as requestAccess
            // returns, without waiting for the server.
            assertEquals(REQUESTED_TO_JOIN_STAGE, viewer.self.stageStatus)
            eventually { host.requests() == listOf(viewer.peerId) }
            // A host who joins after the request is asserted on at once, so the pending list must
            // already be loaded by the time join returns.
            assertEquals(listOf(viewer.peerId), meeting.join("late", host = true).requests())

            runBlocking {
                allowed.stage.requestAccess()
                // answered only after every earlier frame of this socket was handled
                allowed.container.sockratesSocketService.requestResponse(RoomEvent.GET_STAGE_PEERS.id, null)
            }
            // For an ALLOWED peer the request is accepted locally while the server still records
            // OFF_STAGE. The round trip above makes sure the server has already handled anything
            // the request sent.
            assertEquals(ACCEPTED_TO_JOIN_STAGE, allowed.self.stageStatus)
            assertEquals(WebSocketStageStatus.OFF_STAGE, meeting.server.peer(allowed.peerId)?.stageStatus)

            runBlocking { host.stage.grantAccess(viewer.peerId) }
            viewer.log.await("stage.onPresentRequestReceived()")
            assertEquals(ACCEPTED_TO_JOIN_STAGE, viewer.self.stageStatus)
            runBlocking { viewer.stage.join() }
            // join sets ON_STAGE locally before it returns, while the server and the host only
            // catch up through later frames.
            assertEquals(ON_STAGE, viewer.self.stageStatus)
            eventually { meeting.server.peer(viewer.peerId)?.stageStatus == WebSocketStageStatus.ON_STAGE }
            eventually { host.remote(viewer.peerId).stageStatus == ON_STAGE }
            runBlocking { host.stage.kick(viewer.peerId) }
            eventually { viewer.self.stageStatus == OFF_STAGE }

            runBlocking { viewer.stage.requestAccess() }
            eventually { host.requests() == listOf(viewer.peerId) }
            runBlocking { host.stage.denyAccess(viewer.peerId) }
            // Over the socket service a denial ends in OFF_STAGE, not REJECTED_TO_JOIN_STAGE.
            eventually { viewer.self.stageStatus == OFF_STAGE }
            assertEquals(WebSocketStageStatus.OFF_STAGE, meeting.server.peer(viewer.peerId)?.stageStatus)

            runBlocking { allowed.stage.join() }
            eventually { meeting.server.peer(allowed.peerId)?.stageStatus == WebSocketStageStatus.ON_STAGE }
            runBlocking { allowed.stage.leave() }
            assertEquals(OFF_STAGE, allowed.self.stageStatus)
            eventually { meeting.server.peer(allowed.peerId)?.stageStatus == WebSocketStageStatus.OFF_STAGE }

            // A second viewer is joined here so that grantAccessAll and denyAccessAll each have
            // two requests to answer.
            val pair = listOf(viewer, meeting.join("other", canPublish = false))
            host.knows(*pair.toTypedArray())
            fun requestTogether() {
                // Both requests are launched in one runBlocking scope, so they interleave at
                // suspension points instead of running strictly one after the other.
                runBlocking { pair.map { launch { it.stage.requestAccess() } }.joinAll() }
                eventually { pair.all { meeting.server.peer(it.peerId)?.stageStatus == WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE } }
                // Compared as sets, because the order in which the two concurrent requests arrive
                // is not fixed.
                eventually { host.requests().toSet() == pair.map { it.peerId }.toSet() }
            }
            requestTogether()
            runBlocking { host.stage.grantAccessAll() }
            eventually { pair.all { it.self.stageStatus == ACCEPTED_TO_JOIN_STAGE } && host.requests().isEmpty() }
            // The two joins run one after the other, and both participants are ON_STAGE as soon as
            // the calls return.
            runBlocking { pair.forEach { it.stage.join() } }
            assertTrue(pair.all { it.self.stageStatus == ON_STAGE })
            runBlocking { pair.forEach { it.stage.leave() } }
            // After leaving, both request again so that denyAccessAll also has two pending
            // requests.
            requestTogether()
            runBlocking { host.stage.denyAccessAll() }
            eventually { pair.all { it.self.stageStatus == OFF_STAGE } && host.requests().isEmpty() }
        }

    @Test
    fun `a peer's stage status update tells hosts of requests and all of stopped presenting, and drops what it cannot apply`() =
        TestMeeting(hive = true).use { meeting ->
            val host = meeting.join("host", host = true)
            val viewer = meeting.join("viewer", canPublish = false)
            val other = meeting.join("other", canPublish = false)
            host.knows(other)
            viewer.knows(other)
            val id = other.peerId
            // Encodes a PEER_STAGE_STATUS_UPDATE for peer with the given stage type and feeds it
            // straight to the controller's socket handler, bypassing the server. Passing payload
            // replaces the encoded message.
            fun update(to: Participant, type: StageType?, peer: String = id, payload: ByteArray = PeerStatusUpdate(peer, type).encode()) =
                (to.stage as StageSocketServiceController).handleStageSocketEvent(RoomEvent.PEER_STAGE_STATUS_UPDATE.id, payload)

            // A non-host only records other's new status; no stage callback fires.
            update(viewer, StageType.STAGE_TYPE_REQUESTED_STAGE)
            assertEquals(REQUESTED_TO_JOIN_STAGE, viewer.remote(id).stageStatus)
            assertTrue(viewer.log.none { it.startsWith("stage.") })
            // The same update on a host adds a request and reports onPresentRequestAdded.
            update(host, StageType.STAGE_TYPE_REQUESTED_STAGE)
            assertEquals(listOf("stage.onPresentRequestAdded($id)"), host.stageLog())

            // Moving from requested to ON_STAGE logs onParticipantStartedPresenting. The three
            // updates that follow carry no stage type, a replaced payload or an unknown peer, and
            // they leave both the status and the log unchanged.
            update(host, StageType.STAGE_TYPE_ON_STAGE)
            update(host, null)
            update(host, null, payload = byteArrayOf(0x0A, 0x05))
            update(host, StageType.STAGE_TYPE_ON_STAGE, peer = "ghost")
            assertEquals(ON_STAGE, host.remote(id).stageStatus)
            // The exact log below shows that the three dropped updates added no entry.
            update(host, StageType.STAGE_TYPE_OFF_STAGE)
            assertEquals(
                listOf("onPresentRequestAdded", "onParticipantStartedPresenting", "onParticipantStoppedPresenting").map { "stage.$it($id)" },
                host.stageLog(),
            )
        }

    /**
     * Polls until each given participant appears in this participant's joined list, matched by
     * peer id.
     */
    private fun Participant.knows(vararg others: Participant) =
        eventually { others.all { o -> container.participantController.joinedParticipants.any { it.id == o.peerId } } }

    /**
     * Keeps only the stage listener's entries and leaves out "joined" and the self and plugin
     * entries.
     */
    private fun Participant.stageLog() = log.filter { it.startsWith("stage.") }

    /** The access requests' ids; the list is read again if a refresh changed it while it was read. */
    private fun Participant.requests(): List<String> =
        runCatching { stage.accessRequests.map { it.id } }.getOrElse { requests() }
}
